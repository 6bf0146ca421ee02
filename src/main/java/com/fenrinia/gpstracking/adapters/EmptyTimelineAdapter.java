package com.fenrinia.gpstracking.adapters;

import android.content.Context;
import android.database.Cursor;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.brarinix.fenrinia.api.util.Logger;
import com.fenrinia.gpstracking.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows a list's placeholder rows ("emptyTimeline" events): the "msg" of each row's _jsonData.
 */
public final class EmptyTimelineAdapter extends CursorAdapter {

	public EmptyTimelineAdapter(Context context) {
		super(context, null, 0);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return LayoutInflater.from(context).inflate(R.layout.card_empty, parent, false);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		try {
			String message = new JSONObject(cursor.getString(cursor.getColumnIndex("_jsonData"))).getString("msg");
			((TextView) view.findViewById(R.id.tvCardText)).setText(Html.fromHtml(message));
		} catch (JSONException e) {
			Logger.error(getClass().getName(), "bindView: " + e.getMessage());
		}
	}
}

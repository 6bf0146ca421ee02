/*
 * Fills rows of popup_locations_row with location search results, showing each result's name. Rows
 * are reused through a holder stored as the row view's tag. Each name view also carries its
 * SearchResultItem as its tag, so code that handles the view can read the chosen result from it.
 */
package com.fenrinia.gpstracking.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenrinia.gpstracking.R;
import com.fenrinia.gpstracking.adapters.items.SearchResultItem;

import java.util.ArrayList;
import java.util.List;

public final class PopupLocationAdapter extends ArrayAdapter<com.fenrinia.gpstracking.adapters.items.SearchResultItem> {

	Context context;
	int layoutRes;
	List<SearchResultItem> items = new ArrayList <SearchResultItem>();



	public PopupLocationAdapter(final Context context, List<SearchResultItem> items) {
		super(context, R.layout.popup_locations_row, items);
		this.layoutRes = R.layout.popup_locations_row;
		this.context = context;
		this.items = items;
	}


	@Override 
	public final View getView(int position, View convertView, ViewGroup parent) {
		PopupRowHolder holder;

		View row = convertView;

		if(row == null) {                        
			// The context is cast to Activity to get its inflater, so the adapter must be built
			// with an Activity context.
			row = ((Activity) context).getLayoutInflater().inflate(layoutRes, parent, false);
			holder = new PopupRowHolder();
			holder.rowLayout = (LinearLayout) row.findViewById(R.id.llPopupRow);
			holder.cityText = (TextView) row.findViewById(R.id.tvDistrictAndCity);
			row.setTag(holder);
		} else {
			holder = (PopupRowHolder) row.getTag();
		}

		// items is the same list handed to the superclass, so position indexes the same entries
		// the superclass counts.
		SearchResultItem searchResultItem = items.get(position);
		holder.cityText.setText(searchResultItem.name);
		holder.cityText.setTag(searchResultItem);


		return row;
	}

	static final class PopupRowHolder {

		LinearLayout rowLayout;
		TextView cityText;
	}

}

package com.fenrinia.gpstracking.adapters;

import android.content.Context;
import android.database.Cursor;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.brarinix.fenrinia.api.agenda.Device;
import com.brarinix.fenrinia.api.calls.CallDaoFactory;
import com.brarinix.fenrinia.api.calls.CallRecord;
import com.brarinix.fenrinia.api.util.Logger;
import com.fenrinia.gpstracking.R;
import com.fenrinia.gpstracking.general.AppUtils;

import java.text.SimpleDateFormat;
import java.util.Locale;

public final class CallHistoryCursorAdapter extends CursorAdapter {
	private Context 		context;
    private int            		layoutId;
	
	public CallHistoryCursorAdapter(final Context context, final Cursor cursor, final Device deviceInfo) {
		super(context, cursor);
		this.context = context;
        this.deviceInfo = deviceInfo;
        layoutId = R.layout.call_history_row;
	}
	
	@Override
	public View newView(final Context context, final Cursor cursor, final ViewGroup parent) {
		final LayoutInflater li = LayoutInflater.from(this.context);
        return li.inflate(layoutId, null);
	}

    private Device deviceInfo = null;
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		final CallRecord cl = CallDaoFactory.create(this.context).fromCursor(cursor);
		deviceInfo.setDeviceId(cl.getDeviceId());
        Logger.debug("SMSdeviceId", deviceInfo.getDeviceId() + " - " + cl.getDeviceId());
		final TextView tvNameOrNumber = (TextView) view.findViewById(R.id.tvNameOrNumber);
		final TextView tvStrDur = (TextView) view.findViewById(R.id.tvStrDur);
		
        final String eventWaySrc = cl.getEventWay(); 
        final String dirStr = this.context.getString(R.string.sms_incoming_desc);
        final String eventWay = (eventWaySrc != null) ? eventWaySrc : "outcoming";

        String direction = "";
        if (eventWay.equalsIgnoreCase("incoming")) {
            direction = this.context.getString(R.string.call_incoming_desc);
        }
        else if(eventWay.equalsIgnoreCase("outcoming")) {
            direction = this.context.getString(R.string.call_outcoming_desc);
        }
        else {
            direction = this.context.getString(R.string.call_missed_desc);
        }
        
        
        
		final String phoneNumberOrig = cl.getPhoneNumber();
        final String phoneNumber = AppUtils.formatPhoneNumber(phoneNumberOrig,this.context);
		final String nameOrig = cl.getName();
		
		String template = direction.replace("|string1|", deviceInfo.getName());
		String resultTemplate = "";
		
		if (nameOrig != null && !TextUtils.isEmpty(nameOrig)) {
			resultTemplate = template.replace("|string2|", nameOrig);
		} else {
			resultTemplate = template.replace("|string2|", phoneNumber);
		}
		
		if (tvNameOrNumber != null) {
			tvNameOrNumber.setText(Html.fromHtml(resultTemplate));
		}
		
		
		
		final SimpleDateFormat formatter = new SimpleDateFormat("HH:mm", Locale.getDefault());
		String str = formatter.format(AppUtils.epochSecondsToDate(cl.getTimestamp()));
		final boolean is24h = DateFormat.is24HourFormat(this.context);
		if (is24h)
			str = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(AppUtils.epochSecondsToDate(cl.getTimestamp()));
		else
			str = new SimpleDateFormat("hh:mm a", Locale.getDefault()).format(AppUtils.epochSecondsToDate(cl.getTimestamp()));
		
		
		final java.text.DateFormat df = DateFormat.getDateFormat(this.context);
		
		final Integer duration = cl.getDuration();
		String strDuration = "";
        if (duration.intValue() > 0) {
            final int h = duration.intValue() / 3600;
            final int m = (duration.intValue() % 3600) / 60;
            final int s = duration.intValue() % 60;
            strDuration = twoDigits(h) + ":" + twoDigits(m) + ":" + twoDigits(s);
        }
        else {
            strDuration = this.context.getString(R.string.call_missed);
        }
        
		String infoTemplate = this.context.getString(R.string.call_info_desc);
		resultTemplate = infoTemplate.replace("|string1|", df.format(AppUtils.epochSecondsToDate(cl.getTimestamp())) + " - " + str);
		resultTemplate = resultTemplate.replace("|string2|", strDuration);
		
		if (tvStrDur != null) {
			tvStrDur.setText(Html.fromHtml(resultTemplate));
		}
		
		
	}

    private static String twoDigits(final int n) {
        return (n == 0) ? "00" : ((n / 10 == 0) ? ("0" + String.valueOf(n)) : String.valueOf(n));
    }
}

package com.fenrinia.gpstracking.adapters;

import android.content.Context;
import android.database.Cursor;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brarinix.fenrinia.api.agenda.Device;
import com.brarinix.fenrinia.api.sms.SmsDaoFactory;
import com.brarinix.fenrinia.api.sms.SmsEvent;
import com.brarinix.fenrinia.api.util.ApiUtils;
import com.brarinix.fenrinia.api.util.Logger;
import com.fenrinia.gpstracking.R;
import com.fenrinia.gpstracking.general.AppUtils;
import com.fenrinia.gpstracking.ui.factory.MessageBallon;

import java.util.Date;

/**
 * Class to handle received and outcomming SMS list
 */
public final class SmsCursorAdapter extends CursorAdapter
{
	/**
	 * Used for inflating and formatting instead of the context passed to each callback.
	 */
	private Context context; // View context
	private int layoutId; // Layout to inflate
	private Device device = null;
	
	/**
	 * Default constructor
	 * 
	 * @param context
	 *            View context
	 * @param c
	 *            cursor containing sms data
	 * @param device
	 *            device associated with the sms
	 */
	public SmsCursorAdapter( Context context, Cursor c, Device device )
	{
		super( context, c );
		this.context = context;
		this.device = device;
		layoutId = R.layout.sms_messages;
	}
	
	@Override
	public View newView( Context context, Cursor cur, ViewGroup parent )
	{
		// Inflated without a parent, so the layout_* attributes on the layout root are not
		// applied.
		LayoutInflater inflater = LayoutInflater.from( this.context );
		View view = inflater.inflate( layoutId, null );
		return view;
	}
	
	@Override
	public void bindView( View view, Context context, Cursor cursor )
	{
		SmsEvent sms = SmsDaoFactory.create( this.context ).fromCursor( cursor );
		
		// This overwrites the id of the Device given to the constructor on every bind. After
		// binding, it holds the id of the last message bound, and every outgoing balloon gets this
		// same instance.
		device.setDeviceId( sms.getDeviceId() );
		
		Logger.debug( "SMSdeviceId", device.getDeviceId() + " - " + sms.getDeviceId() );
		
		String type = sms.getType();
		MessageBallon messageBallon = null;
		
		// If type defined
		if ( type != null )
		{
			// Incoming messages use the right-hand balloon
			if ( type.equalsIgnoreCase( "incoming" ) )
			{
				messageBallon = (MessageBallon) view.findViewById( R.id.trRightMessage );
				messageBallon.setVisibility( View.VISIBLE );
				( (RelativeLayout) view.findViewById( R.id.trLeftMessage ) ).setVisibility( View.GONE );
				messageBallon.bindDevice( null );
			}
			// Outgoing messages use the left-hand balloon
			else if ( type.equalsIgnoreCase( "outcoming" ) )
			{
				messageBallon = (MessageBallon) view.findViewById( R.id.trLeftMessage );
				messageBallon.setVisibility( View.VISIBLE );
				
				( (RelativeLayout) view.findViewById( R.id.trRightMessage ) ).setVisibility( View.GONE );
				messageBallon.bindDevice( device );
			}
		}
		
		Date date = new Date( ApiUtils.secondsToMillis( sms.getDate() ) );
		// Time and date use the device's locale and 12/24-hour settings.
		String timeFormat = DateFormat.getTimeFormat( this.context ).format( date );
		String dateFormat = DateFormat.getDateFormat( this.context ).format( date );
		String contactName = sms.getContactName();
		String contactPhone = AppUtils.formatPhoneNumber( sms.getPhoneNumber(), this.context );
		
		// This builds "name - phone - date time". The name and phone parts are dropped when null,
		// and the phone part also when empty.
		String contactDetail = dateFormat + " " + timeFormat;
		
		if ( contactPhone != null && !contactPhone.equalsIgnoreCase( "" ) )
		{
			contactDetail = contactPhone + " - " + contactDetail;
		}
		
		if ( contactName != null )
		{
			contactDetail = contactName + " - " + contactDetail;
		}
		
		String content = sms.getBody();
		
		// If a balloon was chosen
		if ( messageBallon != null )
		{
			// If message body not null then set this text into sms view object
			if ( content != null )
			{
				TextView messageText = (TextView) messageBallon.findViewById( R.id.messageText );
				
				if ( messageText != null )
				{
					messageText.setText( content );
				}
			}
			
			TextView messageDetails = (TextView) messageBallon.findViewById( R.id.messageDetails );
			
			if ( messageDetails != null )
			{
				// If message details not null then set this text into sms view
				// object
				if ( contactDetail != null && !contactDetail.equalsIgnoreCase( "" ) )
				{
					messageDetails.setVisibility( View.VISIBLE );
					messageDetails.setText( contactDetail );
				}
				// Else, hide the details
				else
				{
					messageDetails.setVisibility( View.GONE );
				}
			}
		}
	}
	
}

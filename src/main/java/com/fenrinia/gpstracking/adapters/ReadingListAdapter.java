/*
 * Draws one day as a row of list items, treating each position as a minute of the day from 0 to
 * 1439. Every tenth minute gets a time label and a wider marker, while the other minutes get a
 * narrow one. Each row's icon shows whether that row's status list contains a status for the
 * selected deviceId. Widths, icons and labels are static and are recomputed by every constructor,
 * so all instances share the values of the last one built.
 */
package com.fenrinia.gpstracking.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.brarinix.fenrinia.api.agenda.Device;
import com.brarinix.fenrinia.api.locator.DeviceManager;
import com.brarinix.fenrinia.api.util.Logger;
import com.fenrinia.gpstracking.R;
import com.fenrinia.gpstracking.adapters.items.DeviceStatus;
import com.fenrinia.gpstracking.general.AppUtils;

import java.util.List;

public final class ReadingListAdapter extends SparseArrayAdapter<List<DeviceStatus>>
{
	private static SparseArray<String> timeLabels = new SparseArray<>();
	private static Drawable readingIcon, noReadingIcon;
	
	/**
	 * Pixel sizes that the constructor overwrites from dp values; these literals only apply before
	 * the first construction.
	 */
	public static int readingWidth = 60, spaceWidth = 60, markerHeight = 60;
	public static int leftSpaceWidth = 0, rightSpaceWidth = 0;
	
	private int timeStep = 10, labelWidth = 140;
	private int spaceHeight = 0;
	private String deviceId;
	private LayoutInflater inflater;
	private Context context;
	private SparseArray<Device> devicesById = new SparseArray<>();
	
	public ReadingListAdapter( Context ctx, SparseArray<List<DeviceStatus>> items, String deviceId )
	{
		this.setItems( items );
		inflater = LayoutInflater.from( ctx );
		
		context = ctx;
		
		this.deviceId = deviceId;
		
		int[] screenSize = AppUtils.getScreenSize( context );
		readingWidth = AppUtils.dpToPx( 6, context );
		spaceWidth = AppUtils.dpToPx( 15, context );
		markerHeight = AppUtils.dpToPx( 74, context );
		labelWidth = AppUtils.dpToPx( 70, context );
		
		// Half of the width left beside the label, minus half a marker, computed with integer
		// division. For example, a width of 1080 px with dpToPx giving labelWidth 210, spaceWidth
		// 45 and readingWidth 18 yields left = 435 − 22 = 413 and right = 435 − 9 = 426.
		leftSpaceWidth = ( screenSize[ 0 ] - labelWidth ) / 2 - spaceWidth / 2;
		rightSpaceWidth = ( screenSize[ 0 ] - labelWidth ) / 2 - readingWidth / 2;
		spaceHeight = AppUtils.dpToPx( 35, context );
		
		readingIcon = ContextCompat.getDrawable( context, R.drawable.ic_reading );
		noReadingIcon = ContextCompat.getDrawable( context, R.drawable.ic_no_reading );
		
		buildTimeLabels();
		
		List<Device> devices = DeviceManager.getInstance( context ).getDevices();
		
		for ( Device aux : devices )
		{
			// Device ids are numeric strings
			devicesById.put( Integer.valueOf( aux.getDeviceId() ), aux );
		}
	}
	
	/**
	 * Fills timeLabels with "HH:MM" strings keyed by minute of day, one every timeStep minutes.
	 * minuteCount wraps to 0 when it reaches 60, which stays in step with the hour only because 60
	 * is a multiple of timeStep. Example: i = 50 gives hour 51/60 = 0 and minute 50, so "00:50"; i
	 * = 60 gives hour 1 and minute 0, so "01:00". The keys are the same on every call, so
	 * rebuilding overwrites the static array rather than growing it.
	 */
	private void buildTimeLabels()
	{
		Integer minuteCount = 0;
		
		for ( int i = 0 ; i <= 24 * 60 - 1 ; i += timeStep )
		{
			int hour = ( i + 1 ) / 60;
			
			timeLabels.put( i, AppUtils.formatTwoDigits( hour ) + ":" + AppUtils.formatTwoDigits( minuteCount ) );
			if ( ( minuteCount += timeStep ) == 60 )
			{
				minuteCount = 0;
			}
		}
		
		// The final minute, 1439, also gets a label, so the last row is marked.
		timeLabels.put( 24 * 60 - 1, "23:59" );
	}
	
	@Override
	public View getView( int position, View convertView, ViewGroup parent )
	{
		ReadingViewHolder holder = null;
		
		if ( convertView == null )
		{
			convertView = inflater.inflate( R.layout.reading_scroll_item, parent, false );
			holder = new ReadingViewHolder( convertView );
			convertView.setTag( holder );
			// Lets children draw outside the parent's bounds and padding.
			parent.setClipChildren( false );
			parent.setClipToPadding( false );
			
			// Spacer sizes do not depend on position, so they are set only once, when the row is
			// inflated.
			holder.leftSpace.setLayoutParams( new LinearLayout.LayoutParams( leftSpaceWidth, spaceHeight ) );
			holder.rightSpace.setLayoutParams( new LinearLayout.LayoutParams( rightSpaceWidth, spaceHeight ) );
		}
		else
		{
			holder = (ReadingViewHolder) convertView.getTag();
		}
		
		// Only the first and the last minute show a spacer, which pads both ends of the timeline.
		if ( position == 0 )
		{
			holder.leftSpace.setVisibility( View.VISIBLE );
		}
		else
		{
			holder.leftSpace.setVisibility( View.GONE );
		}
		
		if ( position == ( 24 * 60 - 1 ) )
		{
			holder.rightSpace.setVisibility( View.VISIBLE );
		}
		else
		{
			holder.rightSpace.setVisibility( View.GONE );
		}
		
		// Labelled minutes get a spaceWidth-wide marker with a square spaceWidth icon; all other
		// minutes get a readingWidth-wide marker.
		if ( timeLabels.get( position ) != null )
		{
			holder.timeText.setVisibility( View.VISIBLE );
			holder.timeText.setText( timeLabels.get( position ) );
			
			holder.markerLayout.setLayoutParams( new LinearLayout.LayoutParams( spaceWidth, markerHeight ) );
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams( spaceWidth, spaceWidth );
			holder.markerIcon.setLayoutParams( params );
		}
		else
		{
			holder.timeText.setVisibility( View.INVISIBLE );
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams( readingWidth, markerHeight );
			holder.markerLayout.setLayoutParams( params );
			params = new LinearLayout.LayoutParams( readingWidth, readingWidth );
			holder.markerIcon.setLayoutParams( params );
		}
		
		// getItem indexes the SparseArray by position, not by key.
		List<DeviceStatus> aux = getItem( position );
		
		// A null or empty list shows the no-reading icon, as does a list with no status from
		// deviceId.
		if ( aux != null )
		{
			boolean hasReadingFromDevice = false;
			
			if ( aux.size() > 0 )
			{
				for ( DeviceStatus item : aux )
				{
					// Device ids are compared case-insensitively, and the loop keeps going after a
					// match.
					try
					{
						if ( item.getDevice().getDeviceId().equalsIgnoreCase( deviceId ) )
						{
							hasReadingFromDevice = true;
						}
					}
					catch ( NullPointerException e )
					{
						// A null status, device or device id is skipped; other statuses in the
						// list are still checked.
						Logger.error( getClass().getName(), "getView() - NullPointerException - hasReadingFromDevice: " + hasReadingFromDevice );
					}
				}
				
				if ( hasReadingFromDevice )
				{
					holder.markerIcon.setImageDrawable( readingIcon );
				}
				else
				{
					holder.markerIcon.setImageDrawable( noReadingIcon );
				}
			}
			else
			{
				holder.markerIcon.setImageDrawable( noReadingIcon );
			}
		}
		else
		{
			holder.markerIcon.setImageDrawable( noReadingIcon );
		}
		
		return convertView;
	}
	
	/**
	 * Only stores the id; rows change their icon when they are next bound.
	 */
	public void setDeviceId( String deviceId )
	{
		this.deviceId = deviceId;
	}
	
	/**
	 * Cached in each row's tag, so recycled rows skip findViewById.
	 */
	static final class ReadingViewHolder
	{
		View leftSpace, rightSpace;
		TextView timeText;
		LinearLayout markerLayout;
		ImageView markerIcon;
		
		private ReadingViewHolder( View row )
		{
			leftSpace = row.findViewById( R.id.vSpaceLeft );
			rightSpace = row.findViewById( R.id.vSpaceRight );
			timeText = (TextView) row.findViewById( R.id.tvReadingTitle );
			markerIcon = (ImageView) row.findViewById( R.id.ivHasReading );
			markerLayout = (LinearLayout) row.findViewById( R.id.llHasReading );
		}
	}
}

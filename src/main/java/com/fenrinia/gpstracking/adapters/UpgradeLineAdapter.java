/*
 * Shows TitledIcon entries as rows with a title, a left-hand icon and a description, all tinted
 * with the item's color. Row views are reused, with their holder kept in the view's tag so that
 * findViewById runs only when a row is first inflated.
 */
package com.fenrinia.gpstracking.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.fenrinia.gpstracking.R;
import com.fenrinia.gpstracking.adapters.items.TitledIcon;
import com.fenrinia.gpstracking.general.AppUtils;

import java.util.ArrayList;

public final class UpgradeLineAdapter extends ArrayAdapter<TitledIcon>
{
	static int layoutId = R.layout.upgrade_line;	
	ArrayList<TitledIcon> items = null;
	/**
	 * Must be an Activity, because getView casts it to get the layout inflater; any other Context
	 * throws ClassCastException there.
	 */
	Context context;	
	
	/**
	 * Item holder data container
	 */
	static final class UpgradeViewHolder
	{
		TextView titleView;
		TextView descriptionView;
	}
	
	/**
	 * Default constructor
	 * 
	 * @param context
	 *            Interface to global information about an application
	 *            environment
	 * @param items
	 *            item list to be displayed
	 */
	public UpgradeLineAdapter( Context context, ArrayList<TitledIcon> items )
	{
		super( context, layoutId, items );
		
		this.context = context;
		this.items = items;
	}
	
	/**
	 * Get the item view
	 */
	@Override
	public View getView( int position, View rowView, ViewGroup parent )
	{
		UpgradeViewHolder holder = null;
		
		// Bind view to layout
		if ( rowView == null )
		{			
			LayoutInflater inflater = ( (Activity) context ).getLayoutInflater();
			rowView = inflater.inflate( layoutId, parent, false );
			
			holder = new UpgradeViewHolder();
			holder.titleView = (TextView) rowView.findViewById( R.id.tvItem );
			holder.descriptionView = (TextView) rowView.findViewById( R.id.tvDescription );

			rowView.setTag( holder );
		}
		else
		{
			holder = (UpgradeViewHolder) rowView.getTag();
		}
		
		// Set values to display
		TitledIcon item = items.get( position );
		holder.titleView.setText( item.title );
		holder.titleView.setTextColor( item.color );
		// setCompoundDrawables draws using the drawable's current bounds, so they are set to 30 dp
		// square before the icon is attached. The bounds are changed on the item's own Drawable
		// object on every bind.
		item.icon.setBounds( 0, 0, AppUtils.dpToPx( 30, context ), AppUtils.dpToPx( 30, context )  );
		holder.titleView.setCompoundDrawables( item.icon, null, null, null );
		holder.descriptionView.setText( item.subtitle );
		holder.descriptionView.setTextColor( item.color );

		return rowView;
	}
	
}

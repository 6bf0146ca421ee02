/*
 * Adapts a SparseArray to a BaseAdapter: positions are indexes in key order, and each item's id is
 * the key at that index. setItems must run before the list asks for the count, or getCount
 * dereferences null.
 */
package com.fenrinia.gpstracking.adapters;

import android.util.SparseArray;
import android.widget.BaseAdapter;

public abstract class SparseArrayAdapter<E> extends BaseAdapter 
{
	private SparseArray<E> items;
	
	public final void setItems( SparseArray<E> items )
	{
		this.items = items;
	}
	
	@Override
	public int getCount()
	{
		return items.size();
	}
	
	@Override
	public E getItem( int position )
	{
		return items.valueAt( position );
	}
	
	@Override
	public long getItemId( int position )
	{
		return items.keyAt( position );
	}
}

/*
 * Base for RecyclerView adapters that take their items from a database cursor. The item count, the
 * stable ids from the _id column and the binding all come from the current cursor, which
 * subclasses read through getCursor and bind in bindView. A DataSetObserver registered on the
 * cursor flips dataValid and refreshes the list when the cursor changes or is invalidated, and
 * swapCursor moves that observer from the old cursor to the new one. changeCursor closes the
 * replaced cursor, while swapCursor hands it back to the caller.
 */
package com.fenrinia.gpstracking.cards;

import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;

import androidx.recyclerview.widget.RecyclerView;

public abstract class CursorRecyclerAdapter<VH extends RecyclerView.ViewHolder>
		extends RecyclerView.Adapter<VH> {
	private Context context;
	/**
	 * False while there is no cursor or after the cursor reports invalidation; getItemCount then
	 * reports 0.
	 */
	private boolean dataValid;
	private int rowIdColumn;
	private Cursor cursor;
	private DataSetObserver observer;

	/**
	 * Starts with the given cursor; with a null cursor, dataValid is false and rowIdColumn -1.
	 * Later rows arrive through swapCursor or changeCursor.
	 */
	public CursorRecyclerAdapter(Context context, Cursor cursor) {
		this.context = context;
		this.cursor = cursor;
		this.dataValid = cursor != null;
		this.rowIdColumn = dataValid ? this.cursor.getColumnIndex("_id") : -1;
		this.observer = new CursorObserver();
		if (this.cursor != null) {
			this.cursor.registerDataSetObserver(observer);
		}
	}

	public abstract void bindView(VH holder, Cursor cursor);

	public Cursor getCursor() {
		return cursor;
	}

	public boolean isDataValid() {
		return dataValid;
	}

	@Override
	public int getItemCount() {
		if (dataValid && cursor != null) {
			return cursor.getCount();
		} else {
			return 0;
		}
	}

	@Override
	public long getItemId(int position) {
		if (dataValid && cursor != null && cursor.moveToPosition(position)) {
			return cursor.getLong(rowIdColumn);
		} else {
			return 0;
		}
	}

	/**
	 * Throws instead of binding when the data is invalid or the row can't be reached. bindView
	 * reads whatever row the cursor is on, so the move must come first.
	 */
	@Override
	public void onBindViewHolder(VH holder, int position) {
		if (!dataValid) {
			throw new IllegalStateException(
					"this should only be called when the cursor is valid");
		}
		if (!cursor.moveToPosition(position)) {
			throw new IllegalStateException(
					"couldn't move cursor to position " + position);
		}

		bindView(holder, cursor);
	}

	public void changeCursor(Cursor cursor) {
		Cursor old = swapCursor(cursor);
		if (old != null) {
			old.close();
		}
	}

	public Cursor swapCursor(Cursor newCursor) {
		// Swapping in the cursor already held returns null, so changeCursor never closes the
		// cursor still in use.
		if (newCursor == cursor) {
			return null;
		}
		Cursor oldCursor = cursor;
		if (oldCursor != null && observer != null) {
			oldCursor.unregisterDataSetObserver(observer);
		}
		cursor = newCursor;
		if (cursor != null) {
			if (observer != null) {
				cursor.registerDataSetObserver(observer);
			}
			// Unlike the constructor, a new cursor without an _id column throws here.
			rowIdColumn = newCursor.getColumnIndexOrThrow("_id");
			dataValid = true;
			// notify the observers about the new cursor
			notifyDataSetChanged();
		} else {
			rowIdColumn = -1;
			dataValid = false;
			// notify the observers about the lack of a data set
			notifyDataSetChanged();
		}
		return oldCursor;
	}

	/**
	 * Marks the data as valid or invalid when the cursor reports a change and
	 * refreshes the adapter.
	 */
	private final class CursorObserver extends DataSetObserver {

		private CursorObserver() {
		}

		@Override
		public void onChanged() {
			super.onChanged();
			dataValid = true;
			notifyDataSetChanged();
		}

		@Override
		public void onInvalidated() {
			super.onInvalidated();
			dataValid = false;
			notifyDataSetChanged();
		}
	}
}

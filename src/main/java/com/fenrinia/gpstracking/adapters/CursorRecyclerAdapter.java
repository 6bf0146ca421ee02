package com.fenrinia.gpstracking.adapters;

import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;

import androidx.recyclerview.widget.RecyclerView;

public abstract class CursorRecyclerAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    private boolean 		dataValid;
    private int 			rowIdColumn;
    private DataSetObserver 	observer;
    private Cursor 			cursor;
    private Context 		context;


    public CursorRecyclerAdapter(final Context context) {
        this.context = context;
        this.cursor = null;
        dataValid = false;
        rowIdColumn = (dataValid) ? cursor.getColumnIndex("_id") : -1;
        observer = new CursorChangeObserver();
        if (cursor != null)
            cursor.registerDataSetObserver(observer);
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

    @Override
    public void onBindViewHolder(VH holder, int position) {
        if (!dataValid) {
            throw new IllegalStateException("this should only be called when the cursor is valid");
        }
        if (!cursor.moveToPosition(position)) {
            throw new IllegalStateException("couldn't move cursor to position " + position);
        }

        bindCursor(holder, cursor);

    }

    public abstract void bindCursor(VH holder, final Cursor cursor);

    public void swapCursor(Cursor newCursor) {
        Cursor oldCursor = null;
        final boolean freshCursor = (newCursor != cursor);
        if (freshCursor) {
            oldCursor = cursor;
            if (oldCursor != null && observer != null)
                oldCursor.unregisterDataSetObserver(observer);
            cursor = newCursor;
            if (cursor != null) {
                if (observer != null)
                    cursor.registerDataSetObserver(observer);
                rowIdColumn = newCursor.getColumnIndexOrThrow("_id");
                dataValid = true;
                notifyDataSetChanged();
            } else{
                rowIdColumn = -1;
                dataValid = false;
                notifyDataSetChanged();
            }
        }

        if (oldCursor != null)
        {
            oldCursor.close();
        }
    }

    private final class CursorChangeObserver extends DataSetObserver
    {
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

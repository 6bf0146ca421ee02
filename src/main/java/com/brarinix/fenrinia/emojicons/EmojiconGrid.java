package com.brarinix.fenrinia.emojicons;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.brarinix.fenrinia.emojicons.emoji.EmojiconReplace;

/**
 * The grid of emoji images that the popup shows; a tap hands the emoji to the listener.
 */
public class EmojiconGrid extends GridView {

    public interface OnEmojiconClickedListener {
        void onEmojiconClicked(EmojiconReplace emojicon);
    }

    public EmojiconGrid(Context context, final OnEmojiconClickedListener listener) {
        super(context);
        setNumColumns(GridView.AUTO_FIT);
        setColumnWidth((int) (48 * context.getResources().getDisplayMetrics().density));
        setAdapter(new BaseAdapter() {
            public int getCount() {
                return EmojiconHandler.EMOJIS.size();
            }

            public Object getItem(int position) {
                return new EmojiconReplace(EmojiconHandler.EMOJIS.keyAt(position));
            }

            public long getItemId(int position) {
                return position;
            }

            public View getView(int position, View convertView, ViewGroup parent) {
                ImageView image = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(parent.getContext());
                image.setImageResource(EmojiconHandler.EMOJIS.valueAt(position));
                return image;
            }
        });
        setOnItemClickListener(new OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (listener != null) {
                    listener.onEmojiconClicked((EmojiconReplace) parent.getItemAtPosition(position));
                }
            }
        });
    }
}

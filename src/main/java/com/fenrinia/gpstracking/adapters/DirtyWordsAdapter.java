/*
 * ArrayAdapter that lists Tag words newest first, each row with a delete icon. Deleting removes
 * the Tag from the shared words list at once and refreshes the list. It then plays a 200 ms
 * slide-right-and-fade animation on the row, and after 200 ms posts RemoveCompleteRunnable, which
 * calls the onItemRemoved callback when one was given. The list is the same object handed to
 * ArrayAdapter, so removals change what the adapter counts.
 */
package com.fenrinia.gpstracking.adapters;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenrinia.gpstracking.R;
import com.fenrinia.gpstracking.adapters.items.Tag;

import java.util.ArrayList;

/**
 * DirtyWordsAdapter is a simple class that deals with dirty words
 *
 */
public final class DirtyWordsAdapter extends ArrayAdapter<Tag> {

    private Context context;
    private ArrayList<Tag> words;
    /**
     * May be null; RemoveCompleteRunnable checks for that before running it.
     */
    Runnable onItemRemoved;

    public DirtyWordsAdapter(Context context, ArrayList<Tag> words, Runnable onItemRemoved) {
        super(context, R.layout.dirty_words_item_line, words);

        this.context = context;
        this.words = words;
        this.onItemRemoved = onItemRemoved;
    }

    /**
     * The position is mirrored: with 5 words, position 0 shows index 4 and position 4 shows index
     * 0.
     */
    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {

        final View rowView;

        // A recycled row is reused as it is; a new row is inflated only when none is given.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            rowView = inflater.inflate(R.layout.dirty_words_item_line, null);
        } else {
            rowView = convertView;
        }

        // Newest words are shown first
        final Tag item = this.words.get(words.size() - 1 - position);


        TextView word = (TextView) rowView.findViewById(R.id.tvWord);
        ImageView delete = ((ImageView) rowView.findViewById(R.id.ivDeleteWord));
        delete.setColorFilter(androidx.core.content.ContextCompat.getColor(context, R.color.grey_menu_icon));

        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Read before the removal, this width sets how far the row slides, so it moves its
                // full width to the right.
                int rightStart = rowView.getMeasuredWidth();

                // The word is removed from the list right away, before the animation runs, and the
                // list is told at once. The first element equal to item is the one removed.
                words.remove(item);
                notifyDataSetChanged();

                // The listener's callbacks are all empty; the delayed runnable below handles the
                // end of removal instead.
                Animation.AnimationListener listener = new RemoveAnimationListener(DirtyWordsAdapter.this);

                Animation animation;
                AlphaAnimation animation1 = new AlphaAnimation(1f, 0f);
                animation1.setDuration(200);

                animation = new TranslateAnimation(0, rightStart, 0, 0);
                animation.setAnimationListener(listener);
                animation.setDuration(200);
                animation.setInterpolator(new DecelerateInterpolator());

                AnimationSet aniSet = new AnimationSet(context, null);
                aniSet.addAnimation(animation);
                aniSet.addAnimation(animation1);

                rowView.startAnimation(aniSet);

                // The Handler is created on the thread that runs this click, and its 200 ms delay
                // matches the animation length.
                new Handler().postDelayed(new RemoveCompleteRunnable(DirtyWordsAdapter.this), 200);

            }
        });
        // The word text is set only if the layout contains tvWord.
        if (word != null) {
            word.setText(item.getValue());
        }

        return rowView;
    }
}

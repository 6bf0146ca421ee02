/*
 * Static helpers that each tutorial applies to a freshly inflated step layout. styleTexts gives
 * text the pink colour and the font the app loads, and animateChildren makes each direct child
 * fade in while it shrinks to its normal size.
 */
package com.fenrinia.gpstracking.ui.tutorial;

import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.fenrinia.gpstracking.R;
import com.fenrinia.gpstracking.ui.fonts.FontLoader;

import java.util.Random;

public final class TutorialUtils {

    public static void animateChildren(RelativeLayout stepLayout) {
        int childrenCount = stepLayout.getChildCount();

        for (int j = 0; j < childrenCount; j++) {
            Random random = new Random();

            // The start scale lies in [2, 3) and shrinks to 1. The duration is 200 to 500 ms
            // inclusive, because nextInt(301) returns 0 to 300.
            float scaleFactor = random.nextFloat() + 2;
            int randomTime = random.nextInt((500 - 200) + 1) + 200;

            AlphaAnimation alpha = new AlphaAnimation(0.0f, 1.0f);
            ScaleAnimation scale = new ScaleAnimation(scaleFactor, 1, scaleFactor, 1, 0.5f, 0.5f);
            alpha.setDuration(randomTime);
            scale.setDuration(randomTime);
            AnimationSet animationSet = new AnimationSet(true);
            // Every child waits 100 ms before starting; only the scale and the duration differ
            // between children.
            animationSet.setStartOffset(100);
            animationSet.addAnimation(scale);
            animationSet.addAnimation(alpha);

            stepLayout.getChildAt(j).startAnimation(animationSet);
        }
    }

    public static void styleTexts(ViewGroup wrapper) {
        int pink = ContextCompat.getColor(wrapper.getContext(), R.color.pink);
        Typeface normal = FontLoader.loadTypeface(1, wrapper.getContext());
        int childrenCount = wrapper.getChildCount();

        for (int j = 0; j < childrenCount; j++) {
            // The view with id tvTutorialBtnPanic is skipped, and nothing inside it is styled.
            if (wrapper.getChildAt(j).getId() != R.id.tvTutorialBtnPanic) {
                View self = wrapper.getChildAt(j);

                // The class must match exactly, so subclasses such as Button are not styled.
                if (self.getClass() == TextView.class) {
                    ((TextView) self).setTextColor(pink);
                    ((TextView) self).setTypeface(normal);
                }

                // Only plain LinearLayout and RelativeLayout children are searched recursively;
                // other containers are left alone.
                if (self.getClass() == LinearLayout.class || self.getClass() == RelativeLayout.class) {
                    TutorialUtils.styleTexts((ViewGroup) self);
                }
            }
        }
    }
}

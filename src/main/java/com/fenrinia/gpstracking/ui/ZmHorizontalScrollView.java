/*
 * A horizontal scroll view with overscroll glow, smooth scrolling and fading edges turned off,
 * which tracks whether the user is still scrolling. Each scroll change sets the scrolling flag,
 * records the position and posts a check one second later. The check clears the flag when the
 * position has not moved and a listener is set. With no listener and an unmoved position, it
 * records the position again and re-posts itself every scrollIdleDelay ms.
 */
package com.fenrinia.gpstracking.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;

public class ZmHorizontalScrollView extends HorizontalScrollView {

    private int currentScrollX;
    private int lastScrollX;
    private final int scrollIdleDelay=1000;
    private Runnable run;
    /**
     * Set by every onScrollChanged and cleared only by the delayed check when a listener is
     * present.
     */
    private Boolean scrolling= false;
    private ScrollListener listener;
    public interface ScrollListener {


    }
    public ZmHorizontalScrollView(Context context, AttributeSet attrs) {

        super(context, attrs);
        this.setOverScrollMode(View.OVER_SCROLL_NEVER);
        this.setSmoothScrollingEnabled(false);
        this.setHorizontalFadingEdgeEnabled(false);
        run=new Runnable() {
            @Override
            public void run() {
                currentScrollX=getScrollX();
                // A changed position means scrolling is still going on. The later onScrollChanged
                // calls have already posted newer checks.
                if((lastScrollX-currentScrollX)==0)
                {
                    if(listener!=null)
                    {
                        if (scrolling)
                        {
                            scrolling=false;
                        }

                    }
                    else
                    {
                        lastScrollX = currentScrollX;
                        postDelayed(run, scrollIdleDelay);
                    }

                }

            }
        };




    }

    @Override
    protected void onScrollChanged(final int x, final int y, final int oldX, final int oldY) {
        scrolling=true;

        lastScrollX = getScrollX();

        // Uses a literal 1000 ms rather than scrollIdleDelay, though the two values are equal.
        postDelayed(run, 1000);
        super.onScrollChanged(x, y, oldX, oldY);
    }
}

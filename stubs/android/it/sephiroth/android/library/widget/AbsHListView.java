// Stand-in for HListView's base class (it.sephiroth.android.library.widget): a horizontal scroller
// that tells its scroll listener which items are visible.
package it.sephiroth.android.library.widget;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

public abstract class AbsHListView extends HorizontalScrollView {

    public interface OnScrollListener {
        void onScroll(AbsHListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount);
    }

    protected final LinearLayout row;
    private OnScrollListener scrollListener;

    public AbsHListView(Context context) {
        super(context);
        row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        addView(row, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setOnScrollListener(OnScrollListener listener) {
        scrollListener = listener;
        reportScroll();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        reportScroll();
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        reportScroll();
    }

    protected void reportScroll() {
        int count = row.getChildCount();
        if (scrollListener == null || count == 0 || getWidth() == 0) return;
        int left = getScrollX(), right = left + getWidth();
        int first = -1, visible = 0;
        for (int i = 0; i < count; i++) {
            int childLeft = row.getChildAt(i).getLeft(), childRight = row.getChildAt(i).getRight();
            if (childRight > left && childLeft < right) {
                if (first < 0) first = i;
                visible++;
            }
        }
        scrollListener.onScroll(this, Math.max(first, 0), visible, count);
    }
}

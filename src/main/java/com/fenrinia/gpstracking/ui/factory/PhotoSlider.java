/*
 * A horizontal photo carousel that shows one full-size page per image, with an optional row of dot
 * indicators. The first measure with a non-zero size and at least one photo builds the dots and
 * the page container, starts a background decode for each photo id and schedules auto-advance.
 * Paging happens only in slide, which both the swipe listener and the auto-scroll runnable call;
 * it keeps 1-based page counters and wraps at both ends. A swipe stops auto-scroll for the rest of
 * the view's life.
 */
package com.fenrinia.gpstracking.ui.factory;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.fenrinia.gpstracking.R;
import com.fenrinia.gpstracking.general.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class PhotoSlider extends HorizontalScrollView {
	/**
	 * X positions of the last ACTION_DOWN and ACTION_UP, compared to detect a swipe.
	 */
	private float touchStartX,  touchEndX;

	private Resources resources;
	private boolean laidOut = false;
	
	private List<Integer> photoIds    = new ArrayList<Integer>();
	private LinearLayout dotContainer;

	private static ImageView.ScaleType scaleType = ImageView.ScaleType.FIT_XY;

	/**
	 * These are static, so every instance shares them; each initView overwrites them with 10dp and
	 * 5dp converted to pixels for its context.
	 */
	private static int dotSize   = 0;
	private static int dotMargin = 0;

	private int scrollStep    = 1;
	private int viewWidth     = 0;
	private int viewHeight    = 0;
	private int photoCount    = 0;
	/**
	 * 1-based index of the page now shown; slide keeps it between 1 and photoCount.
	 */
	private int currentPage   = 1;

	private   List<ImageView> pageViews;
	private   LinearLayout pageContainer;

	/**
	 * Both are set together in onMeasure and nulled together on a swipe; the runnable checks them
	 * before rescheduling itself.
	 */
	Runnable autoScrollRunnable;
	Handler  autoScrollHandler;
	
	public PhotoSlider(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	public PhotoSlider(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	private Context context;
	private void initView(Context context) 
	{
		this.context = context;
		resources    = this.getContext().getResources();

		dotSize   = AppUtils.dpToPx(10, context);
		dotMargin = AppUtils.dpToPx(5, context);

		setFillViewport(false);
		setPersistentDrawingCache(PERSISTENT_NO_CACHE);
		setAnimationCacheEnabled(false);
		setAlwaysDrawnWithCacheEnabled(false);
		setHorizontalScrollBarEnabled(false);
		setHorizontalFadingEdgeEnabled(false);
		setOverScrollMode(OVER_SCROLL_NEVER);
		// touchListener is a field initializer, so it is already assigned when the constructor
		// reaches initView.
		this.setOnTouchListener(touchListener);
		
		setBackgroundColor(ContextCompat.getColor(context, R.color.black));
	}

	/**
	 * 
	 * @param direction 0 left,1 right
	 */
	public final void slide(int direction) 
	{
		// Direction 0 goes back a page and direction 1 goes forward; any other value moves
		// nothing. Going back from page 1 wraps to the end, and going forward from the last page
		// wraps to x 0. For example, with 3 photos, slide(1) on page 3 scrolls to 0 and sets
		// currentPage to 1.
		if ( direction == 0 )
		{
			if ( lastPage > 1 )
			{
				smoothScrollTo(getScrollX() - viewWidth, 0);
				currentPage--;
			}
			else if ( lastPage == 1 )
			{
				smoothScrollTo(photoCount*viewWidth, 0);
				currentPage = photoCount;
			}
		}
		else if ( direction == 1 )
		{
			if ( lastPage < photoCount )
			{
				smoothScrollTo(getScrollX() + viewWidth, 0);
				currentPage++;
			}
			else if ( lastPage == photoCount )
			{
				smoothScrollTo(0, 0);
				currentPage = 1;
			}
		}

		// The dot index is the page number minus one. The old page's dot is cleared to transparent
		// (0) and the new page's dot is filled with -1, which is opaque white. For example, going
		// back from page 1 of 3 clears dot 0 and fills dot 2.
		if ( lastPage != currentPage )
		{
			if ( dotContainer != null )
			{
				if ( direction == 0 )
				{
					if ( currentPage < photoCount )setDotColor(currentPage, 0);
					else if ( currentPage == photoCount )setDotColor(0, 0);
				}
				else if ( direction == 1 )
				{
					if ( currentPage > 1 )setDotColor(currentPage - 2, 0);
					else if ( currentPage == 1 )setDotColor(photoCount - 1, 0);
				}

				setDotColor(currentPage - 1, -1);
			}

			lastPage = currentPage;
		}
	}

	private int lastPage = 1;

	/**
	 * Expects index to name a child of dotContainer whose drawable is a GradientDrawable built in
	 * onMeasure.
	 */
	private void setDotColor(int index, int color) {
		if ( dotContainer != null ) {
			ImageView dot          = (ImageView)dotContainer.getChildAt(index);
			GradientDrawable shape = (GradientDrawable)dot.getDrawable();

			shape.setColor(color);
			dot.setImageDrawable(shape);
		}
	}

	/**
	 * Consumes every event without calling super, so the scroll view's own drag scrolling never
	 * runs. The touch listener still sees each event first because it returns false.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return true;
	}

	private OnTouchListener touchListener = new OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
				{
					touchStartX = event.getX();
					break;
				}
				case MotionEvent.ACTION_UP:
				{
					touchEndX = event.getX();
					float diff = Math.abs(touchEndX - touchStartX);
					// A move of 50 pixels or less counts as a tap and does nothing. A finger
					// moving right shows the previous page, and a swipe either way stops
					// auto-scroll.
					if ( diff > 50f )
						if (touchEndX > touchStartX)
						{
							slide(0);
							if ( autoScrollHandler != null && autoScrollRunnable != null ) {
								autoScrollHandler.removeCallbacks(autoScrollRunnable);
								autoScrollHandler  = null;
								autoScrollRunnable = null;
							}
						}
						else
						{
							slide(1);
							if ( autoScrollHandler != null && autoScrollRunnable != null ) {
								autoScrollHandler.removeCallbacks(autoScrollRunnable);
								autoScrollHandler  = null;
								autoScrollRunnable = null;
							}
						}
					break;
				}
			}
			return false;
		}
	};

	/**
	 * Fixes this view at viewWidth by viewHeight, using the params class of a LinearLayout,
	 * RelativeLayout or FrameLayout parent. Any other parent keeps the old params, and margins or
	 * rules from the old params are not carried over.
	 */
	private void updateLayoutParams() 
	{
		ViewParent parent = getParent();
		if ( parent instanceof LinearLayout )
		{
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(viewWidth, viewHeight);
			setLayoutParams(lp);
		}
		else if ( parent instanceof RelativeLayout )
		{
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(viewWidth, viewHeight);
			setLayoutParams(lp);
		}
		else if ( parent instanceof FrameLayout )
		{
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(viewWidth, viewHeight);
			setLayoutParams(lp);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);

		// getSize on these rebuilt specs returns the size part of the incoming specs, and those
		// sizes become the page dimensions.
		int newWidthMeasureSpec       = View.MeasureSpec.makeMeasureSpec(widthMeasureSpec, View.MeasureSpec.EXACTLY);
		int newHeightMeasureSpec      = View.MeasureSpec.makeMeasureSpec(heightMeasureSpec, View.MeasureSpec.EXACTLY);

		int newWidth  = View.MeasureSpec.getSize(newWidthMeasureSpec );
		int newHeight = View.MeasureSpec.getSize(newHeightMeasureSpec);

		viewWidth  = newWidth;
		viewHeight = newHeight;

		if ( (viewWidth > 0) && (viewHeight > 0) ) {
			if ( !laidOut && (photoCount > 0) ) {
				laidOut = true;
				updateLayoutParams();

				if ( dotContainer != null ) {
					if ( photoCount > 0 ) {
						dotContainer.setGravity(Gravity.CENTER_HORIZONTAL);
						for (int i = 0;i < photoCount;i++) {
							GradientDrawable shape = new GradientDrawable();
							shape.setShape(GradientDrawable.OVAL);
							shape.setStroke(2, Color.WHITE);
							// Only the first dot starts filled, to match currentPage 1. Each dot
							// is a dotSize circle with a 2-pixel white ring and dotMargin to its
							// right, except the last dot.
							shape.setColor(i == 0 ? Color.WHITE : Color.TRANSPARENT);

							ImageView dot = new ImageView(context);
							dot.setImageDrawable(shape);

							LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dotSize, dotSize);

							if ( i != photoCount - 1 )lp.setMargins(0, 0, dotMargin, 0);
							lp.gravity = Gravity.CENTER_HORIZONTAL;
							dot.setLayoutParams(lp);
							dotContainer.addView(dot);
						}
					}
				}
				
				pageContainer = new LinearLayout(context);
				pageContainer.setLayoutParams(new FrameLayout.LayoutParams(viewWidth, viewHeight));
				pageContainer.setOrientation(LinearLayout.HORIZONTAL);
				pageContainer.setClipChildren(true);
				pageContainer.setClipToPadding(true);
				pageContainer.setBackgroundColor(ContextCompat.getColor(context, R.color.black));
				addView(pageContainer);

				// Each photo gets its own task. Pages are appended as each decode finishes, so a
				// photo whose decode returns null leaves no page.
				for (int i=0;i<photoCount;i++) {
					new PhotoLoadTask(getResources()).execute(new Integer[]{photoIds.get(i)});
				}
				
				// The first advance comes 2000 ms after layout, and each later one comes 5000 ms
				// after the one before.
				autoScrollHandler = new Handler();
				autoScrollRunnable = new Runnable() {
					@Override
					public void run() {
						slide(1);
						if ( autoScrollHandler != null && autoScrollRunnable != null ) {
							autoScrollHandler.postDelayed(this, 5000);
						}
					}
				};
				autoScrollHandler.postDelayed(autoScrollRunnable, 2000);
			}
		}
	}

	final class PhotoLoadTask extends AsyncTask<Integer,Void,Bitmap> 
	{
		private Resources resources;
		public PhotoLoadTask(Resources resources) 
		{
			this.resources = resources;
		}

		protected void onPreExecute() {
			super.onPreExecute();
		}

		protected Bitmap doInBackground(Integer... params) 
		{
			// Runs off the UI thread and decodes the resource at one page's size in RGB_565.
			return AppUtils.decodeSampledBitmap(resources, params[0].intValue(), viewWidth, viewHeight,
					Bitmap.Config.RGB_565);
		}

		/**
		 * Runs on the UI thread, appends the page, then reapplies the fixed sizes to the
		 * container, the page and the slider.
		 */
		protected void onPostExecute(Bitmap result) 
		{
			if ( result != null ) 
			{
				ImageView imageView = new ImageView(getContext());
				
				imageView.setScaleType(scaleType);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(viewWidth, viewHeight);

				imageView.setLayoutParams(lp);
				imageView.setImageBitmap(result);
				imageView.setBackgroundColor(ContextCompat.getColor(context, R.color.black));
				
				pageContainer.addView(imageView);
				
				if ( pageViews == null )pageViews = new ArrayList<ImageView>();
				pageViews.add(imageView);
				
				pageContainer.setLayoutParams(new FrameLayout.LayoutParams(viewWidth, viewHeight));
				imageView.setLayoutParams(new LinearLayout.LayoutParams(viewWidth, viewHeight));
				
				updateLayoutParams();
			}
		}
	}
}

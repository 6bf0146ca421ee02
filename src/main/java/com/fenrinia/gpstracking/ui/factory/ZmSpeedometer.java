/*
 * Frame layout that draws a speed gauge from three stacked children: a dial with a 240-degree arc,
 * a needle rotated to match the speed, and a text label showing the number with its unit. speed
 * and useMph are shared state. setSpeed and setUnit write them, the needle turns speed into an
 * angle and rewrites the label during its measure pass, and the dial picks its label set from
 * useMph when drawing. Dragging the needle reverses the mapping: it writes speed from the touch
 * angle, marks dragging, and runs the release listener when the finger lifts. Dial and needle both
 * pivot on a point three fifths down the view, so their geometry lines up.
 */
package com.fenrinia.gpstracking.ui.factory;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.fenrinia.gpstracking.R;
import com.fenrinia.gpstracking.general.AppUtils;

/**
 * Speedometer control displaying a speed on a dial with a draggable needle.
 * 
 */
public class ZmSpeedometer extends FrameLayout {

	// the speed:
	private float speed = 0;

	// toggle metrics:
	private boolean useMph = true;

	// current dragging status:
	private boolean dragging = false;

	/** Resources. */
	private Resources resources;
	// listener supposed to be executed when user release the needle and the
	// dragging stops
	private Runnable releaseListener = null;
	private Context context;

	/**
	 * The speed text, kept as a field so onMeasure can position it and NeedleView.updateLabel can
	 * rewrite it.
	 */
	private TextView speedLabel;

	/**
	 * Instantiates a new speedometer.
	 * 
	 * @param context
	 *            the context
	 */
	public ZmSpeedometer(Context context) {
		super(context);
		// Assigned before initViews, which reads this field for the label color and the
		// dp-to-pixel sizes; moving it later would leave it null there.
		this.context = context;
		initViews();
	}

	/**
	 * Instantiates a new zm speedometer.
	 * 
	 * @param context
	 *            the context
	 * @param attrs
	 *            the attrs
	 */
	public ZmSpeedometer(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initViews();
	}

	/**
	 * Instantiates a new zm speedometer.
	 * 
	 * @param context
	 *            the context
	 * @param attrs
	 *            the attrs
	 * @param defStyle
	 *            the def style
	 */
	public ZmSpeedometer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		initViews();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.view.View#onMeasure(int, int)
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
		// Wrapping the incoming spec with EXACTLY and reading getSize keeps only its size bits, so
		// w and h are the pixel sizes the parent offered, whatever the original mode.
		int sizeSpecWidth = MeasureSpec.makeMeasureSpec(widthMeasureSpec,
				MeasureSpec.EXACTLY);
		int sizeSpecHeight = MeasureSpec.makeMeasureSpec(heightMeasureSpec,
				MeasureSpec.EXACTLY);
		Integer w = MeasureSpec.getSize(sizeSpecWidth);
		Integer h = MeasureSpec.getSize(sizeSpecHeight);
		int centerX = w / 2;
		// The label is placed against a line three quarters down the view, below the pivot at
		// three fifths that the dial and needle use.
		int baseOffset = h * 3 / 4;

		if (speedLabel != null) {
			// The label is 80dp square, so this is half its side in pixels; e.g. 600x400 px at
			// density 1 gives centerX 300, baseOffset 300, half side 40, left margin 260 and top
			// margin 260 + 25 = 285, so the label is centered horizontally with its middle at y
			// 325.
			int labelRadious = AppUtils.dpToPx(80, getContext()) / 2;
			int finalx = centerX - labelRadious;
			int finaly = (baseOffset - labelRadious)
					+ AppUtils.dpToPx(25, getContext());

			// Reuses the params set in initViews and only moves the margins, so the label keeps
			// its 80dp size.
			FrameLayout.LayoutParams infoLayout = (FrameLayout.LayoutParams) speedLabel
					.getLayoutParams();
			infoLayout.topMargin = finaly;
			infoLayout.leftMargin = finalx;
			speedLabel.setLayoutParams(infoLayout);

		}

	}

	/**
	 * Loads views:
	 */
	private void initViews() {
		// Cached so both child views can read dimensions through ZmSpeedometer.this.resources
		// during their own measure passes; it must be set before any layout.
		this.resources = this.getResources();

		this.dragging = false;

		// Add order fixes the child indices and the drawing order: dial at 0 underneath, needle at
		// 1 above it, label at 2 on top; setSpeed relies on the needle being index 1.
		DialView dial = new DialView(this.getContext());
		this.addView(dial);
		NeedleView needle = new NeedleView(getContext());
		this.addView(needle);

		speedLabel = new TextView(getContext());
		// Placeholder text, shown only until the needle's first measure pass calls updateLabel.
		speedLabel.setText("145");
		speedLabel.setTextColor(ContextCompat.getColor(context,R.color.base_color_primary));
		speedLabel.setTextSize(24);
		speedLabel.setGravity(Gravity.CENTER);
		addView(speedLabel);
		// Fixed 80dp square, matching the size onMeasure assumes when it centers the label.
		FrameLayout.LayoutParams infoLayout = new FrameLayout.LayoutParams(
				AppUtils.dpToPx(80, context),
				AppUtils.dpToPx(80, context));
		speedLabel.setLayoutParams(infoLayout);
	}

	/**
	 * @return the speed
	 */
	public final float getSpeed() {
		return speed;
	}

	/**
	 * Sets the speed.
	 * 
	 * @param speed
	 *            the new speed
	 */
	public final void setSpeed(float speed) {
		// The needle angle and the label text are recomputed in NeedleView.onMeasure, so the
		// needle (child 1, as initViews adds it) asks for a layout pass to show the new value.
		this.speed = speed;
		getChildAt(1).requestLayout();
	}

	/**
	 * Sets the unit.
	 * 
	 * @param unit
	 *            the new unit type
	 */
	public final void setUnit(int unit) {
		// Only 1 selects km/h; any other value, including 0, selects mph. Only the flag changes
		// here: the dial reads it on its next draw and the label on the needle's next measure or
		// drag.
		if (unit == 1) // km/h
		{
			this.useMph = false;
		} else
			this.useMph = true;
	}

	/**
	 * Sets the dragging status.
	 * 
	 * @param dragging
	 *            the new dragging
	 */
	public final void setDragging(boolean dragging) {
		// NeedleView sets this to true as soon as a move lands outside the blocked bottom arc;
		// within this class only initViews writes false.
		this.dragging = dragging;
	}

	/**
	 * Checks if the needle is being dragged.
	 * 
	 * @return the dragging
	 */
	public final boolean isDragging() {
		return this.dragging;
	}

	/**
	 * Set a release listener to retrieve the new speed value when the dragging
	 * stops
	 * 
	 * @param listener
	 */
	public final void setReleaseListener(Runnable listener) {
		// Run on each ACTION_UP the needle receives, whether or not the speed changed; null means
		// no callback.
		this.releaseListener = listener;
	}

	/**
	 * Inner class implementing the needle view using a custom drawing.
	 * 
	 */
	class NeedleView extends View {

		/**
		 * Reused across draws; onDraw resets both before rebuilding, so points and rotations do
		 * not pile up.
		 */
		private Path mPath = new Path();
		private Matrix mMatrix = new Matrix();
		private Paint paint;

		/**
		 * viewWidth and viewHeight hold the offered size; width and height are the needle's length
		 * (100dp) and base width (12dp), set in onMeasure, and onDraw swaps their names.
		 */
		private int viewWidth = 0;
		private int viewHeight = 0;
		private int width = 0;
		private int height = 0;

		private int centerX = 0;
		private int centerY = 0;

		private int baseOffset = 0;
		private int shadowMargin = 16;

		private int padding = 100;

		/**
		 * Rotation in degrees, clockwise from pointing straight up, applied about the pivot in
		 * onDraw; written by onMeasure from speed and by onTouchEvent from the finger.
		 */
		private float angle = 0;

		private Context context;

		/**
		 * Instantiates a new needle.
		 * 
		 * @param context
		 *            the context
		 */
		public NeedleView(Context context) {
			super(context);
			this.context = getContext();
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.view.View#onMeasure(int, int)
		 */
		@Override
		protected final void onMeasure(int widthMeasureSpec,
				int heightMeasureSpec) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
			int sizeSpecWidth = MeasureSpec.makeMeasureSpec(widthMeasureSpec,
					MeasureSpec.EXACTLY);
			int sizeSpecHeight = MeasureSpec.makeMeasureSpec(heightMeasureSpec,
					MeasureSpec.EXACTLY);
			this.viewWidth = MeasureSpec.getSize(sizeSpecWidth);
			this.viewHeight = MeasureSpec.getSize(sizeSpecHeight);

			// Speed to degrees: 50 speed units span 240 degrees (4.8 per unit), cut to whole
			// degrees, e.g. 10.3 gives 49.44 then 49. Speed 0 gives angle 240 (lower left). Values
			// 90 to 240 are shifted down a full turn, which leaves the drawn rotation unchanged.
			// Speed 25 gives 120, then -240, so angle 0, straight up; speed 50 gives 240, then
			// -120, so angle 120, lower right.
			float speed = (int) (ZmSpeedometer.this.speed * 240.0f / 50.0f);
			if ((speed >= 90) && (speed <= 240)) {
				speed = speed - 360;
			}
			this.angle = 240 + speed;

			// The label text is refreshed here, so setSpeed's requestLayout updates both the
			// needle and the number.
			updateLabel();

			this.padding = ZmSpeedometer.this.resources
					.getDimensionPixelSize(R.dimen.as_speedometer_padding);
			this.shadowMargin = AppUtils.dpToPx(5, this.context);
			int base = 0;
			this.baseOffset = base - (0);

			// Pivot at mid-width and three fifths down, the same point DialView uses as its circle
			// center, so the needle turns about the inner ring.
			this.centerX = viewWidth / 2;
			this.centerY = (viewHeight) * 3 / 5;

			this.width = AppUtils.dpToPx(100, this.context);
			this.height = AppUtils.dpToPx(12, this.context);

			paint = new Paint();

			int color = ContextCompat.getColor(this.context,R.color.base_color_primary);
			// Rounds the polygon's corners with a 10px radius so the tip and shoulders are not
			// sharp.
			CornerPathEffect pathEffect = new CornerPathEffect(10);

			paint.setPathEffect(pathEffect);
			paint.setColor(color);
			paint.setStyle(Paint.Style.FILL);
			paint.setFlags(Paint.ANTI_ALIAS_FLAG);

			// Asks for a redraw so the angle just computed is painted after setSpeed's layout
			// request.
			invalidate();
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.view.View#onDraw(android.graphics.Canvas)
		 */
		@Override
		protected final void onDraw(Canvas canvas) {
			super.onDraw(canvas);

			mPath.reset();
			mMatrix.reset();

			// The names swap here: mHeight is the needle length and mWidth its base width. With
			// 100dp and 12dp at density 1, mWidthHeight is 6 and mLength is 2.
			int mHeight = this.width;
			int mWidth = this.height;

			int mWidthHeight = mWidth / 2;

			int mLength = mWidth / 6;

			// Six points with the needle pointing up before rotation: a short tail below the
			// pivot, the widest points level with it, two shoulders narrowing toward the tip, and
			// the tip one needle length above the pivot.
			mPath.setFillType(Path.FillType.EVEN_ODD);
			mPath.moveTo(centerX, (centerY + mWidthHeight)); // used for the first point

			mPath.lineTo((centerX + mWidthHeight), centerY);
			mPath.lineTo((centerX + mLength), (centerY - (mHeight) + mLength));
			mPath.lineTo(centerX, (centerY - (mHeight)));
			mPath.lineTo((centerX - mLength), centerY - mHeight + mLength);
			mPath.lineTo(centerX - mWidthHeight, centerY);

			mPath.close();

			// Rotates the finished outline about the pivot; positive degrees turn clockwise on
			// screen, matching the angle convention of the field.
			mMatrix.postRotate(angle, centerX, centerY);
			mPath.transform(mMatrix);
			canvas.drawPath(mPath, paint);

		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.view.View#onTouchEvent(android.view.MotionEvent)
		 */
		@Override
		public final boolean onTouchEvent(MotionEvent event) {
			super.onTouchEvent(event);

			int action = event.getAction();
			switch (action) {

			case MotionEvent.ACTION_MOVE:
				// atan2 on screen coordinates gives 0 for right and grows clockwise because y
				// points down. Negatives are wrapped into 0 to 360, and 90 is added so angle
				// becomes degrees clockwise from up, in 90 to 450. E.g. straight up gives -90,
				// then 270, then 360; right gives 90; left gives 270.
				double dx = event.getX() - centerX;
				double dy = event.getY() - centerY;
				double u = Math.atan2(dy, dx);
				float uDegrees = (float) Math.toDegrees(u);
				if (uDegrees < 0)
					uDegrees = 360 - Math.abs(uDegrees);
				this.angle = uDegrees + 90;

				// 120 to 240 is the gap at the bottom between the scale's two ends; touches there
				// trigger no speed update or redraw.
				if (this.angle <= 240 && this.angle >= 120) {
					// do nothing
				} else {
					ZmSpeedometer.this.setDragging(true);
					float fixedAngle = this.angle;
					// Angles from 90 up to 120 are moved up a turn, so the scale runs continuously
					// from 240 to 480 before 240 is subtracted.
					if (fixedAngle >= 90 && fixedAngle <= 240)
						fixedAngle = fixedAngle + 360;

					int diff = 240;
					int dif = (int) (fixedAngle - diff);
					// Inverse of the onMeasure mapping on whole degrees: up (360) gives dif 120
					// and speed 25, left (270) gives 6.25, right (90, then 450) gives 43.75, so
					// the speed moves in steps of 50/240, about 0.21.
					float speed = ((dif) * 50.0f) / 240.0f;
					ZmSpeedometer.this.speed = speed;
					updateLabel();
					invalidate();
				}

				break;

			case MotionEvent.ACTION_UP:
				if (ZmSpeedometer.this.releaseListener != null) {
					ZmSpeedometer.this.releaseListener.run();
				}
				break;

			case MotionEvent.ACTION_DOWN:
				break;
			}
			// Consuming every action, ACTION_DOWN included, keeps the following MOVE and UP events
			// coming to this view.
			return true;
		}

		/**
		 * Formats the shared speed, not the needle angle, and puts the unit chosen by useMph on a
		 * second line.
		 */
		private void updateLabel() {
			String speed = AppUtils.formatSpeedNumber(ZmSpeedometer.this.speed);

			if (!ZmSpeedometer.this.useMph) {
				// kmph
				if (speedLabel != null) {
					speedLabel.setText(speed + "\nkm/h");
				}
			} else {
				// mph
				if (speedLabel != null) {
					speedLabel.setText(speed + "\nmph");
				}
			}
		}

	}

	/**
	 * Inner class implementing the dial view using custom drawing.
	 * 
	 */
	class DialView extends View {

		private RectF rectF = new RectF();

		private Paint basePaint;
		private Paint trackPaint2;
		private Paint markPaint;
		private Paint textPaint;
		private Paint textPaint1;

		private int viewWidth = 0;
		private int viewHeight = 0;

		private int labelTextSize = 170;
		private int valueTextSize = 170;

		private int centerX = 0;
		private int centerY = 0;

		private int radius = 0;
		private int inneradius = 0;
		private int trackStrokeWidth = 16;
		private int markStrokeWidth;

		private int markInset = 30;
		private int markStepDegrees = 30;
		private float[] markIntervals;
		private int labelRadius = 20;
		int labelHeight;
		private int labelYoffset;
		private int labelTextYoffset;
		/**
		 * Nine labels per unit, one per 30-degree step from the lower-left end of the arc to the
		 * lower-right end.
		 */
		private String[] labelsMph = { "0", "14", "28", "42", "55", "70", "85",
				"100", "112" };
		private String[] labelsKmh = { "0", "20", "45", "65", "90", "110",
				"135", "160", "180" };

		private Context context;

		/**
		 * Instantiates a new dial.
		 * 
		 * @param context
		 *            the context
		 */
		public DialView(Context context) {
			super(context);
			this.context = context;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.view.View#onMeasure(int, int)
		 */
		@Override
		protected final void onMeasure(int widthMeasureSpec,
				int heightMeasureSpec) {

			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
			int sizeSpecWidth = MeasureSpec.makeMeasureSpec(widthMeasureSpec,
					MeasureSpec.EXACTLY);
			int sizeSpecHeight = MeasureSpec.makeMeasureSpec(heightMeasureSpec,
					MeasureSpec.EXACTLY);
			this.viewWidth = MeasureSpec.getSize(sizeSpecWidth);
			this.viewHeight = MeasureSpec.getSize(sizeSpecHeight);

			this.labelTextSize = AppUtils.dpToPx(18, this.context);
			this.valueTextSize = AppUtils.dpToPx(14, this.context);

			this.markStrokeWidth = AppUtils.dpToPx(8, this.context);
			this.trackStrokeWidth = AppUtils.dpToPx(8, this.context);

			markIntervals = new float[2];
			markIntervals[0] = AppUtils.dpToPx(5, this.context);
			markIntervals[1] = AppUtils.dpToPx(2, this.context);

			// The paints are rebuilt on every measure pass; textPaint draws the scale labels.
			textPaint = new Paint();
			textPaint.setColor(ContextCompat.getColor(this.context, R.color.grey_subheader));
			textPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
			textPaint.setTextSize(this.labelTextSize);
			textPaint.setTextAlign(Paint.Align.CENTER);

			textPaint1 = new Paint();
			textPaint1.setColor(Color.BLACK);
			textPaint1.setFlags(Paint.ANTI_ALIAS_FLAG);
			textPaint1.setTextSize(this.valueTextSize);
			textPaint1.setTextAlign(Paint.Align.CENTER);

			// basePaint strokes the outer arc and markPaint the tick marks in the same color;
			// trackPaint2 strokes the inner ring in the label grey.
			basePaint = new Paint();
			basePaint.setColor(ContextCompat.getColor(this.context, R.color.secondary_color_notification));
			basePaint.setStrokeWidth(this.trackStrokeWidth);
			basePaint.setStyle(Paint.Style.STROKE);
			basePaint.setFlags(Paint.ANTI_ALIAS_FLAG);

			trackPaint2 = new Paint();
			trackPaint2.setColor(ContextCompat.getColor(this.context, R.color.grey_subheader));// inner
			// circle
			// color
			trackPaint2.setStrokeWidth(this.trackStrokeWidth);
			trackPaint2.setStyle(Paint.Style.STROKE);
			trackPaint2.setFlags(Paint.ANTI_ALIAS_FLAG);

			markPaint = new Paint();
			markPaint.setColor(ContextCompat.getColor(this.context, R.color.secondary_color_notification));
			markPaint.setStrokeWidth(markStrokeWidth);
			markPaint.setStyle(Paint.Style.STROKE);
			markPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
			invalidate();

			this.markInset = AppUtils.dpToPx(4, this.context);
			this.labelRadius = AppUtils.dpToPx(110, this.context);
			this.labelHeight = ZmSpeedometer.this.resources
					.getDimensionPixelSize(R.dimen.as_marks_height);
			this.labelYoffset = AppUtils.dpToPx(7, this.context);
			this.labelTextYoffset = ZmSpeedometer.this.resources
					.getDimensionPixelSize(R.dimen.as_distance_text);

			// The smaller side bounds the circle so it fits, less the 4dp inset; e.g. 600x400 at
			// density 1 gives radius 196, inner ring 39 and center (300, 240).
			int w = viewWidth >= viewHeight ? viewHeight : viewWidth;
			this.radius = (w) / 2 - this.markInset;
			this.inneradius = radius / 5;
			this.centerX = viewWidth / 2;
			this.centerY = viewHeight * 3 / 5;

		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.view.View#onDraw(android.graphics.Canvas)
		 */
		@Override
		protected final void onDraw(Canvas canvas) {
			super.onDraw(canvas);

			// base arc
			this.rectF.set(centerX - radius, centerY - radius, centerX + radius,
					centerY + radius);
			// Canvas angles start at 3 o'clock and run clockwise. Start 240 - 450 = -210 is the
			// same as 150 (lower left), and the 243-degree sweep passes over the top to 33 (lower
			// right). The needle's 240 and 120 land at 150 and 30 in this frame, so the arc runs 3
			// degrees past the needle's maximum.
			canvas.drawArc(rectF, 240 - 450, 243, false, basePaint);

			this.rectF.set(centerX - inneradius, centerY - inneradius, centerX
					+ inneradius, centerY + inneradius);
			canvas.drawArc(rectF, 0, 360, false, trackPaint2);

			// Labels use math-style angles with both cosine and sine negated: -30 lands lower
			// left, 90 straight up and 210 lower right, so nine steps of 30 cover the same 240
			// degrees as the arc. Label i sits where the needle points at speed 6.25 * i, e.g. the
			// fifth label at speed 25, straight up.
			int angle = -30;

			String[] labels = labelsMph;
			if (!ZmSpeedometer.this.useMph) {
				labels = labelsKmh;
			}

			for (int i = 0, n = labels.length; i < n; i++) {

				String text = labels[i];
				// This local shadows the field, hence this.radius for the outer circle; labels sit
				// labelTextYoffset inside it, nudged 2dp left and labelYoffset down.
				int radius = labelTextYoffset;

				float labelx = (float) (centerX - AppUtils.dpToPx(2, this.context)
						+ (this.radius - radius) * (Math.cos(Math
								.toRadians(angle)) * -1d));
				float labely = (float) (centerY + this.labelYoffset
						+ (this.radius - radius) * (Math.sin(Math
								.toRadians(angle)) * -1d));
				canvas.drawText(text, labelx, labely, this.textPaint);
				angle += this.markStepDegrees;
			}

			// Ticks start one degree after the labels. They use the field radius and reach
			// labelHeight inward from the outer edge along each direction.
			int angle2 = -29;

			for (int i = 0, n = labels.length; i < n; i++) {
				float startx = (float) (centerX + Math.cos(Math
						.toRadians(angle2)) * -1 * (radius - this.labelHeight));
				float endx = (float) (centerX + Math.cos(Math
						.toRadians(angle2)) * -1 * radius);

				float starty = (float) (centerY + (radius - this.labelHeight)
						* (Math.sin(Math.toRadians(angle2)) * -1));
				float endy = (float) (centerY + radius
						* (Math.sin(Math.toRadians(angle2)) * -1));
				canvas.drawLine(startx, starty, endx, endy, this.markPaint);
				angle2 += this.markStepDegrees;
			}

		}

	}

}

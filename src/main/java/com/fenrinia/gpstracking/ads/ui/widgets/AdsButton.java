/*
 * Builds, entirely in code, a rounded LinearLayout that works as a button, with a hidden icon slot
 * and a two-line text column, and lets callers fill and recolor those children through setters.
 * Every constructor goes through init, which sets the padding and then calls buildLayout, so the
 * child view fields exist once construction returns. setBackgroundColor recolors the existing
 * rounded background shape instead of replacing it. showCountdown switches the button one way: it
 * drops the icon and text children, installs a styled CountdownWidget as the only child and
 * returns it for the caller to configure and start.
 */
package com.fenrinia.gpstracking.ads.ui.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.fenrinia.gpstracking.R;
import com.fenrinia.gpstracking.general.AppUtils;

public class AdsButton extends LinearLayout {

    private TextView titleView;
    private TextView subtitleView;
    private ImageView iconView;
    /**
     * Kept from the constructor so buildLayout and showCountdown can create and inflate child
     * views and resolve dp sizes and colors.
     */
    private Context context;
    /**
     * Padding in pixels; init overwrites these zero defaults before buildLayout applies them.
     */
    private int paddingRight = 0;
    private int paddingLeft = 0;
    private int paddingBottom = 0;
    private int paddingTop = 0;

    public AdsButton(Context context) {
        super(context);
        init(context);
    }

    public AdsButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public AdsButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        paddingLeft = paddingTop = paddingRight = paddingBottom = AppUtils.dpToPx(6, this.context);
        // Left and right are then narrowed, so the final padding is 6dp top and bottom and 4dp
        // left and right.
        paddingLeft = paddingRight = AppUtils.dpToPx(4, this.context);
        buildLayout();
    }

    /**
     * Programmatically builds a hidden icon followed by a vertical
     * column holding a bold, all caps title and a subtitle.
     */
    private void buildLayout() {
        setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
        setGravity(Gravity.CENTER);
        // setBackgroundColor casts this background to GradientDrawable, so the resource must stay
        // a gradient shape for recoloring to work.
        setBackgroundResource(R.drawable.btn_colorless_rounded);
        setOrientation(LinearLayout.HORIZONTAL);

        iconView = new ImageView(context);
        int iconSizePixels = AppUtils.dpToPx(30, context);
        addView(iconView);
        LayoutParams imageViewLp = new LayoutParams(iconSizePixels, iconSizePixels);
        imageViewLp.rightMargin = AppUtils.dpToPx(8, context);
        // The icon takes no space until setIcon receives a non-null drawable; its 8dp right margin
        // then separates it from the text column.
        iconView.setVisibility(GONE);
        iconView.setLayoutParams(imageViewLp);
        // A nested vertical column puts the title above the subtitle, with both centred beside the
        // icon.
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setGravity(Gravity.CENTER);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        addView(linearLayout);
        linearLayout.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        titleView = new TextView(context);
        titleView.setGravity(Gravity.CENTER);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        titleView.setTypeface(titleView.getTypeface(), Typeface.BOLD);
        titleView.setTextColor(ContextCompat.getColor(context, R.color.white));
        // The title is forced to upper case and cut to one line with a trailing ellipsis, so long
        // text never makes the button taller.
        titleView.setAllCaps(true);
        titleView.setMaxLines(1);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        linearLayout.addView(titleView);

        subtitleView = new TextView(context);
        subtitleView.setGravity(Gravity.CENTER);
        subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        subtitleView.setTextColor(ContextCompat.getColor(context, R.color.white));

        subtitleView.setMaxLines(1);
        subtitleView.setEllipsize(TextUtils.TruncateAt.END);
        linearLayout.addView(subtitleView);
    }

    public final void setTitle(String title) {
        if (titleView == null) {
            return;
        }
        titleView.setText(title);
    }

    public final void setSubtitle(String subtitle) {
        if (subtitleView == null) {
            return;
        }
        subtitleView.setText(subtitle);
    }

    public final void setTitleColor(int titleColor) {
        if (titleView == null) {
            return;
        }
        titleView.setTextColor(titleColor);
    }

    public final void setSubtitleColor(int subtitleColor) {
        if (subtitleView == null) {
            return;
        }
        subtitleView.setTextColor(subtitleColor);
    }

    public final void setIcon(Drawable drawable) {
        if (iconView == null) {
            return;
        }
        // A null drawable hides the icon again instead of showing an empty 30dp square, so the
        // text recentres on its own.
        if (drawable == null) {
            iconView.setVisibility(View.GONE);
            return;
        }
        iconView.setImageDrawable(drawable);
        iconView.setVisibility(View.VISIBLE);
    }

    @Override
    public void setBackgroundColor(int color) {
        GradientDrawable bgShape = (GradientDrawable)this.getBackground();
        if (bgShape == null) {
            return;
        }
        // mutate gives this view its own drawable state, so setting the color does not also
        // recolor other views that loaded the same background resource.
        bgShape = (GradientDrawable) bgShape.mutate();
        bgShape.setColor(color);
    }

    /**
     * CountdownWidget is a child of our Button, which displays the remaining time like this:
     * 3m 17s -> [ 03 : 17 ]   -> [min : sec]
     */
    public final CountdownWidget showCountdown() {
        // First of all, let's wipe out the button elements
        // and keep only the countdown widget
        removeAllViews();
        // Inflated without a parent, so it has no layout params until addView below assigns
        // default LinearLayout ones.
        CountdownWidget customFont = (CountdownWidget) LayoutInflater.from(context).inflate(R.layout.widget_countdown_timer, null, false);
        TextView tvMinutes = customFont.findViewById(R.id.tvMinutes);
        TextView tvMinutesLabel = customFont.findViewById(R.id.tvMinutesLabel);
        TextView tvSeconds = customFont.findViewById(R.id.tvSeconds);
        TextView tvSecondsLabel = customFont.findViewById(R.id.tvSecondsLabel);
        TextView tvSeparator = customFont.findViewById(R.id.tvSeparator);
        // The countdown digits use the darker button text color at 22sp, with a smaller 16sp
        // separator between them.
        int color = ContextCompat.getColor(context, R.color.button_darker_text);
        int paddingPx = AppUtils.dpToPx(4, context);
        tvMinutes.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        tvSeconds.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        tvSeparator.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        tvMinutes.setTextColor(color);
        tvSeconds.setTextColor(color);
        tvSeparator.setTextColor(color);
        tvSeparator.setPadding(0, 0, 0, 0);
        // The cast requires the separator's parent in widget_countdown_timer to be a LinearLayout;
        // its margins are replaced by 4dp on each side.
        LayoutParams sprLp = (LayoutParams) tvSeparator.getLayoutParams();
        sprLp.leftMargin = paddingPx;
        sprLp.rightMargin = paddingPx;
        tvSeparator.setLayoutParams(sprLp);
        // The unit labels are hidden so only the digits and the separator show, for example 03 :
        // 17.
        tvMinutesLabel.setVisibility(GONE);
        tvSecondsLabel.setVisibility(GONE);
        // After removeAllViews this is the only child, and index 0 keeps it first if anything is
        // added later.
        addView(customFont, 0);
        // Read only after addView, because that is where the widget first receives LinearLayout
        // params whose gravity can be set.
        LayoutParams widgetLp = (LayoutParams) customFont.getLayoutParams();
        widgetLp.gravity = Gravity.CENTER;
        customFont.setLayoutParams(widgetLp);
        customFont.setGravity(Gravity.CENTER);
        customFont.setPadding(0, 0, 0, 0);

        setGravity(Gravity.CENTER);

        // and don't forget to redraw!
        customFont.invalidate();

        // Nothing here starts the timer: the caller must still call setDuration and startCountdown
        // on the returned widget, and may set a finish listener.
        return customFont;
    }
}

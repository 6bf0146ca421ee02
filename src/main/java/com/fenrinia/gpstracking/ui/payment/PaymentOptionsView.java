/*
 * Scrollable view that builds the purchase options for a payment screen. The owning screen
 * configures it first, setting the gateway and clearing trial or offer flags, then calls
 * showPaymentOptions; that method creates one horizontal LinearLayout child and, by gateway code,
 * adds caption labels and one or two GooglePlayBtnView buttons whose product id comes from
 * DeviceAccountStatus. Monthly and yearly buttons take their caption from PriceTable, and
 * styleDividers then shows a divider in LinearLayout children after the first.
 */
package com.fenrinia.gpstracking.ui.payment;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.brarinix.fenrinia.api.util.Logger;
import com.fenrinia.gpstracking.R;
import com.fenrinia.gpstracking.general.AppUtils;
import com.fenrinia.gpstracking.general.DeviceAccountStatus;
import com.fenrinia.gpstracking.ui.payment.googleplay.GooglePlayBtnView;

public final class PaymentOptionsView extends ScrollView {
	
	public static int selectedOption;
	/**
	 * Static, so the product id outlives the instance: once any gateway branch fills it, later
	 * views reuse it, and the null checks below only supply a default the first time.
	 */
	public static String productId;
	private Context context;
	private Activity activity;
	/**
	 * -1 is the code used when the launching intent carries no gateway; showPaymentOptions
	 * switches on it.
	 */
	private int gatewayType = -1;
	private boolean trialAvailable = true;
	private boolean offerAvailable = true;
	private boolean specialOfferMarked = false;
	private boolean greyDividers = false;
	private boolean offerShown = false;
	private LinearLayout itemsContainer = null;
	private GooglePlayBtnView currentOptionView = null;
	private GooglePlayBtnView monthlyView = null;
	private GooglePlayBtnView yearlyView = null;
	private String activationId;
	/**
	 * Last argument given to GooglePlayBtnView by gateways -1, 1, 5 and 6; gateway 7 passes 5, and
	 * the monthly and yearly buttons pass 3 and 4 in that position.
	 */
	public int trialDays = 1;
	private DeviceAccountStatus prefs;
	private Handler handler;
	protected PriceTable priceTable;
	
	public PaymentOptionsView (Context context, Activity activity, Handler handler, DeviceAccountStatus prefs) {
		super (context);
		this.context = context;
		this.prefs = prefs;
		this.handler = handler;
		this.priceTable = new PriceTable(context);
		this.activity = activity;
	}
	
	public void setGateway (int gateway)
	{
		gatewayType = gateway;
	}
	
	
	public void showPaymentOptions ()
	{
		if (context == null) return;
		
		// -1 adds two captions and the default button, 1 only the default button, 6 and 5 one
		// button using getSupportUrl or getTermsUrl as product id, 4 a monthly and a yearly
		// button, 7 one button relabelled "go premium".
		switch (gatewayType) {
		case -1:
			ensureContainer();
			addLabel (context.getString (R.string.pay_by_phone));
			addLabel (context.getString (R.string.pay_by_credit_card));
			initGooglePlayView2();
			break;
			
		case 1:
			ensureContainer();
			initGooglePlayView2();
			break;
		case 6:
		{
			ensureContainer();
			Logger.debug("Billing", "initGooglePlayMonthlyWithTrialView()");
			if (DeviceAccountStatus.isFeatureAvailable()) {
				// A product id set earlier by any instance or gateway takes precedence over this
				// branch's default.
				if (this.productId == null) this.productId = DeviceAccountStatus.getSupportUrl();
				currentOptionView = new GooglePlayBtnView (context, activity, this.productId, this.trialAvailable, 
						this.offerAvailable, this.activationId, this.trialDays);
				this.itemsContainer.addView (currentOptionView);
			}
		}
			break;
		case 5:
		{
			ensureContainer();
			Logger.debug("Billing", "initGooglePlayAnnualWithTrialView()");
			if (DeviceAccountStatus.isFeatureAvailable()) {
				if (this.productId == null) this.productId = DeviceAccountStatus.getTermsUrl();
				currentOptionView = new GooglePlayBtnView (context, activity, this.productId, this.trialAvailable, 
						this.offerAvailable, this.activationId, this.trialDays);
				this.itemsContainer.addView (currentOptionView);
			}
		}
			break;
			
		case 4:
			ensureContainer();
			this.initGooglePlayViewMonthly();
			this.initGooglePlayViewYearly();
			break;

		case 7:
			ensureContainer();
			Logger.debug("Billing", "initGooglePlayForPopUp()");
			if (DeviceAccountStatus.isFeatureAvailable()) {
				if (this.productId == null) this.productId = DeviceAccountStatus.getPopUpProductId();
				currentOptionView = new GooglePlayBtnView (context, activity, this.productId, this.trialAvailable, 
						this.offerAvailable, this.activationId, 5);
				// The option view's layout must contain btnGoPremium, or findViewById returns null
				// and setText throws.
				Button btn = (Button)currentOptionView.findViewById(R.id.btnGoPremium);
                btn.setText(R.string.go_premium);
				this.itemsContainer.addView (currentOptionView);
			}
			break;
		}
		
		this.styleDividers();
	}
	
	private void ensureContainer()
	{
		// Built once per view and reused, so a second showPaymentOptions call appends to the same
		// row; horizontal orientation puts the monthly and yearly buttons side by side.
		if (itemsContainer == null) {
			// the container where we'll hold the items
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams (LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT);
			
			itemsContainer = new LinearLayout (context);
			itemsContainer.setOrientation (LinearLayout.HORIZONTAL);
			itemsContainer.setLayoutParams (layoutParams);
			this.addView (itemsContainer);
		}
	}
	
	private void addLabel (String text)
	{
		TextView caption = new TextView (context);
		caption.setText(text);
		caption.setTextSize(18);
		int blue = ContextCompat.getColor (context, R.color.blue_d);
		caption.setTextColor(blue);
		
		LinearLayout.LayoutParams params;
		params = new LinearLayout.LayoutParams (LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		// The fixed 25dp height and 275dp width override the sizes given to the constructor; the
		// negative bottom margin pulls the next child 10dp up toward the caption.
		params.height = AppUtils.dpToPx (25, context);
		params.width = AppUtils.dpToPx (275, context);
		params.topMargin = AppUtils.dpToPx (15, context);
		params.bottomMargin = AppUtils.dpToPx (-10, context);
		params.gravity = Gravity.CENTER;
		caption.setLayoutParams (params);
		
		this.itemsContainer.addView (caption);
	}
	
	private void styleDividers ()
	{
		// An empty row or a single child returns at once; the first child is always skipped, and
		// TextView captions fail the LinearLayout check.
		int count = this.itemsContainer.getChildCount();
		if (count <= 1) return;
		
		for (int i=0; i<count; i++) {
			if (i == 0) continue;
			
			View candidate = this.itemsContainer.getChildAt (i);
			if (!(candidate instanceof LinearLayout)) continue;
			
			ImageView iv = (ImageView)candidate.findViewById (R.id.ivLineDivider);
			if (iv == null) continue;
			iv.setVisibility (View.VISIBLE);
			if (!greyDividers)
				iv.setBackgroundColor (ContextCompat.getColor (context, R.color.off_white));
			else
				iv.setBackgroundColor (ContextCompat.getColor (context, R.color.grey));
			
			LinearLayout.LayoutParams params;
			params = new LinearLayout.LayoutParams (
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			params.height = AppUtils.dpToPx (1, context);
			params.topMargin = AppUtils.dpToPx (10, context);
			params.bottomMargin = AppUtils.dpToPx (10, context);
			iv.setLayoutParams (params);
		}
	}
	

	private void initGooglePlayView2 ()
	{
		Logger.debug("Billing", "initGooglePlayView()");
		if (!DeviceAccountStatus.isFeatureAvailable()) return;
		
		if (this.productId == null) this.productId = DeviceAccountStatus.getApiUrl();
		currentOptionView = new GooglePlayBtnView (context, activity, this.productId, this.trialAvailable, 
				this.offerAvailable, this.activationId, this.trialDays);
		this.itemsContainer.addView (currentOptionView);
	}
	
	private void initGooglePlayViewMonthly ()
	{
		Logger.debug("Billing", "initGooglePlayViewMonthly()");
		if (!DeviceAccountStatus.isFeatureAvailable()) return;
		
		String monthlyProductId = DeviceAccountStatus.getApiUrl();
		monthlyView = new GooglePlayBtnView (context, activity, monthlyProductId, this.trialAvailable, 
				this.offerAvailable, this.activationId, 3);
		// Fixed 120dp width with a 10dp right margin; the yearly button mirrors it with a 10dp
		// left margin, leaving 20dp between the two.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams (AppUtils.dpToPx (120, context),
				LinearLayout.LayoutParams.WRAP_CONTENT);
		params.leftMargin = 0;
		params.bottomMargin = params.topMargin = AppUtils.dpToPx (5, context);
		params.rightMargin = AppUtils.dpToPx (10, context);
		monthlyView.setLayoutParams (params);
		// The caption is the localized "monthly" text, a newline, then currency code and price,
		// e.g. a row holding USD and 9.99 gives "USD 9.99" on the second line; the product id must
		// be a key in PriceTable.
		String currency = priceTable.getCurrencyCode (monthlyProductId);
		String price = priceTable.getPrice (monthlyProductId);
		String label = context.getString (R.string.monthly) + "\n" + currency + " " + price;
		((Button) monthlyView.findViewById (R.id.btnPriceMonthlyYearly)).setText (label);
		this.itemsContainer.addView (monthlyView);
	}
	
	private void initGooglePlayViewYearly ()
	{
		Logger.debug("Billing", "initGooglePlayViewYearly()");
		if (!DeviceAccountStatus.isFeatureAvailable()) return;
		
		// Uses its own yearly id rather than the shared static productId, so an earlier selection
		// does not change this button.
		String yearlyProductId = DeviceAccountStatus.getYearlyProductId();
		yearlyView = new GooglePlayBtnView (context, activity, yearlyProductId, this.trialAvailable, 
				this.offerAvailable, this.activationId, 4);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams (AppUtils.dpToPx (120, context),
				LinearLayout.LayoutParams.WRAP_CONTENT);
		params.rightMargin = 0;
		params.bottomMargin = params.topMargin = AppUtils.dpToPx (5, context);
		params.leftMargin = AppUtils.dpToPx (10, context);
		yearlyView.setLayoutParams (params);
		String currency = priceTable.getCurrencyCode (yearlyProductId);
		String price = priceTable.getPrice (yearlyProductId);
		String label = context.getString (R.string.yearly) + "\n" + currency + " " + price;
		((Button) yearlyView.findViewById (R.id.btnPriceMonthlyYearly)).setText (label);
		this.itemsContainer.addView (yearlyView);
	}
	
	
	/**
	 * These flags only affect buttons built afterwards, since their values are passed into each
	 * GooglePlayBtnView at construction.
	 */
	public void disableTrial()
	{
		trialAvailable = false;
	}
	
	public void disableOffer()
	{
		offerAvailable = false;
	}
	
	public void markSpecialOffer()
	{
		specialOfferMarked = true;
	}
}

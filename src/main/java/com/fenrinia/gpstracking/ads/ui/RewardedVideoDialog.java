/*
 * Shows a non-cancelable campaign dialog that offers a rewarded video and a timed wait, and in the
 * RewardedVideoWithSubscription variant also a subscription purchase, all built from the
 * CampaignControl given to setAdData before show. onCreateDialog picks the layout, and onStart
 * fills the texts and calls loadButtons, which turns the JSON button list into AdsButtons through
 * queueButton, addButton and layoutButtons. Each tap listener, and the countdown end, records a
 * status (canceled, watched or waited) on the config through CampaignDao; the tap listeners also
 * report an analytics event. A plain dismiss is refused until the countdown ends, so the closing
 * paths pass force. Static fields filled while parsing the buttons carry the wait duration and the
 * billing parameters to the listeners.
 */
package com.fenrinia.gpstracking.ads.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.brarinix.fenrinia.api.agenda.AccountInfo;
import com.brarinix.fenrinia.api.agenda.CampaignControl;
import com.brarinix.fenrinia.api.agenda.Device;
import com.brarinix.fenrinia.api.agenda.CampaignDao;
import com.brarinix.fenrinia.api.locator.DeviceManager;
import com.brarinix.fenrinia.api.preferences.SettingsStoreFactory;
import com.brarinix.fenrinia.api.util.ApiUtils;
import com.brarinix.fenrinia.api.util.Logger;
import com.fenrinia.gpstracking.R;
import com.fenrinia.gpstracking.ads.rewardedvideo.RewardedVideoLoader;
import com.fenrinia.gpstracking.ads.ui.widgets.AdsButton;
import com.fenrinia.gpstracking.ads.ui.widgets.CountdownWidget;
import com.fenrinia.gpstracking.app.ZmActivity;
import com.fenrinia.gpstracking.billing.FortumoBillingManager;
import com.fenrinia.gpstracking.general.AppUtils;
import com.fenrinia.gpstracking.ui.MapTimelineFragment;
import com.fenrinia.gpstracking.ui.analytics.EventReporter;

import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RewardedVideoDialog extends AdDialogFragment {
	private RewardedVideoLoader adManager;
	/**
	 * Becomes true only when the countdown finishes; until then dismiss() does nothing, and
	 * onPause treats leaving the screen as abandoning the dialog.
	 */
	private boolean canDismiss = false;
	private boolean returnToMain = false;
	/**
	 * Set before the ad is shown, so that onPause, which otherwise exits the flow while the dialog
	 * can't be dismissed, leaves the screen alone.
	 */
	private boolean adWatched = false;
	/**
	 * Set by the close and watch taps, so a countdown that ends afterwards does not also record a
	 * waited status.
	 */
	private boolean closeHandled = false;
	/**
	 * Prefix of the analytics event labels; onCreateDialog overwrites it to match the config type.
	 */
	private String adType = "rewardedVideo";

	/**
	 * Fallback duration used when a wait button has no value entry; it is passed unchanged to
	 * CountdownWidget.setDuration.
	 */
	private static int defaultWaitValue = 120;
	/**
	 * Static, so the duration read in loadButtons is shared by all instances and keeps the value
	 * of the last parsed wait button; it stays null until a wait button has been parsed.
	 */
	private static Integer waitValue;
	/**
	 * Billing parameters copied from the subscribe button's JSON; each is overwritten only when
	 * its key is present, so a missing key keeps the value left by an earlier dialog.
	 */
	private static String subscriptionProductId;
	private static String subscriptionAccountTypeId;
	private static String fortumoServiceId;
	private static String fortumoAppSecret;
	private static String fortumoProductName;
	private Device userSettings;
	private TextView subscribeLabel;

	private View dialogView;
	private LinearLayout contentLayout;
	private LinearLayout buttonsLayout;
	private CountdownWidget countdownWidget;


	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The host must be a ZmActivity, because exitFlow calls its openFragmentWithArgs; config
		// must already be set, which show enforces by refusing a null config.
		this.activity = (ZmActivity) getActivity();
		this.context = activity;

		adManager = RewardedVideoLoader.getInstance(this.activity);
		closeHandled = false;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Case-insensitive match; the same check in onStart, waitClickListener and loadButtons
		// switches every later step between the two variants.
		if (config.getType().equalsIgnoreCase("RewardedVideoWithSubscription")) {
			dialogView = View.inflate(getActivity(), R.layout.campaign_rewarded_video_with_subs, null);
			adType = "rewardedVideoWithSubscription";
		} else {
			dialogView = View.inflate(getActivity(), R.layout.campaign_rewarded_video, null);
			adType = "rewardedVideo";
		}

		dialog.setContentView(dialogView);
		// Neither back nor an outside tap may close the dialog, so only the listeners and the
		// countdown end it.
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);

		// Kept for the deviceUserType part of every event label.
		userSettings = DeviceManager.getInstance(this.context).getDevice();
		return dialog;
	}

	public final void setAdData(CampaignControl config) {
		this.config = config;
	}

	public final void enableReturnToMain() {
		this.returnToMain = true;
	}

	@Override
	public void onResume() {
		super.onResume();
		Window window = this.getDialog().getWindow();
		window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		this.setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme);
	}

	@Override
	public void onStart()
	{
		super.onStart();

		Dialog d = getDialog();
		if (d != null) {
			// Full width and content height, on a transparent window so the layout's own
			// background shows.
			int width = LayoutParams.MATCH_PARENT;
			int height = LayoutParams.WRAP_CONTENT;
			d.getWindow().setLayout(width, height);
			d.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		}

		int padding = 10;

		// With a subscription, buttons get no right margin and a fixed height of 60dp in pixels;
		// otherwise they get a 10dp right margin and no fixed height. layoutButtons reads both
		// values, so they must be set before loadButtons runs.
		if (config.getType().equalsIgnoreCase("RewardedVideoWithSubscription")) {
			layoutResId = 0;
			padding = 60;
			themeResId = AppUtils.dpToPx(padding, this.context);
		} else {
			layoutResId = AppUtils.dpToPx(padding, this.context);
			themeResId = 0;
		}

		ImageView ivClose = (ImageView) dialogView.findViewById(R.id.ivClose);
		ivClose.setColorFilter(ContextCompat.getColor(context, R.color.btn_grey_signup_clicked), PorterDuff.Mode.MULTIPLY);
		ivClose.setOnClickListener(closeClickListener);

		TextView tvTitle = (TextView) dialogView.findViewById(R.id.tvTitle);
		TextView tvContent = (TextView) dialogView.findViewById(R.id.tvContent);
		TextView tvWarning = (TextView) dialogView.findViewById(R.id.tvWarning);
		TextView tvAdditionalDetailsTitle = (TextView) dialogView.findViewById(R.id.tvAdditionalDetailsTitle);
		TextView tvAdditionalDetails = (TextView) dialogView.findViewById(R.id.tvAdditionalDetails);

		// Each text view is hidden when its config text is empty, so the layout collapses instead
		// of showing blank rows.
		if (!TextUtils.isEmpty(config.getTitle())) {
			tvTitle.setText(config.getTitle());
		} else {
			tvTitle.setVisibility(View.GONE);
		}
		if (!config.getContent().isEmpty()) {
			tvContent.setText(config.getContent());
		} else {
			tvContent.setVisibility(View.GONE);
		}
		if (!config.getWarning().isEmpty()) {
			tvWarning.setText(config.getWarning());
		} else {
			tvWarning.setVisibility(View.GONE);
		}

		// additional details
		try {
			// The additionalData entry holds JSON encoded as a string, so it is parsed a second
			// time; title and details may contain HTML. Any parse error hides both views.
			JSONObject obj = new JSONObject(config.getJsonData());
			if (obj.has("additionalData")) {
				JSONObject additionalData = new JSONObject((String) obj.getString("additionalData"));
				//Set title
				if (additionalData.has("title"))
					tvAdditionalDetailsTitle.setText(Html.fromHtml(additionalData.getString("title")));
				else tvAdditionalDetailsTitle.setVisibility(View.GONE);
				//Set details
				if (additionalData.has("details"))
					tvAdditionalDetails.setText(Html.fromHtml(additionalData.getString("details")));
				else tvAdditionalDetails.setVisibility(View.GONE);

			} else {
				tvAdditionalDetailsTitle.setVisibility(View.GONE);
				tvAdditionalDetails.setVisibility(View.GONE);
			}
		} catch (JSONException e) {
			tvAdditionalDetailsTitle.setVisibility(View.GONE);
			tvAdditionalDetails.setVisibility(View.GONE);
			e.printStackTrace();
		}

		this.setCancelable(false);

		// Buttons, and the countdown of the plain variant, are added into this container.
		contentLayout = (LinearLayout) dialogView.findViewById(R.id.llContentManageable);
		loadButtons();
	}

	@Override
	public void onPause() {
		// close if not can dismiss and not watched
		if (!canDismiss && !adWatched) {
			// Leaving the screen before the countdown ends without watching counts as giving up:
			// the dialog is force-closed and exitFlow finishes the activity or returns to the map.
			dismissIfAllowed(true);
			exitFlow();
		}
		super.onPause();
	}

	private View.OnClickListener closeClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// The status is recorded on the config object itself: level gets the current Unix
			// seconds and title the status word, then CampaignDao saves it. The watched and waited
			// paths use the same pattern.
			exitFlow();
			// send cancelled status
			CampaignDao eventTracker = new CampaignDao(context);
			int currentTime = ApiUtils.toUnixSeconds(Calendar.getInstance());
			((AccountInfo) config).setLevel(currentTime);
			((AccountInfo) config).setTitle("canceled");
			eventTracker.save(config);
			dismissIfAllowed(true);
			// Stops a countdown that is still running from recording waited later.
			closeHandled = true;
			// event reporting
			if (activity != null) {
				// For example adType rewardedVideo, language en and country US give the label
				// rewardedVideo-en_US-, followed by the device user type, a dash and the app
				// version.
				String locale = Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry();
				EventReporter.sendEvent(activity, adType + "-" + locale + "-" + userSettings.getCfgProperty("deviceUserType") + "-" + AppUtils.getAppVersion(context),
						"dialogRewardedVideo", "tap", "canceled");
			}
		}
	};

	private View.OnClickListener watchClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// Set first, so any pause caused by showing the ad does not make onPause exit the
			// flow.
			adWatched = true;
			// The ad is shown only when the loader's isRewardGranted reports true; otherwise the
			// tap still records watched and closes the dialog.
			if (adManager.isRewardGranted()) {
				adManager.showAd();
			}
			// send watched status
			CampaignDao eventTracker = new CampaignDao(context);
			int currentTime = ApiUtils.toUnixSeconds(Calendar.getInstance());
			((AccountInfo) config).setLevel(currentTime);
			((AccountInfo) config).setTitle("watched");
			eventTracker.save(config);
			closeHandled = true;
			// event reporting
			if (activity != null) {
				String locale = Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry();
				EventReporter.sendEvent(activity, adType + "-" + locale + "-" + userSettings.getCfgProperty("deviceUserType") + "-" + AppUtils.getAppVersion(context),
                        "dialogRewardedVideo", "tap", "watch");
			}
			dismissIfAllowed(true);
		}
	};
	private CountdownWidget.OnFinishListener countdownListener = new CountdownWidget.OnFinishListener() {
		@Override
		public void onFinish() {
			// Must come first: dismiss() below goes through dismissIfAllowed(false) and would do
			// nothing while canDismiss is false.
			canDismiss = true;
			if (closeHandled) return;

			// send waited status
			CampaignDao eventTracker = new CampaignDao(context);
			int currentTime = ApiUtils.toUnixSeconds(Calendar.getInstance());
			((AccountInfo) config).setLevel(currentTime);
			((AccountInfo) config).setTitle("waited");
			eventTracker.save(config);
			dismiss();
		}
	};

	private final Runnable freeAccountCheck = new Runnable() {
		public void run() {
			// The save and dismiss are posted with runOnUiThread, so the check itself can run on
			// any thread; context must be an Activity. Its dismiss honors canDismiss, so it closes
			// only after the countdown has finished.
			if (SettingsStoreFactory.create(context).getValue("isFreeAccount").equals("no")) {
				((Activity) context).runOnUiThread(new Runnable() {
					public void run() {
						// send waited status
						CampaignDao eventTracker = new CampaignDao(context);
						int currentTime = ApiUtils.toUnixSeconds(Calendar.getInstance());
						((AccountInfo) config).setLevel(currentTime);
						((AccountInfo) config).setTitle("waited");
						eventTracker.save(config);
						dismiss();
					}
				});
			}
		}
	};

	private View.OnClickListener waitClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// event reporting
			if (activity != null) {
				String locale = Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry();
				EventReporter.sendEvent(activity, adType + "-" + locale + "-" + userSettings.getCfgProperty("deviceUserType") + "-" + AppUtils.getAppVersion(context),
						"dialogRewardedVideo", "tap", "wait");
			}

			if (config.getType().equalsIgnoreCase("RewardedVideoWithSubscription")) {
				// In the subscription layout the countdown appears inside the tapped wait button,
				// and its listener is cleared so that more taps can't start a second countdown.
				if (view instanceof AdsButton) {
					view.setOnClickListener(null);
					countdownWidget = ((AdsButton) view).showCountdown();
					countdownWidget.setListener(countdownListener);
					countdownWidget.setDuration(waitValue);
					countdownWidget.startCountdown();
				}
				return;
			}

			// remove wait buttons
			removeButtonsWithTag("wait");
			// add countdown timer
			if (countdownWidget == null) {
				countdownWidget = (CountdownWidget) inflater.inflate(R.layout.widget_countdown_timer, null, false);
				countdownWidget.setDuration(waitValue);
				countdownWidget.setListener(countdownListener);
				contentLayout.addView(countdownWidget, 0);
				countdownWidget.startCountdown();
			}
		}
	};

	private View.OnClickListener subscribeClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// event reporting
			if (activity != null) {
				String locale = Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry();
				EventReporter.sendEvent(activity, adType + "-" + locale + "-" + userSettings.getCfgProperty("deviceUserType") + "-" + AppUtils.getAppVersion(context),
						"dialogRewardedVideo", "tap", "subscribe");
				// Purchase starts only when an activity is available, and it uses the static
				// billing fields captured by loadButtons.
				FortumoBillingManager.getInstance().startPurchase(activity, fortumoServiceId, fortumoAppSecret, fortumoProductName, subscriptionAccountTypeId);
			}
		}
	};

	private void loadButtons() {
		JSONObject btnObj = null;
		String label = "";
		String type = "";
		String description = "";

		JSONArray rv_buttons = null;
		try {
			// Each entry needs label, description and type, and entries missing any of them are
			// skipped. The type picks the colors, icon and listener; unknown types fall through to
			// the plain watch style.
			rv_buttons = new JSONArray(config.getButtons());
			int total = rv_buttons.length();
			boolean ab_rv_with_sb = config.getType().equalsIgnoreCase("RewardedVideoWithSubscription");
			boolean showInnerBtn;

			// In the subscription variant this decides which of wait and watchWithSubscription
			// appears: when isRewardGranted is true the watch button shows and wait is hidden,
			// otherwise the reverse, so at most one of the two is queued.
			if (adManager.isRewardGranted())
				showInnerBtn = true;
			else
				showInnerBtn = false;

			for (int i = 0; i < total; i++) {
				btnObj = rv_buttons.getJSONObject(i);

				if (!btnObj.has("label") || !btnObj.has("description") || !btnObj.has("type") || !btnObj.has("description"))
					continue;

				type = (String) btnObj.getString("type");
				label = (String) btnObj.getString("label");
				description = (String) btnObj.getString("description");

				int btnColor, titleColor, descriptionColor;
				View.OnClickListener btnListener;
				Integer icon = R.drawable.ic_play_button;
				Integer iconColor = null;
				boolean hideButton = false;
				boolean addDivider = false;
				int dividerTitleColor = 0;

				if (type.equalsIgnoreCase("subscribe")) {
					btnColor = ContextCompat.getColor(context, R.color.button_campaign_subscribe);
					titleColor = ContextCompat.getColor(context, R.color.white);
					descriptionColor = descriptionColor = ContextCompat.getColor(context, R.color.white);
					icon = R.drawable.happy;
					btnListener = subscribeClickListener;

					if (btnObj.has("subscriptionProductId"))
						subscriptionProductId = (String) btnObj.getString("subscriptionProductId");

					if (btnObj.has("subscriptionAccountTypeId"))
						subscriptionAccountTypeId = (String) btnObj.getString("subscriptionAccountTypeId");

					if (btnObj.has("fortumoServiceId"))
						fortumoServiceId = (String) btnObj.getString("fortumoServiceId");

					if (btnObj.has("fortumoAppSecret"))
						fortumoAppSecret = (String) btnObj.getString("fortumoAppSecret");

					if (btnObj.has("fortumoProductName"))
						fortumoProductName = (String) btnObj.getString("fortumoProductName");

					// add divider if has more rows
					addDivider = true;
					dividerTitleColor = ContextCompat.getColor(context, R.color.subscription_popup_darker_text);
				} else if (type.equalsIgnoreCase("wait")) {
					icon = 0;
					// with subscription, the wait button is hidden while an ad can be shown
					if (ab_rv_with_sb && showInnerBtn) {
						hideButton = true;
					}

					if (ab_rv_with_sb) {
						btnColor = ContextCompat.getColor(context, R.color.button_campaign_watch_with_subscription);
						icon = R.drawable.wait;
						titleColor = ContextCompat.getColor(context, R.color.button_darker_text);
						descriptionColor = descriptionColor = ContextCompat.getColor(context, R.color.black_trans_device_setup);
					} else {
						btnColor = ContextCompat.getColor(context, R.color.button_campaign_wait);
						titleColor = ContextCompat.getColor(context, R.color.black);
						descriptionColor = descriptionColor = ContextCompat.getColor(context, R.color.black_trans_device_setup);
					}

					btnListener = waitClickListener;
					// The value string goes through Integer.valueOf and becomes the shared
					// duration for both countdown styles.
					if (btnObj.has("value")) {
						String sDelay = btnObj.getString("value");
						waitValue = Integer.valueOf(sDelay);
					} else {
						waitValue = defaultWaitValue;
					}

				} else if (type.equalsIgnoreCase("watchWithSubscription")) {
					// with subscription, the watch button is hidden while no ad can be shown
					if (ab_rv_with_sb && !showInnerBtn) {
						hideButton = true;
					}

					btnColor = ContextCompat.getColor(context, R.color.button_campaign_watch_with_subscription);
					icon = R.drawable.ic_play_button;
					titleColor = ContextCompat.getColor(context, R.color.button_darker_text);
					descriptionColor = descriptionColor = ContextCompat.getColor(context, R.color.black_trans_device_setup);
					iconColor = ContextCompat.getColor(context, R.color.icon_campaign_watch_with_subscription);
					btnListener = watchClickListener;
				} else {
					btnColor = ContextCompat.getColor(context, R.color.button_campaign_watch);
					titleColor = ContextCompat.getColor(context, R.color.white);
					descriptionColor = descriptionColor = ContextCompat.getColor(context, R.color.black_trans_device_setup);
					btnListener = watchClickListener;
				}

				// set custom colors if present:
				if (btnObj.has("colorButton"))
					btnColor = Color.parseColor(btnObj.getString("colorButton"));

				if (btnObj.has("colorLabel"))
					titleColor = Color.parseColor(btnObj.getString("colorLabel"));

				if (btnObj.has("colorDesc"))
					descriptionColor = Color.parseColor(btnObj.getString("colorDesc"));

				// Buttons get weight 5 and the divider 1, so subscribe, divider and watch split
				// the row 5:1:5, that is 5/11, 1/11 and 5/11 of its width.
				if (!hideButton) {
					queueButton(type, label, description, icon, btnListener,
							btnColor, titleColor, descriptionColor, iconColor, 5);
				}

				if (!hideButton && addDivider && i < total - 1) {
					queueButton("divider", context.getString(R.string.or), null, 0, null,
							ContextCompat.getColor(context, android.R.color.transparent), dividerTitleColor, 0, 0, 1);
				}
			}

		} catch (JSONException e1) {
			// On a JSON error the buttons already queued stay and the remaining entries are
			// dropped.
			Logger.error(this.getClass().getName(), "Error to load buttons!");
			return;
		}

	}

	/**
	 * Forwards to addButton unchanged. In the argument order, the parameter named descriptionColor
	 * receives the title color and btnDescriptionColor the subtitle color.
	 */
	private void queueButton(String type, String title, String descriptionText,
	                         Integer icon, View.OnClickListener clickListener, Integer color,
	                         Integer descriptionColor, Integer btnDescriptionColor, Integer iconColor, int weight) {
		Boolean localized = Boolean.FALSE;
		addButton(type, title, descriptionText, icon, clickListener,
				color, descriptionColor, btnDescriptionColor, iconColor, weight);
	}

	private void addButton(String tag, String title, String descriptionText, Integer icon,
	                       View.OnClickListener clickListener, Integer color, Integer descriptionColor,
	                       Integer btnDescriptionColor, Integer iconColor, int weight) {
		// The row is created with the first button and appended after the existing content of the
		// container.
		if (buttonsLayout == null) {
			// create the buttons row
			buttonsLayout = new LinearLayout(context);
			buttonsLayout.setGravity(Gravity.CENTER);
			// A weight sum of 0 makes LinearLayout divide the width by the total of the child
			// weights.
			buttonsLayout.setWeightSum(0);
			contentLayout.addView(buttonsLayout);
		}

		AdsButton newBtn = new AdsButton(context);
		newBtn.setTitle(title);
		newBtn.setSubtitle(descriptionText);
		if (clickListener != null) {
			newBtn.setOnClickListener(clickListener);
		}
		newBtn.setTitleColor(descriptionColor);
		newBtn.setSubtitleColor(btnDescriptionColor);
		newBtn.setBackgroundColor(color);
		// Icon 0 (the "or" divider, the plain wait button) is a button without an icon.
		Drawable drawable = icon == 0 ? null : ContextCompat.getDrawable(context, icon);
		if (iconColor != null && drawable != null) {
			// mutate gives this drawable its own state, so the tint does not spread to other
			// drawables loaded from the same resource.
			drawable.mutate();
			drawable.setColorFilter(iconColor, PorterDuff.Mode.MULTIPLY);
		}
		newBtn.setIcon(drawable);
		newBtn.setTag(tag);

		try {
			// These branches rely on AdsButton holding its text layout as child 1, with the
			// subtitle as child 1 of that layout. The subscribe subtitle is hidden but kept in
			// subscribeLabel; if the structure differs, the error is logged and the button is
			// still added.
			if (tag.equals("subscribe")) {
				LinearLayout textLayout = (LinearLayout) newBtn.getChildAt(1);
				subscribeLabel = (TextView) textLayout.getChildAt(1);
				subscribeLabel.setVisibility(View.GONE);
			}

			// divider: no padding and no description view
			if (tag.equals("divider")) {
				newBtn.setPadding(0, 0, 0, 0);
				LinearLayout textLayout = (LinearLayout) newBtn.getChildAt(1);
				textLayout.removeViewAt(1);
			}
		} catch (Exception e) {
			Logger.error(RewardedVideoDialog.class.getName(), "Error dealing with specific buttons - " + e.getMessage());
		}

		// The tag set above lets removeButtonsWithTag find this button later.
		buttonsLayout.addView(newBtn);

		// set proportions to divide in buttons according to padding defined
		this.layoutButtons(weight);
	}

	/**
	 * Every child gets layoutResId as its right margin; only the last child gets width 0 with the
	 * given weight, plus themeResId as its height when positive. Since addButton calls this after
	 * each addition, each button receives its own weight while it is the newest; with weight 0, as
	 * after removals, only the margins are refreshed.
	 */
	private void layoutButtons(int weight) {
		if (buttonsLayout == null) {
			return;
		}
		float btnCount = buttonsLayout.getChildCount();
		for (int i = 1; i <= btnCount; i++) {
			LinearLayout btn = (LinearLayout) buttonsLayout.getChildAt(i - 1);
			LinearLayout.LayoutParams btnParams = (LinearLayout.LayoutParams) btn.getLayoutParams();
			btnParams.rightMargin = layoutResId;
			if (i == btnCount && weight > 0) {
				btnParams.width = 0;
				btnParams.weight = weight;
				if (themeResId > 0) {
					btnParams.height = themeResId;
				}
			}
			btn.setLayoutParams(btnParams);
		}
	}

	public final void removeButtonsWithTag(String tag) {
		if (buttonsLayout == null) {
			return;
		}
		LinearLayout btnToRemove;
		String btnTag;
		float btnCount = buttonsLayout.getChildCount();
		// Walks backwards so that removing a child does not shift the indices still to be visited.
		for (int i = (int) btnCount - 1; i >= 0; i--) {
			btnToRemove = (LinearLayout) buttonsLayout.getChildAt(i);
			if (btnToRemove == null) {
				continue;
			}
			btnTag = (String) btnToRemove.getTag();
			if (btnTag != null && btnTag.equalsIgnoreCase(tag)) {
				buttonsLayout.removeViewAt(i);
			}
		}
		// Weight 0 only reapplies the margins, so the weights of the remaining buttons are kept.
		layoutButtons(0);
	}

	@Override
	public void show(FragmentManager manager, String tag) {
		// onCreateDialog and onStart dereference config, so without setAdData the dialog is not
		// shown at all.
		if (config == null) {
			return;
		}
		super.show(manager, tag);
	}

	private void exitFlow() {
		// Finishes the host activity unless enableReturnToMain was called, in which case the map
		// timeline fragment opens with no arguments.
		if (!returnToMain) {
			activity.finish();
			return;
		}
		activity.openFragmentWithArgs(new MapTimelineFragment(), null);
	}

	public final void dismissIfAllowed(boolean force) {
		// force bypasses the countdown gate; the close, watch and pause paths use it because they
		// must close before canDismiss is set.
		if (force || canDismiss) {
			super.dismiss();
		}
	}

	@Override
	public void dismiss() {
		// Routes every plain dismiss, including the ones from the countdown end and from
		// freeAccountCheck, through the canDismiss gate.
		dismissIfAllowed(false);
	}

	/**
	 * The switch on msg.what has no cases, so every message sent to this handler is received and
	 * ignored.
	 */
	final Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			}
		}
	};
}

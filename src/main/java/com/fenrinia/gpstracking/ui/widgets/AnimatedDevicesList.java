/*
 * Shows the account's devices as a row of circular avatars anchored to the bottom of a
 * FrameLayout, plus an add-profile button when the own device is an admin or parent and fewer than
 * five devices exist. populateList builds the avatars once from the DeviceManager store,
 * refreshDevices later reconciles them with the store, and animateLayouts slides each avatar to
 * its left margin for the current mode. Click listeners handle selection, invitations, profile
 * details, location-sharing pause/resume and check-ins through the Controller and the Main
 * activity; while RealTimeRunnable is running, each one shows MapSliderFragment's real-time dialog
 * and defers the action as a pending Runnable. setActivity, setController and setHandler must run
 * before populateList and before any click, because those paths cast activity to Main and call
 * controller and timeoutHandler without null checks. deviceLayouts, deviceIds and checkIcons are
 * parallel state that every builder and refresh pass keeps in step.
 */
package com.fenrinia.gpstracking.ui.widgets;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.brarinix.fenrinia.api.locator.DeviceManager;
import com.brarinix.fenrinia.api.locator.Store;
import com.brarinix.fenrinia.api.agenda.Device;
import com.brarinix.fenrinia.api.agenda.Reading;
import com.brarinix.fenrinia.api.preferences.SettingsStoreFactory;
import com.brarinix.fenrinia.api.readings.ReadingService;
import com.brarinix.fenrinia.api.readings.ReadingServiceFactory;
import com.brarinix.fenrinia.api.util.Logger;
import com.fenrinia.gpstracking.CheckinPoller;
import com.fenrinia.gpstracking.R;
import com.fenrinia.gpstracking.adapters.items.DeviceStatus;
import com.fenrinia.gpstracking.cards.holders.PauseResumeCard;
import com.fenrinia.gpstracking.general.AppUtils;
import com.fenrinia.gpstracking.general.ZmApplication;
import com.fenrinia.gpstracking.realtime.RealTimeRunnable;
import com.fenrinia.gpstracking.ui.InviteFragment;
import com.fenrinia.gpstracking.ui.Main;
import com.fenrinia.gpstracking.ui.MapSliderFragment;
import com.fenrinia.gpstracking.ui.ProfileScreen;
import com.fenrinia.gpstracking.ui.analytics.AnalyticsTracker;
import com.fenrinia.gpstracking.ui.analytics.EventReporter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Overlapping avatars are told apart by their tag: device entries carry their Device, and the
 * add-profile entry has a null tag.
 */
public class AnimatedDevicesList extends FrameLayout {

	/**
	 * Stored by every constructor and used for resources, colors, dp/px conversion and starting
	 * activities.
	 */
	private Context context;
	/**
	 * Set only in setActivity; pauseClickListener reads it to reach the data acquirer.
	 */
	private ZmApplication app;
	/** What the list asks of the map screen that shows it (MapSliderFragment, MapSliderOptimized). */
	public interface Controller {
		void selectDevice(Device device, boolean forceRefresh);
		void showNoPermissionMessage();
		void requestLocationPermission();
		void setPendingPermissionAction(Runnable action);
		void onCheckinStarted();
		void onCheckinTimeout();
		void refresh();
	}

	/**
	 * Supplied through setController; the click listeners and refreshDevices call it directly.
	 */
	private Controller controller;

	/**
	 * Entries in logical order: the add button, when populateList builds it, sits at index 0,
	 * followed by the devices in store order. animateLayouts uses each entry's index to compute
	 * its left margin.
	 */
	private ArrayList<RelativeLayout> deviceLayouts = new ArrayList<>();
	/**
	 * Ids of the devices that already have an avatar; refreshDevices builds views only for ids
	 * missing from this list.
	 */
	private ArrayList<String> deviceIds = new ArrayList<>();
	/**
	 * Recreated on each animateLayouts call with more than one device; animators in it would be
	 * played before the move animators.
	 */
	private List<Animator> pendingAnimators;
	private List<Animator> moveAnimators;
	private List<Animator> fadeAnimators;

	/**
	 * Mode values are the static ints below: idle collapses every avatar to margin 0, while normal
	 * and selected spread them out by index.
	 */
	private int lastMode;
	private int mode;
	private static int modeIdle = 0;
	private static int modeNormal = 1;
	private static int modeSelected = 2;

	private Device ownDevice;
	private Store deviceManager;

	private Device selectedDevice;
	private static int defaultPadding = 48;
	private static int defaultAvatarSize = 70;
	/**
	 * Screen width in dp, static and so shared by every instance; it is set in populateList and
	 * read by animateLayouts.
	 */
	private static int screenWidth;

	/**
	 * Overwritten in populateList with 60% of the screen width in dp.
	 */
	private static int slideDistance = 200;
	/**
	 * Duration in milliseconds of every move animator, and the start delay used when other
	 * animators run first.
	 */
	private static int animDuration = 250;
	private static int gap = 10;

	/**
	 * Set in populateList from the device count alone (fewer than five); the button itself is
	 * built only when the own device is also an admin or parent.
	 */
	private boolean hasAddButton;
	/**
	 * Avatar size in dp, one sixth of screenWidth; converted to px each time a view is sized.
	 */
	private static int avatarSize;

	public AnimatedDevicesList(Context context) {
		super(context);
		this.context = context;
	}

	public AnimatedDevicesList(Context context, AttributeSet attr) {
		super(context, attr);
		this.context = context;
	}

	/**
	 * Expected to be a Main, since the code casts it to Main without a check; it is set through
	 * setActivity.
	 */
	private Activity activity;

	public AnimatedDevicesList(Context context, AttributeSet attr, int defStyleRes) {
		super(context, attr, defStyleRes);
		this.context = context;
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP) public AnimatedDevicesList(
			Context context, AttributeSet attr, int defStyleAttr, int defStyleRes) {
		super(context, attr, defStyleAttr, defStyleRes);
		this.context = context;
	}

	/**
	 * Bottom margin in px (16dp), reapplied by every margin animation frame so the avatars stay
	 * above the bottom edge.
	 */
	int bottomMargin;

	/**
	 * Builds the full avatar row once: loads the store, sizes the avatars from the screen width,
	 * creates the optional add button and one layout per device, attaches them, then animates them
	 * into place.
	 */
	public void populateList() {
		readingsStore = ReadingServiceFactory.create(context);
		deviceManager = DeviceManager.getStore(context);
		ownDevice = deviceManager.getDevice();
		bottomMargin = AppUtils.dpToPx(16, context);

		lastMode = mode = modeNormal;
		// Starts from the device that Main already has selected, so the row agrees with the map
		// screen.
		selectedDevice = ((Main) activity).getSelectedDevice();

		// Example: a 1080 px wide screen at density 3 gives 360 dp, so avatarSize is 60 dp,
		// slideDistance is 216 and theSize is 180 px.
		screenWidth = AppUtils.pxToDp(AppUtils.getScreenSize(context)[0], context);
		avatarSize = screenWidth / 6;
		slideDistance = Math.round((float) screenWidth * 0.6f);
		int theSize = AppUtils.dpToPx(avatarSize, context);
		int padd = AppUtils.dpToPx(16, context);
		int doneOffset = AppUtils.dpToPx(12, context);

		List<Device> devices = deviceManager.getAll();
		if (devices.size() < 5) {
			hasAddButton = true;
		}

		if (this.ownDevice.isAdminOrParent() && hasAddButton) {
			Drawable dr = ContextCompat.getDrawable(context, R.drawable.ic_person_add_white_48dp);
			ImageView addProfile = new ImageView(context);
			addProfile.setImageDrawable(dr);
			// On Lollipop and later the plain drawable is replaced by a white ripple that wraps
			// it; older versions keep the plain icon.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				addProfile.setImageDrawable(new RippleDrawable(ColorStateList.valueOf(
						ContextCompat.getColor(context, R.color.white)), dr, null));
			}

			addProfile.setPadding(padd, padd, padd, padd);
			addProfile.setColorFilter(ContextCompat.getColor(context, R.color.base_color_primary));
			addProfile.setLayoutParams(new FrameLayout.LayoutParams(theSize, theSize));

			RelativeLayout profLayout = new RelativeLayout(context);
			profLayout.addView(addProfile);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				profLayout.setBackgroundResource(R.drawable.ripple_white_circle);
			} else {
				profLayout.setBackgroundResource(R.drawable.bg_white_circle);
			}

			LayoutParams layParams = new LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			layParams.bottomMargin = bottomMargin;
			layParams.gravity = Gravity.BOTTOM;
			profLayout.setLayoutParams(layParams);
			// The add button gets addClickListener and a null tag, which is how later passes
			// recognise it.
			profLayout.setOnClickListener(addClickListener);
			deviceLayouts.add(profLayout);
			// Records where the button sits so refreshDevices can find and remove it.
			addButtonIndex = 0;
		}

		for (Device device : devices) {
			BitmapDrawable bitmapDrawable = null;

			// Each device gets either its bitmap avatar or, without one, an orange circle holding
			// the first character of its name.
			if (device.getAvatar(context) != null) {
				bitmapDrawable = new BitmapDrawable(context.getResources(),
						device.getAvatar(context));
			}

			RelativeLayout profLayout = new RelativeLayout(context);

			LayoutParams layParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);
			layParams.bottomMargin = bottomMargin;
			layParams.gravity = Gravity.BOTTOM;
			profLayout.setLayoutParams(layParams);
			profLayout.setBackgroundResource(R.drawable.bg_white_circle);

			if (bitmapDrawable != null) {
				ImageView imageView = new ImageView(context);
				imageView.setImageDrawable(bitmapDrawable);

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					imageView.setImageDrawable(new RippleDrawable(ColorStateList.valueOf(ContextCompat
							.getColor(context, R.color.white)), bitmapDrawable, null));
				}

				imageView.setLayoutParams(new FrameLayout.LayoutParams(theSize, theSize));
				profLayout.setPadding(0, 0, 0, 0);
				profLayout.addView(imageView);
			} else {

				int absPadding = AppUtils.dpToPx(2, context);

				TextView avatarBackground = new TextView(context);
				// Takes the first character of the name; an empty name makes substring throw
				// StringIndexOutOfBoundsException.
				String s = device.getName().substring(0, 1);
				avatarBackground.setText(s);
				avatarBackground.setTextColor(ContextCompat.getColor(context, R.color.white));

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					avatarBackground.setBackgroundResource(R.drawable.ripple_orange_circle);
				} else {
					avatarBackground.setBackgroundResource(R.drawable.bg_primary_orange_circle);
				}

				avatarBackground.setTextSize(22f);
				avatarBackground.setMaxLines(1);
				avatarBackground.setEllipsize(TextUtils.TruncateAt.END);
				avatarBackground.setGravity(Gravity.CENTER);
				avatarBackground.setLayoutParams(new FrameLayout.LayoutParams(theSize, theSize));
				profLayout.addView(avatarBackground);

				profLayout.setPadding(absPadding, absPadding, absPadding, absPadding);
			}

			// Checkmark overlay, hidden at first; highlightDevice shows it for the highlighted
			// device by looking it up in checkIcons by device id.
			ImageView doneIcon = new ImageView(context);
			doneIcon.setBackgroundResource(R.drawable.bg_translucent_orange_circle);
			doneIcon.setImageResource(R.drawable.ic_done_white_24dp);
			doneIcon.setPadding(doneOffset, doneOffset, doneOffset, doneOffset);

			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(theSize, theSize);
			params.gravity = Gravity.CENTER;
			doneIcon.setLayoutParams(params);
			doneIcon.setVisibility(View.GONE);
			profLayout.addView(doneIcon);
			checkIcons.put(device.getDeviceId(), doneIcon);
			// The tag carries the Device that the click listeners and refresh passes read back.
			profLayout.setTag(device);

			profLayout.setOnClickListener(avatarClickListener);
			deviceLayouts.add(profLayout);
			deviceIds.add(device.getDeviceId());
		}

		// Adds the layouts in reverse because later FrameLayout children are drawn on top; this
		// puts index 0 (the add button or the first device) uppermost in the overlapping stack.
		for (int i = deviceLayouts.size() - 1; i >= 0; i--) {
			addView(deviceLayouts.get(i));
		}

		animateLayouts();
	}

	private Map<String, ImageView> checkIcons = new HashMap<>();

	/**
	 * Reconciles the row with the store in three passes: builds avatars for new device ids,
	 * rebuilds or removes the existing device layouts, then removes or re-adds the add button
	 * depending on whether the device count is now five or more.
	 */
	public void refreshDevices() {
		boolean noticed = false;
		int theSize = AppUtils.dpToPx(avatarSize, context);
		int doneOffset = AppUtils.dpToPx(12, context);

		deviceManager = DeviceManager.getStore(context);
		List<Device> devices = deviceManager.getAll();
		for (Device device : devices) {
			// Only ids without a layout yet get a new view; known devices are handled by the
			// second pass.
			if (!deviceIds.contains(device.getDeviceId())) {
				BitmapDrawable bitmapDrawable = null;
				if (device.getAvatar(context) != null) {
					bitmapDrawable = new BitmapDrawable(context.getResources(),
							device.getAvatar(context));
				}

				RelativeLayout profLayout = new RelativeLayout(context);
				profLayout.setBackgroundResource(R.drawable.bg_white_circle);

				if (bitmapDrawable != null) {
					ImageView imageView = new ImageView(context);
					imageView.setImageDrawable(bitmapDrawable);

					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						imageView.setImageDrawable(new RippleDrawable(ColorStateList.valueOf(ContextCompat
								.getColor(context, R.color.white)), bitmapDrawable, null));
					}
					imageView.setLayoutParams(new FrameLayout.LayoutParams(theSize, theSize));
					profLayout.setPadding(0, 0, 0, 0);
					profLayout.addView(imageView);
				} else {
					int greyPadding = AppUtils.dpToPx(2, context);
					TextView avatarBackground = new TextView(context);
					avatarBackground.setTextSize(22f);
					avatarBackground.setMaxLines(1);
					avatarBackground.setEllipsize(TextUtils.TruncateAt.END);
					String s = device.getName().substring(0, 1);
					avatarBackground.setText(s);
					avatarBackground.setTextColor(ContextCompat.getColor(context, R.color.white));

					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						avatarBackground.setBackgroundResource(R.drawable.ripple_orange_circle);
					} else {
						avatarBackground.setBackgroundResource(R.drawable.bg_primary_orange_circle);
					}

					avatarBackground.setGravity(Gravity.CENTER);
					FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(theSize, theSize);
					params.gravity = Gravity.CENTER;
					avatarBackground.setLayoutParams(params);
					profLayout.setPadding(greyPadding, greyPadding, greyPadding, greyPadding);
					profLayout.addView(avatarBackground);
				}

				profLayout.setTag(device);

				LayoutParams layParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT);
				layParams.bottomMargin = bottomMargin;
				layParams.gravity = Gravity.BOTTOM;

				ImageView doneIcon = new ImageView(context);
				doneIcon.setBackgroundResource(R.drawable.bg_translucent_orange_circle);
				doneIcon.setImageResource(R.drawable.ic_done_white_24dp);
				doneIcon.setPadding(doneOffset, doneOffset, doneOffset, doneOffset);

				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(theSize, theSize);
				params.gravity = Gravity.CENTER;
				doneIcon.setLayoutParams(params);
				doneIcon.setVisibility(View.GONE);
				profLayout.addView(doneIcon);
				checkIcons.put(device.getDeviceId(), doneIcon);

				profLayout.setLayoutParams(layParams);
				profLayout.setOnClickListener(avatarClickListener);
				deviceLayouts.add(profLayout);
				deviceIds.add(device.getDeviceId());

				// Index 0 puts the new view beneath the existing children, matching the reverse
				// drawing order used by populateList, since the view is also appended to the end
				// of deviceLayouts.
				addView(profLayout, 0);
				noticed = true;
			}
		}

		// Second pass: each device layout is rebuilt from the store's current Device, or removed
		// when the store returns a Device whose id is null.
		for (int i = 0; i < deviceLayouts.size(); i++) {
			RelativeLayout relativeLayout = deviceLayouts.get(i);
			if (relativeLayout.getTag() != null) {
				Device templateManager = (Device) relativeLayout.getTag();
				Device otherDevice = deviceManager.getByKey(templateManager.getDeviceId());
				if (otherDevice.getDeviceId() != null) {
					// Clears and rebuilds the children so a changed avatar or name shows; the new
					// checkmark replaces the old one in checkIcons.
					relativeLayout.removeAllViews();

					BitmapDrawable bitmapDrawable = null;

					if (otherDevice.getAvatar(context) != null) {
						bitmapDrawable = new BitmapDrawable(context.getResources(),
								otherDevice.getAvatar(context));
					}
					if (bitmapDrawable != null) {
						ImageView imageView = new ImageView(context);
						imageView.setImageDrawable(bitmapDrawable);
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
							imageView.setImageDrawable(new RippleDrawable(ColorStateList.valueOf(ContextCompat
									.getColor(context, R.color.white)), bitmapDrawable, null));
						}

						imageView.setLayoutParams(new FrameLayout.LayoutParams(theSize, theSize));
						relativeLayout.setPadding(0, 0, 0, 0);
						relativeLayout.addView(imageView);
					} else {
						int greyPadding = AppUtils.dpToPx(2, context);
						TextView avatarBackground = new TextView(context);
						String s = otherDevice.getName().substring(0, 1);
						avatarBackground.setText(s);
						avatarBackground.setTextColor(ContextCompat.getColor(context, R.color.white));

						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
							avatarBackground.setBackgroundResource(R.drawable.ripple_orange_circle);
						} else {
							avatarBackground.setBackgroundResource(R.drawable.bg_primary_orange_circle);
						}

						avatarBackground.setTextSize(22f);
						avatarBackground.setMaxLines(1);
						avatarBackground.setEllipsize(TextUtils.TruncateAt.END);
						avatarBackground.setGravity(Gravity.CENTER);
						FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(theSize, theSize);
						params.gravity = Gravity.CENTER;
						avatarBackground.setLayoutParams(params);

						relativeLayout.setPadding(greyPadding, greyPadding, greyPadding, greyPadding);
						relativeLayout.addView(avatarBackground);
					}

					ImageView doneIcon = new ImageView(context);
					doneIcon.setBackgroundResource(R.drawable.bg_translucent_orange_circle);
					doneIcon.setImageResource(R.drawable.ic_done_white_24dp);
					doneIcon.setPadding(doneOffset, doneOffset, doneOffset, doneOffset);

					FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(theSize, theSize);
					params.gravity = Gravity.CENTER;
					doneIcon.setLayoutParams(params);
					doneIcon.setVisibility(View.GONE);
					relativeLayout.addView(doneIcon);
					checkIcons.put(otherDevice.getDeviceId(), doneIcon);

					relativeLayout.setTag(otherDevice);
				} else {
					deviceLayouts.remove(relativeLayout);
					// Steps the index back because removing the entry shifts the later entries
					// left by one.
					i--;
					removeView(relativeLayout);
					if (templateManager.getDeviceId() != null) {
						deviceIds.remove(templateManager.getDeviceId());
						// When the removed device was the selected one, selection falls back to
						// the own device, both in Main and in the controller.
						if (((Main) activity).getSelectedDevice().getDeviceId().equalsIgnoreCase(templateManager.getDeviceId())) {
							((Main) activity).setSelectedDevice(ownDevice);
							selectedDevice = ownDevice;
							controller.selectDevice(selectedDevice, false);
							lastMode = mode;
							mode = modeNormal;
						}
					}
					// Runs once for each removed device so the remaining avatars close the gap.
					animateLayouts();
				}
			} else if (hasAddButton && i == addButtonIndex && devices.size() >= 5) {
				deviceLayouts.remove(addButtonIndex);
				i--;
				removeView(relativeLayout);
				addButtonIndex = -1;
				hasAddButton = false;
			}
		}

		// Re-creates the add button when the count drops below five again; it is inserted at list
		// position 1 and appended as the topmost child.
		if (!hasAddButton && devices.size() < 5 && ownDevice.isAdminOrParent()) {
				int padd = AppUtils.dpToPx(8, context);
				Drawable dr = ContextCompat.getDrawable(context, R.drawable.ic_person_add_white_48dp);
				ImageView addProfile = new ImageView(context);
				addProfile.setImageDrawable(dr);
				addProfile.setPadding(padd, padd, padd, padd);
				addProfile.setColorFilter(ContextCompat.getColor(context, R.color.base_color_primary));

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					addProfile.setImageDrawable(new RippleDrawable(ColorStateList.valueOf(
							ContextCompat.getColor(context, R.color.white)), dr, null));
				}
				addProfile.setBackgroundResource(R.drawable.bg_white_circle);
				addProfile.setLayoutParams(new FrameLayout.LayoutParams(theSize, theSize));

				RelativeLayout profLayout = new RelativeLayout(context);
				profLayout.addView(addProfile);

				LayoutParams layParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT);
				layParams.bottomMargin = bottomMargin;
				layParams.gravity = Gravity.BOTTOM;
				profLayout.setLayoutParams(layParams);
				profLayout.setOnClickListener(addClickListener);

				deviceLayouts.add(1, profLayout);
				addView(profLayout);
				addButtonIndex = 1;
				hasAddButton = true;
		}

		// New devices only trigger a re-animation; removals already animated inside the loop.
		if (noticed) {
			needsLayout = true;
			animateLayouts();
		}
	}

	private boolean needsLayout;

	/**
	 * Slides every device layout to its target left margin with one AnimatorSet. With one device
	 * or none, the device avatars are hidden instead and the mode is reset to normal, while the
	 * add button stays visible.
	 */
	public void animateLayouts() {

		List<Device> devices = this.deviceManager.getAll();
		if (devices.size() > 1) {

			pendingAnimators = new ArrayList<>();
			moveAnimators = new ArrayList<>();
			fadeAnimators = new ArrayList<>();

			AnimatorSet aSet = new AnimatorSet();
			int idleOffset = AppUtils.dpToPx(20, context);
			int slideOffset = AppUtils.dpToPx(slideDistance, context);
			// Per-index spacing of 18% of the screen width: 360 dp gives 65 dp, or 195 px at
			// density 3, so index 2 ends at 390 px.
			int offset = AppUtils.dpToPx(Math.round((float) screenWidth * 0.18f), context);

			int start = 0;
			if (hasAddButton) {
				start = 1;
			}

			// Starting at 1 when hasAddButton is true skips index 0, so that entry keeps its
			// current margin and is not animated.
			for (int i = start; i < deviceLayouts.size(); i++) {
				final RelativeLayout layout = deviceLayouts.get(i);
				layout.setVisibility(View.VISIBLE);
				int originLeftMargin = ((FrameLayout.LayoutParams) layout.getLayoutParams()).leftMargin;
				// Idle or any unknown mode gives 0; normal and selected give index times offset.
				final int endLeftMargin = mode == modeIdle ? 0 : !(mode == modeNormal || mode == modeSelected) ? 0 : i * offset;
				ValueAnimator valueAnimator = ValueAnimator.ofInt(originLeftMargin, endLeftMargin);
				valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
					@Override
					public void onAnimationUpdate(ValueAnimator animation) {
						// Each frame rewrites the margins and reapplies the layout params so the
						// FrameLayout repositions the child; the top and right margins are reset
						// to 0.
						int value = (int) animation.getAnimatedValue();
						FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) layout.getLayoutParams();
						params.setMargins(value, 0, 0, bottomMargin);
						layout.setLayoutParams(params);
						layout.invalidate();
					}
				});
				valueAnimator.setDuration(animDuration);
				moveAnimators.add(valueAnimator);
			}

			boolean sePusDeplin = false;
			// The flag records that pending animators were played, so the move animators below
			// wait animDuration for them to finish.
			for (int i = 0; i < pendingAnimators.size(); i++) {
				aSet.play(pendingAnimators.get(i));
				sePusDeplin = true;
			}
			for (int i = 0; i < moveAnimators.size(); i++) {
				Animator animator = moveAnimators.get(i);
				if (sePusDeplin) {
					animator.setStartDelay(animDuration);
				}
				aSet.play(animator);
			}

			// Fade animators always start after one animDuration delay.
			for (int i = 0; i < fadeAnimators.size(); i++) {
				Animator exitAnimator = fadeAnimators.get(i);
				exitAnimator.setStartDelay(animDuration);
				aSet.play(exitAnimator);
			}

			aSet.start();
			// Cleared once the set starts; refreshDevices sets it just before calling this method.
			needsLayout = false;
		} else {
			for (int i = 0; i < deviceLayouts.size(); i++) {
				RelativeLayout view = deviceLayouts.get(i);
				if (view.getTag() != null) {
					view.setVisibility(View.GONE);
				}
			}
			mode = modeNormal;
		}
	}

	/**
	 * Logs an analytics event, then asks Main to show the invite screen.
	 */
	public void openInviteScreen() {
		EventReporter.sendEvent(context, "invitation", "devicesList", "tap", "invite");
		((Main) activity).openFragment(new InviteFragment(), false);
	}

	// Position of the "add profile" button in deviceLayouts, -1 when it is not shown
	private int addButtonIndex = -1;

	/**
	 * Assigned each time showStopSharingDialog inflates its layout, and read by
	 * radioCheckedListener to map the checked id to a duration.
	 */
	private RadioButton oneHourRadio;
	private RadioButton threeHourRadio;
	private RadioButton sixHourRadio;
	private RadioButton twelveHourRadio;

	/**
	 * Must run before populateList, which casts activity to Main, and before pauseClickListener,
	 * which uses app.
	 */
	public void setActivity(Activity theActivity) {
		this.activity = theActivity;
		this.app = (ZmApplication) activity.getApplication();
	}

	/**
	 * Builds, but does not show, the pause dialog; the caller shows it. The positive button runs
	 * the given listener, which reads pauseSeconds as set by the radio group.
	 */
	public AlertDialog showStopSharingDialog(DialogInterface.OnClickListener clickListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(context.getString(R.string.your_location_sharing));

		LayoutInflater inflater = ((Main) activity).getLayoutInflater();
		View dialogLayout = inflater.inflate(R.layout.dialog_stop_monitoring, null, false);
		builder.setView(dialogLayout);
		oneHourRadio = dialogLayout.findViewById(R.id.stopOneHour);
		threeHourRadio = dialogLayout.findViewById(R.id.stopThreeHours);
		sixHourRadio = dialogLayout.findViewById(R.id.stopSixHours);
		twelveHourRadio = dialogLayout.findViewById(R.id.stopTwelveHours);

		String hour_str = context.getString(R.string.hour);
		String hours_str = context.getString(R.string.hours);
		oneHourRadio.setText("1 " + hour_str);
		threeHourRadio.setText("3 " + hours_str);
		sixHourRadio.setText("6 " + hours_str);
		twelveHourRadio.setText("12 " + hours_str);

		RadioGroup radioGroup = dialogLayout.findViewById(R.id.rgStopSharingLocation);
		radioGroup.setOnCheckedChangeListener(radioCheckedListener);

		builder.setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.setPositiveButton(context.getString(R.string.pause), clickListener);

		return builder.create();
	}

	/**
	 * Pause length in seconds, 3600 by default; showStopSharingDialog does not reset it, so a
	 * later dialog keeps the last choice made.
	 */
	private int pauseSeconds = 60 * 60;

	private RadioGroup.OnCheckedChangeListener radioCheckedListener = new RadioGroup.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {

			// Guard for a check change arriving before the dialog has assigned all four radio
			// buttons.
			if (oneHourRadio != null && threeHourRadio != null && sixHourRadio != null && twelveHourRadio != null) {
				if (oneHourRadio.getId() == checkedId) {
					pauseSeconds = 60 * 60;
				} else if (threeHourRadio.getId() == checkedId) {
					// Example: three hours gives 60 * 60 * 3 = 10800 seconds.
					pauseSeconds = 60 * 60 * 3;
				} else if (sixHourRadio.getId() == checkedId) {
					pauseSeconds = 60 * 60 * 6;
				} else if (twelveHourRadio.getId() == checkedId) {
					pauseSeconds = 60 * 60 * 12;
				}
			}
		}
	};

	/**
	 * Handles a tap on an avatar only in normal mode; a device may be chosen when the own device
	 * is an admin or parent, or when it is the own device.
	 */
	private OnClickListener avatarClickListener = new OnClickListener() {

		/*** click on avatar ***/
		@Override
		public void onClick(final View v) {
			AnalyticsTracker.logEvent("clk", "mapSlider_devAvatar");
			if (mode == modeNormal) {
				final Device selectedDevice = (Device) v.getTag();
				if (ownDevice.isAdminOrParent() || ownDevice.getDeviceId().equalsIgnoreCase(
						selectedDevice.getDeviceId())) {
					if (RealTimeRunnable.getInstance() != null
							&& RealTimeRunnable.isRunning()) {

						// While real-time tracking is running, selection waits for the dialog's
						// pending action, which then selects the device with forceRefresh true.
						AlertDialog.Builder dialog = MapSliderFragment.createRealTimeDialog(context);
						MapSliderFragment.setPendingAction(new Runnable() {
							@Override public void run() {
								Logger.debug("threads", "afterClickToolBarRunnable");
								controller.selectDevice(selectedDevice, true);
							}
						});
						dialog.show();
					} else {
						// Otherwise the device is selected at once without a forced refresh, and
						// the row is re-animated.
						lastMode = modeNormal;
						mode = modeNormal;
						AnimatedDevicesList.this.selectedDevice = selectedDevice;
						controller.selectDevice(AnimatedDevicesList.this.selectedDevice, false);
						animateLayouts();
					}
				} else {
					controller.showNoPermissionMessage();
				}
			}
		}
	};

	/**
	 * The real-time check comes before the mode check, so the deferred invite can run in any mode,
	 * while a direct tap opens it only in normal mode.
	 */
	public OnClickListener addClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (RealTimeRunnable.getInstance() != null
					&& RealTimeRunnable.isRunning()) {

				AlertDialog.Builder dialog = MapSliderFragment.createRealTimeDialog(context);
				MapSliderFragment.setPendingAction(new Runnable() {
					@Override public void run() {
						Logger.debug("threads", "afterClickToolBarRunnable");
						openInviteScreen();
					}
				});
				dialog.show();
			} else {
				if (mode == modeNormal) {
					lastMode = modeNormal;
					mode = modeNormal;
					openInviteScreen();
				}
			}
		}
	};

	public OnClickListener getCheckinClickListener() {
		return checkinClickListener;
	}

	/**
	 * Assigned in populateList; detailClickListener reads the selected device's latest reading
	 * from it.
	 */
	private ReadingService readingsStore;

	/**
	 * Opens the selected device's profile screen; while real-time is running it defers by calling
	 * itself again with the same view, which repeats the RealTimeRunnable check.
	 */
	OnClickListener detailClickListener = new OnClickListener() {

		@Override
		public void onClick(final View v) {
			if (RealTimeRunnable.getInstance() != null
					&& RealTimeRunnable.isRunning()) {

				AlertDialog.Builder dialog = MapSliderFragment.createRealTimeDialog(context);
				MapSliderFragment.setPendingAction(new Runnable() {
					@Override public void run() {
						Logger.debug("threads", "afterClickToolBarRunnable");
						detailClickListener.onClick(v);
					}
				});
				dialog.show();

			} else {

				if (selectedDevice == null) {
					return;
				}
				if (selectedDevice.getDeviceId() == null) {
					return;
				}

				String deviceId = selectedDevice.getDeviceId();
				Reading loc = readingsStore.getReadingByKey(deviceId);
				// -1 tells ProfileScreen that no reading with a location exists for this device.
				int timestamp = -1;

				if (loc != null && loc.getLocation() != null) {
					timestamp = loc.getTimestamp();
				}

				Bundle bundle = new Bundle();
				bundle.putString("deviceId", deviceId);
				bundle.putInt("readingTimestamp", timestamp);
				// Arguments travel through ProfileScreen's static field rather than the fragment's
				// own arguments.
				ProfileScreen.arguments = bundle;
				((Main) activity).openFragment(new ProfileScreen(), true);

			}
		}
	};

	/**
	 * Toggles location sharing: when the data acquirer is active, a pause dialog is shown;
	 * otherwise sharing resumes at once.
	 */
	OnClickListener pauseClickListener = new OnClickListener() {

		@Override
		public void onClick(View view) {
			if (app.getDataAcquirer().isActive()) {

				showStopSharingDialog(new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Pauses for the chosen number of seconds, sends the pause notice, stores
						// the "y" flag under pauseLocationSharingFlag and refreshes the toolbar.
						app.getDataAcquirer().pause(pauseSeconds);
						PauseResumeCard.sendPause(context, pauseSeconds);
						SettingsStoreFactory.create(context).setValue("pauseLocationSharingFlag", "y");
						// Registers the work to run on resume: send the resume notice and refresh
						// the toolbar.
						ZmApplication.setResumeLocationSharingHandler(new Runnable() {
							@Override public void run() {
								Logger.debug("threads", "mZmApp.setResumeLocationSharingHandler");
								PauseResumeCard.sendResume(context);
								((Main) context).getToolbarFactory().getToolbar().refresh();
							}
						});
						((Main) context).getToolbarFactory().getToolbar().refresh();

					}
				}).show();
			} else {
				app.getDataAcquirer().resume();
				((Main) context).getToolbarFactory().getToolbar().refresh();
			}
		}
	};

	/**
	 * Starts a check-in for the selected device, deferring like the other listeners while
	 * real-time tracking runs and doing nothing without a selected device id.
	 */
	OnClickListener checkinClickListener = new OnClickListener() {

		@Override
		public void onClick(final View view) {

			if (RealTimeRunnable.getInstance() != null
					&& RealTimeRunnable.isRunning()) {

				AlertDialog.Builder dialog = MapSliderFragment.createRealTimeDialog(context);
				MapSliderFragment.setPendingAction(new Runnable() {
					@Override public void run() {
						Logger.debug("threads", "afterClickToolBarRunnable");
						checkinClickListener.onClick(view);
					}
				});
				dialog.show();

			} else {
				if (selectedDevice == null) {
					return;
				}
				if (selectedDevice.getDeviceId() == null) {
					return;
				}

				if (selectedDevice.getDeviceId().equals(ownDevice.getDeviceId())) {
					AnalyticsTracker.logEvent("clk", "mapSlider_ownCheckin_");
				} else {
					AnalyticsTracker.logEvent("clk", "mapSlider_otherCheckin_");
				}

				// Passed to CheckinPoller.startCheckin together with the settings and timeout
				// runnables; CheckinPoller decides when each one runs.
				final Runnable toastRunnable = new Runnable() {

					@Override public void run() {
						Logger.debug("threads", "toolsBarCheckin");
						Toast.makeText(ZmApplication.appContext,
								activity.getResources().getString(R.string.toast_own_checkin_message), Toast.LENGTH_LONG).show();
						controller.onCheckinStarted();
					}
				};

				final Runnable settingsRunnable = new Runnable() {

					@Override public void run() {

						Logger.debug("threads", "toolsBarCheckin");
						// Opens the system Wi-Fi settings screen.
						Intent settingsIntent = new Intent(Settings.ACTION_WIFI_SETTINGS);
						context.startActivity(settingsIntent);

					}
				};

				// For the own device, location permission is requested and another startCheckin is
				// registered as the controller's pending permission action, in addition to the
				// direct call below.
				if (selectedDevice.getDeviceId().equals(ownDevice.getDeviceId())) {
					controller.requestLocationPermission();

					controller.setPendingPermissionAction(new Runnable() {
						@Override
						public void run() {
							CheckinPoller.startCheckin(selectedDevice, toastRunnable, settingsRunnable, new Runnable() {

								@Override public void run() {
									Toast.makeText(ZmApplication.appContext,
											activity.getResources().getString(R.string.own_checkin_timeout),
											Toast.LENGTH_LONG).show();
									controller.onCheckinTimeout();
								}
							}, timeoutHandler, context);
						}
					});
				}
				CheckinPoller.startCheckin(selectedDevice, toastRunnable, settingsRunnable, new Runnable() {

					@Override public void run() {
						Toast.makeText(ZmApplication.appContext,
								activity.getResources().getString(R.string.own_checkin_timeout), Toast.LENGTH_LONG).show();
						controller.onCheckinTimeout();
					}
				}, timeoutHandler, context);
			}
		}
	};

	/**
	 * Supplied through setHandler and passed to every CheckinPoller.startCheckin call.
	 */
	private Handler timeoutHandler;

	OnClickListener refreshClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			controller.refresh();
		}
	};

	public void setController(Controller controller) {
		this.controller = controller;
	}

	public void setHandler(Handler timeoutHandler) {
		this.timeoutHandler = timeoutHandler;
	}

	/**
	 * In selected mode, switching to a different device updates selectedDevice and re-animates the
	 * row. In every mode, the checkmark shows only on the device whose id matches, ignoring case.
	 */
	public void highlightDevice(Device device) {
		boolean reset = false;
		if (mode == modeSelected) {
			reset = !selectedDevice.getDeviceId().equals(device.getDeviceId());
			selectedDevice = device;
		}
		if (reset) {
			animateLayouts();
		}

		if (checkIcons != null && checkIcons.size() > 0) {
			for (String deviceId : checkIcons.keySet()) {
				ImageView doneIcon = checkIcons.get(deviceId);
				if (deviceId.equalsIgnoreCase(device.getDeviceId())) {
					doneIcon.setVisibility(View.VISIBLE);
				} else {
					doneIcon.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Both addView overloads used by this class lift each child to elevation 6 on Lollipop and
	 * later, so the avatars cast shadows over the map.
	 */
	@Override
	public void addView(View child, int index) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			child.setElevation(6f);
		}
		super.addView(child, index);
	}

	@Override
	public void addView(View child) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			child.setElevation(6f);
		}
		super.addView(child);
	}

	/**
	 * Allows a single blink at a time until clearBlink resets it.
	 */
	private boolean isBlinking = false;

	/**
	 * Starts the real-time blink animation on the layout whose device id matches, ignoring case,
	 * and then blocks further blinks.
	 */
	public void blinkDevice(DeviceStatus deviceStatus) {
		if (isBlinking) {
			return;
		}

		for (int i = 0; i < deviceLayouts.size(); i++) {
			RelativeLayout relativeLayout = deviceLayouts.get(i);
			if (relativeLayout.getTag() != null) {
				Device device = (Device) relativeLayout.getTag();
				if (device.getDeviceId().equalsIgnoreCase(deviceStatus.getDevice().getDeviceId())) {
					relativeLayout.startAnimation(AnimationUtils.loadAnimation(context, R.anim.real_time_blink));
					isBlinking = true;
				}
			}
		}
	}

	/**
	 * Clears animations on every entry, including the add button, and allows blinking again.
	 */
	public void clearBlink() {
		for (int i = 0; i < deviceLayouts.size(); i++) {
			RelativeLayout relativeLayout = deviceLayouts.get(i);
			relativeLayout.clearAnimation();
		}
		isBlinking = false;
	}
}

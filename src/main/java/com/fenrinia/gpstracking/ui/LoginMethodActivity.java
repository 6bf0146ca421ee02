/*
 * Shows the screen where a new user picks how to join: sign-up and sign-in controls, or an
 * invitation code, all gated by a terms checkbox. Invitation codes come from a family code kept in
 * settings (read on a background thread at creation and again on each resume), from recent inbox
 * SMS (read on resume into a one-element array that is handed to the invitation dialog), and from
 * codes typed into that dialog. A family code found on resume, or a code entered in the dialog,
 * starts sign-up on a worker thread. The result comes back as an integer through a main-thread
 * Handler and is dispatched to one of four runnables that dismiss the progress dialog and then
 * open device setup or show an error or no-slots dialog. The static resumed flag and the signingUp
 * flag decide whether a result is shown and whether a new sign-up may start.
 */
package com.fenrinia.gpstracking.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Paint;
import android.graphics.PorterDuff.Mode;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import androidx.core.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brarinix.fenrinia.api.dataAcquirer.LocationEngine;
import com.brarinix.fenrinia.api.permissions.PermissionHelper;
import com.brarinix.fenrinia.api.preferences.SettingsStore;
import com.brarinix.fenrinia.api.preferences.SettingsStoreFactory;
import com.fenrinia.gpstracking.R;
import com.fenrinia.gpstracking.app.ScreenNames;
import com.fenrinia.gpstracking.app.ZmActivity;
import com.fenrinia.gpstracking.general.AccountManager;
import com.fenrinia.gpstracking.general.AppUtils;
import com.fenrinia.gpstracking.general.ZmApplication;
import com.fenrinia.gpstracking.invite.InviteSender;
import com.fenrinia.gpstracking.ui.analytics.AnalyticsTracker;
import com.fenrinia.gpstracking.ui.payment.PaymentLauncher;
import com.fenrinia.gpstracking.ui.touch.SwipeTouchListener;

import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LoginMethodActivity extends ZmActivity {
	protected Handler handler;
	protected ZmApplication app;
	protected AccountManager.AccountInfo accountInfo;
	/**
	 * Set only by searchGPlayInvite; onResume signs up with it when it is non-empty.
	 */
	private String familyCode = "";
	protected SettingsStore settings;
	protected LinearLayout slideLeftLayout;
	protected Activity activity;
	protected Context context;
	protected AccountManager accountManager;
	/**
	 * Static, so it is shared by every instance; true between onResume and onPause, and
	 * handleSignUpResult shows result dialogs only while it is true.
	 */
	private static boolean resumed = false;
	/**
	 * Not assigned in this class, so it stays 0 unless set from outside; both
	 * startActivityForResult calls pass it.
	 */
	public int requestCode;

	protected Button signUpButton;
	protected TextView signInText;
	protected Button haveInvitationButton;
	protected AlertDialog progressDialog;
	protected AlertDialog authErrorDialog;
	protected AlertDialog connErrorDialog;
	protected AlertDialog noSlotsDialog;

	@Override
	public final String getScreenName() {
		String fragmentName = LoginMethodActivity.class.getName();
		return ScreenNames.screenNames.get(fragmentName);
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppUtils.applyStatusBarColor(this);
		activity = this;
		context = this;
		// Created on the main thread in onCreate, so it is bound to the main looper.
		handler = new Handler();
		settings = SettingsStoreFactory.create(context);

		setContentView(R.layout.activity_login_method);

		accountManager = new AccountManager(getApplicationContext());
		accountInfo = accountManager.getAccountInfo();
		CheckBox acceptTermsCb;
		TextView tosLinkTv;
		// The kids edition has no sign-up button and no sign-in link
		if ("googlePlayStore".equalsIgnoreCase(
				"googleFamilyAssistantForKids")) {
			haveInvitationButton = (Button) findViewById(R.id.btnHaveInvitation);
			acceptTermsCb = (CheckBox) findViewById(R.id.cbReadTerms);
			tosLinkTv = (TextView) findViewById(R.id.tvReadTerms);
		} else {

			haveInvitationButton = (Button) findViewById(R.id.btnHaveInvitation);
			signUpButton = (Button) findViewById(R.id.btnSignUp);
			acceptTermsCb = (CheckBox) findViewById(R.id.cbReadTerms);
			tosLinkTv = (TextView) findViewById(R.id.tvReadTerms);
			signInText = (TextView) findViewById(R.id.tvSignIn);
		}
		// Clearing the transformation method shows the button text exactly as the string resource
		// has it.
		haveInvitationButton.setTransformationMethod(null);
		if (signUpButton != null) {
			signUpButton.setTransformationMethod(null);
		}
		if (signInText != null) {
			signInText.setPaintFlags(signInText.getPaintFlags()
					| Paint.UNDERLINE_TEXT_FLAG);
		}

		tosLinkTv.setPaintFlags(tosLinkTv.getPaintFlags()
				| Paint.UNDERLINE_TEXT_FLAG);

		tosLinkTv.setOnClickListener(tosClickListener);
		if (signUpButton != null) {
			signUpButton.setOnClickListener(signUpClickListener);
		}
		if (signInText != null) {
			signInText.setOnClickListener(signUpClickListener);
		}
		haveInvitationButton.setOnClickListener(inviteClickListener);
		// The listener is attached before setChecked, so a change to checked goes through
		// termsCheckedListener and enables the buttons.
		acceptTermsCb.setOnCheckedChangeListener(termsCheckedListener);
		acceptTermsCb.setChecked(true);

		slideLeftLayout = (LinearLayout) findViewById(R.id.llSlideLeft);

		slideLeftLayout.setOnTouchListener(new SwipeTouchListener(context) {
			@Override
			public final void onSwipeLeft() {
				super.onSwipeLeft();
				WelcomeActivity.returningFromLogin = true;
				LoginMethodActivity.this.finish();
				LoginMethodActivity.this.overridePendingTransition(
						R.anim.abc_fade_in, R.anim.abc_fade_out);
			}
		});

		// Starts as a one-element array holding an empty string, so inviteClickListener can call
		// trim() on index 0 before any SMS search has run.
		inviteCodes = new String[1];
		inviteCodes[0] = "";

		app = (ZmApplication) getApplication();
		// Reads the stored family code off the main thread; onResume repeats the same lookup
		// synchronously.
		new Thread(inviteSearchTask).start();

	}

	@Override
	public void onStart() {
		super.onStart();
		AnalyticsTracker.startSession(this);
		AnalyticsTracker.logEvent("open", "signup_actSelf");
	}

	@Override
	public void onStop() {
		super.onStop();
		AnalyticsTracker.endSession();
	}

	@Override
	public void onResume() {
		super.onResume();
		new LocationEngine(this, AppUtils.createActivityRecognitionIntent(this)).acquire();
		ZmApplication.onActivityVisible();
		resumed = true;
		// Both searches are stored in variables before the test, so both always run even when the
		// first one finds something.
		boolean isSmsDone = searchSmsInvite();
		boolean isGPlayDone = searchGPlayInvite();
		// Only familyCode is checked, and only searchGPlayInvite sets it; an SMS hit alone writes
		// inviteCodes[0] and starts nothing here.
		if ((isSmsDone || isGPlayDone) && !TextUtils.isEmpty(familyCode)
				&& !signingUp) {
			showProgressDialog();
			// A fresh AccountManager is built before each automatic sign-up.
			accountManager = new AccountManager(getApplicationContext());
			startSignUp(familyCode);
		}
	}

	protected final void showProgressDialog() {
		AlertDialog.Builder dialog;
		LayoutInflater inflater;

		inflater = this.getLayoutInflater();
		View dialog_layout = inflater.inflate(
				R.layout.progress_dialog_with_text, null);
		ProgressBar progress = (ProgressBar) dialog_layout
				.findViewById(R.id.pbDialogProgress);
		progress.getIndeterminateDrawable().setColorFilter(
				ContextCompat.getColor(context, R.color.base_color_primary),
				Mode.SRC_IN);
		TextView message = (TextView) dialog_layout
				.findViewById(R.id.tvDialogMessage);
		message.setText(getString(R.string.signin_progress_message));

		dialog = new AlertDialog.Builder(context);
		dialog.setView(dialog_layout);
		progressDialog = dialog.create();
		progressDialog.setCancelable(false);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.show();
	}

	@Override
	public void onPause() {
		super.onPause();
		resumed = false;
		ZmApplication.onActivityHidden();
	}

	private boolean signingUp = false;
	/**
	 * Built on the main thread while the activity is constructed, so handleMessage runs there and
	 * the result runnables can touch views; msg.what carries the result code.
	 */
	final Handler signUpHandler = new Handler() {
		@Override
		public final void handleMessage(Message msg) {
			handleSignUpResult(msg.what);
		}
	};

	protected final void startSignUp(final String code) {
		Runnable signUpRunnable = new Runnable() {
			@Override
			public final void run() {
				// Gives the worker thread a Looper before signUpWithCode runs on it.
				Looper.prepare();
				// Set on the worker thread when it starts, and cleared in handleSignUpResult for
				// any code other than 1, so onResume won't start a second sign-up while one is in
				// flight or after one succeeded.
				signingUp = true;
				accountManager.signUpWithCode(code, signUpHandler);
			}
		};

		Thread t = new Thread(signUpRunnable);
		t.setName(this.getClass().getName() + "-StartSignUp");
		t.start();
	}

	protected final void handleSignUpResult(int code) {

		// a refused sign-up leaves a later invite free to try again
		if (code != 1) {
			signingUp = false;
		}
		// When the activity is paused, any result, success included, only dismisses the progress
		// dialog and nothing else is shown.
		if (resumed) {
			switch (code) {
			case 1:
				familyCodeRunnable.run();
				break;
			case 3: // Authentication failed
				authErrorRunnable.run();
				break;
			case 4: // No free slots available
				noFreeSlotsRunnable.run();
				break;
			default:
				connErrorRunnable.run();
				break;

			}
		} else {
			dismissProgressDialog();
		}
	}

	protected final void dismissProgressDialog() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A result code of 1 finishes this screen whatever the request code was, so after a
		// sign-up or device setup that returns 1 the user does not come back here.
		switch (requestCode) {
		case 100:
			if (resultCode == 1) {
				this.finish();
			}
			break;
		}
		switch (resultCode) {
		case 1:
			this.finish();
			break;
		}
	}

	protected Runnable familyCodeRunnable = new Runnable() {
		public final void run() {
			dismissProgressDialog();
			settings.setValue("signupByInvitation", "yes");
			Intent intent = new Intent(context, DeviceSetup.class);
			intent.putExtra("isSignUp", false);
			intent.putExtra("byFamilyCode", true);
			intent.putExtra("setupAlerts", false);
			startActivityForResult(intent, requestCode);
			// Result 1 lets whatever started this screen see that sign-up went through.
			setResult(1);
		}
	};

	protected Runnable authErrorRunnable = new Runnable() {
		public final void run() {
			dismissProgressDialog();

			// Built once and reused, so repeated auth failures show the same dialog, and never two
			// at once.
			if (authErrorDialog == null) {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle(R.string.signin_auth_error_title);
				builder.setMessage(R.string.signin_auth_error_message);
				authErrorDialog = builder.create();
			}

			if (authErrorDialog != null && !authErrorDialog.isShowing()) {
				authErrorDialog.show();
			}
		}
	};

	protected Runnable noFreeSlotsRunnable = new Runnable() {
		public final void run() {
			dismissProgressDialog();

			// Unlike the other error dialogs, this one is rebuilt on every call.
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(R.string.no_free_slots_title);
			builder.setMessage(R.string.no_free_slots_msg);

			builder.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
						public final void onClick(final DialogInterface dialog,
								final int id) {
							// The payment flow gets the temporary activation id stored in settings
							// under this key.
							String tempActivationId = settings.getValue("tempServerActivationId");
							PaymentLauncher.launch(context, activity, accountManager,  tempActivationId,
									false);
						}
					});

			builder.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {
						public final void onClick(final DialogInterface dialog,
								final int id) {
							dialog.cancel();
						}
					});

			noSlotsDialog = builder.create();
			noSlotsDialog.show();
		}
	};

	protected Runnable connErrorRunnable = new Runnable() {
		public final void run() {
			dismissProgressDialog();

			if (connErrorDialog == null) {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle(R.string.signin_conn_error_title);
				builder.setMessage(R.string.signin_conn_error_message);
				builder.setCancelable(false);
				// The dialog can't be cancelled, so this button is the only way to close it.
				builder.setNeutralButton(getResources().getString(R.string.ok),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(
									final DialogInterface dialog, final int id) {
								dialog.dismiss();
							}
						});
				connErrorDialog = builder.create();
			}

			if (connErrorDialog != null && !connErrorDialog.isShowing()) {
				connErrorDialog.show();
			}
		}
	};

	private boolean searchGPlayInvite() {
		boolean isDone = false;
		// Settings are created again if they are missing, because this method also runs from the
		// background task.
		if (settings == null) {
			settings = SettingsStoreFactory.create(context);
		}

		if (settings == null) {
			Log.e(
					getClass().getName(),
					"searchGPlayInvite() mSettings == null, returning");
			return false;
		}

		// Any non-empty stored value becomes familyCode and counts as found; an empty one leaves
		// familyCode unchanged.
		String gPlayFamilyCode = settings.getValue("gPlayFamilyCode");
		if (!TextUtils.isEmpty(gPlayFamilyCode)) {
			familyCode = gPlayFamilyCode;
			isDone = true;
		}
		return isDone;
	}

	// Looks for a family code in invitation SMS received during the last week. A code found is
	// offered in the invitation dialog, so the user confirms it before joining.
	private boolean searchSmsInvite() {
		boolean isDone = false;
		if (!PermissionHelper.hasPermission(context, "android.permission.READ_SMS")) {
			isDone = false;
		} else {
			Cursor inboxCursor = null;
			// 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms, which fits in an int, so the window is the
			// past seven days.
			long rangeFrom = Calendar.getInstance().getTimeInMillis()
					- (1 * 7 * 24 * 60 * 60 * 1000);

			try {
				ContentResolver cr = context.getContentResolver();
				Uri uri = Uri.parse("content://sms/inbox");

				String[] projection = new String[] { "date", "body", "address" };

				// Only messages dated at or after rangeFrom are returned, newest first, so the
				// most recent invitation is scanned first.
				String selection = "date" + " >=?";
				String[] selectionArgs = { String.valueOf(rangeFrom) };
				inboxCursor = cr.query(uri, projection, selection,
						selectionArgs, "date" + " desc");

				if (inboxCursor == null) {
					Log.e(getClass().getName(), "inboxCursor is null");
					isDone = false;

				} else if (inboxCursor.getCount() == 0) {
					Log.e(getClass().getName(), "inbox empty...");
					inboxCursor.close();
					isDone = false;

				} else {
					if (inboxCursor.moveToFirst()) {
						do {
							String body = inboxCursor.getString(inboxCursor
									.getColumnIndex("body"));
							if (!TextUtils.isEmpty(body)
									&& body.contains("family-locator.example")) {
								String bodyCode = "";
								// Matches "=T" followed by at least seven digits; for a body
								// holding "=T1234567" the match is "=T1234567" and the replace
								// below leaves "1234567".
								String patternStr = "=T([0-9]{7,})";
								Pattern r = Pattern.compile(patternStr);
								Matcher m = r.matcher(body);
								// If a body has several matches, the last one wins.
								while (m.find()) {
									bodyCode = m.group();
								}
								bodyCode = bodyCode.replace("=T", "");
								if (!TextUtils.isEmpty(bodyCode)) {
									inviteCodes[0] = bodyCode;
									isDone = true;
								}
								// Stops at the first message, newest first, that yields a code;
								// messages with the marker but no code are skipped.
								if (isDone) {
									break;
								}
							}
						} while (inboxCursor.moveToNext());
					}
					inboxCursor.close();
				}
			} catch (Exception x) {
				Log.e(getClass().getName(), "Could not get local records: "
						+ x.getMessage());
			} finally {
				// Closes the cursor on every path, including after an exception.
				if (inboxCursor != null) {
					inboxCursor.close();
				}
			}
		}
		return isDone;
	}

	private String[] inviteCodes;

	protected OnClickListener inviteClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			InviteSender inviteSender = new InviteSender(activity,
					inviteCodes[0].trim().equals("") ? null : inviteCodes[0]);
			inviteSender.setCallback(inviteCallback);
			// The same array object is handed over, so a code written to index 0 by a later SMS
			// search is in the array the sender holds.
			inviteSender.setInviteCodes(inviteCodes);
			inviteSender.show();
		}
	};

	private InviteSender.InviteCallback inviteCallback = new InviteSender.InviteCallback() {
		@Override
		public void onCodeEntered(String trackingId) {
			// A null or empty code is ignored; otherwise a progress dialog is shown and sign-up
			// starts with the entered code.
			if (trackingId != null && !trackingId.isEmpty()) {
				LayoutInflater inflater;

				inflater = getLayoutInflater();
				View dialog_layout = inflater.inflate(
						R.layout.progress_dialog_with_text, null);
				ProgressBar progress = (ProgressBar) dialog_layout
						.findViewById(R.id.pbDialogProgress);
				progress.getIndeterminateDrawable().setColorFilter(
						ContextCompat.getColor(context,
								R.color.base_color_primary),
						Mode.SRC_IN);
				TextView message = (TextView) dialog_layout
						.findViewById(R.id.tvDialogMessage);
				message.setText(getString(R.string.signin_progress_message));
				showProgressDialog();
				startSignUp(trackingId);
			}
		}
	};

	/**
	 * Enables the invitation, sign-up and sign-in controls only while the terms box is checked.
	 */
	private OnCheckedChangeListener termsCheckedListener = new OnCheckedChangeListener() {
		@Override
		public final void onCheckedChanged(final CompoundButton button,
				final boolean isChecked) {
			if ("googlePlayStore"
					.equalsIgnoreCase("googleFamilyAssistantForKids")) {
				if (haveInvitationButton != null) {
					if (isChecked) {
						haveInvitationButton
								.setEnabled(true);
						haveInvitationButton.setTextColor(
								ContextCompat.getColor(
										context,
										R.color.white));
					} else {
						haveInvitationButton
								.setEnabled(false);
						haveInvitationButton.setTextColor(
								ContextCompat.getColor(
										context,
										R.color.white));
					}
				}	
			} else {
			
				// Nothing changes unless all three controls were found in the layout.
				if (signUpButton != null && signInText != null
					&& haveInvitationButton != null) {
				if (isChecked) {
					signUpButton.setEnabled(true);
					haveInvitationButton.setEnabled(true);
					haveInvitationButton.setTextColor(ContextCompat.getColor(
							context, R.color.light_grey));
					
					signInText.setEnabled(true);

				} else {

					signUpButton.setEnabled(false);
					haveInvitationButton.setEnabled(false);
					haveInvitationButton.setTextColor(ContextCompat.getColor(
							context, R.color.white));
					signInText.setEnabled(false);
				}
			}
		}
	}
	};

	private OnClickListener tosClickListener = new OnClickListener() {
		@Override
		public final void onClick(final View v) {
			Intent browserIntent = new Intent(Intent.ACTION_VIEW,
					Uri.parse("https://www.family-locator.example/tos/"));
			startActivity(browserIntent);
		}
	};

	/**
	 * Shared by the sign-up button and the sign-in text, so both log the same event and open the
	 * same screen.
	 */
	private OnClickListener signUpClickListener = new OnClickListener() {
		@Override
		public final void onClick(final View v) {
			
			AnalyticsTracker
			.logEvent("clk",
					"selectSign_singUpBtn");
			// Started for a result, so a result code of 1 from it finishes this screen through
			// onActivityResult.
			Intent signupIntent = new Intent(context, SignUp.class);
			startActivityForResult(signupIntent, requestCode);
		}
	};

	/**
	 * Run once from onCreate on its own thread; its return value is ignored, since it only serves
	 * to fill familyCode.
	 */
	private Runnable inviteSearchTask = new Runnable() {
		@Override
		public final void run() {
			searchGPlayInvite();
		}
	};

}

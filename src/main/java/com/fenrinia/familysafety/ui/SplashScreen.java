/*
 * An entry activity that branches on whether sign-in is required. If it is not, a splash layout is
 * shown and Main is opened for result after SPLASH_DELAY. If it is, the app first looks for an
 * invite in recent SMS and then in stored invite values, either of which may start InviteInfo. It
 * then shows a selector with sign-in, sign-up and invite actions. The application's ready listener
 * finishes this activity; it is registered in onCreate and onResume and cleared in onStop. A
 * result of 1 from the screen opened by goToScreen finishes the splash.
 */
package com.fenrinia.familysafety.ui;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.brarinix.fenrinia.api.account.SessionInfo;
import com.brarinix.fenrinia.api.invites.InviteRecord;
import com.brarinix.fenrinia.api.invites.InviteStore;
import com.brarinix.fenrinia.api.model.DeviceInfo;
import com.fenrinia.familysafety.general.LoginPrefs;
import com.fenrinia.familysafety.general.ZmApplication;
import com.fenrinia.familysafety.ui.analytics.Analytics;
import com.fenrinia.familysafety.ui.invites.InviteInfo;
import com.fenrinia.gpstracking.R;

import java.util.Calendar;

public class SplashScreen extends Activity {

	/**
	 * Screen codes for goToScreen. The shown code passes only MAIN_SCREEN_CODE.
	 */
	static final Integer PASSWORD_SCREEN_CODE = 1;
	static Integer MAIN_SCREEN_CODE = 2;

	/**
	 * Delay in milliseconds before the main screen opens.
	 */
	static int SPLASH_DELAY = 1000;

	Runnable hideRunnable;
	Handler handler;

	String pendingCode;

	SessionInfo session;
	DeviceInfo device;

	Context context;
	Activity activity;

	/**
	 * Set lazily from InviteStore.getInstance in checkGPlayInvite.
	 */
	InviteRecord inviteStore;

	private Button signUpButton;
	private TextView signInText;
	private TextView inviteText;
	
	private LoginPrefs loginPrefs;

	private ZmApplication app;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		this.context = this;
		this.activity = this;
		app = (ZmApplication)this.getApplication();
		// Registers readyListener so that the application's ready event finishes this activity.
		ZmApplication.setReadyListener(readyListener);

		this.loginPrefs = new LoginPrefs(this.context);

		this.handler = new Handler();

		this.hideRunnable = new Runnable() {
			public void run() {
				SplashScreen.this.goToScreen(MAIN_SCREEN_CODE);
			}
		};

		// Check registered device first
		if (!LoginPrefs.isSignInRequired()) {
			setContentView(R.layout.splash);
			// Posting to the decor view starts the 1000 ms timer only after the window has been
			// laid out.
			getWindow().getDecorView().post(new Runnable() {
				public void run() {
					SplashScreen.this.handler.postDelayed(SplashScreen.this.hideRunnable, SPLASH_DELAY);
				}
			});
		} else {
			// Both invite checks run before the selector layout is set. If either starts
			// InviteInfo, the selector is still built behind it.
			SplashScreen.this.checkSmsInvites();
			SplashScreen.this.checkGPlayInvite();
			// Check the password
			setContentView(R.layout.sign_selector);

			SplashScreen.this.signUpButton = (Button) SplashScreen.this.findViewById(R.id.btnDoSignUp);
			SplashScreen.this.signInText = (TextView) SplashScreen.this.findViewById(R.id.btnDoSignIn);
			SplashScreen.this.inviteText = (TextView) SplashScreen.this.findViewById(R.id.btnDoInvite);
			
			 // Underlines the sign-in text by adding the flag to its existing paint flags.
			 SplashScreen.this.signInText.setPaintFlags(SplashScreen.this.signInText.getPaintFlags()
				| Paint.UNDERLINE_TEXT_FLAG);

			if (SplashScreen.this.signInText != null) {
				SplashScreen.this.signInText.setOnClickListener(SplashScreen.this.signInClickListener);
			}

			if (SplashScreen.this.signUpButton != null) {
				SplashScreen.this.signUpButton.setOnClickListener(SplashScreen.this.signUpClickListener);
			}

			if (SplashScreen.this.inviteText != null) {
				SplashScreen.this.inviteText.setOnClickListener(SplashScreen.this.inviteClickListener);
			}
		}
	}

	// Opens the password screen or the main screen, waiting for its result
	private void goToScreen(Integer screenCode) {
		Intent intent;
		// Both targets clear the activities above them. Main receives goToWhereIsMyFamily only
		// when the start intent carries it as true. Request code 100 is matched in
		// onActivityResult.
		if (screenCode == PASSWORD_SCREEN_CODE) {
			intent = new Intent(this, PasswordScreen.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		} else {
			Intent startIntent = this.getIntent();
			intent = new Intent(this, Main.class);
			if (startIntent != null && startIntent.getBooleanExtra("goToWhereIsMyFamily", false)) {
				intent.putExtra("goToWhereIsMyFamily", true);
			}
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		}
		this.startActivityForResult(intent, 100);
	}

	/**
	 * Reads five stored invite values. InviteInfo is started only when both number and code are
	 * non-empty; name, email and image are passed whether set or not.
	 */
	final void checkGPlayInvite() {
		if (this.inviteStore == null) {
			this.inviteStore = InviteStore.getInstance(this.context);
		}

		if (this.inviteStore == null) {
			String text = this.getClass().getName();
		} else {
				String invitationNumber = this.inviteStore.getValue("gPlayInvitationNumber");
				String invitationCode = this.inviteStore.getValue("gPlayInvitationCode");
				String name = this.inviteStore.getValue("gPlayInvitationName");
				String email = this.inviteStore.getValue("gPlayInvitationEmail");
				String image = this.inviteStore.getValue("gPlayInvitationImgUrl");

				if (!TextUtils.isEmpty(invitationNumber) && !TextUtils.isEmpty(invitationCode)) {
					this.getClass().getName();
					String text = "searchGPlayInvite() we got invNumber: " + invitationNumber
							+ " invCode: " + invitationCode;

					Intent intent = new Intent(SplashScreen.this.context, InviteInfo.class);

					intent.putExtra("destName", name);
					intent.putExtra("inviteCode", invitationNumber);
					intent.putExtra("inviteToken", invitationCode);
					intent.putExtra("invitePhotoUrl", image);
					intent.putExtra("inviteEmail", email);
					SplashScreen.this.context.startActivity(intent);
				} else {
					String text = this.getClass().getName();
				}
		}
	}

	/**
	 * Scans the SMS inbox from the last seven days, newest first, for messages containing a fixed
	 * marker. For each such message it pulls out a number and a code, looks up the sender in
	 * contacts, and for the first message where both parts are six characters long, starts
	 * InviteInfo and returns. Any exception ends the scan without further action.
	 */
	private void checkSmsInvites() {
		String text = this.getClass().getName();

		Cursor inSms = null;
		Cursor contactLookup = null;
		Uri uri;
		String[] projection;
		String[] args = null;
		String selection;
		String order;
		long now = Calendar.getInstance().getTimeInMillis();
		String name = null;
		String image = null;
		String pattern;
		String invitationNumber;
		String invitationCode;
		String temp;


		try {
			ContentResolver cr = SplashScreen.this.context.getContentResolver();

			uri = Uri.parse("content://sms/inbox");
			projection = new String[]{"date", "body", "address"};

			selection = "date >=?";
			// 86400000 ms per day × 7 = 604800000, which fits in an int, subtracted from now as a
			// long.
			args = new String[]{String.valueOf(now - (86400000 * 7))};
			order = "date desc";

			inSms = cr.query(uri, projection, selection, args, order);

			if (inSms == null) {
				text = this.getClass().getName();
			} else if (inSms.getCount() == 0) { //------------- Empty cursor
				text = this.getClass().getName();
				inSms.close();
			} else { //------------------------------------------- Good, we got some incoming SMS
				text = this.getClass().getName() + " --- We got this many IN-SMS: " + inSms.getCount();

				if (inSms.moveToFirst()) {
					do {
						String msg = inSms.getString(inSms.getColumnIndex("body"));
						String source = inSms.getString(inSms.getColumnIndex("address"));

						//------------------------------------ Check if the invite came from the service
						if ((!TextUtils.isEmpty(msg)) && (msg.contains("service.example"))) {
							// Captures six digits after a colon and six letters or digits after a
							// later colon. Example: "...: 123456 ...: aB3dE9" becomes
							// "123456:aB3dE9". A message that does not match comes back unchanged.
							pattern = "^.*: *([0-9]{6})[^:]+: *([[a-z][A-Z][0-9]]{6}).*$";
							temp = msg.replaceAll(pattern, "$1:$2");
							invitationNumber = temp.split(":")[0];
							invitationCode = temp.split(":")[1];

							// Looks up the sender's address in contacts and takes the name and
							// photo URI from the first matching row.
							contactLookup = cr.query(Uri.withAppendedPath(
								ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(source)),
								new String[]{ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.DISPLAY_NAME,
									ContactsContract.Contacts.PHOTO_URI}, null, null, null
							);

							// Cleared for each message so that a previous sender's contact is not
							// carried over.
							name = null;
							image = null;

							if (contactLookup != null) {
								if (contactLookup.getCount() > 0) {
									contactLookup.moveToFirst();
									name = contactLookup.getString(contactLookup.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
									image = contactLookup.getString(contactLookup.getColumnIndex(ContactsContract.Contacts.PHOTO_URI));
								}

								contactLookup.close();
							}

							// Both parts must be six characters. Unmatched text split on its
							// colons normally fails this.
							if ((invitationCode.length() == 6) && (invitationNumber.length() == 6)) {
								// Apply display invite

								Intent intent = new Intent(SplashScreen.this.context, InviteInfo.class);
								intent.putExtra("invitePhoneNumber", source);

								text = this.getClass().getName() + "phoneNumber: " + source + " name: " + name;
								intent.putExtra("destName", name);

								text = this.getClass().getName() + "invitationNumber: " + invitationNumber
										+ " invitationCode: " + invitationCode;

								intent.putExtra("inviteCode", invitationNumber);
								intent.putExtra("inviteToken", invitationCode);

								text = this.getClass().getName() + "photoUri: " + image;

								intent.putExtra("invitePhotoUri", image);
								// The cursor is closed here because the return skips the close
								// after the loop.
								inSms.close();
								SplashScreen.this.context.startActivity(intent);

								return;
							}
						}
					} while (inSms.moveToNext());
				}

				inSms.close();
			}
		} catch (Exception e) {
			text = this.getClass().getName() + "Could not get local records: " + e.getMessage();
		}
	}

	private Runnable readyListener = new Runnable() {
		// Clears the application's listener when the app reference is set, then finishes this
		// activity.
		public void run() {
			if (SplashScreen.this.app != null) {
				ZmApplication.setReadyListener(null);
			}

			activity.finish();
		}
	};

	@Override
	public void onResume() {
		super.onResume();

		ZmApplication.onActivityPaused();

		if (this.app != null) {
			// Registered again on resume because onStop clears it.
			ZmApplication.setReadyListener(this.readyListener);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		ZmApplication.onActivityPaused();
	}

	@Override
	protected void onStart() {
		super.onStart();
		Analytics.activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		Analytics.activityStop();

		if (this.app != null) {
			ZmApplication.setReadyListener(null);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			// A result of 1 from the screen opened with request 100 finishes the splash. Any other
			// result leaves it open.
			case 100:
				if (resultCode == 1) {
						this.finish();
				}
			break;
		}
	}

	//----------------------------------------------------------------------- Sign In Button
	private View.OnClickListener signInClickListener = new View.OnClickListener() {
		// Sign-in finishes the splash. Sign-up below leaves it in the back stack.
		public void onClick(View v) {
			Analytics.trackEvent("clk", "splash_btnLogin");

			Intent intent = new Intent(context, SignIn.class);

			SplashScreen.this.startActivity(intent);
			SplashScreen.this.finish();
		}
	};

	//----------------------------------------------------------------------- Sign Up Button
	private View.OnClickListener signUpClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			Analytics.trackEvent("clk", "splash_btnRegister");
			Intent intent = new Intent(context, SignUp.class);
			startActivity(intent);
		}
	};

	//----------------------------------------------------------------------- Invite Button
	private View.OnClickListener inviteClickListener = new View.OnClickListener() {
		// Opens InviteInfo with an empty code and token, and logs both the invite tap and an
		// accept event.
		public void onClick(View v) {
			Analytics.trackEvent("clk", "splash_btnInvite");

			Intent intent = new Intent(context, InviteInfo.class);
			intent.putExtra("inviteCode", "");
			intent.putExtra("inviteToken", "");
			startActivity(intent);
			Analytics.trackEvent("clk", "info_btnAccept");
		}
	};
}

/*
 * Starts a panic alert behind a transparent full-screen window. The screen counts down and, unless
 * the user cancels, texts the chosen panic contacts and sends a panic message to the server.
 * onCreate makes the helpers and then chooses one of three paths: redirect to the splash screen,
 * show a prompt to set up contacts, or call showPanicDialog. showPanicDialog starts a
 * CountDownTimer whose onFinish calls sendPanicSms and then sendPanicMessageAsync. The static
 * panicInProgress flag ties instances together, and the lastLocation field, read once when the
 * dialog opens, is shared by both sends.
 */
package com.fenrinia.familysafety.ui.widgets;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Vibrator;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.brarinix.fenrinia.api.dataAcquirer.DataAcquirer;
import com.brarinix.fenrinia.api.location.LocationProvider;
import com.brarinix.fenrinia.api.location.LocationProviderFactory;
import com.brarinix.fenrinia.api.messages.PanicMessage;
import com.brarinix.fenrinia.api.messaging.MessageSender;
import com.brarinix.fenrinia.api.messaging.MessageSenderFactory;
import com.brarinix.fenrinia.api.store.InviteStore;
import com.brarinix.fenrinia.api.store.InviteStoreFactory;
import com.brarinix.fenrinia.api.util.TimeUtil;
import com.fenrinia.familysafety.general.AccountPrefs;
import com.fenrinia.familysafety.general.LoginPrefs;
import com.fenrinia.familysafety.general.SmsSender;
import com.fenrinia.familysafety.general.ZmApplication;
import com.fenrinia.familysafety.general.ZmHelper;
import com.fenrinia.familysafety.ui.SplashScreen;
import com.fenrinia.familysafety.ui.analytics.Analytics;
import com.fenrinia.familysafety.ui.fonts.TypefaceLoader;
import com.fenrinia.gpstracking.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;

public class WidgetDialogPanic extends Activity {

	/**
	 * Shared by every instance in the process. It is set to true before either dialog is shown,
	 * and set back to false by cancel, dismiss or the end of the countdown, so a second launch
	 * during a countdown ends at once.
	 */
	public static boolean panicInProgress = false;

	// default duration for cancel timeout
	public int defaultTimeoutMs = 6 * 1000;
	// tick interval of the cancel countdown
	public int tickIntervalMs = 1 * 1000;

	/**
	 * Both point at this activity so that the anonymous listeners and the timer below can reach
	 * it.
	 */
	Activity activity;
	Context context;
	@SuppressWarnings("unused")
	private ZmApplication application;
	
	private ZmHelper zmHelper = null;

	private Typeface typeface;
	private LoginPrefs sessionHelper;
	private InviteStore preferences;
	private LocationProvider locationProvider;
	private Location lastLocation;
	MessageSender messageSender;

	Dialog panicDialog;
	private Button cancelButton;
	TextView counterView;
	Vibrator vibrator;
	CountDownTimer cancelTimer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		context = this;
		activity = this;
		application = (ZmApplication) activity.getApplication();
		if(zmHelper == null) {
			zmHelper = new ZmHelper(null, context);
			zmHelper.setApplication(application);
		}
		
		// The helper and application are set before this check, but a duplicate launch finishes
		// before any dialog or sender is made.
		if (panicInProgress) {
			finish();
			return;
		}

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// don't show a screen
		setContentView(R.layout.transparent_screen);

		sessionHelper = new LoginPrefs(context);
		preferences = InviteStoreFactory.getInstance(context);
		messageSender = MessageSenderFactory.getInstance(context);
		locationProvider = LocationProviderFactory.getInstance(context);
		typeface = TypefaceLoader.getTypeface(5, context);

		// Data is gathered on every launch that gets past the duplicate check, whatever branch
		// follows.
		DataAcquirer event_generator = new DataAcquirer(context, AccountPrefs.getAcquirerSettings(context));
		event_generator.acquire();

		// With SMS panic turned off, the dialog opens without checking contacts, and sendPanicSms
		// later returns early. With it on, at least one stored contact id is needed to reach the
		// countdown.
		if (LoginPrefs.shouldShowSplashScreen() == false) {
			if (AccountPrefs.isSmsPanicEnabled(context) == false) {
				panicInProgress = true;
				showPanicDialog();

			}

			else {
				List<Long> contacts = getPanicContactIds();
				if (contacts != null && contacts.size() > 0) {
					panicInProgress = true;
					showPanicDialog();
				}

				else {
					// The flag is raised for the setup prompt too; the prompt's cancel and dismiss
					// listeners clear it again.
					panicInProgress = true;

					AlertDialog alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog))
							.create();

					// The panic icon is scaled to a 30dp square, converted to pixels, so it sits
					// at title size.
					int width = AccountPrefs.dpToPx(30, context);
					Bitmap bitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(
							getResources(), R.drawable.ic_panic), width, width, false);
					BitmapDrawable icon = new BitmapDrawable(
							context.getResources(), bitmap);

					alertDialog.setIcon(icon);
					alertDialog
							.setMessage(new StringBuilder()
									.append(context
											.getString(R.string.need_select_contact_panic))
									.append("\n\n")
									.append(context
											.getString(R.string.need_select_contact_panic_2))
									.toString());
					alertDialog.setTitle(context
							.getString(R.string.panic_button));
					alertDialog.setCancelable(true);
					// confirm button
					alertDialog
							.setButton(AlertDialog.BUTTON_POSITIVE,
									context.getString(R.string.setup),
									new DialogInterface.OnClickListener() {
										public void onClick(
												final DialogInterface dialog,
												final int which) {

											// Clears the activities above the splash screen so the
											// user arrives at setup, then closes this transparent
											// screen.
											Intent SplashScreen = new Intent(
													context, SplashScreen.class);
											SplashScreen
													.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
											startActivity(SplashScreen);
											dialog.dismiss();

											finish();
										}
									});

					alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE,
							context.getString(R.string.cancel),
							new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Finishing closes the prompt, and its dismiss listener then
									// resets panicInProgress.
									finish();
								}
							});

					alertDialog
							.setOnCancelListener(new DialogInterface.OnCancelListener() {
								public void onCancel(DialogInterface dialog) {
									WidgetDialogPanic.panicInProgress = false;
								}
							});

					alertDialog
							.setOnDismissListener(new DialogInterface.OnDismissListener() {
								
								@Override
								public void onDismiss(DialogInterface dialog) {
									WidgetDialogPanic.panicInProgress = false;
								}
							});

					alertDialog.show();
				}
			}

		} else {
			// Shown instead of any panic dialog when the splash screen still has to run.
			Intent SplashScreen = new Intent(context, SplashScreen.class);
			SplashScreen.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
			startActivity(SplashScreen);
			finish();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The analytics session runs from onStart to the endSession call in onStop.
		Analytics.startSession(activity);
		Analytics.trackEvent("open", "panicDialog_actSelf");
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Dismisses the dialog before the activity stops, so its window is not left attached to a
		// stopped activity.
		if (panicDialog != null && panicDialog.isShowing())
			panicDialog.dismiss();

		Analytics.endSession();
	}

	/**
	 * Reads the JSON array string stored under "panicContactsId". It returns null only when the
	 * store is missing. A missing key stores "[]" and gives an empty list. Entries that cannot be
	 * read as longs are logged and skipped, so "[12,\"x\",7]" gives [12, 7]. If the array itself
	 * cannot be parsed, the list comes back empty.
	 */
	private List<Long> getPanicContactIds() {

		List<Long> ids = null;
		if (preferences == null) {
			return null;
		}

		ids = new ArrayList<Long>();
		if (preferences.get("panicContactsId") == null) {
			preferences.put("panicContactsId", "[]");
		} else {
			try {
				JSONArray contactIds = new JSONArray(
						preferences.get("panicContactsId"));
				for (int i = 0, size = contactIds.length(); i < size; i++) {
					try {
						ids.add(contactIds.getLong(i));
					} catch (Exception e) {
						Log.e(getClass().getName(),
								"getSelectedContacts() b: " + e.getMessage());
					}
				}

			} catch (Exception e) {
				Log.e(getClass().getName(),
						"getSelectedContacts() a: " + e.getMessage());
			}
		}
		return ids;
	}

	private void showPanicDialog() {

		// The location is taken once here, so the SMS link and the server message both carry the
		// same position.
		lastLocation = locationProvider.getDeviceLocation(preferences.get("deviceId")).getLocation();

		// The dialog is reused if it already exists. The layout, views and timer are set up again
		// on each call.
		if (panicDialog == null) {
			panicDialog = new Dialog(this, (R.style.ThemeDialogCustomZM));
		}
		panicDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		panicDialog.setContentView(R.layout.dialog_panic);

		panicDialog.setCanceledOnTouchOutside(true);
		cancelButton = (Button) panicDialog.findViewById(R.id.btnPanicCancel);
		counterView = (TextView) panicDialog.findViewById(R.id.tvPanicCounter);

		vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

		TextView tvPanic = (TextView) panicDialog.findViewById(R.id.tvPanic);
		TextView tvSentAlert = (TextView) panicDialog
				.findViewById(R.id.tvSendAlert);

		counterView.setTypeface(typeface);
		cancelButton.setTypeface(typeface);
		tvPanic.setTypeface(typeface);
		tvSentAlert.setTypeface(typeface);

		long defaultMillisInFuture = defaultTimeoutMs;
		long millisInFuture = defaultMillisInFuture;

		// The stored timeout is in seconds, and one extra second is added. For example, "5" gives
		// (5+1)*1000 = 6000 ms, the same as the default. A value that is not numeric makes
		// Long.parseLong throw NumberFormatException.
		String delayInput = InviteStoreFactory.getInstance(context).get("uiPanicCancelTimeout");
		if (delayInput != null) {
			// the stored timeout is in seconds, millisInFuture takes milliseconds
			millisInFuture = (Long.parseLong(delayInput) + 1) * 1000;
		}

		long countDownInterval = tickIntervalMs;

		cancelTimer = new CountDownTimer(millisInFuture, countDownInterval) {
			// Counts ticks so the phone vibrates on the 1st, 4th, 7th… tick. With the 1 s
			// interval, that is about once every three seconds.
			private int vibrationInterval = 0;

			public void onTick(long millisUntilFinished) {
				if (vibrationInterval == 0) {
					vibrator.vibrate(350);
				}

				vibrationInterval++;

				if (vibrationInterval == 3) {
					vibrationInterval = 0;
				}

				// Adds one so a partial second shows as a whole one. With 6000 ms, the counter
				// shows about 6 down to 1, and onFinish then sets 0.
				counterView.setText(Long
						.toString(millisUntilFinished / 1000 + 1));
			}

			// Runs only if neither the cancel button nor the cancel listener stopped the timer.
			// The SMS goes out on the UI thread before the server message is handed to a
			// background thread, and then the activity finishes.
			public void onFinish() {
				vibrator.vibrate(350);
				counterView.setText("0");
				panicDialog.dismiss();
				panicInProgress = false;
				sendPanicSms();
				sendPanicMessageAsync();
				finish();
			}
		}.start();

		// Stops the timer before dismissing, so onFinish, and with it any sending, never runs
		// after the user cancels.
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Analytics.trackEvent("close", "panicDialog_userCancelled");
				vibrator.cancel();
				cancelTimer.cancel();
				panicDialog.dismiss();
				WidgetDialogPanic.panicInProgress = false;
				finish();
			}
		});

		panicDialog.setCancelable(true);
		panicDialog.show();
		// Covers the back key and, because of setCanceledOnTouchOutside(true), touches outside the
		// dialog. It stops the countdown the same way the cancel button does.
		panicDialog
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						cancelTimer.cancel();
						vibrator.cancel();
						WidgetDialogPanic.panicInProgress = false;
						finish();
					}
				});

	}

	private void onPanicSent() {
		Toast.makeText(context, R.string.message_sent, Toast.LENGTH_LONG).show();
		cancelTimer.cancel();
		panicInProgress = false;
		finish();
	}

	/**
	 * The "panicSent" analytics event is recorded even when SMS panic is off and nothing is
	 * texted. When location is active and known, a link is added after the stored text as
	 * panic_url followed by latitude:longitude.
	 */
	public final void sendPanicSms() {
		Analytics.trackEvent("close", "panicDialog_panicSent");
		if (AccountPrefs.isSmsPanicEnabled(context) == false)
			return;

		if (null != context) {
			List<Long> selectedContacts = getPanicContactIds();

			if (null != selectedContacts) {
				SmsSender smsSender = new SmsSender(context);

				String message = getPanicMessage();

				Log.d(getClass().getName(),
						"Going to if ZmSMSSender.checkIfPositionIsActive()");

				if (SmsSender.checkIfPositionIsActive()) {
					if (lastLocation != null) {
						Log.d(getClass().getName(), "Latitude="
								+ lastLocation.getLatitude());

						String latitudeStr = String.valueOf(lastLocation
								.getLatitude());
						String longitudeStr = String.valueOf(lastLocation
								.getLongitude());

						// The coordinate strings are cut to 10 characters, not rounded. For
						// example, 48.858370123 becomes "48.8583701" and -122.4194155 becomes
						// "-122.41941".
						if (latitudeStr.length() > 10) {
							latitudeStr = String.valueOf(
									lastLocation.getLatitude()).substring(0, 10);
						}

						if (longitudeStr.length() > 10) {
							longitudeStr = String
									.valueOf(lastLocation.getLongitude())
									.substring(0, 10);
						}

						message = message
								+ " "
								+ context.getResources().getString(
										R.string.panic_url_desc)
								+ " "
								+ context.getResources().getString(
										R.string.panic_url)
								+ latitudeStr
								+ ":"
								+ longitudeStr;
					}
				}

				if (message.equalsIgnoreCase("")) {
					message = getPanicMessage();
				}

				smsSender.setMessage(message);

				// The recipients are the stored contact ids, read again at send time rather than
				// reused from onCreate.
				smsSender.setRecipients(selectedContacts);

				smsSender.send();
			}
		}
	}

	/**
	 * Sends on a new thread so the network send does not hold up the UI thread. The thread is not
	 * tied to the activity and keeps running after finish().
	 */
	public final void sendPanicMessageAsync() {
		// send the server message off the UI thread
		Runnable task = new Runnable() {
			public void run() {
				sendPanicMessage();
			}
		};
		new Thread(task).start();
	}

	/**
	 * Builds the server message from the current time, the stored panic text, the default title,
	 * the read flag "n" and the type "panic". It gets the application context because it runs
	 * after the activity has finished. Coordinates are attached only when a location was found.
	 */
	public final void sendPanicMessage() {
		PanicMessage message = new PanicMessage();
		message.setTimestamp(TimeUtil.formatCalendar(Calendar.getInstance()));
		message.setMessage(getPanicMessage());
		message.setTitle(context.getString(R.string.default_panic_title));
		message.setReadFlag("n");
		message.setType("panic");
		message.setSource("device-messenger");
		message.setContext(context.getApplicationContext());
		if (lastLocation != null) {
			message.setLocation(lastLocation.getLatitude(), lastLocation.getLongitude());
		}
		messageSender.send(message);
	}

	/**
	 * Uses the user's stored "uiPanicMessage" text and falls back to the default string resource
	 * only when no value is stored.
	 */
	private String getPanicMessage() {
		String message = InviteStoreFactory.getInstance(context.getApplicationContext()).get("uiPanicMessage");
		if (message == null) {
			message = context.getString(R.string.default_panic_message);
		}
		return message;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The application recomputes its foreground state on both resume and pause of this screen.
		ZmApplication.refreshForegroundState();
	}

	@Override
	public void onPause() {
		super.onPause();
		ZmApplication.refreshForegroundState();
	}
}

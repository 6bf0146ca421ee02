/*
 * Drives phone-number sign-in. onCreate launches the Account Kit phone login to get a token, and
 * onActivityResult hands that token to a background task. The task fetches the account record over
 * HTTP, keeps its id and phone number in fields, and asks an InvitationSender to check invitations
 * for that number. The reply arrives on responseHandler, which either opens SmsLoginActivity with
 * the first invitation or starts sign-up on a worker thread, whose result returns through
 * signUpHandler. The failures shown below end in errorRunnable's shared dialog, which finishes the
 * activity when dismissed.
 */
package com.fenrinia.gpstracking.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import androidx.appcompat.app.AppCompatActivity;

import com.facebook.accountkit.AccountKitLoginResult;
import com.facebook.accountkit.ui.AccountKitActivity;
import com.facebook.accountkit.ui.AccountKitConfiguration;
import com.facebook.accountkit.ui.LoginType;
import com.brarinix.fenrinia.api.invite.InvitationSender;
import com.brarinix.fenrinia.api.util.Logger;
import com.brarinix.fenrinia.api.preferences.SettingsStoreFactory;
import com.fenrinia.gpstracking.R;
import com.fenrinia.gpstracking.general.AccountManager;
import com.fenrinia.gpstracking.general.AppUtils;
import com.fenrinia.gpstracking.general.ZmApplication;
import com.fenrinia.gpstracking.ui.analytics.AnalyticsTracker;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookAccountHandlerActivity extends AppCompatActivity {
	/**
	 * Runs fetchAccountData off the main thread. params must hold the URL first and the token
	 * second, which is the order onActivityResult passes them in.
	 */
	private class AccountInfoTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			// Any exception inside fetchAccountData gives an empty string, which onPostExecute
			// treats as an error.
			return fetchAccountData(params[0], params[1]);
		}

		@Override
		protected void onPostExecute(String result) {
			Logger.debug(context.getClass().getName(), result);
			if (result != null && result.length() > 0) {
				try {
					JSONObject json = new JSONObject(result);
					accountId = json.getString("id");
					// getJSONObject throws when "phone" is absent, so a missing phone ends in the
					// catch and shows the error dialog.
					JSONObject phoneJson = json.getJSONObject("phone");
					if (phoneJson != null) {
						phoneNumber = phoneJson.getString("number");

						// The progress dialog is built once and reused; responseHandler dismisses
						// it when the invitation reply arrives.
						if (progressDialog == null) {
							progressDialog = new ProgressDialog(context);
							progressDialog.setMessage(context.getString(R.string.sms_code_activity_verifying));
							progressDialog.setCancelable(false);
							progressDialog.setCanceledOnTouchOutside(false);
						}
						progressDialog.show();

						final InvitationSender sender = new InvitationSender(context);
						sender.setHandler(responseHandler);

						// onPostExecute runs on the UI thread, so this Handler posts to the main
						// looper; the check runs after this callback returns and the dialog is
						// shown.
						Handler handler = new Handler();
						handler.post(new Runnable() {
							@Override
							public void run() {
								sender.checkInvitations(phoneNumber);
							}
						});

					}
				} catch (Exception e) {
					Logger.error(getClass().getName(), e.getMessage());
					errorRunnable.run();
				}
			} else {
				errorRunnable.run();
			}
		}
	}

	protected AccountManager signUpHelper;
	Context context;
	/**
	 * Taken from the account record's "id" and passed to signUp along with the phone number.
	 */
	private String accountId;
	String phoneNumber;
	private ProgressDialog progressDialog;
	/**
	 * Holds the first invitation from the reply; while it stays null, the user is sent to sign-up.
	 */
	JSONObject invitation;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		AnalyticsTracker.logEvent("clk", "selectSign_singUpBtn");
		Intent intent = new Intent(FacebookAccountHandlerActivity.this, AccountKitActivity.class);
		AccountKitConfiguration.AccountKitConfigurationBuilder configurationBuilder = new AccountKitConfiguration.AccountKitConfigurationBuilder(LoginType.PHONE,
				AccountKitActivity.ResponseType.TOKEN);
		configurationBuilder.setReceiveSMS(true);
		intent.putExtra("com.facebook.accountkit.sdk.ACCOUNT_KIT_ACTIVITY_CONFIGURATION", configurationBuilder.build());
		// Request code 100 is the one onActivityResult checks for.
		startActivityForResult(intent, 100);
	}

	@Override
	public void onResume() {
		super.onResume();
		ZmApplication.refreshActivityState();
	}

	@Override
	public void onPause() {
		super.onPause();
		ZmApplication.refreshActivityState();
	}

	@Override
	protected void onStart() {
		super.onStart();
		AnalyticsTracker.startSession(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		AnalyticsTracker.endSession();
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 100) {
			final AccountKitLoginResult loginResult = data.getParcelableExtra("account_kit_log_in_result");
			// An error or a cancelled login closes this activity without contacting the server.
			if (loginResult.getError() != null || loginResult.wasCancelled()) {
				finish();
			} else {
				// The configuration asks for the TOKEN response type, so a login without a token
				// also just finishes.
				if (loginResult.getAccessToken() != null) {
					String accessToken = loginResult.getAccessToken().getToken();
					//getId
					AccountInfoTask accountInfoTask = new AccountInfoTask();
					String fetchAccountUrl = "https://graph.accountkit.com/v1.0/me/";
					accountInfoTask.execute(fetchAccountUrl, accessToken);
				} else {
					finish();
				}
			}
		}
	}

	/**
	 * Appends the token as an encoded query, so url "U" and token "a b" request
	 * "U?access_token=a%20b". Returns the response body, or "" after any exception, which is only
	 * logged.
	 */
	public static String fetchAccountData(String url, String token) {
		String theString = "";
		HttpURLConnection urlConnection = null;
		try {
			String urlLink = url;
			Uri.Builder builder = new Uri.Builder();
			builder.appendQueryParameter("access_token", token);
			String encodedQuery = builder.build().getEncodedQuery();

			urlLink = urlLink + "?" + encodedQuery;

			URL urlToRequest = new URL(urlLink);
			urlConnection = (HttpURLConnection) urlToRequest.openConnection();
			urlConnection.setRequestMethod("GET");
			InputStream in = new BufferedInputStream(urlConnection.getInputStream());
			theString = readStream(in);
		} catch (Exception e) {
			Logger.info("InputStream", e.getLocalizedMessage());
		} finally {
			// Disconnecting in finally releases the connection after both success and failure.
			if (urlConnection != null) urlConnection.disconnect();
		}
		return theString;
	}

	/**
	 * Joins the lines without separators, dropping newlines, which JSON parsing does not need.
	 */
	private static String readStream(InputStream is) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		String line = "";
		String result = "";
		while ((line = reader.readLine()) != null) {
			result += line;
		}
		is.close();
		return result;
	}

	/**
	 * Created as a field on the main thread, so handleMessage runs there. Code 2 carries the reply
	 * under "response" in the data bundle; any other code shows the error dialog.
	 */
	final Handler responseHandler = new Handler() {
		@Override
		public final void handleMessage(Message responseMsg) {
			// The dialog is dismissed before either outcome is handled.
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			switch (responseMsg.what) {
				case 2:
					final Bundle bundle = responseMsg.getData();
					runOnUiThread(new Runnable() {
						public void run() {
							String response = bundle.getString("response");
							if (response != null && response.length() > 0) {
								try {
									JSONObject responseJson = new JSONObject(response);
									// "data" is read in its string form and parsed again as an
									// object.
									JSONObject responseDataJson = new JSONObject(responseJson.getString("data"));
									// When shouldGoToSignup is true, the invitation list is not
									// read.
									if (responseDataJson.getBoolean("shouldGoToSignup")) {
										startSignUp();
									} else {
										JSONArray invites = new JSONArray(responseDataJson.getString("invitations"));
										if (invites.length() > 0) {
											// Only the first invitation is used; the rest are
											// ignored.
											invitation = (JSONObject) invites.get(0);
										}

										if (invitation == null) {
											startSignUp();
										} else {
											Intent intent = new Intent(context, SmsLoginActivity.class);
											intent.putExtra("phoneNumber", phoneNumber);
											if (invitation != null) {
												intent.putExtra("smsInvitation", invitation.toString());
											}
											startActivity(intent);
										}
									}
								} catch (JSONException ex) {
									Logger.error(getClass().getName(), ex.getMessage());
									errorRunnable.run();
								}
							}
						}
					});
					break;
				default:
					errorRunnable.run();
					break;
			}
		}
	};
	AlertDialog errorDialog;

	/**
	 * Without a network the activity simply finishes. With a phone number, sign-up runs on a new
	 * named thread; if the phone number is null, nothing happens.
	 */
	protected final void startSignUp() {
		if (!AppUtils.isNetworkAvailable(context)) {
			finish();
		} else {
			if (phoneNumber != null) {
				Runnable run = new Runnable() {
					public final void run() {
						// Gives the worker thread its own Looper before AccountManager is built on
						// it.
						Looper.prepare();
						signUpHelper = new AccountManager(context);

						if ("googlePlayStore".equalsIgnoreCase("googleFamilyAssistantForKids")) {
							signUpHelper.signUp(phoneNumber, accountId, signUpHandler, "child15");
						} else {
							Logger.info(context.getClass().getName(), "finalPhoneNumber before post to signup = " + phoneNumber.toString());
							// signUpHandler belongs to the main thread, so its replies arrive
							// there even though signUp is called from the worker.
							signUpHelper.signUp(phoneNumber, accountId, signUpHandler, "admin");
						}
					}
				};
				Thread thread = new Thread(run);
				thread.setName(getClass().getName() + "-StartSignUp");
				thread.start();
			}
		}
	}

	/**
	 * Code 1 continues to invitationRunnable; any other code shows the error dialog.
	 */
	final Handler signUpHandler = new Handler() {
		@Override
		public final void handleMessage(final Message msg) {
			switch (msg.what) {
				case 1:
					invitationRunnable.run();
					break;
				default:
					errorRunnable.run();
					break;
			}
		}
	};

	/**
	 * Records "signupByInvitation" as "yes" in settings, opens DeviceSetup flagged as an
	 * SMS-invitation flow, and sets result 1 for this activity's caller.
	 */
	protected Runnable invitationRunnable = new Runnable() {
		@Override
		public final void run() {
			SettingsStoreFactory.getInstance(context).setValue("signupByInvitation", "yes");

			Intent intent = new Intent(context, DeviceSetup.class);
			intent.putExtra("isSignUp", false);
			intent.putExtra("bySMSInvitation", true);
			startActivityForResult(intent, 101);
			setResult(1);
		}
	};

	/**
	 * The dialog is built lazily once and reused, and it is shown only when it is not already
	 * visible, so repeated errors do not stack dialogs. Pressing OK dismisses it and finishes the
	 * activity.
	 */
	protected Runnable errorRunnable = new Runnable() {
		@Override
		public void run() {
			if (errorDialog == null) {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle(R.string.signin_conn_error_title);
				builder.setMessage(R.string.signin_conn_error_message);
				builder.setCancelable(false);
				builder.setNeutralButton(getResources().getString(R.string.ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialogInterface,
								int i) {
								dialogInterface.dismiss();
								finish();
							}
						});

				errorDialog = builder.create();
			}

			if (errorDialog != null && !errorDialog.isShowing()) {
				errorDialog.show();
			}
		}
	};
}

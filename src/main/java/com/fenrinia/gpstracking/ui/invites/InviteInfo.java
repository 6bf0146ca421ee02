/*
 * Shows a single invitation and lets the user accept it or make a new account instead. onCreate
 * reads the invite fields from the intent extras and sends the user to InviteScreenToken when the
 * code or token is missing. Otherwise it fills the title, detail and photo views from whichever
 * fields are present. Accepting goes through validateAndAccept to the InviteValidator, whose
 * callbacks are the Runnable fields given at creation. dispatchStatus maps a numeric result to one
 * outcome task, and a result that arrives while the screen is paused waits in pendingStatus until
 * the next resume. Both sign-up paths run on their own threads and return to the UI thread to
 * change screens.
 */
package com.fenrinia.gpstracking.ui.invites;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.brarinix.fenrinia.api.preferences.SettingsStore;
import com.brarinix.fenrinia.api.preferences.SettingsStoreFactory;
import com.brarinix.fenrinia.api.invite.Invite;
import com.brarinix.fenrinia.api.invite.InviteValidator;
import com.brarinix.fenrinia.api.invite.InviteValidatorFactory;
import com.brarinix.fenrinia.api.locator.DeviceManager;
import com.brarinix.fenrinia.api.util.Logger;
import com.fenrinia.gpstracking.R;
import com.fenrinia.gpstracking.general.AppUtils;
import com.fenrinia.gpstracking.general.LocalStorage;
import com.fenrinia.gpstracking.general.UserPreferences;
import com.fenrinia.gpstracking.general.ZmApplication;
import com.fenrinia.gpstracking.ui.SignUp;
import com.fenrinia.gpstracking.ui.analytics.AnalyticsTracker;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class InviteInfo extends Activity {
	SettingsStore sessionManager;
	protected Context context;
	protected Activity activity;
	protected String invitePhoneNumber = null;
	protected String destName = null;
	protected String inviteToken = null;
	protected String inviteCode = null;
	protected String invitePhotoUri = null;
	protected String invitePhotoUrl = null;
	protected String inviteEmail = null;
	protected Bitmap photoBitmap = null;
	protected String status = null;
	protected Button acceptButton = null;
	protected TextView createAccountLink = null;
	boolean bySignUp = false;

	String userEmail;
	String userPassword;

	DeviceManager inviteService;
	
	protected InviteValidator inviteController;
	protected ProgressDialog progressDialog;
	/**
	 * Holds a status that arrived while the screen was paused; onResume dispatches it and clears
	 * it.
	 */
	private Integer pendingStatus = null;
	protected AlertDialog errorDialog;
	protected Handler handler;
	protected LocalStorage storage;
	protected UserPreferences settings;

	protected ImageView contactPhoto;
	ZmApplication app;

	/** InviteInfo for the invite. */
	public static Intent intentFor(Context context, Invite invite) {
		// The keys match the ones onCreate reads, so invitePhotoUri and the sign-up extras stay
		// unset and keep their defaults.
		return new Intent(context, InviteInfo.class).putExtra("destName", invite.name)
				.putExtra("invitePhoneNumber", invite.phoneNumber).putExtra("inviteEmail", invite.email)
				.putExtra("invitePhotoUrl", invite.photoUrl).putExtra("inviteCode", invite.code)
				.putExtra("inviteToken", invite.token);
	}

	/**
	 * Gives the photo download task access to fetchBitmap.
	 */
	static Bitmap downloadBitmap(String url) {
		return fetchBitmap(url);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppUtils.init();
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.invite_info);

		final Context context = this;
		Activity activity = this;

		this.context = context;
		this.activity = activity;
		app = (ZmApplication)activity.getApplication();
		
		sessionManager = SettingsStoreFactory.getInstance(context);
		// The Runnable fields passed here are declared further down, but field initializers run in
		// the constructor, so they are already set when onCreate runs.
		inviteController = InviteValidatorFactory.create(this.context,
				this.onInviteReceived, this.onInviteFailed,
				this.onInviteUpdated);

		handler = new Handler();
		
		this.storage = new LocalStorage(getApplicationContext());
		this.settings = storage.getPreferences();

		// Each extra is read only when its key is present; otherwise the field keeps its null or
		// false default.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			if (extras.containsKey("invitePhoneNumber")) {
				this.invitePhoneNumber = extras.getString("invitePhoneNumber");
			}
			if (extras.containsKey("destName")) {
				this.destName = extras.getString("destName");
			}
			if (extras.containsKey("inviteCode")) {
				this.inviteCode = extras.getString("inviteCode");
			}
			if (extras.containsKey("inviteToken")) {
				this.inviteToken = extras.getString("inviteToken");
			}
			if (extras.containsKey("invitePhotoUri")) {
				this.invitePhotoUri = extras.getString("invitePhotoUri");
			}
			if (extras.containsKey("invitePhotoUrl")) {
				this.invitePhotoUrl = extras.getString("invitePhotoUrl");
			}
			if (extras.containsKey("inviteEmail")) {
				this.inviteEmail = extras.getString("inviteEmail");
			}

			if (extras.containsKey("bySignUp")) {
				this.bySignUp = extras.getBoolean("bySignUp");
			}
			if (extras.containsKey("userEmail")) {
				this.userEmail = extras.getString("userEmail");
			}
			if (extras.containsKey("userPassword")) {
				this.userPassword = extras.getString("userPassword");
			}

		}

		// Validate token
		if (TextUtils.isEmpty(inviteToken) || TextUtils.isEmpty(inviteCode)) {
			// With either field null or empty, the user goes to token entry instead. CLEAR_TOP
			// reuses an instance of that screen already in the task, and the return skips the rest
			// of the setup.
			Intent intent = new Intent(this, InviteScreenToken.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
			return;
		}

		// updateStatusTask logs this value; it is posted, so it runs after onCreate returns.
		this.status = "s";
		new Handler().post(this.updateStatusTask);

		Uri contactPhotoUri = null;
		if (!TextUtils.isEmpty(invitePhotoUri)) {
			contactPhotoUri = Uri.parse(invitePhotoUri);
		}

		TextView lblTitle = (TextView) findViewById(R.id.contactTitle);
		TextView lblDetail = (TextView) findViewById(R.id.contactDetail);
		this.contactPhoto = (ImageView) findViewById(R.id.contactPhoto);
		this.acceptButton = (Button) findViewById(R.id.btnAcceptInvite);

		this.createAccountLink = (TextView) findViewById(R.id.tvCreateAccountLink);

		// The title falls back in order: name, then formatted phone, then email. With none of
		// them, the layout's own text stays.
		if (lblTitle != null) {
			if (!TextUtils.isEmpty(destName)) {
				lblTitle.setText(destName);
			} else {
				if (!TextUtils.isEmpty(invitePhoneNumber)) {
					lblTitle.setText(AppUtils.formatPhoneNumber(invitePhoneNumber, context));
				} else {
					if (!TextUtils.isEmpty(inviteEmail)) {
						lblTitle.setText(inviteEmail);
					}
				}
			}
		}
		// With both email and phone, the detail shows both on two lines. Otherwise it is hidden
		// when there is no name, because the title already shows the phone or email. With a name,
		// it shows the phone, or else the email.
		if (lblDetail != null) {
			if (!TextUtils.isEmpty(inviteEmail)
					&& !TextUtils.isEmpty(invitePhoneNumber)) {
				lblDetail.setText(inviteEmail
						+ "\n"
						+ (AppUtils.formatPhoneNumber(invitePhoneNumber,
								context)));
			} else {
				if (TextUtils.isEmpty(destName)) {
					lblDetail.setVisibility(View.GONE);
				} else {
					if (!TextUtils.isEmpty(invitePhoneNumber)) {
						lblDetail.setText(AppUtils.formatPhoneNumber(
								invitePhoneNumber, context));
					} else {
						if (!TextUtils.isEmpty(inviteEmail)) {
							lblDetail.setText(inviteEmail);
						}
					}
				}
			}
		}

		// A local content URI takes priority over a remote URL, and the URL is downloaded in the
		// background. An IOException leaves the photo view as the layout set it.
		if (contactPhotoUri != null && contactPhoto != null) {
			try {
				Bitmap originalPhotoBitmap = AppUtils
						.loadBitmap(this.context.getContentResolver(),
								contactPhotoUri);
				Bitmap photoBitmap;
				int originalPhotoSize = originalPhotoBitmap.getWidth();

				photoBitmap = AppUtils.toProfilePhoto(originalPhotoBitmap);
				this.contactPhoto.setImageBitmap(photoBitmap);

			} catch (IOException e) {
				e.printStackTrace();
			}
		} else if (invitePhotoUrl != null && contactPhoto != null) {
			new PhotoDownloadTask(this).execute();
		}

		if (this.createAccountLink != null) {
			// OR-ing in UNDERLINE_TEXT_FLAG keeps the link's other paint flags.
			this.createAccountLink.setPaintFlags(this.createAccountLink
					.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		}

		if (this.acceptButton != null) {
			this.acceptButton.setOnClickListener(new InfoAcceptClickListener(this));
		}

		if (createAccountLink != null) {
			createAccountLink.setOnClickListener(new InfoCreateAccountClickListener(this));
		}
	}

	/**
	 * When online, it shows progress and hands the code and token to the validator, whose answer
	 * comes back through the callbacks. When offline, it builds the error dialog only once, reuses
	 * it afterwards, and shows it only if it is not already showing.
	 */
	public final void validateAndAccept() {
		if (AppUtils.isOnline(this.context)) {
			this.showProgress(R.string.invite_wait_validation);
			this.inviteController.validate(inviteCode, inviteToken);

		} else {
			if (this.errorDialog == null) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						context);
				builder.setTitle(R.string.signin_conn_error_title);
				builder.setMessage(R.string.need_connection_internet);
				builder.setNeutralButton(this.getResources().getString(R.string.ok),
						new ConnectionErrorClickListener(this));
				this.errorDialog = builder.create();
			}
			if (this.errorDialog != null && !this.errorDialog.isShowing()) {
				this.errorDialog.show();
			}
		}
	}

	/**
	 * Progress is shown on the calling thread before the work starts on a separately named thread.
	 */
	protected final void startSignUpByInvitation() {
		this.showProgress(R.string.signin_progress_message);
		final Runnable doSignUp = new SignUpByInvitationTask(this);
		Thread thread = new Thread(doSignUp);
		thread.setName(this.getClass().getName() + "-StartSignUpByInvitation");
		thread.start();
	}

	/**
	 * If a dialog is already showing, only its message changes, posted to the UI thread. Otherwise
	 * a new dialog is made that can be neither cancelled nor touched away while work runs.
	 */
	private void showProgress(int resId) {
		if (progressDialog != null && progressDialog.isShowing()) {
			this.runOnUiThread(new ProgressMessageTask(this, resId));
		} else {
			progressDialog = new ProgressDialog(this.context);
			progressDialog.setMessage(this.getResources().getString(resId));
			progressDialog.setCancelable(false);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.show();
		}
	}

	public final void hideProgress() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	public Runnable updateStatusTask = new UpdateStatusTask(this);

	/**
	 * Example: status 4 arriving while paused sets pendingStatus to 4, and the next onResume then
	 * runs onInviteNotFound.
	 */
	protected final void dispatchStatus(int status) {
		// Results that arrive while the screen is not resumed wait for the next resume. Code 1 means
		// accepted, 3 already registered and 4 not found; any other value is treated as an error.
		if (resumed) {
			switch (status) {
			case 1:
				this.onInviteAccepted.run();
				break;
			case 3:
				this.onAlreadyRegistered.run();
				break;
			case 4:
				this.onInviteNotFound.run();
				break;
			default:
				this.onInviteError.run();
				break;
			}
		} else {
			pendingStatus = status;
		}
	}

	public Runnable onInviteAccepted = new InviteAcceptedTask(this);
	public Runnable onAlreadyRegistered = new AlreadyRegisteredTask(this);
	public Runnable onInviteNotFound = new InviteNotFoundTask(this);

	public Runnable onInviteError = new InviteErrorTask(this);
	public Runnable retryFetch = new RetryFetchTask(this);
	public Runnable onPhotoLoaded = new PhotoLoadedTask(this);
	public Runnable onInviteReceived = new InviteReceivedTask(this);
	public Runnable onInviteFailed = new InviteFailedTask(this);

	public Runnable onInviteUpdated = new InviteUpdatedTask(this);

	@Override
	public void onPause() {
		super.onPause();
		resumed = false;
	}

	/**
	 * Static, so one flag serves every instance of this screen.
	 */
	private static boolean resumed = false;

	@Override
	public void onResume() {
		super.onResume();
		resumed = true;
		if (pendingStatus != null) {
			// The pending value is cleared before it is dispatched, so each stored status is
			// handled once.
			int answer = pendingStatus;
			pendingStatus = null;
			dispatchStatus(answer);
		}
	}

	@Override
	public void onDestroy() {
		// Dismissing the dialog before the activity is destroyed keeps it from staying attached to
		// a window that is gone.
		hideProgress();
		super.onDestroy();
	}

	@Override
	public void onStart() {
		super.onStart();

		AnalyticsTracker.startSession(this.activity);
		AnalyticsTracker.logEvent("open","inviteInfo_actSelf");

	}

	@Override
	public void onStop() {
		super.onStop();
		AnalyticsTracker.endSession();
	}

	/**
	 * Returns the decoded image for an HTTP 200 answer that has a body, and null otherwise.
	 * BitmapFactory also returns null for data it cannot decode. Any exception aborts the request
	 * and yields null. The stream is closed and the entity consumed in finally, and each call
	 * shuts down the connections of the client it created.
	 */
	private static Bitmap fetchBitmap(String url) {
		Bitmap bmImg = null;
		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpGet httpGet = new HttpGet(url);
		try {
			HttpResponse response = httpClient.execute(httpGet);
			int sc = response.getStatusLine().getStatusCode();
			if (sc == 200) {
				HttpEntity entity = response.getEntity();
				if (entity != null) {
					InputStream instream = null;
					try {
						instream = entity.getContent();
						bmImg = BitmapFactory.decodeStream(instream);
					} finally {
						if (instream != null) {
							instream.close();
						}
						entity.consumeContent();
					}
				}
			}
		} catch (Exception e) {
			httpGet.abort();
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
		return bmImg;
	}

	/**
	 * Same order as startSignUpByInvitation: progress first, then the work on a named thread.
	 */
	protected final void startSignUp() {
		final Runnable signUpTask = new SignUpTask(this);
		
		this.showProgress(R.string.signin_progress_message);
		final Thread thread = new Thread(signUpTask);
		thread.setName(this.getClass().getName() + "-startSignUp");
		thread.start();
	}

	/** Accept: the invitation is checked, and on success this device signs up into the family. */
	static final class InfoAcceptClickListener implements View.OnClickListener {
		private final InviteInfo info;

		InfoAcceptClickListener(InviteInfo info) {
			this.info = info;
		}

		public void onClick(View v) {
			info.validateAndAccept();
		}
	}

	static final class InfoCreateAccountClickListener implements View.OnClickListener {
		private final InviteInfo info;

		InfoCreateAccountClickListener(InviteInfo info) {
			this.info = info;
		}

		public void onClick(View v) {
			info.startSignUp();
		}
	}

	static final class ConnectionErrorClickListener implements DialogInterface.OnClickListener {
		ConnectionErrorClickListener(InviteInfo info) {
		}

		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}
	}

	/** A new account instead of the invitation: the sign-up screen, without the store invitation's family code. */
	static final class SignUpTask implements Runnable {
		private final InviteInfo info;

		SignUpTask(InviteInfo info) {
			this.info = info;
		}

		public void run() {
			// Invite.clear runs on the worker thread; the screen change is posted to the UI
			// thread, where dialogs and startActivity belong.
			Invite.clear(info);
			info.runOnUiThread(new Runnable() {
				public void run() {
					info.hideProgress();
					info.startActivity(new Intent(info, SignUp.class));
					info.finish();
				}
			});
		}
	}

	static final class ProgressMessageTask implements Runnable {
		private final InviteInfo info;
		private final int messageId;

		ProgressMessageTask(InviteInfo info, int messageId) {
			this.info = info;
			this.messageId = messageId;
		}

		public void run() {
			// Reached only through showProgress, which posts this task only while progressDialog
			// is showing, so the field is not null here.
			info.progressDialog.setMessage(info.getString(messageId));
		}
	}

	/** The invitation's status as this screen sets it ("s": shown) goes to the log. */
	static final class UpdateStatusTask implements Runnable {
		private final InviteInfo info;

		UpdateStatusTask(InviteInfo info) {
			this.info = info;
		}

		public void run() {
			Logger.info(InviteInfo.class.getName(), "invitation " + info.inviteCode + " status " + info.status);
		}
	}

	/** The validator put this device in the family: signing up by the invitation goes on. */
	static final class InviteReceivedTask implements Runnable {
		private final InviteInfo info;

		InviteReceivedTask(InviteInfo info) {
			this.info = info;
		}

		public void run() {
			info.startSignUpByInvitation();
		}
	}

	static final class InviteAcceptedTask implements Runnable {
		private final InviteInfo info;

		InviteAcceptedTask(InviteInfo info) {
			this.info = info;
		}

		public void run() {
			// The progress dialog is closed before the next screen opens.
			info.hideProgress();
			SignUpByInvitationTask.openDeviceSetup(info);
		}
	}

	/** The invitation is refused (the validator's failure, 3 already registered, 4 not found). */
	static class InviteFailedTask implements Runnable {
		final InviteInfo info;
		private final int messageId;

		InviteFailedTask(InviteInfo info) {
			// The default message, so the validator's failure, status 3 and status 4 all show the
			// same text.
			this(info, R.string.invite_validation_wrong);
		}

		InviteFailedTask(InviteInfo info, int messageId) {
			this.info = info;
			this.messageId = messageId;
		}

		public void run() {
			info.hideProgress();
			SignUpByInvitationTask.showAlert(info, messageId);
		}
	}

	static final class AlreadyRegisteredTask extends InviteFailedTask {
		AlreadyRegisteredTask(InviteInfo info) {
			super(info);
		}
	}

	static final class InviteNotFoundTask extends InviteFailedTask {
		InviteNotFoundTask(InviteInfo info) {
			super(info);
		}
	}

	/** The invitation could not be checked (offline, or no answer). */
	static final class InviteErrorTask extends InviteFailedTask {
		InviteErrorTask(InviteInfo info) {
			super(info, R.string.invite_validation_error);
		}
	}

	static final class InviteUpdatedTask extends InviteFailedTask {
		InviteUpdatedTask(InviteInfo info) {
			super(info, R.string.invite_validation_error);
		}
	}

	static final class RetryFetchTask implements Runnable {
		private final InviteInfo info;

		RetryFetchTask(InviteInfo info) {
			this.info = info;
		}

		public void run() {
			info.validateAndAccept();
		}
	}

	/** The sender's photo from invitePhotoUrl, off the UI thread. */
	static final class PhotoDownloadTask extends AsyncTask<Void, Void, Bitmap> {
		private final InviteInfo info;

		PhotoDownloadTask(InviteInfo info) {
			this.info = info;
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			return downloadBitmap(info.invitePhotoUrl);
		}

		@Override
		protected void onPostExecute(Bitmap photo) {
			// Runs on the UI thread. A null result from a failed download still reaches
			// PhotoLoadedTask, which then leaves the view unchanged.
			info.photoBitmap = photo;
			info.onPhotoLoaded.run();
		}
	}

	static final class PhotoLoadedTask implements Runnable {
		private final InviteInfo info;

		PhotoLoadedTask(InviteInfo info) {
			this.info = info;
		}

		public void run() {
			if (info.photoBitmap != null) {
				// Shaped with the same profile-photo helper as the local photo in onCreate.
				info.contactPhoto.setImageBitmap(AppUtils.toProfilePhoto(info.photoBitmap));
			}
		}
	}
}

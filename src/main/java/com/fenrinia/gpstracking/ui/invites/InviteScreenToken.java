/*
 * Activity where the user types a six-digit code and an invite token, checks them with an
 * InviteValidator, and then starts a background sign-up thread. Text watchers keep two warning
 * views in step with the input, and the Accept button validates only when both checks pass. The
 * validator reports through three Runnable fields: success starts sign-up, while failure and error
 * close the progress dialog and show an alert. runStepAction maps a step number to one of the
 * action Runnables, using the static resumed flag and pendingStep to hold a step until the screen
 * is in front again.
 */
package com.fenrinia.gpstracking.ui.invites;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.brarinix.fenrinia.api.locator.DeviceManager;
import com.brarinix.fenrinia.api.invite.InviteValidator;
import com.brarinix.fenrinia.api.invite.InviteValidatorFactory;
import com.brarinix.fenrinia.api.preferences.SettingsStore;
import com.brarinix.fenrinia.api.preferences.SettingsStoreFactory;
import com.fenrinia.gpstracking.R;
import com.fenrinia.gpstracking.general.AppUtils;
import com.fenrinia.gpstracking.general.LocalStorage;
import com.fenrinia.gpstracking.general.UserPreferences;
import com.fenrinia.gpstracking.general.ZmApplication;
import com.fenrinia.gpstracking.ui.analytics.AnalyticsTracker;

public class InviteScreenToken extends Activity{
	/**
	 * Static, so every instance of this screen shares it: onResume sets it true, onPause sets it
	 * false, and runStepAction reads it.
	 */
	private static boolean resumed = false;

	protected Context context;
	protected Activity activity;
	
	protected EditText codeNumberField;
	protected EditText inviteCodeField;
	
	protected Button acceptButton;
	protected TextView captionView;
	protected ProgressDialog progressDialog;

	protected TextView obsCodeNumberView;
	protected TextView obsCodeView;
	
	protected UserPreferences userPreferences;
	protected LocalStorage prefsHelper;
	
	protected String invitePhoneNumber = null;
	protected String destName = null;
	protected String inviteToken = null;
	protected String inviteCode = null;
	protected String invitePhotoUri = null;
	ZmApplication app;
	
	protected Handler handler;
	protected InviteValidator validator;	
	DeviceManager inviteService;
	SettingsStore tokenClient;
	/**
	 * Holds only the last step received while paused, so a later step overwrites an earlier one;
	 * null means nothing is waiting.
	 */
	private Integer pendingStep = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		AppUtils.init();
		activity = this;
		context = this;	
		app = (ZmApplication) activity.getApplication();
		
		// The callback fields are already set here, because field initializers run before onCreate
		// is called.
		validator = InviteValidatorFactory.create(context, onSuccessCallback, onFailureCallback, onErrorCallback);
	
		// Android requires window features to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.invite_screen_token);
		
		prefsHelper = new LocalStorage(getApplicationContext());
		userPreferences = prefsHelper.getUserPreferences();
		handler= new Handler();
		tokenClient = SettingsStoreFactory.create(context);

		// Each extra is read only when its key is present; otherwise the field keeps null, and the
		// matching input below stays blank.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			if (extras.containsKey("invitePhoneNumber"))
				invitePhoneNumber = extras.getString("invitePhoneNumber");
			if (extras.containsKey("destName"))
				destName = extras.getString("destName");
			if (extras.containsKey("inviteCode"))
				inviteCode = extras.getString("inviteCode");
			if (extras.containsKey("inviteToken"))
				inviteToken = extras.getString("inviteToken");
			if (extras.containsKey("invitePhotoUri"))
				invitePhotoUri = extras.getString("invitePhotoUri");
		}
		captionView = (TextView) findViewById(R.id.tvCaption);
		acceptButton = (Button) findViewById(R.id.btnAccept);
		codeNumberField = (EditText) findViewById(R.id.etCodeNumber);
		inviteCodeField = (EditText) findViewById(R.id.tvInviteCode);
		
		obsCodeView = (TextView) findViewById(R.id.tvObsCode);
		obsCodeNumberView = (TextView) findViewById(R.id.tvObsCodeNumber);
		
		// The watchers are attached before the prefilled text is set, so the setText calls below
		// fire afterTextChanged and update both warnings right away.
		codeNumberField.addTextChangedListener(codeNumberWatcher);
		inviteCodeField.addTextChangedListener(inviteCodeWatcher);
		
		if (codeNumberField != null && !TextUtils.isEmpty(inviteCode))
			codeNumberField.setText(inviteCode);
		if (inviteCodeField != null && !TextUtils.isEmpty(inviteToken))
			inviteCodeField.setText(inviteToken);
		
		if (acceptButton != null)
			acceptButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Each check returns true when its input is too short. Because of &&, a short
					// code number skips checkInviteCode, so the token warning keeps its earlier
					// state.
					if (checkCodeNumber() == false && checkInviteCode() == false) {
						// The stored code is the filtered digits, not the raw text, while the
						// token is sent exactly as typed.
						inviteCode = getCodeDigits();
						inviteToken = inviteCodeField.getText().toString();
						showProgress(R.string.invite_wait_validation);
						validator.validate(inviteCode, inviteToken);
					}
				}

			});
	}
	
	/**
	 * Handed to the validator in onCreate; a valid code and token lead to the sign-up thread.
	 */
	public Runnable onSuccessCallback = new Runnable(){
		@Override
		public void run(){
			signUpByInvitation();
		}
	};
	
	public Runnable onFailureCallback = new Runnable(){
		@Override
		public void run() {
			
			hideProgress();
			AppUtils.ShowAlert(context, "#" + R.string.oops_label, "#"
					+ R.string.invite_validation_wrong);
		}
		
	};
	
	public Runnable onErrorCallback = new Runnable(){
		@Override
		public void run(){
			
			hideProgress();
			AppUtils.ShowAlert(context, "#" + R.string.oops_label, "#"
					+ R.string.invite_validation_error);
		}
	};
	
	protected TextWatcher codeNumberWatcher = new TextWatcher() {
		public void onTextChanged(CharSequence s, int start, int before,int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after){

		}

		@Override
		public void afterTextChanged(Editable s) {
			checkCodeNumber();
		}
	};
	
	/**
	 * Returns true and shows the warning when fewer than six digits remain after filtering,
	 * otherwise hides it and returns false. For "12-34 5" the digits are "12345", so it returns
	 * true.
	 */
	final Boolean checkCodeNumber(){
		if (getCodeDigits().length() < 6) {
			obsCodeNumberView.setVisibility(View.VISIBLE);
			return true;
		} else {
			obsCodeNumberView.setVisibility(View.GONE);
			return false;
		}
	}

	// Keeps only the digits of the entered code, at most the last six of them.
	private String getCodeDigits() {

		String rawCode = codeNumberField.getText().toString();
		int len = rawCode.length();

		String code = "";
		for (int i = 0; i < len; i++) {
			if (AppUtils.isCharAllowed(rawCode.charAt(i), "0123456789"))
				code += rawCode.charAt(i);
		}
		// Example: "12-34 56 789" filters to "123456789", and this keeps the last six, "456789".
		if (code.length() > 6)
			code = code
					.substring(code.length() - 6, code.length());

		return code;
	}
	
	final Boolean checkInviteCode() {
		// Counts raw characters, spaces and symbols included, unlike checkCodeNumber, so "ab cd "
		// passes with a length of 6.
		if (inviteCodeField.length() < 6) {
			obsCodeView.setVisibility(View.VISIBLE);
			return true;
		} else {
			obsCodeView.setVisibility(View.GONE);
			return false;
		}
	}
	
	protected TextWatcher inviteCodeWatcher = new TextWatcher() {
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			checkInviteCode();
		}
	};
	
	private void showProgress(int messageId) {
		// While a dialog is already showing, only its message is swapped, on the UI thread.
		// Otherwise a new dialog is created that the back key or an outside touch cannot close.
		if (progressDialog != null && progressDialog.isShowing()) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					progressDialog.setMessage(getResources().getString(messageId));
				}
			});
		} else {
			progressDialog = new ProgressDialog(context);
			progressDialog.setMessage(getResources().getString(messageId));
			progressDialog.setCancelable(false);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.show();
		}
	}

	public final void hideProgress() {
		// Does nothing when no dialog exists or it is already closed, so repeated calls are
		// harmless.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}
	
	/**
	 * Same steps as the Accept button; SecondaryAction reaches them through this method.
	 */
	public final void submitInvite() {
		if (checkCodeNumber() == false && checkInviteCode() == false) {
			inviteCode = getCodeDigits();
			inviteToken = inviteCodeField.getText().toString();
			showProgress(R.string.invite_wait_validation);
			validator.validate(inviteCode, inviteToken);
		}
	}
	
	protected final void signUpByInvitation(){
		// If the validation dialog is still showing, only its text changes to the sign-in message.
		showProgress(R.string.signin_progress_message);
		
		Thread thread = new Thread(new SignUpByInvitationTask(this));
		// The name is the runtime class name plus a fixed suffix, which sets this thread apart in
		// thread dumps.
		thread.setName(getClass().getName() + "-startSignUpByInvitation");
		thread.start();
	}	

	// Runs the action of the given step, but only while this screen is resumed.
	protected final void runStepAction(int step){

		// A step that arrives while the screen is paused is kept and run on the next resume.
		if(InviteScreenToken.resumed){
			// Step 2, like any number other than 1, 3 or 4, falls to defaultAction and shows the
			// error alert.
			switch(step){
			case 1:
				step1Action.run();
				break;
			case 3:
				step3Action.run();
				break;
			case 4:
				step4Action.run();
				break;
			default:
				defaultAction.run();
			}
		} else {
			pendingStep = step;
		}
	}

	/**
	 * Each action holds this screen and calls back into it when run.
	 */
	public Runnable step1Action = new StepOneAction(this);

	public Runnable step3Action = new StepThreeAction(this);

	public Runnable step4Action = new StepFourAction(this);

	public Runnable defaultAction = new DefaultStepAction(this);

	public Runnable secondaryAction = new SecondaryAction(this);

	public Runnable tertiaryAction = new TertiaryAction(this);

	@Override
	public void onStart() {
		super.onStart();
		// The analytics session spans onStart to onStop.
		AnalyticsTracker.startSession(activity);
		AnalyticsTracker.logEvent("open", "inviteToken_actSelf");
	}

	@Override
	public void onStop() {
		super.onStop();
		AnalyticsTracker.endSession();
	}
	
	@Override
	public void onResume(){
		super.onResume();
		ZmApplication.onActivityStateChanged();
		InviteScreenToken.resumed = true;
		// pendingStep is cleared before the call, and resumed is now true, so the step runs at
		// once instead of being stored again.
		if (pendingStep != null) {
			int step = pendingStep;
			pendingStep = null;
			runStepAction(step);
		}
	}
	
	@Override
	public void onPause(){
		super.onPause();
		ZmApplication.onActivityStateChanged();
		InviteScreenToken.resumed = false;
	}

	@Override
	public void onDestroy(){
		// Closes any open dialog before the activity goes away, because the dialog was built with
		// this activity as its context.
		hideProgress();
		super.onDestroy();
	}

	/** 1: the invitation is accepted; this device's setup comes next. */
	static final class StepOneAction implements Runnable {
		private final InviteScreenToken screen;

		StepOneAction(InviteScreenToken screen) {
			this.screen = screen;
		}

		public void run() {
			screen.hideProgress();
			SignUpByInvitationTask.openDeviceSetup(screen);
		}
	}

	/** 3 (already registered) and 4 (not found): the invitation is refused. */
	static class StepThreeAction implements Runnable {
		private final InviteScreenToken screen;

		StepThreeAction(InviteScreenToken screen) {
			this.screen = screen;
		}

		public void run() {
			screen.onFailureCallback.run();
		}
	}

	/**
	 * Adds nothing to its parent, so step 4 behaves exactly like step 3.
	 */
	static final class StepFourAction extends StepThreeAction {
		StepFourAction(InviteScreenToken screen) {
			super(screen);
		}
	}

	/** Any other answer: the invitation could not be checked. */
	static final class DefaultStepAction implements Runnable {
		private final InviteScreenToken screen;

		DefaultStepAction(InviteScreenToken screen) {
			this.screen = screen;
		}

		public void run() {
			screen.onErrorCallback.run();
		}
	}

	/** Sends the typed code and token again. */
	static final class SecondaryAction implements Runnable {
		private final InviteScreenToken screen;

		SecondaryAction(InviteScreenToken screen) {
			this.screen = screen;
		}

		public void run() {
			screen.submitInvite();
		}
	}

	/**
	 * Closes the progress dialog without showing any alert.
	 */
	static final class TertiaryAction implements Runnable {
		private final InviteScreenToken screen;

		TertiaryAction(InviteScreenToken screen) {
			this.screen = screen;
		}

		public void run() {
			screen.hideProgress();
		}
	}
}

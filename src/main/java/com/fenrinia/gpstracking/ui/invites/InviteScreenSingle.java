/*
 * Shows one invitation, passed as the serializable "invite" extra, with its name and address and
 * two actions. Accept opens InviteInfo through intentFor with this invite. New account opens
 * SignUp and clears stored invitations. An analytics session starts in onStart and ends in onStop,
 * and both resume and pause report the app's foreground state.
 */
package com.fenrinia.gpstracking.ui.invites;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.brarinix.fenrinia.api.invite.Invite;
import com.fenrinia.gpstracking.R;
import com.fenrinia.gpstracking.general.AppUtils;
import com.fenrinia.gpstracking.general.ZmApplication;
import com.fenrinia.gpstracking.ui.SignUp;
import com.fenrinia.gpstracking.ui.analytics.AnalyticsTracker;
import com.fenrinia.gpstracking.ui.fonts.FontLoader;

public class InviteScreenSingle extends Activity {

	protected Activity activity;
	protected Context context;
	protected Invite invite;

	/**
	 * El control para la foto de la invitación.
	 */
	protected ImageView profilePhoto;

	/**
	 * El control para el nombre a mostrar
	 */
	protected TextView nameView;

	/**
	 * El control para la dirección del perfil.
	 */
	protected TextView addressView;

	protected Typeface typeface;

	protected TextView captionView;
	protected TextView warningView;
	protected Button newAccountButton;
	protected Button acceptButton;

	public static void initialize() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.activity = this;
		this.context = this;
		AppUtils.init();

		Bundle extras = getIntent().getExtras();
		// The "invite" extra is required: the setText calls below dereference this field.
		this.invite = (Invite) extras.getSerializable("invite");

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.invite_screen_single);

		this.typeface = FontLoader.loadTypeface(5, this);

		this.profilePhoto = (ImageView) findViewById(R.id.imgProfilePhoto);
		this.nameView = (TextView) findViewById(R.id.tvProfileName);
		this.addressView = (TextView) findViewById(R.id.tvProfileAddress);
		this.captionView = (TextView) findViewById(R.id.tvCaption);

		this.warningView = (TextView) findViewById(R.id.tvWarning);

		this.acceptButton = (Button) findViewById(R.id.btnAccept);

		this.newAccountButton = (Button) findViewById(R.id.btnNewAccount);

		this.nameView.setText(this.invite.getName());
		this.addressView.setText(this.invite.getAddress());

		// Listeners are attached only when both buttons exist in the layout; if either one is
		// missing, neither button responds.
		if (acceptButton != null && newAccountButton != null) {

			this.acceptButton.setOnClickListener(new SingleAcceptClickListener(this));

			this.newAccountButton.setOnClickListener(new SingleNewAccountClickListener(this));
		}
	}

	public final void goToSignUp() {

		// SignUp is started before Invite.clear runs, and since this screen is not finished it
		// stays in the back stack.
		Intent intent = new Intent(this.activity, SignUp.class);
		this.activity.startActivity(intent);
		Invite invite = this.invite;
		Invite.clear(this.activity);
	}

	@Override
	public void onStart() {
		super.onStart();

		AnalyticsTracker.startSession(this.activity);
		AnalyticsTracker.logEvent("open","inviteSingle_actSelf");

	}

	@Override
	public void onStop() {
		super.onStop();
		AnalyticsTracker.endSession();
	}

	@Override
	public void onResume() {
		super.onResume();
		ZmApplication.updateForegroundState();
	}

	@Override
	public void onPause() {
		super.onPause();
		ZmApplication.updateForegroundState();
	}

	/** Accept: the invite's details and validation in InviteInfo. */
	static final class SingleAcceptClickListener implements View.OnClickListener {
		private final InviteScreenSingle screen;

		SingleAcceptClickListener(InviteScreenSingle screen) {
			this.screen = screen;
		}

		public void onClick(View v) {
			// InviteInfo sends the user on to token entry when this invite lacks a code or token.
			screen.startActivity(InviteInfo.intentFor(screen, screen.invite));
		}
	}

	static final class SingleNewAccountClickListener implements View.OnClickListener {
		private final InviteScreenSingle screen;

		SingleNewAccountClickListener(InviteScreenSingle screen) {
			this.screen = screen;
		}

		public void onClick(View v) {
			screen.goToSignUp();
		}
	}
}

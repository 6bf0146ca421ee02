/*
 * Password entry screen with two buttons whose click listeners are separate classes holding this
 * activity. openMain starts Main and closes this screen, and showWrongPasswordDialog shows a fixed
 * English message whose OK button runs WrongPasswordClickListener. onCreate applies one typeface
 * to every view it finds and sets result code 1 in advance, while the lifecycle methods report
 * sessions and activity state.
 */
package com.fenrinia.familysafety.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.fenrinia.familysafety.general.ZmApplication;
import com.fenrinia.familysafety.ui.analytics.Analytics;
import com.fenrinia.familysafety.ui.fonts.FontProvider;
import com.fenrinia.gpstracking.R;

public class PasswordScreen extends Activity {
	Context context;
	EditText passwordField;	
	private TextView descriptionView;
	private TextView descriptionView2;
	private TextView copyrightView;
	private Button accessAccountButton;
	private Button panicButton;
	private Typeface typeface;
	protected View.OnClickListener accessAccountListener = new AccessAccountClickListener(this);
	protected View.OnClickListener panicListener = new PanicClickListener(this);

	static void openMain(PasswordScreen screen) {
		Intent intent = new Intent(screen, Main.class);
		// The flags are a fixed combined value; finish() then removes this screen so back does not
		// return to it.
		intent.setFlags(67272704);
		screen.startActivity(intent);
		screen.finish();
	}

	static void showWrongPasswordDialog(PasswordScreen screen) {
		Analytics.trackEvent("open", "password_wrongPasswordDialog");
		AlertDialog dialog = new AlertDialog.Builder(screen.context).create();
		// Title and message are fixed English strings, unlike the OK button, which uses the
		// platform string.
		dialog.setTitle("Wrong password");
		dialog.setMessage("You've entered the wrong password, try again.");
		dialog.setButton(DialogInterface.BUTTON_NEUTRAL, screen.context.getString(android.R.string.ok), new WrongPasswordClickListener(screen));
		dialog.show();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.password_screen);
		
		context = this;
		descriptionView = (TextView) findViewById(R.id.tvDescPassword);
		descriptionView2 = (TextView) findViewById(R.id.tvDescPassword2);
		passwordField = (EditText) findViewById(R.id.etPassword);
		accessAccountButton = (Button) findViewById(R.id.btnAccessAccount);
		panicButton = (Button) findViewById(R.id.btnPanic);
		copyrightView = (TextView) findViewById(R.id.tvCopyright);
		typeface = FontProvider.getTypeface(5, this);
		// Each view's typeface is set only when the view was found.
		if (descriptionView != null) {
			descriptionView.setTypeface(typeface);
		}
		if (descriptionView2 != null) {
			descriptionView2.setTypeface(typeface);
		}
		if (passwordField != null) {
			passwordField.setTypeface(typeface);
		}
		if (accessAccountButton != null) {
			accessAccountButton.setTypeface(typeface);
		}
		if (panicButton != null) {
			panicButton.setTypeface(typeface);
		}
		if (copyrightView != null) {
			copyrightView.setTypeface(typeface);
		}
		int white = context.getResources().getColor(R.color.white);
		// passwordField and both buttons are used here without null checks, so the layout must
		// contain them.
		passwordField.setHintTextColor(white);
		
		accessAccountButton.setOnClickListener(accessAccountListener);
		panicButton.setOnClickListener(panicListener);
		
		// The result is set to 1 up front, so a caller that started this screen for a result gets
		// 1 unless a later setResult changes it.
		setResult(1);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		Analytics.startSession(this);
		Analytics.trackEvent("open", "password_actSelf");
	}

	@Override
	protected void onStop() {
		super.onStop();
		Analytics.endSession();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Called on both resume and pause, so the application's activity state is refreshed on
		// each visibility change.
		ZmApplication.refreshActivityState();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		ZmApplication.refreshActivityState();
	}
}

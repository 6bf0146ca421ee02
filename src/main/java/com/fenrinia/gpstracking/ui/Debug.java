/*
 * Debug screen for exercising PhoneValidator by hand. Its buttons read the phone number, and for
 * token checks also the token, from two input fields. Each click builds its own PhoneValidator,
 * attaches one of two shared listeners and starts either a phone check, a token validation or a
 * forced third-party send. The listeners only write the outcome to the log under the
 * PHONEVALIDATOR tag. One more button opens CarouselPermissionActivity.
 */
package com.fenrinia.gpstracking.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.widget.AppCompatEditText;

import com.brarinix.fenrinia.api.account.PhoneValidator;
import com.brarinix.fenrinia.api.request.AuthMethod;
import com.brarinix.fenrinia.api.util.Logger;
import com.fenrinia.gpstracking.R;
import com.fenrinia.gpstracking.app.ScreenNames;
import com.fenrinia.gpstracking.app.ZmActivity;
import com.fenrinia.gpstracking.ui.carouselPermissions.CarouselPermissionActivity;

import java.util.List;

public class Debug extends ZmActivity 
{		
	private Context context;
	private AppCompatEditText phoneEditText;
	private AppCompatEditText tokenEditText;
	@Override
	public final String getScreenName() {
		return ScreenNames.screenNames.get(Debug.class.getName());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Assigned before super.onCreate so it is ready for every click handler below; it is the
		// activity itself, which the Intent and the validators use as their Context.
		this.context = this;
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.debug);

		Button carouselPermissionButton = (Button) findViewById(R.id.buttonCarouselPermissions);
		carouselPermissionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			    Intent intent = new Intent(context, CarouselPermissionActivity.class);
				startActivity(intent);
			}
		});

		phoneEditText = (AppCompatEditText) findViewById(R.id.etPhoneNumber);
		tokenEditText = (AppCompatEditText) findViewById(R.id.etToken);

		Button checkPhone = (Button) findViewById(R.id.buttonCheckPhone);
		checkPhone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String phoneNumber = phoneEditText.getText().toString();
				// Each click gets its own validator configured from the current field text, and
				// the result comes back through checkPhoneListener.
				PhoneValidator phoneValidator = new PhoneValidator(context);
				phoneValidator.setPhoneNumber(phoneNumber);
				phoneValidator.setCheckListener(checkPhoneListener);
				phoneValidator.checkPhone();
			}
		});

		Button validateToken = (Button) findViewById(R.id.buttonValidateToken);
		validateToken.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String phoneNumber = phoneEditText.getText().toString();
				String token = tokenEditText.getText().toString();
				PhoneValidator phoneValidator = new PhoneValidator(context);
				phoneValidator.setPhoneNumber(phoneNumber);
				// Token validation uses both the phone number and the token as typed, and reports
				// through validateTokenListener.
				phoneValidator.setToken(token);
				phoneValidator.setValidateListener(validateTokenListener);
				phoneValidator.validateToken();
			}
		});

		Button firebaseButton = (Button) findViewById(R.id.buttonSendFirebase);
		Button smsButton = (Button) findViewById(R.id.buttonSendSMS);
		// Both buttons share one listener that never inspects the clicked view, so either button
		// starts the same forced third-party validation with the sms_code_message string as the
		// message.
		firebaseButton.setOnClickListener(sendClickListener);
		smsButton.setOnClickListener(sendClickListener);

	}

	private View.OnClickListener sendClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			String phoneNumber = phoneEditText.getText().toString();
			PhoneValidator phoneValidator = new PhoneValidator(context);
			phoneValidator.setPhoneNumber(phoneNumber);
			// The message is read from resources on each click, so it follows the current locale.
			String message = getString(R.string.sms_code_message);
			phoneValidator.setMessage(message);
			phoneValidator.setPhoneCheckListener(checkPhoneListener);
			phoneValidator.forceThirdPartyValidation();
		}
	};

	private PhoneValidator.CheckPhoneListener checkPhoneListener = new PhoneValidator.CheckPhoneListener() {
		@Override
		public void onSuccess(String phoneNumber, int channel) {
			// Logs the number together with the readable name the validator gives for the delivery
			// channel code.
			Logger.log("PHONEVALIDATOR", "checkPhoneListener - Bateu no onSuccess() - phone: " + phoneNumber + " - method: " + PhoneValidator.channelName(channel));
		}
		@Override
		public void onError(int error) {
			Logger.log("PHONEVALIDATOR", "checkPhoneListener - Bateu no onError()");
		}
	};
	private PhoneValidator.ValidateTokenListener validateTokenListener = new PhoneValidator.ValidateTokenListener() {

		@Override
		public void onSuccess(String hash, String phoneNumber, String token, List<AuthMethod> invites) {
			// Logs a placeholder word when the invite list is null and its size otherwise; the
			// phone number and the token are not written.
			Logger.log("PHONEVALIDATOR",
					  "validateTokenListener - Bateu no onSuccess()" +
					  " - hash: " + hash +
					  " - has invites: " + (invites == null ? " vazia " : invites.size()));

		}
		@Override
		public void onError(int error) {
			Logger.log("PHONEVALIDATOR", "validateTokenListener - Bateu no onError("+error+")");
		}
	};


}

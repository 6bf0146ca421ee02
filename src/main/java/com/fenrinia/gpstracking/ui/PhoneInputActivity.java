/*
 * Collects the user's own phone number, checks it with libphonenumber and hands it on for SMS
 * verification or direct sign-up. The country can come from the dial-code field, the picker
 * screen, the intent or the device locale. Whichever it is sets selectedCountry and an
 * AsYouTypeFormatter, and the phone field's watcher then runs formatNumber on each edit, which
 * rewrites the digits and stores the parse result in parsedNumber. The send button checks the
 * terms, the region and parsedNumber, asks for confirmation and starts PhoneValidator. Its
 * listener either signs the user up through PhoneSignIn and opens DeviceSetup, or opens
 * SmsCodeActivity with the number carried in smsIntent.
 */
package com.fenrinia.gpstracking.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.google.i18n.phonenumbers.AsYouTypeFormatter;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.brarinix.fenrinia.api.account.PhoneSignIn;
import com.brarinix.fenrinia.api.account.PhoneValidator;
import com.brarinix.fenrinia.api.preferences.SettingsStore;
import com.brarinix.fenrinia.api.preferences.SettingsStoreFactory;
import com.brarinix.fenrinia.api.util.Logger;
import com.fenrinia.gpstracking.R;
import com.fenrinia.gpstracking.app.ScreenNames;
import com.fenrinia.gpstracking.app.ZmActivity;
import com.fenrinia.gpstracking.general.AppUtils;
import com.fenrinia.gpstracking.ui.countrypicker.Country;
import com.fenrinia.gpstracking.ui.countrypicker.CountryCodes;
import com.fenrinia.gpstracking.ui.factory.ToolbarManager;

import java.util.Locale;

public class PhoneInputActivity extends ZmActivity {

	/**
	 * Screen name of this activity
	 */
	@Override
	public final String getScreenName() {
		// Looks the name up by this class's fully qualified name, so the result is null if
		// ScreenNames has no entry for it.
		return ScreenNames.screenNames.get(PhoneInputActivity.class.getName());
	}

	EditText countryCodeEditText;
	EditText phoneNumberEditText;
	EditText countryEditText;
	Activity activity;
	private Button sendButton;
	Context context;
	protected AlertDialog progressDialog;
	/**
	 * Null until a country is known; while it stays null, formatNumber leaves text unformatted and
	 * the send button does nothing.
	 */
	Country selectedCountry = null;
	/**
	 * Filled in by the send button from parsedNumber, then read again by the confirm button and by
	 * the sign-up call in checkPhoneListener.
	 */
	String e164Number;
	String savedPhoneNumber;
	String intentCountryCode;
	
	private CheckBox termsCheckBox;
	private TextView termsTextView;
	private LinearLayout termsLayout;
	
	PhoneNumberUtil phoneUtil;
	/**
	 * Shared between formatNumber, which overwrites it on every call, and the send button, which
	 * validates whatever the last formatting pass produced.
	 */
	Phonenumber.PhoneNumber parsedNumber;
	AsYouTypeFormatter formatter;

	/* device id and key passed in the intent */
	private String deviceId = null;
	private String deviceKey = null;

	private String intentPhoneNumber;

	/**
	 * Starts true, so sending is allowed until the terms checkbox reports a change.
	 */
	private boolean termsAccepted = true;

	private boolean ignorePermissions = false;
	
	private View.OnClickListener termsClickListener;
	private View.OnClickListener countryClickListener;
	private View.OnClickListener sendClickListener;
	private PhoneValidator.CheckPhoneListener checkPhoneListener;
	private PhoneSignIn.Listener registerListener;
	private Intent smsIntent;
	private SettingsStore settingsStore;
	private TextWatcher countryCodeWatcher;
	private TextWatcher phoneNumberWatcher;
	private CompoundButton.OnCheckedChangeListener termsCheckedListener;
	
	/** Set while 'phoneNumberWatcher' rewrites the text, so that its own change is ignored */
	boolean formatting = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_phone_input);

		context = this;
		activity = this;

		// Built once and filled step by step (device ids, numbers, method) before
		// checkPhoneListener starts it.
		smsIntent = new Intent(context, SmsCodeActivity.class);
		settingsStore = SettingsStoreFactory.create(context);
		// Resets the stored validation flag each time this screen is created.
		settingsStore.setValue("phoneValidated", "false");
		
		
		this.termsClickListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("https://www.gpstracker.example/tos/"));
				startActivity(intent);
			}
		};
		
		
		this.countryClickListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
	            // The picker reads and writes this static field, so the current choice is passed
	            // in here and read back in onActivityResult under request code 1.
	            CountryPickerActivity.selectedCountry = selectedCountry;
	            
	            Intent intent = new Intent(context, CountryPickerActivity.class);
	            startActivityForResult(intent, 1);
			}
		};
		
		this.sendClickListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// No country known yet, so there is nothing to validate against; the tap is
				// silently ignored.
				if(selectedCountry == null) {
					return;
				}
				
				if(termsAccepted == false) {
					
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setMessage(context.getString(R.string.phone_input_need_agree_with_terms));
					
			    	builder.setNegativeButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
				    		
							dialog.dismiss();
				    	} });
			    	
			    	builder.show();
					return;
				}

				// A null region, or the ZZ code that libphonenumber gives for a dial code with no
				// region, means the country code is unusable.
				if (selectedCountry.countryCode != null && !selectedCountry.countryCode.equalsIgnoreCase("ZZ")) {

					Boolean valid = false;
					// parsedNumber is null when formatting found no digits or parsing failed; the
					// caught exception turns that case into an invalid number.
					try {
						valid = phoneUtil.isValidNumber(parsedNumber);
					} catch (NullPointerException e) {
						// nothing (prevents null pointer exception)
					}
					
					if (valid) {
						// The E.164 form is what is sent to the validator, while the international
						// form is only shown to the user and passed on as the pretty number.
						String e164number = phoneUtil.format(parsedNumber, PhoneNumberUtil.PhoneNumberFormat.E164);
						e164Number = e164number;

						String pretty = phoneUtil.format(parsedNumber, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
						smsIntent.putExtra("phoneNumber", e164Number);
						smsIntent.putExtra("prettyPhoneNumber", pretty);

						String message = context.getString(R.string.sms_code_check_phone_dialog).replace("|phoneNumber|", pretty);

						AlertDialog.Builder builder = new AlertDialog.Builder(context);
						builder.setTitle(context.getString(R.string.phone_input_confirm_dialog_title));
						builder.setMessage(Html.fromHtml(message));

						builder.setPositiveButton(context.getString(R.string.yes),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {

										smsIntent.putExtra("phoneNumber", e164Number);
										smsIntent.putExtra("prettyPhoneNumber", pretty);
										
										// Validation runs asynchronously and reports through
										// checkPhoneListener, which is assigned later in onCreate
										// but before any button can be tapped.
										PhoneValidator phoneValidator = new PhoneValidator(context);
										phoneValidator.setMessage(getString(R.string.sms_code_message));
										phoneValidator.setPhoneNumber(e164Number);
										phoneValidator.setCheckListener(checkPhoneListener);
										
										phoneValidator.checkPhone();
										Logger.log("PhoneInputActivity", "CheckPhone(1)");
										
										if (context != null && phoneNumberEditText != null)
										{
											InputMethodManager mgr = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
											mgr.hideSoftInputFromWindow(phoneNumberEditText.getWindowToken(), 0);
										}
										
										dialog.dismiss();

										// Shown after the confirm dialog closes; it cannot be
										// cancelled, so only hideProgressDialog in one of the
										// listeners removes it.
										showProgressDialog();
									}
		
						});

						builder.setNeutralButton(context.getString(R.string.edit),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,	int id) {

										dialog.dismiss();
						}});

						builder.show();

					} else {

						AlertDialog.Builder builder = new AlertDialog.Builder(context);
						builder.setMessage(String.format(context.getString(R.string.phone_input_invalid_own_number_message), selectedCountry.name));
						
						builder.setNegativeButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,	int id) {

								dialog.dismiss();
							}});

						builder.show();
					}

				} else {

					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setMessage(context.getString(R.string.phone_input_invalid_country_code_message));
					
					builder.setNegativeButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,	int id) {

							dialog.dismiss();
						}});

					builder.show();
				}
				
			}
		};
		

		ToolbarManager tbm = null;

		Intent i = this.getIntent();
		if (i != null) {
			deviceId = i.getStringExtra("deviceId");
			deviceKey = i.getStringExtra("deviceKey");
			// Both the device id and the key must be present before they are forwarded to the SMS
			// screen and the toolbar uses mode 1; otherwise mode 3 is used below.
			if (!TextUtils.isEmpty(deviceId) && !TextUtils.isEmpty(deviceKey)) {
				smsIntent.putExtra("deviceId", deviceId);
				smsIntent.putExtra("deviceKey", deviceKey);
				tbm = new ToolbarManager(this, this, 1);
			}
			
			intentPhoneNumber = i.getStringExtra("phoneNumber");
			intentCountryCode = i.getStringExtra("countryCode");
			
			ignorePermissions = i.getBooleanExtra("ignorePermissions", false);
		}

		if (tbm == null) {
			tbm = new ToolbarManager(this, this, 3);
		}
		tbm.setTitle(R.string.phone_input_title);

		phoneUtil = PhoneNumberUtil.getInstance();

		countryCodeEditText = (EditText) findViewById(R.id.etPhoneCode);
		countryCodeEditText.addTextChangedListener(this.countryCodeWatcher = new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// do nothing
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// do nothing

			}

			// Every edit of the dial code rebuilds selectedCountry and the formatter, then
			// reformats the phone field. For example, "44" gives the region for that dial code and
			// its localized display name. A non-numeric value makes Integer.valueOf throw, and the
			// exception is only logged, so the previous country stays selected.
			public void afterTextChanged(Editable s) {
				if (s.length() <= 0) {
					// An empty dial code only resets the country label; selectedCountry and the
					// formatter keep their last values.
					countryEditText.setText(context.getString(R.string.filter_country_name));
				} else {
					try {
						String dialCode = s.toString();
						String countryCode = phoneUtil.getRegionCodeForCountryCode(Integer.valueOf(dialCode));
						// The value returned for the region is stored as the country's dial code,
						// despite the local variable's name.
						String countryName = CountryCodes.getDialCode(countryCode);
						Country c = new Country();
						c.dialCode = countryName;
						c.countryCode = countryCode;
						c.name = new Locale("", countryCode).getDisplayCountry();

						selectedCountry = c;
						formatter = PhoneNumberUtil.getInstance().getAsYouTypeFormatter(selectedCountry.countryCode);
						countryEditText.setText(selectedCountry.name);

						reformatPhoneNumber();
					} catch (Exception e) {
						Logger.log(this.getClass().getName(), "PhoneInputActivity - error to load country");
					}
				}
			}
		});
		// change color of underline of countryCodeEditText
		countryCodeEditText.getBackground().mutate().setColorFilter(ContextCompat.getColor(context, R.color.grey_menu_icon), PorterDuff.Mode.SRC_ATOP);

		phoneNumberEditText = (EditText) findViewById(R.id.etPhoneNumber);

		// check if phoneNumber is coming from the intent
		if (!TextUtils.isEmpty(intentPhoneNumber)) {
			// This prefill can still be replaced by the device's own number found by the
			// background thread below.
			phoneNumberEditText.setText(intentPhoneNumber);
		}

		countryEditText = (EditText) findViewById(R.id.etPhoneCountry);
		countryEditText.setOnClickListener(this.countryClickListener);
		// change color of underline of countryEditText
		countryEditText.getBackground().mutate().setColorFilter(ContextCompat.getColor(context, R.color.grey_menu_icon), PorterDuff.Mode.SRC_ATOP);

		sendButton = (Button) findViewById(R.id.btnSendSms);
		sendButton.setOnClickListener(this.sendClickListener);

		phoneNumberEditText.addTextChangedListener(this.phoneNumberWatcher = new TextWatcher() {
			private int previousLength = -1;
			
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// do nothing
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// do nothing

			}

			// Reformats the whole text and then puts the cursor back after the same count of
			// digits it followed before, since the inserted separators shift character positions.
			public void afterTextChanged(Editable s) {
				// ignore the change made by the setText below
				if(formatting == false) {
					formatting = true;
					
					int currentTextChars;
					int selectionEnd = phoneNumberEditText.getSelectionEnd();
					// Counts only digits to the left of the cursor, because separators change
					// during formatting while the digit count stays the same.
					currentTextChars = phoneNumberEditText.getText().toString().substring(0, selectionEnd).replaceAll("\\D", "").length(); // count the digits before the cursor
				    
				    int lastLength = phoneNumberEditText.getText().length();
				    // This nested setText fires the watcher again; the formatting flag makes that
				    // inner call do nothing.
				    phoneNumberEditText.setText(formatNumber(s.toString()));
				    
				    // When formatting grows the text by more than one character, the cursor is
				    // moved one digit further.
				    if(phoneNumberEditText.getText().length() - lastLength > 1) {
				    	// formatting added more than one character
				    	currentTextChars++;
				    }
				    
				    String stringText = phoneNumberEditText.getText().toString();
				    int i = 0;
				    int charCount = 0;
				    // Walks the new text until the same number of digits has been passed. For
				    // example, with "2015" and the cursor at the end, 4 digits are counted; if the
				    // formatter returns "201-5", the walk passes '2','0','1','-','5' and stops at
				    // index 5, the end of the text.
				    while(i < stringText.length() && charCount < currentTextChars) {
				    	if (Character.isDigit(stringText.charAt(i))) charCount++;
				    	i++;
				    }
				    
				    phoneNumberEditText.setSelection(i);
					formatting = false;
				}
			}
		});
		// change color of underline of phoneNumberEditText
		phoneNumberEditText.getBackground().mutate().setColorFilter(ContextCompat.getColor(context, R.color.grey_menu_icon), PorterDuff.Mode.SRC_ATOP);

		// privacy terms stuff
		termsCheckBox = (CheckBox) findViewById(R.id.cbReadTerms);
		termsCheckBox.setOnCheckedChangeListener(this.termsCheckedListener = new CompoundButton.OnCheckedChangeListener() {
			
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				
				// The checkbox controls both the flag checked by the send button and whether that
				// button can be pressed at all.
				termsAccepted = isChecked;
				sendButton.setEnabled(isChecked);
			}
		});

		termsTextView = (TextView) findViewById(R.id.tvReadTerms);
		
		// underline the terms text
		termsLayout = (LinearLayout) findViewById(R.id.llReadTerms);
		termsTextView.setPaintFlags(termsTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		termsLayout.setOnClickListener(this.termsClickListener);
		
		// Receives the outcome of PhoneValidator.checkPhone started from the confirm dialog.
		this.checkPhoneListener = new PhoneValidator.CheckPhoneListener() {
			
			@Override
			public void onSuccess(String userId, int method) {
				Logger.log("PhoneInputActivity", "checkPhoneListener(SUCCESS) -> method: " + PhoneValidator.channelName(method));

                // jump directly to Registration | Login
				if (method == 0) {
					// register user and open DeviceSetup activity
					PhoneSignIn phoneSignIn = new PhoneSignIn(context);
					phoneSignIn.setPhoneNumber(e164Number);
					phoneSignIn.setCmd(1);
					phoneSignIn.setListener(registerListener);
					
					phoneSignIn.signInUp();
					
				} else { // Phone validation SMS

					hideProgressDialog();
					
					// Only method 2 is passed on to the SMS screen; any other non-zero method
					// opens it without this extra.
					if (method == 2) {
						smsIntent.putExtra("method", 2);
					}
					
					// With device credentials the SMS screen is started for a result, so that
					// request code 102 can close this screen as well; otherwise it is started on
					// its own.
					if (!TextUtils.isEmpty(deviceId) && !TextUtils.isEmpty(deviceKey)) {
						
						startActivityForResult(smsIntent, 102);
					}
					else {
						startActivity(smsIntent);
					}
				}
			}
			
			@Override
			public void onError(int errorCode) {
				
				hideProgressDialog();
				
				Logger.log("PhoneInputActivity", "checkPhoneListener(ERROR) -> errorCode: " + errorCode);
				// Defaults to the generic not-sent message, and only codes 802 and 803 are given
				// their own messages.
				String msg =  context.getString(R.string.sms_code_not_sent);
				
				switch(errorCode) {
					
					case 802:
						msg = context.getString(R.string.sms_sent_error_threshold);
						break;
						
					case 803:
						msg = context.getString(R.string.sms_sent_error_tries);
						break;
				}
				
				Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
			}
		};
		
		registerListener = new PhoneSignIn.Listener() {
			
			@Override
			public void onComplete() {
				// register DONE
				Logger.log("PhoneInputActivity", "onRegisterListener() -> success");
				hideProgressDialog();
				SettingsStoreFactory.create(context).setValue("signupByInvitation", "no");
				
				Intent configIntent = new Intent(context, DeviceSetup.class);
                configIntent.putExtra("ignorePermissions", ignorePermissions);
                
                configIntent.putExtra("isSignUp", true);
                configIntent.putExtra("bySMSInvitation", false);
                
            	// Opens device setup as a sign-up with no invitation and passes on the
            	// ignorePermissions flag read from the intent.
            	startActivityForResult(configIntent, 101);
				
				// Sets result code 1 for whichever activity started this screen.
				setResult(1);
			}
			
			@Override
			public void onError() {
				
				hideProgressDialog();
				
				Logger.log("PhoneInputActivity", "onRegisterListener() -> error");
				Toast.makeText(context, getString(R.string.signin_conn_error_message), Toast.LENGTH_LONG).show();
			}
		};

		// set phoneNumber if there is one available
		Thread t = new Thread(new Runnable() {

			public void run() {

				// Runs off the main thread. The country comes from the default locale unless the
				// intent names a dial code, and that dial code then also decides the region.
				String iso = Locale.getDefault().getCountry();
				String dialCode = CountryCodes.getDialCode(iso);

				if (!TextUtils.isEmpty(intentCountryCode) ) {
					dialCode = intentCountryCode;
					iso = CountryCodes.getCountryIso(intentCountryCode);
				}

				// A null dial code means no country could be resolved, so selectedCountry and the
				// formatter are left unchanged.
				if (dialCode != null) {
					Country c = new Country();
					c.dialCode = dialCode;
					c.countryCode = iso;
					c.name = new Locale("", iso).getDisplayCountry();

					selectedCountry = c;
					CountryPickerActivity.selectedCountry = c;

					formatter = PhoneNumberUtil.getInstance().getAsYouTypeFormatter(selectedCountry.countryCode);
				}

				// look up the device's own phone number
				savedPhoneNumber = AppUtils.getPhoneNumber(context);
				// Falls back to the owner's number when the device's own number is null or empty.
				if (savedPhoneNumber == null || TextUtils.isEmpty(savedPhoneNumber)) {
					savedPhoneNumber = AppUtils.getOwnerPhoneNumber(context);
				}

				// The texts are applied on the UI thread. The number passes through the phone watcher,
				// so it gets formatted.
				final boolean countryFound = dialCode != null;
				// Views may only be touched on the UI thread. The dial code is set before the
				// number, so its watcher rebuilds the country and formatter first and the number
				// is then formatted for that region.
				activity.runOnUiThread(new Runnable() {
					public void run() {
						if (countryFound) {
							countryEditText.setText(selectedCountry.name);
							countryCodeEditText.setText(selectedCountry.dialCode);
						}
						if (savedPhoneNumber != null) {
							phoneNumberEditText.setText(savedPhoneNumber);
						}
					}
				});
			}
		});
		t.start();

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		
			// The toolbar's home button closes this screen.
			case android.R.id.home:
	          finish();
	          return true;
	        default:
	          return super.onOptionsItemSelected(item);
		}
	}

	private void reformatPhoneNumber() {

		String phoneText = phoneNumberEditText.getText().toString();
		// Texts shorter than two characters are left as they are. The setText below also runs the
		// phone watcher, which formats the same digits again and restores the cursor.
		if (phoneText != null && phoneText.length() >= 2) {
			String reformattedPhone = formatNumber(phoneText);
			phoneNumberEditText.setText(reformattedPhone);
		}
	}

	protected final void showProgressDialog() {
		
		// A new dialog is built and stored on each call, replacing the reference to any earlier
		// one.
		View v = getLayoutInflater().inflate(R.layout.progress_dialog_with_text, null);
		ProgressBar pb = (ProgressBar) v.findViewById(R.id.pbDialogProgress);
		pb.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(context, R.color.base_color_primary), PorterDuff.Mode.SRC_IN);
		
		TextView msgTV = (TextView) v.findViewById(R.id.tvDialogMessage);
		msgTV.setText(getString(R.string.xmpp_account_validator_progress));
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
		builder.setView(v);

		progressDialog = builder.create();
		progressDialog.setCancelable(false);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.show();
	}

	protected final void hideProgressDialog() {
		
		// Does nothing when no dialog was created or it is already closed, so it can safely run on
		// every listener path.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	/**
	 * Returns the input unchanged when no country is known, and null when the input holds no
	 * digits. Otherwise only the digits are fed one by one to the formatter, and its last output
	 * is the result.
	 */
	public final String formatNumber(String number) {
		if (selectedCountry == null) {
			parsedNumber = null;
			return number;
		}
		if (formatter == null)
			formatter = PhoneNumberUtil.getInstance().getAsYouTypeFormatter(selectedCountry.countryCode);
		String formatedNumber = null;
		String digits = number.replaceAll("\\D+", "");
		parsedNumber = null;
		if (digits.length() > 0) {
			for (int i = 0; i < digits.length(); i++) {
				formatedNumber = formatter.inputDigit(digits.charAt(i));
			}
			// Cleared after each pass so that the next call starts from an empty state rather than
			// adding to the previous digits.
			formatter.clear();
			
			try {
				// The result of parsing the formatted text in the selected region is what the send
				// button later validates.
				parsedNumber = phoneUtil.parse(formatedNumber, selectedCountry.countryCode);
			} catch (NumberParseException e) {
				parsedNumber = null;
				Logger.log(this.getClass().getName(), "updateCountryFormattedNumber");
			}
		}
		return formatedNumber;
	}

	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
        
            case 1:
                if (resultCode == RESULT_OK) {
                    // The picker leaves its choice in its static field, which is copied here;
                    // setting the two texts below also runs the dial-code watcher.
                    Country c = CountryPickerActivity.selectedCountry;
                    selectedCountry = c;

                    if (c != null) {
						countryCodeEditText.setText(c.dialCode);
						countryEditText.setText(c.name);
					}

					formatter = PhoneNumberUtil.getInstance().getAsYouTypeFormatter(c.countryCode);

                    // Writing the same text back runs the phone watcher, which reformats it with
                    // the new formatter.
                    phoneNumberEditText.setText(phoneNumberEditText.getText());
                    phoneNumberEditText.requestFocus();

                    reformatPhoneNumber();
                }
                break;
            case 102:
    			// The SMS screen finished successfully, so this screen closes too and the flow
    			// returns to whatever opened it.
    			if (resultCode == RESULT_OK) {
    				// the started activity finished successfully, so close this one too
    				finish();
    			}
    			break;
        }
    }

}

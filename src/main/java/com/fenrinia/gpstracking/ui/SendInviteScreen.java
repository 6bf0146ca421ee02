/*
 * Collects a contact name, a phone number or email address and a profile, asks the invite backend
 * for a token and code, then sends the invite by SMS or shows the code in a dialog. The mode comes
 * from the "intentType" extra, and onCreate adapts the label, the input type and the
 * contact-picker selection to it. sendInvite validates the fields, shows a blocking progress
 * dialog and starts an InviteValidator. That validator's success or failure Runnable later closes
 * the dialog. On success the invite is recorded in SettingsStore under its token. The six-digit
 * device code derived from the stored device id is then added to the SMS link or the dialog text.
 */
package com.fenrinia.gpstracking.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.brarinix.fenrinia.api.agenda.Device;
import com.brarinix.fenrinia.api.invite.InviteValidator;
import com.brarinix.fenrinia.api.invite.InviteValidatorFactory;
import com.brarinix.fenrinia.api.locator.DeviceManager;
import com.brarinix.fenrinia.api.preferences.SettingsStore;
import com.brarinix.fenrinia.api.preferences.SettingsStoreFactory;
import com.fenrinia.gpstracking.R;
import com.fenrinia.gpstracking.adapters.ProfileSpinnerAdapter;
import com.fenrinia.gpstracking.adapters.items.ContactsSelected;
import com.fenrinia.gpstracking.general.AppUtils;
import com.fenrinia.gpstracking.general.InviteUtils;
import com.fenrinia.gpstracking.general.SmsSender;
import com.fenrinia.gpstracking.general.ZmApplication;
import com.fenrinia.gpstracking.ui.analytics.AnalyticsTracker;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

public class SendInviteScreen extends Activity {
	
	Context context;
	private Activity activity;
	int inviteType = 1; //1 - sms; 0 - email
	private TextView emailOrPhoneLabel;
	EditText contactNameField;
	EditText emailOrPhoneField;
	private ImageView searchButton;
	private Button sendButton;
	
	/**
	 * Value of the selected profile-spinner entry, taken from the values array by position. It is
	 * null when nothing is selected, and sendInvite does not proceed while it is null or empty.
	 */
	String profile = null;
	
	/**
	 * Contact being invited. It comes from the picker result or is created in sendInvite, then
	 * gets the typed name, the profile and the phone or email. saveInvitedContact, sendInviteSms
	 * and showInvitationSentDialog all read it afterwards.
	 */
	ContactsSelected selectedContact;
	SettingsStore prefs;
	private DeviceManager deviceStore;
	private String deviceId;
	Device device;
	ProgressDialog progressDialog;
	/**
	 * Replaced for each send. successCallback reads the token and code back from this field, so it
	 * must hold the task whose callback fired.
	 */
	InviteValidator inviteTask;
	private static InviteUtils utils = new InviteUtils();
	
	private View.OnClickListener sendClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			sendInvite();
		}
	};
	
	/**
	 * Runs when the invite request succeeds. It closes the progress dialog first so it does not
	 * stay over the SMS flow or the result dialog, then saves the contact under the returned
	 * token. SMS mode then sends the link, while email mode only shows the number and code to pass
	 * on.
	 */
	Runnable successCallback = new Runnable() {
        @Override
        public void run() {
        	if (progressDialog != null && progressDialog.isShowing()){
				progressDialog.dismiss();
			}
        	String token = inviteTask.getToken();
        	String code = inviteTask.getCode();
        	saveInvitedContact(token, code);
        	if (inviteType == 1) {
        		sendInviteSms(token, getDeviceCode());
        	} else {
        		showInvitationSentDialog(getDeviceCode(), code);
        	}
        }
    };
    
    /**
     * Runs when the invite request fails. The alert offers a resend button that reruns sendInvite
     * with whatever is in the fields at that moment.
     */
    Runnable failureCallback = new Runnable() {
        @Override
        public void run() {
        	if (progressDialog != null && progressDialog.isShowing()){
				progressDialog.dismiss();
			}
        	showAlert(R.string.no_error_getting_info_for_date, true);
        }
    };
    
	/**
	 * Checks the name, then the value, then the profile, and in email mode only the address
	 * format. Any miss shows the same required-fields alert and sends nothing. Phone numbers get
	 * no format check here.
	 */
	private void sendInvite() {
		String name = contactNameField.getText().toString();
		String value = emailOrPhoneField.getText().toString();
		if (name != null && name.length() > 0) {
			if (value != null && value.length() > 0) {
				if (profile != null && profile.length() > 0) {
					if (inviteType == 0 && !AppUtils.isValidEmail(value)) {
						showAlert(R.string.all_fields_are_required, false);
					} else {
						// The dialog cannot be cancelled, so the user cannot act again until one
						// of the callbacks dismisses it.
						progressDialog = new ProgressDialog(context);
						progressDialog.setMessage(getString(R.string.sending_invitation));
						progressDialog.setCancelable(false);
						progressDialog.setCanceledOnTouchOutside(false);
						progressDialog.show();
						// A contact chosen in the picker is reused, so its id is kept, but its
						// name, profile and current-mode address are replaced by the typed values.
						// In SMS mode an email picked earlier stays on the object and is passed to
						// the backend too.
						if (selectedContact == null) {
							selectedContact = new ContactsSelected();
						}
						selectedContact.name = name;
						selectedContact.profile = profile;
						String channel;
						if (inviteType == 1) {
							selectedContact.phone = value;
							channel = "sms";
						} else {
							selectedContact.email = value;
							channel = "email";
						}
						AnalyticsTracker.logEvent("clk", "sendInvite_sendInviteBtn");
						// A new validator for each attempt carries this attempt's callbacks. The
						// channel string tells the backend whether the invite goes out by sms or
						// by email.
						inviteTask = InviteValidatorFactory.create(context, successCallback, failureCallback);
						inviteTask.sendInvite(selectedContact.name, selectedContact.email, selectedContact.phone, selectedContact.profile, channel);
					}
				} else {
					showAlert(R.string.all_fields_are_required, false);
				}
			} else {
				showAlert(R.string.all_fields_are_required, false);
			}
		} else {
			showAlert(R.string.all_fields_are_required, false);
		}
	}
	
	/**
	 * Any selectType other than 40 is sent as 41; onCreate passes 40 in phone mode and 41 in email
	 * mode. The result comes back to onActivityResult under request code 100.
	 */
	private void openContactPicker(int selectType) {
		Intent intent = new Intent(context, ContactsScreen.class);
		intent.putExtra("selectOption", 31);
		if (selectType == 40) {
			intent.putExtra("selectType", 40);
		} else {
			intent.putExtra("selectType", 41);
		}
		startActivityForResult(intent, 100);
	}
	
	// stores the invited contact once per invite token
	private void saveInvitedContact(String inviteToken, String inviteCode) {
		boolean alreadySaved = false;
		// Falls back to the activity itself and a fresh store, so the method still works if these
		// fields were never set.
		if (context == null) {
			context = this;
		}
		if (prefs == null) {
			prefs = SettingsStoreFactory.create(context);
		}
		// Saved invites are kept as one JSON array string. If the stored value cannot be parsed,
		// the method returns without saving instead of overwriting the existing data.
		String savedSlots = prefs.getValue("invitedContactsSlots");
		JSONArray slots;
		if (savedSlots == null) {
			slots = new JSONArray();
		} else {
			try {
				slots = new JSONArray(savedSlots);
			} catch (Exception e) {
				getClass().getName();
				return;
			}
		}
		try {
			int length = slots.length();
			// Scans every slot for a matching token; for example, saving token "t1" twice leaves a
			// single entry for "t1".
			for (int i = 0; i < length; i++) {
				JSONObject slot = slots.getJSONObject(i);
				if (slot.has("inviteToken") && slot.get("inviteToken").equals(inviteToken)) {
					alreadySaved = true;
				}
			}
			if (!alreadySaved) {
				JSONObject slot = new JSONObject();
				slot.put("destName", selectedContact.name);
				// Only the field for the current channel is stored, so SMS slots have destPhone
				// and email slots have destEmail.
				if (inviteType == 1) {
					slot.put("destPhone", selectedContact.phone);
				} else {
					slot.put("destEmail", selectedContact.email);
				}
				slot.put("inviteCode", inviteCode);
				slot.put("inviteToken", inviteToken);
				slot.put("destProfile", selectedContact.profile);
				slots.put(slot);
				prefs.setValue("invitedContactsSlots", slots.toString());
			}
		} catch (Exception e) {
			getClass().getName();
		}
	}
	
	// six-digit invitation number derived from the device id
	private String getDeviceCode() {
		String code;
		// Returns "0" when settings were never loaded.
		if (prefs == null) {
			code = "0";
		} else {
			// Adds the offset to the numeric device id and keeps the last six digits. For example,
			// deviceId "1234" gives 1234 + 406219 = 407453, returned as "407453", and "700000"
			// gives 1106219, returned as "106219".
			String value = String.valueOf(Integer.parseInt(prefs.getValue("deviceId")) + 406219);
			code = value.substring(value.length() - 6, value.length());
		}
		return code;
	}
    
	/**
	 * Requires a token of at least six characters; a null or shorter token shows the retry alert.
	 * If context is null, nothing is sent and no alert appears.
	 */
	public final void sendInviteSms(String urlInviteToken, String numarTelelFamilist){
			if (urlInviteToken != null && urlInviteToken.length() >= 6){
				if (context != null){
					InviteUtils.prepare(context);
					// The link joins the token and the device code with no separator. For example,
					// token "abcdef" and code "407453" put "abcdef407453" in place of
					// |tokenAndNumber|.
					String invitationUrlRedirect = getString(R.string.invite_url_redirect_by_token).replace("|tokenAndNumber|", urlInviteToken + numarTelelFamilist);
					// Fills the SMS template with the contact name, the redirect link, the raw
					// token and the device code.
					String urlBody = getString(R.string.sms_invite_model).replace("|name|", this.selectedContact.name).replace("|invitationUrlRedirect|", invitationUrlRedirect).replace("|token|", urlInviteToken).replace("|phone|", String.valueOf(numarTelelFamilist));
					SmsSender smsSender = new SmsSender(context);
					smsSender.setNumber(this.selectedContact.phone);
					smsSender.setMessage(urlBody);
					smsSender.send();
				}			
				
				} else {
					showAlert(R.string.no_error_getting_info_for_date, true);
			}
	}	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppUtils.initialize();
		
		this.context = this;
		this.activity=this;
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.send_invite_screen);		
		Bundle intentData = this.getIntent().getExtras();
		// Without this extra the screen stays in SMS mode, because inviteType starts at 1.
		if ((intentData!=null) && intentData.containsKey("intentType")){
			
			inviteType = intentData.getInt("intentType");
		}
		
        this.emailOrPhoneLabel = (TextView)findViewById(R.id.tvEmailOrPhone);
        contactNameField = (EditText)this.findViewById(R.id.etContactName);
        emailOrPhoneField = (EditText)this.findViewById(R.id.etEmailOrPhone);
        searchButton = (ImageView)this.findViewById(R.id.ivBtnSearch);
        sendButton = (Button)this.findViewById(R.id.btnSendText);
        
        this.sendButton.setOnClickListener(this.sendClickListener);
        
		// Labels, values and descriptions come from three parallel arrays. The listener maps the
		// chosen position back into the values array, and a position past its end clears profile.
		Spinner mProfileSpinner = (Spinner)findViewById(R.id.spContactProfile);
		if (mProfileSpinner != null) {
			ProfileSpinnerAdapter ageAdapter = new ProfileSpinnerAdapter(context, true, R.layout.spinner_item_invite, R.layout.spinner_item_invite_w_desc);
			ageAdapter.setLabels(Arrays.asList(getResources().getStringArray(R.array.childAgeWhitoutSelectArray)));
			ageAdapter.setValues(Arrays.asList(getResources().getStringArray(R.array.childAgeValuesWhitoutSelectArray)));
			ageAdapter.setDescriptions(Arrays.asList(getResources().getStringArray(R.array.childAgeDescWhitoutSelectArray)));
			mProfileSpinner.setAdapter(ageAdapter);
			mProfileSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					String[] values = getResources().getStringArray(R.array.childAgeValuesWhitoutSelectArray);
					profile = position < values.length ? values[position] : null;
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
					profile = null;
				}
			});
		}
		
        // Loads settings here so that getDeviceCode and saveInvitedContact can read the device id
        // later.
        this.prefs = SettingsStoreFactory.create(context);
        this.deviceId = prefs.getValue("deviceId");
        this.deviceStore = DeviceManager.getInstance(context);
        this.device = this.deviceStore.getDevice(this.deviceId);
        if (inviteType == 0){ //this is email
            if (this.emailOrPhoneLabel != null) {
            	emailOrPhoneLabel.setText(context.getString(R.string.email_label));
            }
            if (this.contactNameField != null) {
            	contactNameField.setFocusableInTouchMode(true);
            }
            if (this.emailOrPhoneField != null) {
	            TextView emailOrPhoneField = this.emailOrPhoneField;
	            emailOrPhoneField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            }
            // In email mode the search icon opens the contact picker with type 41.
            if (this.searchButton != null) {
	            this.searchButton.setOnClickListener(new View.OnClickListener() {
	            	@Override
	            	public void onClick(View v) {
	            		openContactPicker(41);
	            	}
	            });
            }
        } else { //this is phoneNumber

            if (this.emailOrPhoneLabel != null) {
            	emailOrPhoneLabel.setText(context.getString(R.string.phone_number_label));
            }
            if (this.emailOrPhoneField != null) {
                emailOrPhoneField.setInputType(InputType.TYPE_CLASS_PHONE);
            }
            if (this.contactNameField != null) {
            	contactNameField.setFocusable(true);
            }
            // In phone mode the search icon opens the contact picker with type 40.
            if (this.searchButton != null) {
	            this.searchButton.setOnClickListener(new View.OnClickListener() {
	            	@Override
	            	public void onClick(View v) {
	            		openContactPicker(40);
	            	}
	            });
            }        	
        }
	}
	
	@Override
	public void onResume() {
		super.onResume();
		ZmApplication.activityResumed();
	}

	@Override
	public void onPause() {
		super.onPause();
		ZmApplication.activityPaused();
	}
    
	/**
	 * The analytics session runs from onStart to onStop, and the open event is logged on every
	 * start.
	 */
	@Override
	public void onStart() {
		super.onStart();
		AnalyticsTracker.startSession(activity);
        AnalyticsTracker.logEvent("open", "sendInvite_actSelf");			
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
		AnalyticsTracker.endSession();
	}
	
	/**
	 * Shows an alert that cannot be cancelled, with an OK button that only closes it. With isRetry
	 * it also gets a resend button, which calls the send listener with a null view. sendInvite
	 * ignores the view, so the current field values are submitted again.
	 */
	public final void showAlert(int messageId, boolean isRetry) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
		builder.setTitle(R.string.contact_invitation);
		builder.setMessage(messageId);
		builder.setCancelable(false);
		builder.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		if (isRetry) {
			builder.setPositiveButton(R.string.resend, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					SendInviteScreen.this.sendClickListener.onClick(null);
				}
			});
		}
		builder.show();
		return;
	}	
	
	/**
	 * Builds the text from three string resources, filled with the contact name, the device code
	 * and the invite code. OK finishes the activity. The call button appears only when the
	 * contact's phone has at least four characters, and it opens the dialer without placing the
	 * call.
	 */
	public final void showInvitationSentDialog(String urlInviteParams, String codeZm) {
		String displayedText = this.context.getString(R.string.popup_invitation_sent).replace("|name|", this.selectedContact.name) + this.context.getString(R.string.popup_invitation_info).replace("|invitation_number|", urlInviteParams).replace("|invitation_code|", codeZm) + this.context.getString(R.string.popup_invitation_call_desc);
		AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
		builder.setCancelable(false);
		builder.setTitle(R.string.contact_invitation);
		builder.setMessage(displayedText);
		builder.setCancelable(false);
		builder.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				SendInviteScreen.this.finish();
			}
		});
		if (selectedContact.phone != null && selectedContact.phone.length() >= 4) {
			builder.setPositiveButton(this.context.getString(R.string.call).toUpperCase(), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + SendInviteScreen.this.selectedContact.phone)));
				}
			});
		}
		builder.show();
		return;
	}	
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode 0 is RESULT_CANCELED, so a cancelled picker changes nothing. Only the first
        // returned contact is used: it is copied into a new ContactsSelected, and the field that
        // matches the current mode is filled.
        if (resultCode != 0 && requestCode == 100) {
            try {
                Bundle bundle = data.getExtras();
                ArrayList<ContactsSelected> selectedContactList = bundle.getParcelableArrayList("contacts");
                if (selectedContactList != null && selectedContactList.size() > 0){
                    selectedContact = new ContactsSelected(selectedContactList.get(0).id, 
                            selectedContactList.get(0).name,
                            selectedContactList.get(0).phone,
                            selectedContactList.get(0).email,
                            selectedContactList.get(0).profile);
                    
                    if (this.contactNameField != null) {
                        this.contactNameField.setText(selectedContactList.get(0).name);
                    }
                    if (this.inviteType == 0) {
                        if (this.emailOrPhoneField != null) {
                            this.emailOrPhoneField.setText(selectedContactList.get(0).email);
                        }
                    } else if (this.emailOrPhoneField != null) {
                        this.emailOrPhoneField.setText(selectedContactList.get(0).phone);
                    }
                }
            } catch (Exception e){
                showAlert(R.string.error_choose_contact, false);
                getClass().getName();
            }
        }
    }    
}

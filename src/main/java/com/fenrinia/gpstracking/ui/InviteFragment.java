/*
 * Collects a name and phone number for an invitation, lets the user pick an adult (1) or child (2)
 * invite, and sends it through PhoneInviter. Every edit of the number field goes through a
 * TextWatcher that reformats the digits with an AsYouTypeFormatter for the selected country and
 * stores the parsed result in phoneNumber. The send listener checks that result, formats it as
 * E.164 and warns if a family device already uses it. The chosen country is shared with
 * CountryPickerActivity through its static selectedCountry field. Contact and country picks come
 * back to onActivityResult under request codes 1 and 2.
 */
package com.fenrinia.gpstracking.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.i18n.phonenumbers.AsYouTypeFormatter;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.brarinix.fenrinia.api.account.PhoneInviter.InviteListener;
import com.brarinix.fenrinia.api.account.PhoneInviter;
import com.brarinix.fenrinia.api.agenda.Device;
import com.brarinix.fenrinia.api.locator.DeviceManager;
import com.brarinix.fenrinia.api.permissions.PermissionHelper;
import com.brarinix.fenrinia.api.util.Logger;
import com.brarinix.fenrinia.api.util.UserProfiles;
import com.fenrinia.gpstracking.R;
import com.fenrinia.gpstracking.app.ScreenNames;
import com.fenrinia.gpstracking.app.ZmFragment;
import com.fenrinia.gpstracking.general.AppUtils;
import com.fenrinia.gpstracking.general.ZmApplication;
import com.fenrinia.gpstracking.notification.InviteNotifier;
import com.fenrinia.gpstracking.ui.analytics.AnalyticsTracker;
import com.fenrinia.gpstracking.ui.countrypicker.Country;
import com.fenrinia.gpstracking.ui.countrypicker.CountryCodes;

import java.util.Locale;

/**
 * Overrides getScreenName from ZmFragment, and casts the host activity to Main in several places,
 * so it must be hosted by a Main.
 */
public class InviteFragment extends ZmFragment {
	
	/**
	 * Holds the same host activity as the activity field, kept as a Context; both are set in
	 * onCreateView and read later by the listeners and callbacks.
	 */
	private Context context;
	private FragmentActivity activity;
	private ZmApplication app;
	/**
	 * The current device from DeviceManager; its name is the sender name and fills the
	 * |deviceName| placeholder of the SMS text.
	 */
	private Device familyService;	
	private View rootView;
	private EditText nameInput;
	private EditText phoneInput;
	private EditText phoneCodeInput;
	private Button sendButton;
	private RelativeLayout contactButtonLayout;
	
	private RelativeLayout adultInviteLayout;
	private RelativeLayout childInviteLayout;
	
	private TextView adultInviteText;
	private TextView childInviteText;
	
	private ImageView adultCheck;
	private ImageView childCheck;
	private LinearLayout inviteTypeLayout;
	private ImageView nameIcon;
	private ImageView numberIcon;
	private ImageView arrowIcon;
	
	/**
	 * Null until the locale gives a known dial code, the picker returns one, or a contact number
	 * is parsed. Send is refused while it is null, and formatPhoneNumber then clears the code
	 * field and phoneNumber.
	 */
	private Country selectedCountry = null;
	
	/**
	 * Built for the selected country's ISO code and rebuilt whenever that country changes; it is
	 * reused across edits and cleared after each pass.
	 */
	private AsYouTypeFormatter asYouTypeFormatter;
	/**
	 * Re-entry guard, because the setText inside afterTextChanged fires the same watcher again.
	 */
	boolean updatingPhone = false;
	
	/**
	 * Captured by the send click and read later by smsCallback for the sent notification, together
	 * with formattedNumber.
	 */
	private String inviteName;
	private String formattedNumber;
	
	/**
	 * Last parsed number from the phone field or a picked contact; null means nothing could be
	 * parsed, and send then returns without feedback.
	 */
	Phonenumber.PhoneNumber phoneNumber;
	
	PhoneNumberUtil phoneUtil;
	
	private int inviteType = 2; // 1 => Adult WF, 2 => Child
	
	/**
	 * Non-cancelable dialog shown while an invite is sent; only dismissProgressDialog closes it,
	 * from either callback branch.
	 */
	protected AlertDialog progressDialog;

	/**
	 * Inflates the layout, wires all listeners and seeds the country from the device locale before
	 * any input arrives.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.sharing_invite_fragment, container, false);

		context = getActivity();
		activity = getActivity();
		app = (ZmApplication) getActivity().getApplicationContext();
		familyService = DeviceManager.getInstance(context).getDevice();
		
		phoneUtil = PhoneNumberUtil.getInstance();
		
		nameInput = (EditText) rootView.findViewById(R.id.etName);
		phoneInput = (EditText) rootView.findViewById(R.id.etPhoneNumber);
		phoneCodeInput = (EditText) rootView.findViewById(R.id.etPhoneCode);
		
		phoneCodeInput.setOnClickListener(countryClickListener);
		
		// Locale country is a two-letter ISO code such as "DE", or empty. If CountryCodes has no
		// dial code for it, no country is preset, the code field stays empty and typing is not
		// formatted.
		String countryIso = Locale.getDefault().getCountry();
		String dialCode = CountryCodes.getDialCode(countryIso);
		
		if (dialCode != null) {
			
			Country country = new Country();
			country.dialCode = dialCode;
			country.countryCode = countryIso;
			country.name = new Locale("", countryIso).getDisplayCountry();
			
			selectedCountry = country;
			// Keeps the static field on CountryPickerActivity in step with this fragment's choice.
			CountryPickerActivity.selectedCountry = country;
			phoneCodeInput.setText("+"+selectedCountry.dialCode);

			// The formatter only exists when a country is set; formatPhoneNumber returns before
			// touching it when selectedCountry is null, which keeps the two in step.
			asYouTypeFormatter = PhoneNumberUtil.getInstance().getAsYouTypeFormatter(selectedCountry.countryCode);
		}
		
		// Attached only to the number field; the code field is filled by code and opens the picker
		// on click.
		phoneInput.addTextChangedListener(phoneTextWatcher);
		
		sendButton = (Button) rootView.findViewById(R.id.btnSendInvitation);
		sendButton.setOnClickListener(sendClickListener);

		contactButtonLayout = (RelativeLayout) rootView.findViewById(R.id.btnSelectContact);
		contactButtonLayout.setOnClickListener(contactsClickListener);
		
		adultInviteLayout = (RelativeLayout) rootView.findViewById(R.id.rlAdultInvite);
		childInviteLayout = (RelativeLayout) rootView.findViewById(R.id.rlChildInvite);
		
		adultInviteText = (TextView) rootView.findViewById(R.id.tvAdultInvite);
		childInviteText = (TextView) rootView.findViewById(R.id.tvChildInvite);
		
		adultCheck = (ImageView) rootView.findViewById(R.id.ivCheckAdultInvite);
		childCheck = (ImageView) rootView.findViewById(R.id.ivCheckChildInvite);
		
		adultInviteLayout.setOnClickListener(inviteTypeClickListener);
		childInviteLayout.setOnClickListener(inviteTypeClickListener);
		
		adultCheck.setColorFilter(ContextCompat.getColor(context, R.color.invite_dark_gray));
		childCheck.setColorFilter(ContextCompat.getColor(context, R.color.invite_dark_gray));
		
		nameIcon = (ImageView) rootView.findViewById(R.id.ivProfileName);
		numberIcon = (ImageView) rootView.findViewById(R.id.ivProfileNumber);
		arrowIcon = (ImageView) rootView.findViewById(R.id.ivArrow);
		
		nameIcon.setColorFilter(ContextCompat.getColor(context, R.color.invite_light_gray));
		numberIcon.setColorFilter(ContextCompat.getColor(context, R.color.invite_light_gray));
		arrowIcon.setColorFilter(ContextCompat.getColor(context, R.color.invite_light_gray));

		inviteTypeLayout = (LinearLayout) rootView.findViewById(R.id.llInviteType);

		if (Build.VERSION.SDK_INT < 21) {
			// Older platforms get a small padding around the invite type selector
			int padding = AppUtils.dpToPx(1, context);

			inviteTypeLayout.setPadding(padding, padding, padding, padding);
		}

		// Starts with the child invite selected, matching the field's default, and applies the
		// colors and backgrounds that the field value alone does not set.
		setInviteType(2);
		
		return rootView;
	}
	
	/**
	 * Both segments share this listener, which maps the tapped view id to invite type 1 or 2.
	 */
	OnClickListener inviteTypeClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			switch (v.getId()) {
			case R.id.rlAdultInvite:
				setInviteType(1);
				break;
			case R.id.rlChildInvite:
				setInviteType(2);
				break;

			default:
				break;
			}
			
		}
	};
	
	
	
	@Override
	public String getScreenName() {
		 // Looks the name up by this class's fully qualified name.
		 return ScreenNames.screenNames.get(InviteFragment.class.getName());
	}
	
	
	
	/**
	 * Fires when a transaction shows or hides the fragment. On showing it repeats the steps
	 * onResume takes: location state, toolbar refresh and title, analytics event and a delayed
	 * keyboard hide.
	 */
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		
		if (!hidden) {
			
			// Same state value that onResume sets; both paths must stay in step.
			app.setLocationState(16);
			((Main)activity).getToolbarFactory().getToolbar().refresh();
			((Main)activity).updateToolbarTitle();
			
			AnalyticsTracker.logEvent("open", "invite_actSelf");
			
			// Posted with a 20 ms delay instead of run at once, so the keyboard hide happens on a
			// later turn of the main looper, after the work now queued.
			new Handler().postDelayed(new Runnable() {

				@Override
		        public void run() {
		        	hideKeyboard();
		        }
		    }, 20);
		}
		
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// The analytics session opens here and is closed in onStop, before super.onStop runs.
		AnalyticsTracker.startSession(getActivity());
	}

	@Override
	public void onStop() {
		AnalyticsTracker.endSession();
		super.onStop();
	}
	
	
	
	@Override
	public void onResume() {
		super.onResume();
		// Only a visible fragment logs the open event and changes the toolbar; a hidden one just
		// gets the keyboard hidden below.
		boolean visible = isVisible();
		
		if (visible) {
			AnalyticsTracker.logEvent("open", "invite_actSelf");
			
			app.setLocationState(16);
			((Main)activity).getToolbarFactory().getToolbar().refresh();
			((Main)activity).updateToolbarTitle();
			
			new Handler().postDelayed(new Runnable() {

				@Override
		        public void run() {
		        	hideKeyboard();
		        }
		    }, 20);
		}
		
		
		// Runs on every resume, visible or not, using the window token of this fragment's view.
		AppUtils.hideKeyboard(context, getView().getApplicationWindowToken());
	}
	
	/**
	 * Passed to PhoneInviter by both send paths; each outcome first closes the progress dialog.
	 */
	private InviteListener smsCallback = new InviteListener() {

		@Override
		public void onInviteSent() {
			
			dismissProgressDialog();
			
			// Type 1 picks the adult URL template, any other value the child one.
			String inviteUrl = inviteType == 1 ? context.getString(R.string.invite_url_redirect_by_token_wf) : context.getString(R.string.invite_url_redirect_by_token_child);
			// Any |uid| placeholder becomes the literal T, and the resulting URL fills
			// |invite_url| in the message text.
			inviteUrl = inviteUrl.replace("|uid|", "T");
			String textMessage =  context.getString(R.string.sharing_invite_message_no_family_code).replace("|invite_url|", inviteUrl);
						
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Subject Here");
			sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, textMessage); 
			// The chooser lets the user pick the app that delivers the text.
			activity.startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.share_screen_sharing_invitation)));

			
			InviteNotifier invite = new InviteNotifier(context);
			// Uses the name and E.164 number captured by the send click that started this invite.
			invite.notifyInvite("sent", inviteName, formattedNumber);
			
		}

		@Override
		public void onInviteFailed() {
			// Only a toast follows, and the inputs are left as they are, so the user can send
			// again.
			dismissProgressDialog();
			Toast.makeText(context, context.getString(R.string.sms_invite_not_sent), Toast.LENGTH_SHORT).show();
		}
		
	};
	
	
	OnClickListener sendClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			// Checks run in order: a non-empty name, a selected country, then a parsed number; any
			// failure returns silently.
			inviteName = nameInput.getText().toString();
			
			if (TextUtils.isEmpty(inviteName)) {
				return;
			}
			
			if (selectedCountry == null) {
				return;
			}
			
			if (phoneNumber == null) {
				return;
			}
			
			// Reset so a value left from an earlier send is never reused when this number is
			// invalid.
			formattedNumber = null;

			Boolean isValid = false;

			// A NullPointerException is treated as an invalid number and leads to the dialog at
			// the end.
			try {
				isValid = phoneUtil.isValidNumber(phoneNumber);
			} catch (NullPointerException e) {
				//isValid will be false if this exception is thrown
			}

			if (isValid) {
				
				// E.164 is a plus sign, the country code and the national number with no
				// separators, for example dial code 49 and national number 301234567 give
				// "+49301234567".
				formattedNumber = phoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.E164);

				
				boolean wantsToShare = false;

				// Is the number already used by a device of the family?
				for (Device device : DeviceManager.getInstance(context).getDevices()) {
					if (formattedNumber.equals(device.getPhoneNumber())) {
						wantsToShare = true;
						break;
					}
				}

				// A match asks for confirmation first; OK runs the same send steps as the else
				// branch, Cancel only closes the dialog. The return keeps the invalid-number
				// dialog below from showing.
				if(wantsToShare) {
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setMessage(context.getString(R.string.phone_input_already_in_family_message));
					builder.setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					builder.setPositiveButton(context.getText(R.string.ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							// This local shadows the phoneNumber field and holds the E.164 string.
							String phoneNumber = formattedNumber;

							// Type 1 invites with the ADMIN profile, any other value with CHILD.
							UserProfiles.Profile invitedPersonProfile = inviteType == 1? UserProfiles.Profile.ADMIN : UserProfiles.Profile.CHILD;

							String message = activity.getString(R.string.sending_invitation);
							LayoutInflater inflater = activity.getLayoutInflater();
							View view = inflater.inflate(R.layout.progress_dialog_with_text,null);

							ProgressBar pbDialogProgress = (ProgressBar) view.findViewById(R.id.pbDialogProgress);
							pbDialogProgress.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(activity, R.color.base_color_primary), PorterDuff.Mode.SRC_IN);
							TextView tvDialogMessage = (TextView) view.findViewById(R.id.tvDialogMessage);
							tvDialogMessage.setText(message);

							AlertDialog.Builder builder = new AlertDialog.Builder(activity);
							builder.setView(view);

							// Not cancelable by back press or an outside touch; it stays up until
							// smsCallback reports an outcome.
							progressDialog = builder.create();
							progressDialog.setCancelable(false);
							progressDialog.setCanceledOnTouchOutside(false);
							progressDialog.show();

							// The device name fills the |deviceName| placeholder.
							String smsMessage = getString(R.string.sms_login_invitation_found).replace("|deviceName|", familyService.getName());

							PhoneInviter.Builder inviteBuilder = new PhoneInviter.Builder(context);
							inviteBuilder.setFromName(familyService.getName());
							inviteBuilder.setMessage(smsMessage);
							inviteBuilder.setPhoneNumber(phoneNumber);
							inviteBuilder.setProfile(invitedPersonProfile);
							inviteBuilder.setListener(smsCallback);
							// The outcome is reported through smsCallback.
							inviteBuilder.build().sendInvite();
						}
					});

					builder.show();
					return;
					
				} else {
					// Same steps as the confirmed branch above; a change to one must be made in
					// the other.
					String phoneNumber = formattedNumber;

					UserProfiles.Profile invitedPersonProfile = inviteType == 1? UserProfiles.Profile.ADMIN : UserProfiles.Profile.CHILD;

					String message = activity.getString(R.string.sending_invitation);
					LayoutInflater inflater = activity.getLayoutInflater();
					View view = inflater.inflate(R.layout.progress_dialog_with_text,null);

					ProgressBar pbDialogProgress = (ProgressBar) view.findViewById(R.id.pbDialogProgress);
					pbDialogProgress.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(activity, R.color.base_color_primary), PorterDuff.Mode.SRC_IN);

					TextView tvDialogMessage = (TextView) view.findViewById(R.id.tvDialogMessage);
					tvDialogMessage.setText(message);

					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					builder.setView(view);

					progressDialog = builder.create();
					progressDialog.setCancelable(false);
					progressDialog.setCanceledOnTouchOutside(false);
					progressDialog.show();

					String smsMessage = getString(R.string.sms_login_invitation_found).replace("|deviceName|", familyService.getName());

					PhoneInviter.Builder inviteBuilder = new PhoneInviter.Builder(context);
					inviteBuilder.setFromName(familyService.getName());
					inviteBuilder.setMessage(smsMessage);
					inviteBuilder.setPhoneNumber(phoneNumber);
					inviteBuilder.setProfile(invitedPersonProfile);
					inviteBuilder.setListener(smsCallback);
					inviteBuilder.build().sendInvite();
					// Returning here keeps the invalid-number dialog from showing after a send.
					return;
				}
			}
			
			// Reached only when the number is not valid; selectedCountry is non-null here because
			// of the earlier check, and its name fills the message's format argument.
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(context.getString(R.string.phone_input_invalid_number_title));
			builder.setMessage(String.format(context.getString(R.string.phone_input_invalid_others_number_message), selectedCountry.name));
			builder.setNegativeButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			
			builder.show();
			
			
		}
	};
	
	OnClickListener contactsClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			
			// Without READ_CONTACTS the permission is requested and nothing else happens; a grant
			// handled under request code 5001 opens the picker then.
			if (!PermissionHelper.hasPermission(context, "android.permission.READ_CONTACTS")) {
				PermissionHelper.requestContactsPermissions(activity);
				return;
			}
			
			pickContact();
			
		}
	};
	
	/**
	 * Started on the activity with request code 1; case 1 of onActivityResult reads the picked
	 * contact.
	 */
	private void pickContact() {
		Intent contactPickIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
		activity.startActivityForResult(contactPickIntent, 1);
	}
	
	
	
	
	/**
	 * The selected side gets dark text, a light gray background and a visible check, the other
	 * side light text, a white background and no check. Values other than 1 or 2 are stored but
	 * change no view.
	 */
	private void setInviteType(int type) {
		inviteType = type;
		
		if (inviteType == 1) {
			adultInviteText.setTextColor(ContextCompat.getColor(context, R.color.invite_dark_gray));
			adultInviteLayout.setBackgroundResource(R.drawable.bg_light_gray_left_rounded);
			adultCheck.setVisibility(View.VISIBLE);
			
			childInviteText.setTextColor(ContextCompat.getColor(context, R.color.invite_light_gray));
			childInviteLayout.setBackgroundResource(R.drawable.bg_white_right_rounded);
			childCheck.setVisibility(View.GONE);
		} else if (inviteType == 2) {
			adultInviteText.setTextColor(ContextCompat.getColor(context, R.color.invite_light_gray));
			adultInviteLayout.setBackgroundResource(R.drawable.bg_white_left_rounded);
			adultCheck.setVisibility(View.GONE);
			
			childInviteText.setTextColor(ContextCompat.getColor(context, R.color.invite_dark_gray));
			childInviteLayout.setBackgroundResource(R.drawable.bg_light_gray_right_rounded);
			childCheck.setVisibility(View.VISIBLE);
		}
		
	}
	
	
	
	private void hideKeyboard() {
		if (activity != null && context != null) {
			// The token comes from the focused view, so with nothing focused there is no window to
			// hide the keyboard from.
			if (activity.getCurrentFocus() == null) {
				return;
			}
			
			InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		    imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
		}
	}

	    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    	super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    	// Empty arrays, as from a cancelled request, are ignored.
    	if(permissions == null || permissions.length <= 0 || grantResults == null || grantResults.length <= 0) {
    		return;
    	}

    	switch(requestCode) {
    	case 5001:
    		// Opens the picker once for each READ_CONTACTS entry that was granted.
    		for (int i = 0, length = permissions.length; i < length; i++) {
    			if(permissions[i].equalsIgnoreCase("android.permission.READ_CONTACTS") && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
    				pickContact();
    			}
    		}
    		break;
    	}

    }

	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		Logger.debug("RobinInvite", "onActivityResult("+requestCode+","+resultCode+")");
		
		// Code 1 is a picked contact, code 2 a picked country, and code 3 refreshes the toolbar
		// and navigates back.
		switch (requestCode) {
		case 1: // contact picked
			if (resultCode == Activity.RESULT_OK) { 
				Uri contactData = data.getData();
				// Cursor over the picked contact; only its first row is read.
				Cursor cursor =  activity.managedQuery(contactData, null, null, null, null);
				
				if (cursor.moveToFirst()) {

					String id = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts._ID));
					String contactNumber = null;
					
					String hasNumber = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
					// "1" means the contact has at least one number; only the first phone row of
					// that contact is taken. Otherwise contactNumber stays null.
					if (hasNumber.equalsIgnoreCase("1")) {
						Cursor phones = activity.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID +" = "+id, null, null);
						phones.moveToFirst();
						contactNumber = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
						phones.close();
					} 
					
					// The name is copied even if the contact has no number.
					String contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

					nameInput.setText(contactName);
					
					try {
						
						// With no country yet, the locale is tried again and its ISO code is the
						// default region for parsing; the region only matters for numbers without
						// a leading plus. A null or unparsable number ends in one of the catch
						// blocks below.
						if (selectedCountry == null) {
							
							String countryIso = Locale.getDefault().getCountry();
							String dialCode = CountryCodes.getDialCode(countryIso);
							
							if (dialCode != null) {
								Country country = new Country();
								country.dialCode = dialCode;
								country.countryCode = countryIso;
								country.name = new Locale("", countryIso).getDisplayCountry();
								
								selectedCountry = country;
								CountryPickerActivity.selectedCountry = country;
							}

							phoneNumber = phoneUtil.parse(contactNumber, countryIso);
							
						} else {
							phoneNumber = phoneUtil.parse(contactNumber, selectedCountry.countryCode);
						}						
						
						// A number of another country selects that country, so later edits are
						// read and formatted as its numbers.
						String numberRegion = phoneUtil.getRegionCodeForNumber(phoneNumber);
						// For example, with Germany selected, "+1 415 555 0100" resolves to region
						// "US", so the country becomes US with dial code "1" and a US formatter.
						if (numberRegion != null && (selectedCountry == null || !numberRegion.equals(selectedCountry.countryCode))) {
							selectedCountry = new Country();
							selectedCountry.dialCode = String.valueOf(phoneNumber.getCountryCode());
							selectedCountry.countryCode = numberRegion;
							selectedCountry.name = new Locale("", numberRegion).getDisplayCountry();
							CountryPickerActivity.selectedCountry = selectedCountry;
							asYouTypeFormatter = phoneUtil.getAsYouTypeFormatter(numberRegion);
						}

						// The code field shows the number's own country code, which the block
						// above also made the selected country when its region was known.
						phoneCodeInput.setText("+"+phoneNumber.getCountryCode());
						// Set the national number without triggering the as-you-type formatting
						phoneInput.removeTextChangedListener(phoneTextWatcher);
						// The national number is a long, so it appears as bare digits until the
						// next edit reformats it.
						phoneInput.setText(""+phoneNumber.getNationalNumber());
						phoneInput.addTextChangedListener(phoneTextWatcher);						
					} catch (NullPointerException e) {
						selectedCountry = null;						
						phoneNumber = null;
						
						phoneCodeInput.setText("");
						phoneInput.setText("");						
					} catch (NumberParseException e) {
						selectedCountry = null;						
						phoneNumber = null;
						
						phoneCodeInput.setText("");
						phoneInput.setText("");						
					}
					
				}
				
			}
			
			break;			
		case 2: // country selected
			if (resultCode == Activity.RESULT_OK) {
				
				// Reads the static field the picker left behind.
				selectedCountry = CountryPickerActivity.selectedCountry;
				
				if (selectedCountry != null) {
					phoneCodeInput.setText("+"+selectedCountry.dialCode);
				} else {
					phoneCodeInput.setText("");	
				}
				
				// The formatter is rebuilt for the new country. Setting the field to its own text
				// fires the watcher, so digits already typed are reformatted and parsed again for
				// that country.
				asYouTypeFormatter = PhoneNumberUtil.getInstance().getAsYouTypeFormatter(selectedCountry.countryCode);
				phoneInput.setText(phoneInput.getText());
				phoneInput.requestFocus();
				hideKeyboard();
				
				return;
			}
			
			break;
		// The toolbar is refreshed before Main navigates back.
		case 3:
			((Main)activity).getToolbarFactory().getToolbar().refresh();
			((Main)activity).navigateBack();
			break;
		default:
			break;
		}
		
	}
	
	
	private View.OnClickListener countryClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The current choice is pushed to the static field before launch, and the result comes
			// back under request code 2.
			CountryPickerActivity.selectedCountry = selectedCountry;
			Intent intent = new Intent(activity, CountryPickerActivity.class);
			activity.startActivityForResult(intent, 2);
		}
	};
	
	
	/**
	 * Only afterTextChanged acts; the other two callbacks are empty.
	 */
	private TextWatcher phoneTextWatcher = new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence arg0,int arg1, int arg2, int arg3) {
			}

			@Override
			public void beforeTextChanged(CharSequence phone, int arg1,int arg2,
					int arg3) {
			}

			@Override
			public void afterTextChanged(Editable number) {
				// Skips the nested call caused by setText below.
				if (!updatingPhone) {
				    updatingPhone = true;

				    // Counts digits, not characters, before the cursor in the text as edited, for
				    // example "415 5" with the cursor at the end gives 4.
				    int cursorPosition = phoneInput.getSelectionEnd();
			        int digitsBeforeCursor = 0;
			        String value = phoneInput.getText().toString();
			        for (int i = 0; i < cursorPosition && i < value.length(); i++) {
			            char c = value.charAt(i);
			            if (Character.isDigit(c)) {
			                digitsBeforeCursor++;
			            }
			        }
			        int oldLength = phoneInput.getText().length();
				    // Returns null when the field holds no digits, and setText(null) then leaves
				    // the field empty.
				    String formattedNumber = formatPhoneNumber(number.toString());

				    phoneInput.setText(formattedNumber);
				    
				    int newLength = phoneInput.getText().length();
				    int lengthDiff = newLength - oldLength;
				    // The typed digit is already counted in digitsBeforeCursor, so the cursor goes
				    // after the same number of digits however many separators were added.
				    int cursorSet = digitsBeforeCursor;
				    
				    // Put the cursor back behind the same number of digits
			        value = phoneInput.getText().toString();
			        // Walks the new text until cursorSet digits are passed, so i ends just after
			        // the last counted digit. For "(415) 5" and cursorSet 4 the walk stops at 7,
			        // the end; for cursorSet 0 it stays at 0.
			        int cursorAccumulator = 0;
			        int i;
			        for (i = 0; i < value.length() && cursorAccumulator < cursorSet; i++) {
			            char c = value.charAt(i);
			            if (Character.isDigit(c)) {
			            	cursorAccumulator++;
			            }
			        }

			        phoneInput.setSelection(i);
				    
				    // Cleared only after the text and selection are set, so those changes do not
				    // reformat again.
				    updatingPhone = false;
				  }
			}

		};
			
		/**
		 * Strips non-digits, replays them through the formatter and parses the result for the
		 * selected country. It returns the input unchanged when no country is set, and null when
		 * no digits remain.
		 */
		public String formatPhoneNumber(String phone) {
			
			if (selectedCountry == null) {
				phoneCodeInput.setText("");
				phoneNumber = null;
				return phone;
			}
			
			int x = 0;
			String formattedNumber = null;
			
			// For example, "(415) 555-01" becomes "41555501".
			phone = phone.replaceAll("\\D+","");
			phoneNumber = null;
			
			if (phone.length() > 0) {
				
				// The formatter is fed the whole digit string on every edit, and only its output
				// after the last digit is kept. With no digits the result is null and phoneNumber
				// stays null.
				for (x = 0; x < phone.length(); x++) {
					formattedNumber =  asYouTypeFormatter.inputDigit(phone.charAt(x));
				}
				
				// The formatter keeps every digit it is given, so it is cleared for the next call
				// to start from nothing.
				asYouTypeFormatter.clear();
				
				try {					
					// A successful parse does not mean the number is valid; the send click checks
					// that.
					phoneNumber = phoneUtil.parse(formattedNumber, selectedCountry.countryCode);					
				} catch (NumberParseException e) {
					phoneNumber = null;
					Logger.debug(getClass().getName(), "updateCountryFormattedNumber");
				}				
			}
			
			return formattedNumber;			
	 }
	
		
	/**
	 * Does nothing if no dialog was created or it is already closed.
	 */
	protected void dismissProgressDialog() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}
}

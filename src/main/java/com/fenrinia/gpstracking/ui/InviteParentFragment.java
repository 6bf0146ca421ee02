/*
 * Collects a name and a phone number and sends an admin invitation to that number, which the user
 * types, fills from a picked contact, or gets prefixed by a chosen country. Typing runs through
 * phoneNumberWatcher and formatPhoneNumber, which reformat the digits with libphonenumber's
 * AsYouTypeFormatter for selectedCountry and keep parsedNumber in step. Sending checks
 * parsedNumber, rejects numbers already among DeviceManager's devices, shows a progress dialog and
 * starts PhoneInviter. Its listener posts message 4 or 1 to handler, which opens the SMS composer
 * through smsInviteTask or reports failure through smsNotSentTask. The country is shared with
 * CountryPickerActivity through its static selectedCountry field, written before the picker opens
 * and read back in onActivityResult.
 */
package com.fenrinia.gpstracking.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.Telephony;
import androidx.fragment.app.FragmentActivity;
import androidx.core.content.ContextCompat;
import androidx.appcompat.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.i18n.phonenumbers.AsYouTypeFormatter;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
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
import com.fenrinia.gpstracking.ui.analytics.EventReporter;
import com.fenrinia.gpstracking.ui.countrypicker.Country;
import com.fenrinia.gpstracking.ui.countrypicker.CountryCodes;

import java.util.Locale;

/**
 * Must be hosted by Main, since the visibility hooks and the invite result cast the activity to
 * Main to refresh its menu, toolbar and home screen.
 */
public class InviteParentFragment extends ZmFragment {

    /**
     * Each showProgressDialog call replaces this reference; it is dismissed by smsNotSentTask, or
     * five seconds after smsInviteTask launches the composer.
     */
    protected AlertDialog progressDialog;
    PhoneNumberUtil phoneNumberUtil;
    /**
     * Set by formatPhoneNumber on every edit and by a contact pick; null while the field has no
     * digits, no country is selected or parsing failed, and then sending reports an invalid
     * number.
     */
    Phonenumber.PhoneNumber parsedNumber;
    /**
     * Request codes that onActivityResult uses to tell the contact picker, the country picker and
     * the SMS composer apart.
     */
    protected static final int REQUEST_PICK_CONTACT = 1;
    protected static final int REQUEST_PICK_COUNTRY = 2;
    protected static final int REQUEST_INVITE = 3;

    private View rootView;
    private EditText nameEdit;
    private EditText phoneNumberEdit;
    private EditText phoneCodeEdit;
    private RelativeLayout selectContactButton;
    private Button sendButton;
    private ImageView profileNameIcon;
    private ImageView profileNumberIcon;
    private ImageView arrowIcon;

    /**
     * Built for the current country's region code; formatPhoneNumber clears it after each use so
     * every call formats from the first digit.
     */
    private AsYouTypeFormatter formatter;
    /**
     * Mirrored into CountryPickerActivity.selectedCountry, the static field through which the
     * picker sees the current choice and returns the new one.
     */
    private Country selectedCountry = null;
    /**
     * Re-entry guard, because the watcher's own setText fires afterTextChanged again.
     */
    boolean formatting = false;

    /**
     * Both are kept after sending so smsInviteTask can pass them to InviteNotifier.
     */
    private String e164Number;
    private String inviteeName;
    private Context context;
    private FragmentActivity activity;
    private ZmApplication app;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.sharing_invite_parent_fragment, container, false);

        context = getActivity();
        activity = getActivity();
        // Requires the application object to be a ZmApplication.
        app = (ZmApplication) getActivity().getApplicationContext();
        phoneNumberUtil = PhoneNumberUtil.getInstance();

        nameEdit = (EditText) rootView.findViewById(R.id.etName);
        phoneNumberEdit = (EditText) rootView.findViewById(R.id.etPhoneNumber);
        phoneCodeEdit = (EditText) rootView.findViewById(R.id.etPhoneCode);
        phoneCodeEdit.setOnClickListener(countryPickerListener);

        // Starts from the device locale's country, for example "DE"; if CountryCodes has no dial
        // code for it, no country is set, the code field stays empty and formatter stays null
        // until a country is picked.
        String defaultCountry = Locale.getDefault().getCountry();
        String defaultPhoneCode = CountryCodes.getDialCode(defaultCountry);
        if (defaultPhoneCode != null) {
            Country userCountry = new Country();
            userCountry.dialCode = defaultPhoneCode;
            userCountry.countryCode = defaultCountry;
            // A Locale with only a country yields that country's name in the default language.
            userCountry.name = new Locale("", defaultCountry).getDisplayCountry();
            selectedCountry = userCountry;
            // Also published to the picker so it opens with this country marked.
            CountryPickerActivity.selectedCountry = userCountry;
            phoneCodeEdit.setText("+" + selectedCountry.dialCode);

            formatter = phoneNumberUtil.getAsYouTypeFormatter(selectedCountry.countryCode);
        }

        phoneNumberEdit.addTextChangedListener(phoneNumberWatcher);
        sendButton = (Button) rootView.findViewById(R.id.btnSendInvitation);
        sendButton.setOnClickListener(sendClickListener);
        selectContactButton = (RelativeLayout) rootView.findViewById(R.id.btnSelectContact);
        selectContactButton.setOnClickListener(selectContactListener);

        profileNameIcon = (ImageView) rootView.findViewById(R.id.ivProfileName);
        profileNumberIcon = (ImageView) rootView.findViewById(R.id.ivProfileNumber);
        arrowIcon = (ImageView) rootView.findViewById(R.id.ivArrow);

        profileNameIcon.setColorFilter(ContextCompat.getColor(context, R.color.invite_light_gray));
        profileNumberIcon.setColorFilter(ContextCompat.getColor(context, R.color.invite_light_gray));
        arrowIcon.setColorFilter(ContextCompat.getColor(context, R.color.invite_light_gray));

        return rootView;
    }

    @Override
    public final String getScreenName() {
        // The screen name comes from a shared map keyed by this class's full name.
        return ScreenNames.screenNames.get(InviteParentFragment.class.getName());
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            // Marks menu item 25 as selected, then refreshes the menu and toolbar so Main shows
            // this screen as current.
            app.setSelectedMenuItem(25);
            ((Main) activity).getNavigationManager().getMenu().refresh();
            ((Main) activity).updateToolbar();
            // Posted with a 20 ms delay so the keyboard is hidden after the current message
            // finishes rather than during the visibility change.
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    hideKeyboard();
                }
            }, 20);
        }
    }

    @Override
    public void onResume() {

        super.onResume();
        // Only a visible fragment updates the menu; a hidden one is handled later by
        // onHiddenChanged when it is shown.
        if (isVisible()) {
            app.setSelectedMenuItem(25);
            ((Main) activity).getNavigationManager().getMenu().refresh();
            ((Main) activity).updateToolbar();
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    hideKeyboard();
                }
            }, 20);
        }
        // Runs on every resume, visible or not, using the window token of the view created in
        // onCreateView.
        AppUtils.hideKeyboard(context, getView().getApplicationWindowToken());
    }

    View.OnClickListener sendClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // With an empty name the click does nothing at all, not even a message.
            final String nameText = nameEdit.getText().toString();

            if (!TextUtils.isEmpty(nameText)) {
                // Cleared first so a number from an earlier send is not reused when this one is
                // invalid.
                e164Number = null;
                Boolean validNumber = false;
                try {
                    validNumber = phoneNumberUtil.isValidNumber(parsedNumber);
                } catch (NullPointerException ex) {
                    // no number parsed yet
                }
                if (validNumber) {
                    // E.164 form is a plus sign, the country code and the national digits, for
                    // example "+4930123456".
                    e164Number = phoneNumberUtil.format(parsedNumber, PhoneNumberUtil.PhoneNumberFormat.E164);
                    boolean alreadyInFamily = false;
                    // Compares by exact string against every known device's number, so a device
                    // counts as a match only if its number is stored in the same E.164 form.
                    for (Device d : DeviceManager.getInstance(context).getDevices()) {
                        if (e164Number.equals(d.getPhoneNumber())) alreadyInFamily = true;
                    }
                    if (alreadyInFamily) {
                        AlertDialog.Builder alert = new AlertDialog.Builder(context);
                        alert.setMessage(context.getString(R.string.phone_input_already_in_family_message));
                        alert.setNegativeButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        alert.show();

                    } else {
                        // Copied into a final local so the posted runnable sees the number checked
                        // here.
                        final String number = e164Number;
                        final PhoneInviter.Builder sender = new PhoneInviter.Builder(context);
                        sender.setListener(inviteListener);

                        // Posted so the progress dialog is shown before the invitation is
                        // sent. The sender reports back through handler.
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                showProgressDialog(activity.getString(R.string.sending_invitation));

                                // The invitee name is kept for the notification once the invite
                                // is sent.
                                inviteeName = nameText;
                                sender.setPhoneNumber(number);
                                // The invitee is invited with the ADMIN profile, and the sender
                                // name is this device's own name.
                                sender.setProfile(UserProfiles.Profile.ADMIN);
                                sender.setFromName(DeviceManager.getInstance(context).getDevice().getName());
                                // The result arrives later through inviteListener, which turns it
                                // into a handler message.
                                sender.build().sendInvite();

                                // Records the send tap as an analytics event.
                                EventReporter.sendEvent(context,
                                        "invitation",
                                        "inviteMain",
                                        "tap",
                                        "send");
                            }
                        });
                    }
                } else {
                    AlertDialog.Builder alert = new AlertDialog.Builder(context);

                    alert.setTitle(context.getString(R.string.phone_input_invalid_number_title));
                    // The message names the selected country, or the locale's country when none is
                    // selected, since that is the region the number was parsed against.
                    alert.setMessage(String.format(context.getString(R.string.phone_input_invalid_others_number_message),
                            selectedCountry != null ? selectedCountry.name
                                    : new Locale("", Locale.getDefault().getCountry()).getDisplayCountry()));
                    alert.setNegativeButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    alert.show();
                }
            }
        }
    };

    View.OnClickListener selectContactListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Without READ_CONTACTS it only asks for the permission; onRequestPermissionsResult
            // opens the picker once the grant comes back under request code 5001.
            if (!PermissionHelper.hasPermission(context, android.Manifest.permission.READ_CONTACTS)) {
                PermissionHelper.requestReadContactsPermission(activity);
            } else {
                pickContact();
            }
        }
    };

    private void pickContact() {
        // ACTION_PICK on the contacts URI returns the chosen contact's URI to onActivityResult
        // under REQUEST_PICK_CONTACT.
        Intent contactPickerIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        startActivityForResult(contactPickerIntent, REQUEST_PICK_CONTACT);
    }

    private Runnable smsInviteTask = new Runnable() {
        public void run() {
            // The invite text is built by replacing the placeholders in two string resources, the
            // URL first and then the message that embeds it.
            String url = context.getString(R.string.invite_url_redirect_by_token_wf).replace("|uid|", "T");
            String shareMessage = context.getString(R.string.sharing_invite_message_no_family_code).replace("|invite_url|", url);

            // Uses the number parsed for the current send in international form, for example "+49
            // 30 123456", as the smsto recipient.
            String phone = phoneNumberUtil.format(parsedNumber, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
            // From KitKat on, SENDTO is aimed at the default SMS app when one is set and is
            // otherwise left to the system; older versions use VIEW with the MMS/SMS type.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                String defaultSmsPackageName = Telephony.Sms.getDefaultSmsPackage(context);

                Uri uri = Uri.parse("smsto:" + phone);
                Intent shareIntent = new Intent(Intent.ACTION_SENDTO, uri);
                shareIntent.putExtra("sms_body", shareMessage);
                if (defaultSmsPackageName != null)
                {
                    shareIntent.setPackage(defaultSmsPackageName);
                }

                // Whatever the composer returns, REQUEST_INVITE leads onActivityResult to refresh
                // the menu and go home.
                startActivityForResult(shareIntent, REQUEST_INVITE);

            } else {
                Intent shareIntent = new Intent(Intent.ACTION_VIEW);
                shareIntent.setDataAndType(Uri.parse("smsto:" + phone), "vnd.android-dir/mms-sms");
                shareIntent.putExtra("sms_body", shareMessage);
                startActivityForResult(shareIntent, REQUEST_INVITE);
            }
            // The invite is recorded as "sent" as soon as the composer is launched, before the
            // user sends the text.
            new InviteNotifier(context).notifyInvite("sent", inviteeName, e164Number);
            // The progress dialog stays up for five seconds after launching so it covers the
            // switch to the composer.
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
            }, 5000);
        }
    };

    /**
     * Run by handler when PhoneInviter reports failure: it closes the progress dialog and shows a
     * short toast.
     */
    private Runnable smsNotSentTask = new Runnable() {
        public void run() {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            Toast.makeText(context, context.getString(R.string.sms_invite_not_sent), Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Dispatches results from inviteListener. 1 runs smsNotSentTask, 4 runs smsInviteTask, and
     * any other code is ignored.
     */
    final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The codes match those posted by inviteListener below.
            switch (msg.what) {
                case 1:
                    smsNotSentTask.run();
                    break;
                case 4:
                    smsInviteTask.run();
                    break;
                default:
                    break;
            }
        }
    };

    /** Reports the outcome of PhoneInviter to handler: 4 when sent, 1 when it failed. */
    private final PhoneInviter.InviteListener inviteListener = new PhoneInviter.InviteListener() {
        @Override
        public void onInviteSent() {
            handler.sendEmptyMessage(4);
        }

        @Override
        public void onInviteFailed() {
            handler.sendEmptyMessage(1);
        }
    };

    private View.OnClickListener countryPickerListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Publishes the current country so the picker can show it; the picker writes its
            // choice back to the same static field.
            CountryPickerActivity.selectedCountry = selectedCountry;
            Intent countryPickerIntent = new Intent(activity, CountryPickerActivity.class);
            startActivityForResult(countryPickerIntent, REQUEST_PICK_COUNTRY);
        }
    };

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Empty arrays mean the request produced no answer, so nothing is done.
        if (permissions == null ||
                permissions.length <= 0 ||
                grantResults == null ||
                grantResults.length <= 0) {
            return;
        }
        switch (requestCode) {
            // Only code 5001 is handled; every granted READ_CONTACTS entry in the result opens the
            // contact picker.
            case 5001: {
                int length = permissions.length;
                for (int j = 0; j < length; j++) {
                    if (permissions[j].equalsIgnoreCase(android.Manifest.permission.READ_CONTACTS)) {
                        // grant
                        if (grantResults[j] == PackageManager.PERMISSION_GRANTED) {
                            pickContact();
                        }
                    }
                }
            }
            break;

            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);

        switch (reqCode) {
            case (REQUEST_PICK_CONTACT):
                if (resultCode == Activity.RESULT_OK) {
                    Uri contactData = data.getData();
                    // managedQuery ties this cursor to the activity's lifecycle, so it is not
                    // closed here, while the phones cursor below is closed explicitly.
                    Cursor c = activity.managedQuery(contactData, null, null, null, null);
                    String contactNumber = null;
                    if (c.moveToFirst()) {
                        String id = c.getString(c.getColumnIndexOrThrow(ContactsContract.Contacts._ID));
                        // HAS_PHONE_NUMBER is "1" when the contact has at least one number; only
                        // the first phone row found is used.
                        String hasPhone = c.getString(c.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
                        if (hasPhone.equalsIgnoreCase("1")) {
                            Cursor phones = activity.getContentResolver().query(
                                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{id}, null);
                            if (phones.moveToFirst()) {
                                // If the contact has no number, contactNumber stays null and
                                // parsing below fails into the catch, which clears the code and
                                // number fields.
                                contactNumber = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                            }
                            phones.close();
                        }
                        String contactName = c.getString(c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

                        String country;
                        // The name field is filled even when the number cannot be used.
                        nameEdit.setText(contactName);

                        try{
                            // Parsing uses the selected country as the default region, or the
                            // locale's country when none is selected; a number written with a
                            // leading plus keeps its own country.
                            if(selectedCountry == null){
                                country = Locale.getDefault().getCountry();
                                String defaultPhoneCode = CountryCodes.getDialCode(country);
                                if (defaultPhoneCode != null) {
                                    Country userCountry = new Country();
                                    userCountry.dialCode = defaultPhoneCode;
                                    userCountry.countryCode = country;
                                    userCountry.name = new Locale("", country).getDisplayCountry();
                                    selectedCountry = userCountry;
                                    CountryPickerActivity.selectedCountry = userCountry;
                                }
                                // If the locale country has no dial code, selectedCountry stays
                                // null but the number is still parsed against that country.
                                parsedNumber = phoneNumberUtil.parse(contactNumber, country);
                            }else{
                                parsedNumber = phoneNumberUtil.parse(contactNumber, selectedCountry.countryCode);
                            }

                            // The code field shows the parsed number's own prefix, and
                            // selectedCountry follows it when its region is known.
                            String region = phoneNumberUtil.getRegionCodeForNumber(parsedNumber);
                            // Example: with the US selected and a contact number "+49 30 123456",
                            // the region is "DE", so the selection becomes Germany with dial code
                            // "49".
                            if (region != null && (selectedCountry == null || !region.equals(selectedCountry.countryCode))) {
                                Country contactCountry = new Country();
                                contactCountry.dialCode = "" + parsedNumber.getCountryCode();
                                contactCountry.countryCode = region;
                                contactCountry.name = new Locale("", region).getDisplayCountry();
                                selectedCountry = contactCountry;
                                CountryPickerActivity.selectedCountry = contactCountry;
                            }
                            if (selectedCountry != null) {
                                formatter = phoneNumberUtil.getAsYouTypeFormatter(selectedCountry.countryCode);
                            }
                            // The code field shows the parsed number's own country code, whatever
                            // the selection is.
                            phoneCodeEdit.setText("+" + parsedNumber.getCountryCode());
                            // The watcher is detached so this setText does not reformat the field
                            // and replace the parsedNumber just taken from the contact.
                            phoneNumberEdit.removeTextChangedListener(phoneNumberWatcher);
                            // The national number is a long, so it shows as bare digits without
                            // separators, for example "30123456".
                            phoneNumberEdit.setText("" + parsedNumber.getNationalNumber());
                            phoneNumberEdit.addTextChangedListener(phoneNumberWatcher);
                        }catch(NumberParseException | NullPointerException ex){

                            // On any failure the country, the parsed number and both fields are
                            // reset together.
                            selectedCountry = null;
                            parsedNumber = null;
                            phoneCodeEdit.setText("");
                            phoneNumberEdit.setText("");
                        }
                    }
                }
                break;
            case (REQUEST_PICK_COUNTRY):
                if (resultCode == Activity.RESULT_OK) {
                    // The picker returns its choice through the shared static field, not through
                    // the result intent.
                    Country newCountry = CountryPickerActivity.selectedCountry;
                    selectedCountry = newCountry;
                    if (newCountry != null) {
                        phoneCodeEdit.setText("+" + newCountry.dialCode);
                        formatter = phoneNumberUtil.getAsYouTypeFormatter(newCountry.countryCode);
                    } else {
                        phoneCodeEdit.setText("");
                    }
                    // Setting the same text again fires the watcher, which reformats and reparses
                    // the digits for the new country.
                    phoneNumberEdit.setText(phoneNumberEdit.getText());
                    phoneNumberEdit.requestFocus();
                    hideKeyboard();
                }
                break;
            case (REQUEST_INVITE):
                ((Main) activity).getNavigationManager().getMenu().refresh();
                ((Main) activity).showHome();
                break;
        }
    }

    /**
     * Hides the soft keyboard of whichever view has focus.
     */
    private void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // nothing to hide when no view has focus
        View focused = activity.getCurrentFocus();
        if (focused == null)
            return;

        inputManager.hideSoftInputFromWindow(focused
                .getWindowToken(), 0);
    }

    /**
     * Reformats a number for selectedCountry and updates parsedNumber as a side effect; the
     * watcher shows the returned string in the field.
     */
    public final String formatPhoneNumber (String cur_MobileNumber){

        // Without a country nothing is formatted: the code field is cleared, parsedNumber becomes
        // null and the input is returned as it was.
        if (selectedCountry == null) {
            phoneCodeEdit.setText("");
            parsedNumber = null;
        } else {
            // Only digits are kept, so "030-123 456" becomes "030123456" before it is fed to the
            // formatter one digit at a time.
            String digits = cur_MobileNumber.replaceAll("\\D+", "");
            String _cur_MobileNumber = null;
            parsedNumber = null;
            // With no digits left the result stays null and parsedNumber stays null, which leaves
            // the field empty.
            if (digits.length() > 0) {
                for (int i = 0; i < digits.length(); i++) {
                    // The formatter returns the whole formatted text so far, so the value after
                    // the last digit is the full result.
                    _cur_MobileNumber = formatter.inputDigit(digits.charAt(i));
                }
                // Cleared so the next call formats from an empty state instead of appending to
                // these digits.
                formatter.clear();
                try {
                    // The formatted text is parsed against the country; on failure parsedNumber
                    // stays null and the error is logged.
                    parsedNumber = phoneNumberUtil.parse(_cur_MobileNumber, selectedCountry.countryCode);
                } catch (NumberParseException ne) {
                    parsedNumber = null;
                    Logger.error(getClass().getName(), "updateCountryFormattedNumber");
                }
            }
            cur_MobileNumber = _cur_MobileNumber;
        }
        return cur_MobileNumber;
    }

    private TextWatcher phoneNumberWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (!formatting) {
                formatting = true;

                // Number of digits before the cursor, used to place the cursor after reformatting.
                int cursorComplement;
                int curSelectionEnd = phoneNumberEdit.getSelectionEnd();
                // Example: text "030 12|3" with the cursor after "030 12" keeps the digits
                // "03012", so five digits lie before the cursor.
                String _text = phoneNumberEdit.getText().toString().substring(0, curSelectionEnd).replaceAll("\\D", "");

                cursorComplement = _text.length();
                int lengthBefore = phoneNumberEdit.getText().length();
                // This setText fires the watcher again, but with formatting set that call returns
                // at once.
                phoneNumberEdit.setText(formatPhoneNumber(s.toString()));
                int lengthDelta = phoneNumberEdit.getText().length() - lengthBefore;

                // place the cursor right after the same number of digits as before formatting
                String _text2 = phoneNumberEdit.getText().toString();
                int count = 0;
                int i = 0;
                // Walks the new text until as many digits have been passed as were before the
                // cursor; with five, i stops just after the fifth digit wherever separators moved
                // it, and with none it stays at 0.
                for (; i < _text2.length() && count < cursorComplement; i++) {
                    if (Character.isDigit(_text2.charAt(i))) count++;
                }
                phoneNumberEdit.setSelection(i);
                formatting = false;
            }
        }
    };

    /**
     * Shows a progress dialog using the message passed.
     */
    protected final void showProgressDialog(String message) {
        LayoutInflater li = activity.getLayoutInflater();
        View view = li.inflate(R.layout.progress_dialog_with_text, null);
        ProgressBar pb = (ProgressBar) view.findViewById(R.id.pbDialogProgress);
        // Tints the indeterminate spinner with the app's primary color.
        pb.getIndeterminateDrawable()
                .setColorFilter(ContextCompat.getColor(activity, R.color.base_color_primary), android.graphics.PorterDuff.Mode.SRC_IN);
        TextView dialogText = (TextView) view.findViewById(R.id.tvDialogMessage);
        dialogText.setText(message);

        AlertDialog.Builder alert = new AlertDialog.Builder(activity);
        alert.setView(view);

        progressDialog = alert.create();
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }
}

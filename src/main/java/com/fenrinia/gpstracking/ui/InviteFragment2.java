/*
 * Collects a contact name and a phone number, formats the number as it is typed, checks it, and
 * sends an invite through PhoneInviter. The country comes from the device locale, the country
 * picker or a picked contact's number, and is kept in selectedCountry together with a matching
 * phoneFormatter. The text watcher feeds every edit through formatNumber, which refreshes
 * parsedNumber, and the send listener reads only parsedNumber to decide whether the number is
 * valid. The contact and country pickers are started on the host activity with request codes 1 and
 * 2, and their results are handled in onActivityResult. The chosen country goes to and from the
 * picker through the static CountryPickerActivity.selectedCountry field.
 */
package com.fenrinia.gpstracking.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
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
import com.fenrinia.gpstracking.ui.countrypicker.Country;
import com.fenrinia.gpstracking.ui.countrypicker.CountryCodes;

import java.util.Locale;

public class InviteFragment2 extends ZmFragment {

    private Button sendButton;
    private RelativeLayout selectContactButton;
    private EditText nameInput;
    private EditText phoneInput;
    private EditText codeInput;
    private ImageView nameIcon;
    private ImageView numberIcon;
    private ImageView arrowIcon;
    /**
     * Holds the last parsed number. It is set to null when no country is selected, the field has
     * no digits, or a NumberParseException is thrown.
     */
    Phonenumber.PhoneNumber parsedNumber;
    private Context context;
    private Device session;
    private ZmApplication app;
    private View rootView;
    private FragmentActivity activity;
    protected AlertDialog progressDialog;
    private String inviteeName;
    private String pendingPhone;
    /**
     * Stays null when the locale has no known dial code, or after a picked contact's number fails
     * to parse; formatNumber then passes the text through unchanged and clears the code field.
     */
    private Country selectedCountry = null;
    PhoneNumberUtil phoneNumberUtil;
    /**
     * Re-entry guard for the text watcher: afterTextChanged calls setText, which fires the watcher
     * again.
     */
    boolean formattingInProgress = false;

    /**
     * Built for selectedCountry.countryCode. It holds the digits typed so far, so formatNumber
     * clears it after every use.
     */
    private AsYouTypeFormatter phoneFormatter;


    /**
     * Checks the name, then the number's validity, then whether the number is already used by a
     * device. Only after all three pass does it show a progress dialog and send the invite.
     */
    View.OnClickListener sendClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            inviteeName = nameInput.getText().toString();

            // An empty name ends the click with no message shown.
            if (TextUtils.isEmpty(inviteeName))
                return;

            // Cleared first so that a number from an earlier click is not carried over when the
            // current number is invalid.
            pendingPhone = null;
            Boolean validNumber = false;

            // If isValidNumber throws NullPointerException, validNumber stays false and the
            // invalid-number dialog below is shown.
            try {
                validNumber = phoneNumberUtil.isValidNumber(parsedNumber);
            } catch (NullPointerException e) {
                // no number has been parsed yet
            }

            if (validNumber) {
                // E.164 is "+" followed by the country code and the national number, for example
                // +12015550123, with no spaces or punctuation.
                pendingPhone = phoneNumberUtil.format(parsedNumber,
                        PhoneNumberUtil.PhoneNumberFormat.E164);

                boolean error = false;

                // This is an exact string comparison with each device's stored number, so only a
                // number stored in the same E.164 form counts as a duplicate.
                for (Device d : DeviceManager.getInstance(context).getDevices()) {
                    if (pendingPhone.equals(d.getPhoneNumber()))
                        error = true;
                }

                if (error) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(context);
                    alert.setMessage(context.getString(R.string.phone_input_already_in_family_message));
                    alert.setNegativeButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int i) {
                                    dialog.dismiss();
                                }
                            }
                    );

                    alert.show();
                } else {
                    final String phone = pendingPhone;

                    // Every invite sent from this screen uses the CHILD profile.
                    UserProfiles.Profile profile = UserProfiles.Profile.CHILD;

                    String progressMsg = activity.getString(R.string.sending_invitation);

                    LayoutInflater factory = activity.getLayoutInflater();
                    final View progressDialogView = factory.inflate(R.layout.progress_dialog_with_text, null);
                    ProgressBar pb = progressDialogView.findViewById(R.id.pbDialogProgress);

                    pb.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(activity, R.color.base_color_primary), PorterDuff.Mode.SRC_IN);

                    TextView messageText = progressDialogView.findViewById(R.id.tvDialogMessage);
                    messageText.setText(progressMsg);

                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setView(progressDialogView);
                    progressDialog = builder.create();
                    // The dialog cannot be cancelled by the user. Only dismissProgressDialog
                    // closes it, and inviteCallback calls that for both outcomes.
                    progressDialog.setCancelable(false);

                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.show();

                    // The |deviceName| placeholder in the message template is replaced with this
                    // device's name.
                    String message = getString(R.string.sms_login_invitation_found).replace("|deviceName|", session.getName());

                    PhoneInviter.Builder builder2 = new PhoneInviter.Builder(context);
                    builder2.setFromName(session.getName());
                    builder2.setMessage(message);
                    builder2.setPhoneNumber(phone);
                    builder2.setProfile(profile);
                    // PhoneInviter reports the outcome through inviteCallback, which closes the
                    // progress dialog opened above.
                    builder2.setListener(inviteCallback);
                    builder2.build().sendInvite();
                }


            } else {

                AlertDialog.Builder alert = new AlertDialog.Builder(context);
                alert.setTitle(context.getString(R.string.phone_input_invalid_number_title));
                // The message is formatted with the selected country's name, or with an empty
                // string when no country is set.
                alert.setMessage(String.format(context.getString(R.string.phone_input_invalid_others_number_message), selectedCountry != null ? selectedCountry.name : ""));

                alert.setNegativeButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        }
                );

                alert.show();
            }
        }
    };

    /**
     * Both outcomes close the progress dialog first. The success path also reads inviteeName and
     * pendingPhone as the last send click left them.
     */
    private InviteListener inviteCallback = new InviteListener() {

        @Override public final void onInviteSent() {
            dismissProgressDialog();

                // The |uid| placeholder of the link template is filled with a fixed value. The
                // resulting link is then put into the sharing text through |invite_url|.
                String inviteLink = context.getString(R.string.invite_url_redirect_by_token_child).replace("|uid|", "T");

                String message1 = context.getString(R.string.sharing_invite_message_no_family_code).replace("|invite_url|", inviteLink);

                // Lets the user also pass the invite link through any text-sharing app, on top of
                // the invite sent by PhoneInviter.
                Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Subject Here");
                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, message1);
                // Opens a chooser so the user can pick an app to send the text through.
                activity.startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.share_screen_sharing_invitation)));

                InviteNotifier notifier = new InviteNotifier(context);
                notifier.notifyInvite("sent", inviteeName, pendingPhone);
        }

        @Override public final void onInviteFailed() {
            dismissProgressDialog();
            // On failure only a toast is shown. The name and number fields keep their contents, so
            // the user can send again.
            Toast.makeText(context, context.getString(R.string.sms_invite_not_sent), Toast.LENGTH_SHORT)
                    .show();
        }

    };

    View.OnClickListener pickContactClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Without the permission, it asks for it, and onRequestPermissionsResult opens the
            // picker once the grant arrives. With the permission, the picker opens at once.
            if (!PermissionHelper.hasPermission(context, Manifest.permission.READ_CONTACTS)) {
                PermissionHelper.requestContactsPermissions(activity);
            } else {
                pickContact();
            }
        }
    };

    private View.OnClickListener pickCountryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Hands the current country to the picker through its static field. Case 2 of
            // onActivityResult reads the result back from the same field.
            CountryPickerActivity.selectedCountry = selectedCountry;
            Intent intent = new Intent(activity, CountryPickerActivity.class);
            activity.startActivityForResult(intent, 2);
        }
    };

    private TextWatcher phoneTextWatcher = new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        // Keeps the cursor in place by counting digits rather than characters. For example, "1234"
        // with the cursor after "3" gives count 3. If formatting turns it into "12 34", the loop
        // stops at index 4, which is just after the "3".
        public void afterTextChanged(Editable text) {
            if (!formattingInProgress) {
                formattingInProgress = true;
                int start = phoneInput.getSelectionEnd();
                // Only the digits to the left of the cursor are counted, so separators that
                // formatting adds or removes do not shift the position.
                int count = phoneInput.getText().toString().substring(0, start).replaceAll("\\D", "").length();

                int previousLength = phoneInput.getText().length();

                // When there are no digits, formatNumber returns null, and setText(null) leaves
                // the field empty.
                String formattedPhone = formatNumber(text.toString());
                // This setText fires the watcher again. Because formattingInProgress is still
                // true, the inner call does nothing.
                phoneInput.setText(formattedPhone);

                // When formatting adds two or more characters, the cursor moves one more digit to
                // the right. For example, the length going from 4 to 6 increments count.
                if (phoneInput.getText().length() - previousLength > 1)
                    count++;

                String currentText = phoneInput.getText().toString();
                int start2;

                // place the cursor after the same number of digits as before formatting
                for (start2 = 0; start2 < currentText.length() && count > 0; ++start2) {
                    if (Character.isDigit(currentText.charAt(start2)))
                        --count;
                }

                // The loop stops at the end of the text, so start2 never goes past it and
                // setSelection stays in range.
                phoneInput.setSelection(start2);
                formattingInProgress = false;

            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.sharing_invite_parent_fragment, container, false);

        // context and activity are the same activity object, stored under both types.
        this.context = getActivity();
        this.activity = getActivity();
        this.app = (ZmApplication) getActivity().getApplicationContext();
        this.session = DeviceManager.getInstance(context).getDevice();

        phoneNumberUtil = PhoneNumberUtil.getInstance();
        nameInput = rootView.findViewById(R.id.etName);
        phoneInput = rootView.findViewById(R.id.etPhoneNumber);
        codeInput = rootView.findViewById(R.id.etPhoneCode);
        codeInput.setOnClickListener(this.pickCountryClickListener);

        // The default country is taken from the locale's region. When CountryCodes has no dial
        // code for it, selectedCountry and phoneFormatter are left unset until a country is
        // picked.
        String provCountryCode = Locale.getDefault().getCountry();
        String defCountryCode = CountryCodes.getDialCode(provCountryCode);

        if (defCountryCode != null) {
            selectedCountry = new Country();
            selectedCountry.dialCode = defCountryCode;
            selectedCountry.countryCode = provCountryCode;
            // A Locale built from a region alone gives that country's name in the default locale's
            // language.
            Locale l = new Locale("", provCountryCode);
            String providerCountryName = l.getDisplayCountry();
            selectedCountry.name = providerCountryName;

            // Written to the picker's static field so that the field matches the country shown in
            // the code input.
            CountryPickerActivity.selectedCountry = selectedCountry;

            codeInput.setText("+" + selectedCountry.dialCode);
            phoneFormatter = PhoneNumberUtil.getInstance().getAsYouTypeFormatter(selectedCountry.countryCode);
        }

        phoneInput.addTextChangedListener(phoneTextWatcher);

        sendButton = rootView.findViewById(R.id.btnSendInvitation);
        sendButton.setOnClickListener(sendClickListener);

        selectContactButton = rootView.findViewById(R.id.btnSelectContact);
        selectContactButton.setOnClickListener(pickContactClickListener);
        nameIcon = rootView.findViewById(R.id.ivProfileName);
        numberIcon = rootView.findViewById(R.id.ivProfileNumber);
        arrowIcon = rootView.findViewById(R.id.ivArrow);

        nameIcon.setColorFilter(ContextCompat.getColor(context, R.color.invite_light_gray));
        numberIcon.setColorFilter(ContextCompat.getColor(context, R.color.invite_light_gray));
        arrowIcon.setColorFilter(ContextCompat.getColor(context, R.color.invite_light_gray));

        return this.rootView;
    }

    @Override
    public String getScreenName() { return ScreenNames.screenNames.get(InviteFragment2.class.getName()); }

    @Override
    public void onHiddenChanged(boolean isFragmentVisible_) {
        super.onHiddenChanged(isFragmentVisible_);
        if (!isFragmentVisible_) {
            // onHiddenChanged passes true when the fragment becomes hidden, so this block runs
            // when the fragment is shown again.
            app.setLocationState(25);
            ((Main) activity).getToolbarFactory().getToolbar().reset();
            ((Main) activity).updateToolbarTitle();

            // The handler uses the current thread's looper. hideKeyboard therefore runs 20 ms
            // later, after this callback has returned.
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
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
        // The toolbar reset and the delayed keyboard hide run only when the fragment is visible.
        // The direct hide below runs on every resume.
        if (isVisible()) {
            app.setLocationState(25);
            ((Main) activity).getToolbarFactory().getToolbar().reset();
            ((Main) activity).updateToolbarTitle();

            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    hideKeyboard();
                }
            }, 20);
        }
        AppUtils.hideKeyboard(context, getView().getApplicationWindowToken());
    }

    private void pickContact() {
        Intent intent = new Intent(Intent.ACTION_PICK,
                ContactsContract.Contacts.CONTENT_URI);
        // Request code 1 is handled by case 1 of onActivityResult.
        activity.startActivityForResult(intent, 1);
    }

    private void hideKeyboard() {

        // Returns early when the view has not been created yet, because onCreateView sets both
        // fields.
        if (activity == null || context == null)
            return;

        InputMethodManager inputManager = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);

        View focusedView = this.activity.getCurrentFocus();
        if (focusedView != null)
            inputManager.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only results for request code 5001 with non-empty arrays are handled. The picker opens
        // once for each READ_CONTACTS entry that was granted.
        if (permissions != null && permissions.length > 0 && grantResults != null && grantResults.length > 0 && requestCode == 5001) {

            for (int i = 0, len = permissions.length; i < len; i++) {

                if (permissions[i].equalsIgnoreCase(Manifest.permission.READ_CONTACTS)) {

                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        pickContact();
                    }
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // Resets the toolbar and navigates back, whatever the result code is.
            case (3): {
                ((Main) activity).getToolbarFactory().getToolbar().reset();
                ((Main) activity).navigateBack();
                break;
            }

            case (1): {
                // Only a successful pick is handled. Cancelling leaves the fields as they were.
                if (resultCode == Activity.RESULT_OK) {
                    Uri contactData = data.getData();

                    @SuppressWarnings("deprecation")
                    Cursor c = activity.managedQuery(contactData, null, null, null,
                            null);

                    String numberStr = null;

                    // Reads only the first row of the picked contact.
                    if (c.moveToFirst()) {
                        String id = c.getString(
                                c.getColumnIndexOrThrow(ContactsContract.Contacts._ID));

                        String hasPhone =
                                c.getString(
                                        c.getColumnIndex(
                                                ContactsContract.Contacts.HAS_PHONE_NUMBER));


                        // When the contact has no phone number, numberStr stays null. The parse
                        // below then throws, and the catch clears the fields.
                        if (hasPhone.equalsIgnoreCase("1")) {
                            // Queries every phone row of the contact and uses the first one.
                            Cursor phones = activity.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + id, null, null);

                            phones.moveToFirst();
                            numberStr = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                            phones.close();
                        }

                        // The name is filled in even when the number later fails to parse.
                        String name = c.getString(c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

                        nameInput.setText(name);

                        try {
                            // Falls back to the locale's country, as onCreateView does. Even when
                            // that country has no dial code, the number is still parsed with the
                            // locale's region.
                            if (selectedCountry == null) {
                                String provCountryCode = Locale.getDefault().getCountry();
                                String defCountryCode = CountryCodes.getDialCode(provCountryCode);

                                if (defCountryCode != null) {
                                    selectedCountry = new Country();
                                    selectedCountry.dialCode = defCountryCode;
                                    selectedCountry.countryCode = provCountryCode;
                                    Locale l = new Locale("", provCountryCode);
                                    String providerCountryName = l.getDisplayCountry();
                                    selectedCountry.name = providerCountryName;

                                    CountryPickerActivity.selectedCountry = selectedCountry;
                                }

                                // The default region is used only for numbers written without a
                                // leading "+".
                                parsedNumber = phoneNumberUtil.parse(numberStr,
                                        provCountryCode);
                            } else
                                parsedNumber = phoneNumberUtil.parse(numberStr,
                                        selectedCountry.countryCode);

                            // A number of another country selects that country, so later edits
                            // are read and formatted as its numbers.
                            String numberRegion = phoneNumberUtil.getRegionCodeForNumber(parsedNumber);
                            // When the number belongs to a different region than the one selected,
                            // that region becomes the selected country and gets its own formatter.
                            if (numberRegion != null && (selectedCountry == null || !numberRegion.equals(selectedCountry.countryCode))) {
                                selectedCountry = new Country();
                                // The dial code is the number's country calling code as text, for
                                // example "44" for a number parsed from "+44 20 7946 0000".
                                selectedCountry.dialCode = String.valueOf(parsedNumber.getCountryCode());
                                selectedCountry.countryCode = numberRegion;
                                selectedCountry.name = new Locale("", numberRegion).getDisplayCountry();
                                CountryPickerActivity.selectedCountry = selectedCountry;
                                phoneFormatter = phoneNumberUtil.getAsYouTypeFormatter(numberRegion);
                            }

                            // The watcher is detached while the national number is written. This
                            // keeps formatNumber from running, so parsedNumber stays as the parse
                            // produced it. getNationalNumber is a long, so the field gets bare
                            // digits, for example 2079460000.
                            codeInput.setText("+" + parsedNumber.getCountryCode());
                            phoneInput.removeTextChangedListener(phoneTextWatcher);
                            phoneInput.setText("" + parsedNumber.getNationalNumber());
                            phoneInput.addTextChangedListener(phoneTextWatcher);
                        } catch (NumberParseException | NullPointerException e) {
                            // Clears the country, the parsed number and both fields. Setting the
                            // phone text fires the watcher, which takes formatNumber's no-country
                            // path and returns "".
                            selectedCountry = null;
                            parsedNumber = null;

                            codeInput.setText("");
                            phoneInput.setText("");
                        }

                    }
                }
                break;
            }

            case (2): {


                if (resultCode == Activity.RESULT_OK) {
                    // The picker leaves its choice in the same static field that
                    // pickCountryClickListener wrote to.
                    Country c = CountryPickerActivity.selectedCountry;
                    selectedCountry = c;

                    if (selectedCountry != null) {
                        codeInput.setText("+" + selectedCountry.dialCode);
                    } else {
                        codeInput.setText("");
                    }

                    // Builds a new formatter for the chosen country, replacing the previous one.
                    phoneFormatter = PhoneNumberUtil.getInstance().getAsYouTypeFormatter(c.countryCode);

                    // Writing back the same text fires the watcher. The existing digits are then
                    // reformatted for the new country and parsedNumber is recomputed.
                    phoneInput.setText(phoneInput.getText());
                    phoneInput.requestFocus();

                    hideKeyboard();
                }


                break;

            }

        }
    }

    /**
     * Returns the formatted digits and updates parsedNumber for the selected country. With no
     * country it clears the code field and parsedNumber and returns the input unchanged. With no
     * digits it returns null and clears parsedNumber.
     */
    public String formatNumber(String input) {
        if (selectedCountry == null) {
            codeInput.setText("");
            parsedNumber = null;
            return input;
        }

        // Every non-digit is stripped, including a leading "+", and the remaining digits are fed
        // in one at a time.
        String onlyDigits = input.replaceAll("\\D+", "");
        String finalNumber = null;

        if (onlyDigits.length() > 0) {
            for (int i = 0; i < onlyDigits.length(); i++) {
                // Each call returns the whole text formatted so far, so finalNumber ends as the
                // formatting of every digit.
                finalNumber = phoneFormatter.inputDigit(onlyDigits.charAt(i));
            }
            // Clears the formatter's digits so the next call starts from an empty number.
            phoneFormatter.clear();

            try {
                // The formatted text is parsed in the selected region, which fills parsedNumber
                // for the send check.
                parsedNumber = phoneNumberUtil.parse(finalNumber, selectedCountry.countryCode);
            } catch (NumberParseException e) {

                parsedNumber = null;
                Logger.error(getClass().getName(), "updateCountryFormattedNumber");
            }
        } else {
            parsedNumber = null;
        }

        return finalNumber;
    }

    protected void dismissProgressDialog() {
        // Does nothing when no dialog has been created yet or the dialog is no longer showing.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}

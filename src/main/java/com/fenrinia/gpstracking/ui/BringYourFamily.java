/*
 * Collects a name, a country dialing code and a phone number, lets the user choose an adult or
 * child profile, and sends an invitation through InvitationSender; earlier invitations are listed
 * as buttons that offer remove, edit and resend. Every edit of the phone field is reformatted with
 * an as-you-type formatter for the selected country and reparsed into parsedNumber, which the send
 * button then validates. InvitationSender reports back through inviteHandler with message codes 1
 * (not sent), 2 (invitations loaded) and 4 (sent), and a successful send asks for a refresh that
 * rebuilds the list. The chosen country is exchanged with CountryPickerActivity through its static
 * selectedCountry field, written before the picker opens and read back on its result. Leaving by
 * back or by the continue view restarts Main as the root of a cleared task.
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
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import androidx.core.content.ContextCompat;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.i18n.phonenumbers.AsYouTypeFormatter;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.brarinix.fenrinia.api.data.InvitationStore;
import com.brarinix.fenrinia.api.invite.InvitationSender;
import com.brarinix.fenrinia.api.util.Logger;
import com.brarinix.fenrinia.api.model.Invitation;
import com.brarinix.fenrinia.api.permissions.PermissionHelper;
import com.fenrinia.gpstracking.R;
import com.fenrinia.gpstracking.app.ScreenNames;
import com.fenrinia.gpstracking.app.ZmActivity;
import com.fenrinia.gpstracking.general.AppUtils;
import com.fenrinia.gpstracking.ui.countrypicker.CountryCodes;
import com.fenrinia.gpstracking.ui.countrypicker.Country;

import java.util.List;
import java.util.Locale;

public class BringYourFamily extends ZmActivity {

    /**
     * Set to this activity in onCreate; the listeners and runnables use it for resources, dialogs
     * and toasts.
     */
    Context context;

    private AppCompatActivity activity;

    private TextView nextScreenView;

    private TextView adultInviteView, childInviteView;

    private EditText phoneInput, nameInput, countryCodeInput;

    private Button sendInvitationButton, selectContactButton;

    /**
     * Stays null when no dial code is known for the region; formatPhoneNumber then leaves the text
     * unformatted and parsedNumber null.
     */
    private Country selectedCountry = null;

    LinearLayout existingInvitationsLayout;

    // 1 = adult (admin) profile, 2 = child profile
    private int profileType = 2;

    /**
     * Captured in onCreate and forwarded unchanged to Main by returnToMain.
     */
    private Bundle extras;

    /**
     * Request code used when starting Main; nothing in this class assigns it, so it holds the int
     * default of 0 unless set from outside.
     */
    public int mainRequestCode;

    /**
     * Maps the two toggle views to profileType 1 (adult) or 2 (child); clicks from any other view
     * are ignored.
     */
    View.OnClickListener profileTypeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {

                case R.id.tvAdultInvite:
                    setProfileType(1);
                    break;

                case R.id.tvChildInvite:
                    setProfileType(2);
                    break;

                default:
                    break;
            }
        }
    };

    View.OnClickListener sendInviteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final String name = nameInput.getText().toString();
            // An empty name makes the click do nothing, with no message shown.
            if (!TextUtils.isEmpty(name)) {

                Boolean valid = false;
                // parsedNumber is only as fresh as the last formatPhoneNumber or
                // prefillPhoneFromNumber call; if the check throws NullPointerException, valid
                // stays false and the invalid-number dialog is shown.
                try {
                    valid = phoneNumberUtil.isValidNumber(parsedNumber);

                } catch (NullPointerException e) {

                }

                if (valid) {
                    // E.164 is the plus sign followed by country code and national number with no
                    // separators, e.g. a UK number 020 7946 0000 becomes +442079460000.
                    final String phoneE164 = phoneNumberUtil.format(parsedNumber, PhoneNumberUtil.PhoneNumberFormat.E164);
                    // The strings sent are "admin" for type 1 and "child15" for anything else; the
                    // list and the edit path compare destProfile against "admin" to map back.
                    final String profile = profileType == 1 ? "admin" : "child15";
                    // Prefers the picked region code and falls back to the region libphonenumber
                    // derives from the parsed number.
                    final String countryCode = selectedCountry != null ? selectedCountry.countryCode : phoneNumberUtil.getRegionCodeForNumber(parsedNumber);

                    final InvitationSender sender = new InvitationSender(context);
                    sender.setHandler(inviteHandler);

                    // Posting to a new Handler on this thread defers the send until this click
                    // handler has returned; the outcome arrives later through inviteHandler.
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            sender.sendInvite(phoneE164, profile, name, countryCode);
                        }
                    });
                } else {
                    AlertDialog.Builder b = new AlertDialog.Builder(context);
                    b.setTitle(context.getString(R.string.phone_input_invalid_number_title));
                    b.setMessage(context.getString(R.string.phone_input_invalid_others_number_message));
                    b.setNegativeButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    b.show();
                }

            }
        }
    };

    View.OnClickListener pickContactClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Without READ_CONTACTS the picker is not opened yet; onRequestPermissionsResult opens
            // it once the grant arrives under request code 5001.
            if (!PermissionHelper.hasPermission(context, Manifest.permission.READ_CONTACTS)) {

                PermissionHelper.requestContactsPermission(activity);

            } else {

                startContactPicker();
            }
        }
    };

    /**
     * Request code 1 routes the chosen contact to the first case of onActivityResult.
     */
    private void startContactPicker() {
        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        startActivityForResult(intent, 1);
    }


    /**
     * Created on the thread that builds the activity, so its messages are handled on that thread's
     * looper; codes other than 1, 2 and 4 are ignored.
     */
    final Handler inviteHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                // invite not sent
                case 1:
                    inviteFailedRunnable.run();
                    break;

                // invitations loaded, rebuild the list
                case 2:
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The list is rebuilt from InvitationStore rather than from the
                            // message, so the store must already hold the loaded invitations when
                            // code 2 arrives.
                            List<Invitation> invitationHistory = InvitationStore.getInstance(context).getInvitations();
                            if (existingInvitationsLayout != null) {
                                // Clearing first keeps repeated loads from stacking duplicate
                                // buttons.
                                existingInvitationsLayout.removeAllViews();
                            }


                            if (invitationHistory != null) {
                                for (int i = 0; i < invitationHistory.size(); i++) {
                                    try {
                                        final Invitation itemData = invitationHistory.get(i);

                                        // Each row is 40dp tall with an 8dp top margin, converted
                                        // to pixels for the current display density.
                                        int layoutHeight = AppUtils.dpToPx(40, context);
                                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, layoutHeight);
                                        params.topMargin = AppUtils.dpToPx(8, context);
                                        Button item = new Button(context);
                                        item.setLayoutParams(params);

                                        // The label reads like "Anna (<adult label>,
                                        // +15551234567)"; any profile other than "admin", matched
                                        // ignoring case, shows the kid label.
                                        String profile = itemData.get("destProfile").equalsIgnoreCase("admin") ?
                                                context.getString(R.string.adult_profile) : context.getString(R.string.kid_profile);

                                        item.setText(itemData.get("destName") + " (" + profile + ", " + itemData.get("destPhone") + ")");
                                        item.setTextColor(ContextCompat.getColor(context, R.color.light_grey));
                                        item.setTextSize(12f);
                                        item.setBackgroundResource(R.drawable.btn_white_background_rounded);
                                        // The Invitation travels on the button tag so
                                        // inviteItemClickListener can read it back.
                                        item.setTag(itemData);
                                        item.setOnClickListener(inviteItemClickListener);

                                        existingInvitationsLayout.addView(item);

                                    } catch (NullPointerException e) {
                                        // A NullPointerException while building one row, such as a
                                        // missing field, skips just that row and the loop carries
                                        // on.
                                        Logger.log(BringYourFamily.class.getName(), e.getMessage());
                                    }
                                }
                            }
                        }
                    });
                    break;

                // invite sent
                case 4:
                    inviteSentRunnable.run();
                    break;

                default:
                    break;
            }
        }
    };

    private Runnable inviteSentRunnable = new Runnable() {
        @Override
        public void run() {

            // Runs synchronously on the handler's thread when message 4 arrives.
            Toast.makeText(context, context.getString(R.string.sms_invite_sent_succesfully), Toast.LENGTH_SHORT).show();

            // The bottom view switches to the continue label once at least one invite has gone
            // out.
            nextScreenView.setText(context.getString(R.string.cont));

            final InvitationSender sender = new InvitationSender(context);
            sender.setHandler(inviteHandler);

            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    // The refresh reports through inviteHandler, so a resulting message 2 redraws
                    // the invitation list.
                    sender.refreshInvites();
                }
            });
        }
    };

    private Runnable inviteFailedRunnable = new Runnable() {
        @Override
        public void run() {
            Toast.makeText(context, context.getString(R.string.sms_invite_not_sent), Toast.LENGTH_SHORT).show();
        }
    };

    View.OnClickListener inviteItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag is the Invitation set when the row was built.
            final Invitation tag = (Invitation) v.getTag();

            final String phone = tag.get("destPhone");

            // Rows without a stored phone open no dialog, since remove and resend both need it.
            if (!TextUtils.isEmpty(phone)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                // The message resource carries a |name| placeholder that is swapped for the
                // invitee's name.
                builder.setMessage(context.getString(R.string.invite_popup_avatar_desc).replace("|name|", tag.get("destName")));
                builder.setNeutralButton(context.getString(R.string.remove),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            final InvitationSender sender = new InvitationSender(context);
                            sender.setHandler(inviteHandler);

                            new Handler().post(new Runnable() {
                                @Override
                                public void run() {

                                    // Removal is keyed by phone number; the list changes only when
                                    // the sender reports back through inviteHandler.
                                    sender.removeInvite(phone);
                                }
                            });

                            dialog.dismiss();
                        }
                    });

                builder.setNegativeButton(context.getString(R.string.edit),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // Copies the stored invitation into the form so it can be corrected
                            // and sent again; a NullPointerException from a missing field is
                            // logged and leaves the form partly filled.
                            try {

                                nameInput.setText(tag.get("destName"));

                                // Unlike the list label, this compares case-sensitively, so only
                                // exactly "admin" selects the adult toggle.
                                if (tag.get("destProfile").equals("admin")) {
                                    setProfileType(1);
                                } else {
                                    setProfileType(2);
                                }

                                String countryCode = tag.get("destCountryCode");
                                // If no dial code is found, the previous selectedCountry is kept
                                // and reapplied by setSelectedCountry below.
                                String countryDialingCode = CountryCodes.getDialCode(countryCode);

                                if(countryDialingCode != null) {
                                    Country cc = new Country();
                                    cc.dialCode = countryDialingCode;
                                    cc.countryCode = countryCode;
                                    cc.name = new Locale("", countryCode).getDisplayCountry();

                                    selectedCountry = cc;
                                    // Written to the picker's static field too, so the picker
                                    // opens on this country next time.
                                    CountryPickerActivity.selectedCountry = cc;

                                    countryCodeInput.setText(selectedCountry.dialCode);
                                }

                                setSelectedCountry(selectedCountry);

                                // Parses the stored number against the chosen region and then
                                // overwrites the code field with the parsed numeric country code.
                                prefillPhoneFromNumber(tag.get("destPhone"));

                            } catch (NullPointerException e) {

                            	Logger.log(BringYourFamily.class.getName(), e.getMessage());
                            }
                        }
                    });

                builder.setPositiveButton(context.getString(R.string.resend),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            final InvitationSender sender = new InvitationSender(context);
                            sender.setHandler(inviteHandler);
                            
                            new Handler().post(new Runnable() {
                                @Override
                                public void run() {

                                    // Resend passes the stored fields as they are, without the
                                    // E.164 formatting the form path applies.
                                    sender.sendInvite(tag.get("destPhone"), tag.get("destProfile"), tag.get("destName"), tag.get("destCountryCode"));
                                }
                            });

                            dialog.dismiss();
                        }
                    });

                builder.show();
            }
        }
    };

    @Override
    public final String getScreenName() {
        // Screen name is looked up by fully qualified class name.
        return ScreenNames.screenNames.get(BringYourFamily.class.getName());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        activity = this;

        setContentView(R.layout.bring_your_family);

        // Must be set before the text watcher is attached, because formatPhoneNumber and
        // prefillPhoneFromNumber both parse with it.
        phoneNumberUtil = PhoneNumberUtil.getInstance();

        nameInput = (EditText) findViewById(R.id.etName);
        phoneInput = (EditText) findViewById(R.id.etPhoneNumber);
        countryCodeInput = (EditText) findViewById(R.id.etPhoneCode);

        nameInput.getBackground().setColorFilter(ContextCompat.getColor(context, R.color.white), PorterDuff.Mode.SRC_ATOP);
        countryCodeInput.getBackground().setColorFilter(ContextCompat.getColor(context, R.color.white), PorterDuff.Mode.SRC_ATOP);
        phoneInput.getBackground().setColorFilter(ContextCompat.getColor(context, R.color.white), PorterDuff.Mode.SRC_ATOP);

        countryCodeInput.setOnClickListener(countryPickClickListener);

        // The device locale supplies an ISO country code, e.g. de_DE gives "DE", used to preselect
        // the dialing code.
        String defaultCountryCode = Locale.getDefault().getCountry();
        String defaultCountryNumber = CountryCodes.getDialCode(defaultCountryCode);

        if (defaultCountryNumber != null) {
            Country cc = new Country();
            cc.dialCode = defaultCountryNumber;
            cc.countryCode = defaultCountryCode;
            cc.name = new Locale("", defaultCountryCode).getDisplayCountry();

            selectedCountry = cc;
            CountryPickerActivity.selectedCountry = cc;

            countryCodeInput.setText(selectedCountry.dialCode);
            // The formatter is only created when a dial code is found; the watcher below then
            // formats input for that region.
            phoneFormatter = PhoneNumberUtil.getInstance().getAsYouTypeFormatter((selectedCountry.countryCode));
        }

        // Attached after the default country is set so the first keystroke is formatted for it.
        phoneInput.addTextChangedListener(phoneTextWatcher);

        sendInvitationButton = (Button) findViewById(R.id.btnSendInvitation);
        sendInvitationButton.setOnClickListener(sendInviteClickListener);

        selectContactButton = (Button) findViewById(R.id.btnSelectContact);
        selectContactButton.setOnClickListener(pickContactClickListener);

        adultInviteView = (TextView) findViewById(R.id.tvAdultInvite);
        childInviteView = (TextView) findViewById(R.id.tvChildInvite);

        adultInviteView.setOnClickListener(profileTypeClickListener);
        childInviteView.setOnClickListener(profileTypeClickListener);

        existingInvitationsLayout = (LinearLayout) findViewById(R.id.llExistingInvitations);

        nextScreenView = (TextView) findViewById(R.id.tvNextScreen);

        nextScreenView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnToMain();
            }
        });

        // Child is the default, and this call also paints the toggle views to match.
        setProfileType(2);

        extras = getIntent().getExtras();


    }

    /**
     * Values other than 1 or 2 are stored but leave the toggle colours unchanged.
     */
    private void setProfileType(int type) {

        this.profileType = type;

        if (this.profileType == 1) {
            adultInviteView.setTextColor(ContextCompat.getColor(context, R.color.white));
            adultInviteView.setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.btn_green_background_rounded));
            childInviteView.setTextColor(ContextCompat.getColor(context, R.color.light_grey));
            childInviteView.setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.btn_white_background_borderless_rounded));
        } else if (this.profileType == 2) {
            childInviteView.setTextColor(ContextCompat.getColor(context, R.color.white));
            childInviteView.setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.btn_green_background_rounded));
            adultInviteView.setTextColor(ContextCompat.getColor(context, R.color.light_grey));
            adultInviteView.setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.btn_white_background_borderless_rounded));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Empty arrays, as when a permission request is interrupted, are ignored.
        if (permissions != null && permissions.length > 0 && grantResults != null && grantResults.length > 0) {

                switch (requestCode) {

                    case 5001: {

                        // permissions and grantResults are parallel arrays, so index i pairs each
                        // permission with its result.
                        final int C = permissions.length;
                        for (int i = 0; i < C; i++) {
                            final String perm = permissions[i];
                            final int grant = grantResults[i];

                            if (perm.equalsIgnoreCase(Manifest.permission.READ_CONTACTS)) {
                                if (grant == PackageManager.PERMISSION_GRANTED) {

                                    // The picker opens only on a READ_CONTACTS grant; a denial
                                    // leaves the screen as it was.
                                    startContactPicker();
                                }
                            }
                        }

                        break;
                    }

                    default:
                        break;
                }
        }
    }

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);

        // Code 1 is the contact picker and code 2 the country picker.
        switch (reqCode) {

            case (1):
                if (resultCode == Activity.RESULT_OK) {

                    Uri contactData = data.getData();
                    // Only the first row of the picked contact is read.
                    Cursor c =  this.activity.managedQuery(contactData, null, null, null, null);
                    if (c.moveToFirst()) {
                        String id = c.getString(c.getColumnIndexOrThrow(ContactsContract.Contacts._ID));
                        String hasPhone = c.getString(c.getColumnIndex(Contacts.HAS_PHONE_NUMBER));

                        String phone = null;
                        // HAS_PHONE_NUMBER comes back as a string, so "1" marks a contact with at
                        // least one number.
                        if (hasPhone.equalsIgnoreCase("1")) {
                            Cursor phones = this.activity.getContentResolver().query(
                                Phone.CONTENT_URI, null, Phone.CONTACT_ID + " = ?",
                                new String[] { id }, null);
                            if (phones.moveToFirst()) {
                                // Only the first phone row is used; column data1 holds the number
                                // in phone data rows.
                                phone = phones.getString(phones.getColumnIndex("data1"));
                            }
                            phones.close();
                        }

                        String name = c.getString(c.getColumnIndex(Contacts.DISPLAY_NAME));

                        nameInput.setText(name);

                        // Fills the country code and phone fields from the number, parsed against
                        // the selected or locale region.
                        prefillPhoneFromNumber(phone);
                    }
                }

            break;

            case 2:
                if (resultCode == Activity.RESULT_OK) {

                    // The picker returns its choice through the shared static field, not through
                    // the result Intent.
                    setSelectedCountry(CountryPickerActivity.selectedCountry);

                    InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
                    // Hides the soft keyboard left open by the field that setSelectedCountry just
                    // focused.
                    inputManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
                }

            break;

            default:
            break;
        }
    }

    PhoneNumberUtil phoneNumberUtil;
    /**
     * Latest parse of the phone field, or null when nothing could be parsed; the send button
     * validates against it.
     */
    Phonenumber.PhoneNumber parsedNumber;

    /**
     * Parses with the selected region, or the locale region when none is set; e.g. "+49 30 123456"
     * with region US gives country code 49 and national number 30123456, shown as "49" and
     * "30123456".
     */
    private void prefillPhoneFromNumber(String phone) {

        try {

            if (this.selectedCountry == null) {

                String defaultCountryCode = Locale.getDefault().getCountry();
                String defaultCountryNumber = CountryCodes.getDialCode(defaultCountryCode);

                if (defaultCountryNumber != null) {
                    Country cc = new Country();
                    cc.dialCode = defaultCountryNumber;
                    cc.countryCode = defaultCountryCode;
                    cc.name = new Locale("", defaultCountryCode).getDisplayCountry();

                    this.selectedCountry = cc;
                    CountryPickerActivity.selectedCountry = cc;
                }


                // An explicit leading + in the input overrides the default region passed here.
                parsedNumber = phoneNumberUtil.parse(phone, defaultCountryCode);

            } else {
                parsedNumber = phoneNumberUtil.parse(phone, selectedCountry.countryCode);
            }

            countryCodeInput.setText("" + parsedNumber.getCountryCode());

            // Detaching the watcher stops formatPhoneNumber from reparsing the bare national
            // digits and replacing the parsedNumber just set.
            phoneInput.removeTextChangedListener(phoneTextWatcher);

            phoneInput.setText("" + parsedNumber.getNationalNumber());

            phoneInput.addTextChangedListener(phoneTextWatcher);

        } catch (NumberParseException e) {
            // Clearing selectedCountry means later typing is not formatted until a country is
            // picked again.
            selectedCountry = null;
            parsedNumber = null;
            countryCodeInput.setText("");
            phoneInput.setText("");
        } catch (NullPointerException e) {
            selectedCountry = null;
            parsedNumber = null;
            countryCodeInput.setText("");
            phoneInput.setText("");
        }
    }

    /**
     * Stateful formatter for the selected region; it keeps earlier digits between inputDigit calls
     * until clear() is called.
     */
    private AsYouTypeFormatter phoneFormatter;

    /**
     * A null country clears the code field but keeps the previous formatter, which goes unused
     * while selectedCountry is null.
     */
    private void setSelectedCountry(Country info) {

        selectedCountry = info;

        if (selectedCountry != null) {
            countryCodeInput.setText(selectedCountry.dialCode);
        } else {
            countryCodeInput.setText("");
        }

        if (info != null) {
            phoneFormatter = PhoneNumberUtil.getInstance().getAsYouTypeFormatter(info.countryCode);
        }

        // Setting the same text again fires the watcher, so the current number is reformatted and
        // reparsed for the new country.
        phoneInput.setText(phoneInput.getText());
        phoneInput.requestFocus();
    }

    private View.OnClickListener countryPickClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Publishes the current choice so the picker can show it; request code 2 routes the
            // answer to onActivityResult.
            CountryPickerActivity.selectedCountry = selectedCountry;
            Intent countryPick = new Intent(activity, CountryPickerActivity.class);
            startActivityForResult(countryPick, 2);
        }
    };

    /**
     * Reentrancy guard: setText inside afterTextChanged fires the watcher again, and this flag
     * makes that nested call a no-op.
     */
    boolean updatingPhone = false;
    private TextWatcher phoneTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // nothing to do here
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // nothing to do here
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (!updatingPhone) {
                updatingPhone = true;

                phoneInput.setText(formatPhoneNumber(s.toString()));
                // Reformatting can change length, so the cursor is moved to the end to keep typing
                // natural.
                phoneInput.setSelection(phoneInput.getText().length());
                updatingPhone = false;
            }
        }
    };

    /**
     * Strips every non-digit, feeds the digits one by one to the formatter and keeps only the last
     * output, which is the whole formatted number; e.g. "650-253" is fed as 6,5,0,2,5,3.
     */
    public String formatPhoneNumber(String s) {
        String result = s;

        if (selectedCountry == null) {
            // With no country, the text is returned as typed and parsedNumber is cleared, so
            // sending fails validation.
            countryCodeInput.setText("");
            parsedNumber = null;

        } else {
            result = null;

            String justNums = s.replaceAll("\\D+","");
            parsedNumber = null;

            if (justNums.length() > 0) {
                for (int i = 0; i < justNums.length(); i++) {
                    char nextDigit = justNums.charAt(i);
                    result = phoneFormatter.inputDigit(nextDigit);
                }

                // Resetting the formatter is needed because each call refeeds the whole number
                // from its first digit.
                phoneFormatter.clear();

                try {
                    // The formatted text is parsed against the selected region to refresh
                    // parsedNumber for validation.
                    parsedNumber = phoneNumberUtil.parse(result, selectedCountry.countryCode);

                } catch (NumberParseException e) {

                    parsedNumber = null;

                    Logger.log(this.getClass().getName(), "updateCountryFormattedNumber");
                }
            }
        }

        return result;
    }

    /**
     * NEW_TASK with CLEAR_TASK removes this screen and the rest of the task, leaving Main as the
     * root; the screen's extras go along unchanged.
     */
    final void returnToMain() {
        Intent intent = new Intent(context, Main.class);
        intent.putExtras(extras);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        this.startActivityForResult(intent, mainRequestCode);
        setResult(1);
    }

    @Override
    public void onBackPressed() {
        // Back goes through returnToMain instead of simply finishing, so Main is always restarted.
        returnToMain();
    }
}

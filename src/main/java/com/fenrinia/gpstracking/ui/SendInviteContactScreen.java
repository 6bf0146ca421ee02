/*
 * Collects a contact's name, profile, email and phone, checks them, and sends an invitation by
 * sms, email or whatsapp through an InviteSender. onCreate sets the layout and creates the request
 * and sender, then posts ViewInitializer to the decor view, so binding views, filling the spinner,
 * adding listeners and loading a contact happen after onCreate returns. Each text edit, profile
 * choice or loaded contact calls updateSendListeners, which gives every send button either a
 * not-ready listener (marks bad fields and shows an alert) or a send listener (clears marks, sets
 * the channel, fills the request and sends). The static helpers and nested listeners all work on
 * the screen's package-private fields, which is the state they share. A result with request code
 * 100 is loaded in the same way as the contactBundle intent extra.
 */
package com.fenrinia.gpstracking.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.fenrinia.gpstracking.R;
import com.fenrinia.gpstracking.adapters.ProfileSpinnerAdapter;
import com.fenrinia.gpstracking.adapters.items.ContactsSelected;
import com.fenrinia.gpstracking.invite.InviteRequest;
import com.fenrinia.gpstracking.invite.InviteSender;
import com.fenrinia.gpstracking.general.AppUtils;
import com.fenrinia.gpstracking.general.ZmApplication;
import com.fenrinia.gpstracking.ui.analytics.AnalyticsTracker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Matcher;

/**
 * Screen for sending an invitation to a contact
 *
 */
public class SendInviteContactScreen extends Activity {

    /**
     * Holds this same instance and is passed to AnalyticsTracker.startSession in onStart.
     */
    private Activity activity;
    /**
     * Also this activity, set in onCreate; helpers read resources and build dialogs through it, so
     * none of them may run before onCreate.
     */
    Context context;
    /**
     * The view fields stay null until ViewInitializer runs bindViews, which is why
     * updateSendListeners, resetHintColors and loadContact check them for null.
     */
    EditText nameInput;
    EditText emailInput;
    EditText phoneInput;
    Spinner profileSpinner;
    ImageView profileImage;
    Button sendTextButton;
    Button sendEmailButton;
    Button sendWhatsButton;
    /**
     * Copy of the first contact in the most recently loaded bundle; once set, sendInvite converts
     * its id to a long on every send.
     */
    ContactsSelected selectedContact;

    /**
     * The adapter item at the selected spinner position, kept by ProfileSelectionListener; stays
     * null until a selection event arrives.
     */
    String contactProfile = null;
    /**
     * Created once in onCreate and shared with inviteSender; each send overwrites its fields
     * instead of creating a new request.
     */
    InviteRequest inviteRequest;
    InviteSender inviteSender;

    /**
     * These listeners are built with the instance, before onCreate runs, and hold only the screen
     * reference, so they can exist before any view does.
     */
    AdapterView.OnItemSelectedListener profileSelectedListener = new ProfileSelectionListener(this);
    TextWatcher fieldWatcher = new FieldTextWatcher(this);

    /**
     * A click listener to handle when the "send email" button is pressed but not enabled
     */
    private View.OnClickListener emailDisabledListener = new EmailNotReadyClickListener(this);

    /**
     * A click listener to handle when the "send sms" button is pressed but not enabled
     */
    private View.OnClickListener textDisabledListener = new TextNotReadyClickListener(this);

    /**
     * A click listener to handle when the "send sms" button is pressed
     */
    private View.OnClickListener textListener = new SendTextClickListener(this);

    /**
     * A click listener to handle when the "send email" button is pressed
     */
    private View.OnClickListener emailListener = new SendEmailClickListener(this);

    /**
     * A click listener to handle when the "send whatsapp" button is pressed
     */
    private View.OnClickListener whatsListener = new SendWhatsClickListener(this);

    /**
     * A click listener to handle when the "send whatsapp" button is pressed but not enabled
     */
    private View.OnClickListener whatsDisabledListener = new WhatsNotReadyClickListener(this);

    /**
     * Looks up the views of the screen
     */
    static void bindViews(SendInviteContactScreen screen) {
        screen.nameInput = (EditText) screen.findViewById(R.id.etContactName);
        screen.emailInput = (EditText) screen.findViewById(R.id.etContactEmail);
        screen.phoneInput = (EditText) screen.findViewById(R.id.etContactPhone);
        screen.profileSpinner = (Spinner) screen.findViewById(R.id.spContactProfile);
        screen.sendTextButton = (Button) screen.findViewById(R.id.btnSendText);
        screen.sendEmailButton = (Button) screen.findViewById(R.id.btnSendEmail);
        screen.sendWhatsButton = (Button) screen.findViewById(R.id.btnSendWhats);
        screen.profileImage = (ImageView) screen.findViewById(R.id.imgProfilePhoto);
    }

    /**
     * With title false the alert has no title bar, so the message and the OK button are all the
     * user sees.
     */
    static void showSendError(SendInviteContactScreen screen, int message) {
        screen.showAlert(false, message, android.R.string.ok, false, R.string.send);
    }

    static void addFieldListeners(SendInviteContactScreen screen) {
        // All three text fields share one watcher, so an edit in any of them re-evaluates every
        // button.
        screen.nameInput.addTextChangedListener(screen.fieldWatcher);
        screen.emailInput.addTextChangedListener(screen.fieldWatcher);
        screen.phoneInput.addTextChangedListener(screen.fieldWatcher);
        screen.profileSpinner.setOnItemSelectedListener(screen.profileSelectedListener);
    }

    /**
     * Marks the empty or invalid fields. The email field is checked when sendType is "email", the phone field otherwise.
     * Setting a background resets the padding, so it is saved before and restored after.
     */
    static void highlightInvalidFields(SendInviteContactScreen screen, String sendType) {
        int nameLeft = screen.nameInput.getPaddingLeft();
        int nameRight = screen.nameInput.getPaddingRight();
        int nameTop = screen.nameInput.getPaddingTop();
        int nameBottom = screen.nameInput.getPaddingBottom();
        if (TextUtils.isEmpty(screen.nameInput.getText().toString())) {
            screen.nameInput.setBackgroundResource(R.drawable.textfield_error_default);
            screen.nameInput.setHintTextColor(screen.context.getResources().getColor(R.color.red_translucent));
        } else {
            screen.nameInput.setBackgroundResource(R.drawable.textfield_default);
            screen.nameInput.setHintTextColor(screen.context.getResources().getColor(R.color.grey_translucent));
        }
        screen.nameInput.setPadding(nameLeft, nameTop, nameRight, nameBottom);

        int spinnerLeft = screen.profileSpinner.getPaddingLeft();
        int spinnerRight = screen.profileSpinner.getPaddingRight();
        int spinnerTop = screen.profileSpinner.getPaddingTop();
        int spinnerBottom = screen.profileSpinner.getPaddingBottom();
        // The lookup searches the spinner's current item view, so that item layout must contain
        // tvTitleSpinner or setTextColor gets a null view.
        TextView spinnerTitle = (TextView) screen.profileSpinner.findViewById(R.id.tvTitleSpinner);
        // Position 0 counts as not chosen, and so does -1 for no selection; only rows from
        // position 1 on pass.
        if (screen.profileSpinner.getSelectedItemPosition() <= 0) {
            screen.profileSpinner.setBackgroundResource(R.drawable.spinner_error_default);
            spinnerTitle.setTextColor(screen.context.getResources().getColor(R.color.red_translucent));
        } else {
            screen.profileSpinner.setBackgroundResource(R.drawable.spinner_default);
            spinnerTitle.setTextColor(screen.context.getResources().getColor(R.color.grey_translucent));
        }
        screen.profileSpinner.setPadding(spinnerLeft, spinnerTop, spinnerRight, spinnerBottom);

        int emailLeft = screen.emailInput.getPaddingLeft();
        int emailRight = screen.emailInput.getPaddingRight();
        int emailTop = screen.emailInput.getPaddingTop();
        int emailBottom = screen.emailInput.getPaddingBottom();
        int phoneLeft = screen.phoneInput.getPaddingLeft();
        int phoneRight = screen.phoneInput.getPaddingRight();
        int phoneTop = screen.phoneInput.getPaddingTop();
        int phoneBottom = screen.phoneInput.getPaddingBottom();
        // Only the field for the chosen channel is checked; the other contact field is always set
        // back to the default look. Both sms and whatsapp take the else branch and check the
        // phone.
        if (sendType == "email") {
            if (!TextUtils.isEmpty(screen.emailInput.getText().toString())
                    && AppUtils.isValidEmail(screen.emailInput.getText().toString())) {
                screen.emailInput.setBackgroundResource(R.drawable.textfield_default);
                screen.phoneInput.setBackgroundResource(R.drawable.textfield_default);
                screen.emailInput.setHintTextColor(screen.context.getResources().getColor(R.color.grey_translucent));
                screen.phoneInput.setHintTextColor(screen.context.getResources().getColor(R.color.grey_translucent));
            } else {
                screen.emailInput.setBackgroundResource(R.drawable.textfield_error_default);
                screen.phoneInput.setBackgroundResource(R.drawable.textfield_default);
                screen.emailInput.setHintTextColor(screen.context.getResources().getColor(R.color.red_translucent));
                screen.phoneInput.setHintTextColor(screen.context.getResources().getColor(R.color.grey_translucent));
            }
            screen.emailInput.setPadding(emailLeft, emailTop, emailRight, emailBottom);
            screen.phoneInput.setPadding(phoneLeft, phoneTop, phoneRight, phoneBottom);
        } else {
            // matches() requires the whole text to fit Patterns.PHONE, so text with letters fails
            // even if it also holds digits.
            if (!TextUtils.isEmpty(screen.phoneInput.getText().toString())
                    && Patterns.PHONE.matcher(screen.phoneInput.getText().toString()).matches()) {
                screen.emailInput.setBackgroundResource(R.drawable.textfield_default);
                screen.phoneInput.setBackgroundResource(R.drawable.textfield_default);
                screen.emailInput.setHintTextColor(screen.context.getResources().getColor(R.color.grey_translucent));
                screen.phoneInput.setHintTextColor(screen.context.getResources().getColor(R.color.grey_translucent));
            } else {
                screen.emailInput.setBackgroundResource(R.drawable.textfield_default);
                screen.phoneInput.setBackgroundResource(R.drawable.textfield_error_default);
                screen.emailInput.setHintTextColor(screen.context.getResources().getColor(R.color.grey_translucent));
                screen.phoneInput.setHintTextColor(screen.context.getResources().getColor(R.color.red_translucent));
            }
            screen.emailInput.setPadding(emailLeft, emailTop, emailRight, emailBottom);
            screen.phoneInput.setPadding(phoneLeft, phoneTop, phoneRight, phoneBottom);
        }
    }

    static void setupProfileSpinner(SendInviteContactScreen screen) {
        // Labels, values and descriptions are loaded as three separate lists from string arrays;
        // ProfileSelectionListener later stores getItem at the chosen position as the profile.
        ProfileSpinnerAdapter adapter = new ProfileSpinnerAdapter(screen.context, false,
                R.layout.spinner_item_contact_invite, R.layout.spinner_item_contact_invite_w_desc);
        adapter.setLabels(Arrays.asList(screen.getResources().getStringArray(R.array.childAgeWhitoutSelectArray)));
        adapter.setValues(Arrays.asList(screen.getResources().getStringArray(R.array.childAgeValuesWhitoutSelectArray)));
        adapter.setDescriptions(Arrays.asList(screen.getResources().getStringArray(R.array.childAgeDescWhitoutSelectArray)));
        screen.profileSpinner.setAdapter(adapter);
    }

    static void resetHintColors(SendInviteContactScreen screen) {
        // Each field is checked because bindViews leaves a field null when its id is not in the
        // layout.
        if (screen.nameInput != null) {
            screen.nameInput.setHintTextColor(screen.context.getResources().getColor(R.color.grey_translucent));
        }
        if (screen.emailInput != null) {
            screen.emailInput.setHintTextColor(screen.context.getResources().getColor(R.color.grey_translucent));
        }
        if (screen.phoneInput != null) {
            screen.phoneInput.setHintTextColor(screen.context.getResources().getColor(R.color.grey_translucent));
        }
    }

    /**
     * Loads the contact passed in the intent, if any
     */
    static void loadContactFromIntent(SendInviteContactScreen screen) {
        if (screen.getIntent() != null) {
            Bundle extras = screen.getIntent().getExtras();
            // Loads only when the extras carry a contactBundle key; that nested bundle must hold
            // the contacts list that loadContact reads.
            if (extras != null && extras.containsKey("contactBundle")) {
                screen.loadContact(extras.getBundle("contactBundle"));
            }
        }
    }

    /**
     * Resets every field and the spinner title to the default look whatever they contain; each
     * send calls it first so marks from an earlier failed tap go away. Padding is saved and
     * restored around the background change for the same reason as in highlightInvalidFields.
     */
    static void clearFieldErrors(SendInviteContactScreen screen) {
        int nameLeft = screen.nameInput.getPaddingLeft();
        int nameRight = screen.nameInput.getPaddingRight();
        int nameTop = screen.nameInput.getPaddingTop();
        int nameBottom = screen.nameInput.getPaddingBottom();
        int spinnerLeft = screen.profileSpinner.getPaddingLeft();
        int spinnerRight = screen.profileSpinner.getPaddingRight();
        int spinnerTop = screen.profileSpinner.getPaddingTop();
        int spinnerBottom = screen.profileSpinner.getPaddingBottom();
        int emailLeft = screen.emailInput.getPaddingLeft();
        int emailRight = screen.emailInput.getPaddingRight();
        int emailTop = screen.emailInput.getPaddingTop();
        int emailBottom = screen.emailInput.getPaddingBottom();
        int phoneLeft = screen.phoneInput.getPaddingLeft();
        int phoneRight = screen.phoneInput.getPaddingRight();
        int phoneTop = screen.phoneInput.getPaddingTop();
        int phoneBottom = screen.phoneInput.getPaddingBottom();
        screen.nameInput.setBackgroundResource(R.drawable.textfield_default);
        screen.profileSpinner.setBackgroundResource(R.drawable.spinner_default);
        screen.emailInput.setBackgroundResource(R.drawable.textfield_default);
        screen.phoneInput.setBackgroundResource(R.drawable.textfield_default);
        ((TextView) screen.profileSpinner.findViewById(R.id.tvTitleSpinner))
                .setTextColor(screen.context.getResources().getColor(R.color.grey_translucent));
        screen.emailInput.setHintTextColor(screen.context.getResources().getColor(R.color.grey_translucent));
        screen.nameInput.setHintTextColor(screen.context.getResources().getColor(R.color.grey_translucent));
        screen.emailInput.setHintTextColor(screen.context.getResources().getColor(R.color.grey_translucent));
        screen.phoneInput.setHintTextColor(screen.context.getResources().getColor(R.color.grey_translucent));
        screen.nameInput.setPadding(nameLeft, nameTop, nameRight, nameBottom);
        screen.profileSpinner.setPadding(spinnerLeft, spinnerTop, spinnerRight, spinnerBottom);
        screen.emailInput.setPadding(emailLeft, emailTop, emailRight, emailBottom);
        screen.phoneInput.setPadding(phoneLeft, phoneTop, phoneRight, phoneBottom);
    }

    /**
     * Fills the invite request from the input fields and sends it
     */
    static void sendInvite(SendInviteContactScreen screen) {
        // The request is filled from the current field text on every send, so corrections made
        // after a failed tap are picked up.
        screen.inviteRequest.setName(screen.nameInput.getText().toString());
        screen.inviteRequest.setProfile(screen.contactProfile);
        screen.inviteRequest.setEmail(screen.emailInput.getText().toString());
        screen.inviteRequest.setPhone(screen.phoneInput.getText().toString());
        // With selectedContact null, no contact id is set. A loaded contact needs a numeric id; a
        // non-numeric id makes this line throw before anything is sent.
        if (screen.selectedContact != null) {
            screen.inviteRequest.setContactId(Long.valueOf(screen.selectedContact.getId()));
        }
        // By this point the channel has been set by SendClickListener and every other field above,
        // so send runs on a complete request.
        screen.inviteSender.send();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.init();

        // The platform requires window features to be requested before setContentView; in the
        // other order it throws.
        requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        setContentView(R.layout.send_invite_contact_screen);
        activity = this;
        context = this;

        // The request is created first because the sender takes it at construction, and sendInvite
        // fills that same object later.
        inviteRequest = new InviteRequest();
        inviteSender = new InviteSender(this, inviteRequest);

        View activityView = getWindow().getDecorView();
        // Posting delays view setup until after onCreate returns; until the runnable runs, the
        // view fields are null and updateSendListeners does nothing.
        activityView.post(new ViewInitializer(this));
    }

    protected final void updateWhatsappVisibility() {
        PackageManager pm = getPackageManager();
        boolean installed = false;
        // getPackageInfo throws NameNotFoundException when the package is not installed, so
        // reaching the next line means it is present.
        try {
            pm.getPackageInfo("com.whatsapp", PackageManager.GET_ACTIVITIES);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }

        // The whatsapp button is hidden when the package is missing or there is no telephony, and
        // this method never makes it visible again. The sms button depends on telephony alone.
        if (!installed || !AppUtils.hasTelephony(context)) {
            Button btnSendWhats = (Button)findViewById(R.id.btnSendWhats);
            if (btnSendWhats != null) {
                btnSendWhats.setVisibility(View.GONE);
            }
        }

        if (!AppUtils.hasTelephony(context)) {
            if (sendTextButton != null) {
                sendTextButton.setVisibility(View.GONE);
            }
        } else {
            if (sendTextButton != null) {
                sendTextButton.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on both resume and pause, each time after the superclass call.
        ZmApplication.refreshForegroundState();
    }

    @Override
    public void onPause() {
        super.onPause();

        ZmApplication.refreshForegroundState();
    }

    @Override
    public void onStart() {
        super.onStart();

        // The analytics session opened here is closed in onStop, so each visible period gets one
        // session and one "open" event.
        AnalyticsTracker.startSession(activity);
        AnalyticsTracker.logEvent("open", "sendInvite_actSelf");
    }

    @Override
    public void onStop() {
        super.onStop();

        AnalyticsTracker.endSession();
    }

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);

        // InviteSender receives every result code, whatever the request code, before any contact
        // is loaded.
        InviteSender.handleActivityResult(resultCode);
        // A result code of 0 (RESULT_CANCELED) skips loading. Only request code 100 is handled,
        // and a null data or a bad bundle throws inside loadContact and becomes the choose-contact
        // alert.
        if (resultCode != 0) {
            switch (reqCode) {
                case 100:
                    try {
                        loadContact(data.getExtras());
                    } catch (Exception ex) {
                        showAlert(true, R.string.error_choose_contact, android.R.string.ok, false, R.string.resend);
                        getClass().getName();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Loads the provided contact into the screen
     * @param data
     */
    final void loadContact(Bundle data) {
        // Only the first element is used; a missing or empty list leaves the screen unchanged.
        ArrayList<ContactsSelected> contacts = data.getParcelableArrayList("contacts");
        if (contacts != null && contacts.size() > 0) {
            // selectedContact is replaced even when the id is empty, but the fields are filled
            // only for a non-empty id.
            selectedContact = new ContactsSelected(contacts.get(0).id, contacts.get(0).name,
                    contacts.get(0).phone, contacts.get(0).email, contacts.get(0).photoUri);
            if (!TextUtils.isEmpty(contacts.get(0).id)) {

                if (!TextUtils.isEmpty(contacts.get(0).name)) {
                    if (nameInput != null) {
                        nameInput.setText(contacts.get(0).name);
                    }
                } else {
                    if (nameInput != null) {
                        nameInput.setText("");
                    }
                }

                // Email and phone are looked up again through AppUtils by contact id, not taken
                // from the list item; a lookup that returns empty clears the field.
                String email = AppUtils.getContactEmail(context, contacts.get(0).id);
                if (!TextUtils.isEmpty(email)) {
                    if (emailInput != null) {
                        emailInput.setText(email);
                    }
                } else {
                    if (emailInput != null) {
                        emailInput.setText("");
                    }
                }

                String phone = AppUtils.getContactPhone(context, contacts.get(0).id);
                if (!TextUtils.isEmpty(phone)) {
                    if (phoneInput != null) {
                        phoneInput.setText(phone);
                    }
                } else {
                    if (phoneInput != null) {
                        phoneInput.setText("");
                    }
                }

                // Long.valueOf throws NumberFormatException for a non-numeric id; the
                // onActivityResult path catches it and shows the alert, but the intent path has no
                // catch around it.
                long myContactId = Long.valueOf(contacts.get(0).id);
                Bitmap photo = AppUtils.loadContactPhoto(context.getContentResolver(), myContactId);
                if (photo != null) {
                    photo = AppUtils.prepareProfilePhoto(photo);
                }
                // The image changes only when a photo is found, so a contact without a photo keeps
                // whatever image was shown before.
                if (profileImage != null && photo != null) {
                    profileImage.setImageBitmap(photo);
                }

                // Re-evaluates the buttons once all three fields hold the new contact's values.
                updateSendListeners();
            }
        }
    }

    /**
     * Based on the validation of the input fields, activates the correct click listeners for the buttons
     */
    final void updateSendListeners() {
        // Does nothing until every view is bound. Buttons are never disabled; only their listeners
        // are swapped, so a tap always either sends or explains what is missing.
        if (nameInput != null && emailInput != null && phoneInput != null &&
                sendEmailButton != null && sendTextButton != null &&
                profileSpinner != null && sendWhatsButton != null) {
            // A missing name or profile blocks all three channels, whatever the email and phone
            // hold. Example: name Ann, profile at position 2, empty email and phone 555 0100 give
            // the email button its not-ready listener and the sms and whatsapp buttons their send
            // listeners.
            if (TextUtils.isEmpty(nameInput.getText().toString()) || profileSpinner.getSelectedItemPosition() <= 0) {
                sendEmailButton.setOnClickListener(emailDisabledListener);
                sendTextButton.setOnClickListener(textDisabledListener);
                sendWhatsButton.setOnClickListener(whatsDisabledListener);
            } else {
                // email address
                if (TextUtils.isEmpty(emailInput.getText().toString()) ||
                        !AppUtils.isValidEmail(emailInput.getText().toString())) {
                    sendEmailButton.setOnClickListener(emailDisabledListener);
                } else {
                    sendEmailButton.setOnClickListener(emailListener);
                }
                // phone number
                Matcher phoneChecker = Patterns.PHONE.matcher(phoneInput.getText().toString());
                if (TextUtils.isEmpty(phoneInput.getText().toString()) || !phoneChecker.matches()) {
                    sendTextButton.setOnClickListener(textDisabledListener);
                    sendWhatsButton.setOnClickListener(whatsDisabledListener);
                } else {
                    sendTextButton.setOnClickListener(textListener);
                    sendWhatsButton.setOnClickListener(whatsListener);
                }
            }
        }
    }

    /**
     * Displays a non-cancelable alert dialog with an OK button
     * @param title     Display the "Send Invitation" title
     * @param message   The message to display
     */
    final void showAlert(boolean title, int message, int actionMessage, boolean cancel, int nextScreen) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (title) {
            builder.setTitle(context.getString(R.string.contact_invitation));
        }
        builder.setMessage(message);
        // With setCancelable(false), back presses and outside taps do not close the dialog, so the
        // OK button is the only way to dismiss it.
        builder.setCancelable(false);
        builder.setNegativeButton(android.R.string.ok, new AlertDismissListener(this));

        Dialog dialog = builder.create();
        // Removing the title area happens after create and before show, which is when the dialog
        // window still accepts feature requests.
        if (!title) {
            dialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        }
        dialog.show();
    }

    /** Binds the views once the layout is in place, then readies the form. */
    static final class ViewInitializer implements Runnable {
        private final SendInviteContactScreen screen;

        ViewInitializer(SendInviteContactScreen screen) {
            this.screen = screen;
        }

        public void run() {
            // bindViews must come first because every later step reads the view fields;
            // updateSendListeners comes last so the first listeners reflect any loaded contact.
            bindViews(screen);
            setupProfileSpinner(screen);
            addFieldListeners(screen);
            resetHintColors(screen);
            loadContactFromIntent(screen);
            screen.updateWhatsappVisibility();
            screen.updateSendListeners();
        }
    }

    /** Keeps the picked profile's value (null for the prompt row). */
    static final class ProfileSelectionListener implements AdapterView.OnItemSelectedListener {
        private final SendInviteContactScreen screen;

        ProfileSelectionListener(SendInviteContactScreen screen) {
            this.screen = screen;
        }

        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // The cast expects the adapter to return a String for each position; the buttons are
            // then re-evaluated for the new choice.
            screen.contactProfile = (String) parent.getAdapter().getItem(position);
            screen.updateSendListeners();
        }

        public void onNothingSelected(AdapterView<?> parent) {
            screen.contactProfile = null;
            screen.updateSendListeners();
        }
    }

    static final class FieldTextWatcher implements TextWatcher {
        private final SendInviteContactScreen screen;

        FieldTextWatcher(SendInviteContactScreen screen) {
            this.screen = screen;
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        public void afterTextChanged(Editable s) {
            // Only afterTextChanged acts; the other two callbacks are left empty.
            screen.updateSendListeners();
        }
    }

    /** A send button whose fields are not ready marks them and says all are needed. */
    static class NotReadyClickListener implements View.OnClickListener {
        private final SendInviteContactScreen screen;
        /**
         * Decides which contact field highlightInvalidFields checks: "email" checks the email
         * field, any other value checks the phone field.
         */
        private final String sendType;

        NotReadyClickListener(SendInviteContactScreen screen, String sendType) {
            this.screen = screen;
            this.sendType = sendType;
        }

        public void onClick(View v) {
            highlightInvalidFields(screen, sendType);
            // The same required-fields message appears for every failure, for example an invalid
            // email when everything else is filled.
            showSendError(screen, R.string.all_fields_are_required);
        }
    }

    static final class EmailNotReadyClickListener extends NotReadyClickListener {
        EmailNotReadyClickListener(SendInviteContactScreen screen) {
            super(screen, "email");
        }
    }

    static final class TextNotReadyClickListener extends NotReadyClickListener {
        TextNotReadyClickListener(SendInviteContactScreen screen) {
            super(screen, "sms");
        }
    }

    static final class WhatsNotReadyClickListener extends NotReadyClickListener {
        WhatsNotReadyClickListener(SendInviteContactScreen screen) {
            super(screen, "whatsapp");
        }
    }

    /** Sends the invitation by the button's channel. */
    static class SendClickListener implements View.OnClickListener {
        private final SendInviteContactScreen screen;
        /**
         * Stored on the shared request at each tap, so the request always carries the channel of
         * the last button pressed.
         */
        private final String channel;

        SendClickListener(SendInviteContactScreen screen, String channel) {
            this.screen = screen;
            this.channel = channel;
        }

        public void onClick(View v) {
            // Clears marks left by an earlier not-ready tap before the request is filled and sent.
            clearFieldErrors(screen);
            screen.inviteRequest.setChannel(channel);
            sendInvite(screen);
        }
    }

    static final class SendTextClickListener extends SendClickListener {
        SendTextClickListener(SendInviteContactScreen screen) {
            super(screen, "sms");
        }
    }

    static final class SendEmailClickListener extends SendClickListener {
        SendEmailClickListener(SendInviteContactScreen screen) {
            super(screen, "email");
        }
    }

    static final class SendWhatsClickListener extends SendClickListener {
        SendWhatsClickListener(SendInviteContactScreen screen) {
            super(screen, "whatsapp");
        }
    }

    static final class AlertDismissListener implements DialogInterface.OnClickListener {
        AlertDismissListener(SendInviteContactScreen screen) {
        }

        /**
         * Only closes the dialog; the form and its listeners are left as they were.
         */
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    }
}

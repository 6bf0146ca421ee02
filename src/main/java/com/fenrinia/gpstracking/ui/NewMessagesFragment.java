/*
 * Runs the chat screen: a cursor loader fills the message list from stored messages, an input box
 * with an emoji popup sends new ones, and a typing indicator follows the chat connection. Each
 * send goes two ways. The chat manager sends the raw text and returns a stanza id, and an outgoing
 * message with the trimmed text, that id and the current device's latest location goes to the
 * message sender, which then syncs on a worker thread. Keystrokes set a shared typing flag and a
 * handler whose delayed runnable clears it after four seconds without input. While shown and
 * resumed the fragment registers a chat listener, clears notifications and waits for the chat
 * connection behind a progress dialog; hiding or pausing removes the listener, drops pending
 * connection checks and closes that dialog.
 */
package com.fenrinia.gpstracking.ui;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.core.content.ContextCompat;
import androidx.loader.content.Loader;
import androidx.loader.content.CursorLoader;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.brarinix.fenrinia.api.agenda.Device;
import com.brarinix.fenrinia.api.agenda.Reading;
import com.brarinix.fenrinia.api.data.providers.FamilyMessagesContract;
import com.brarinix.fenrinia.api.locator.DeviceManager;
import com.brarinix.fenrinia.api.messages.OutgoingMessage;
import com.brarinix.fenrinia.api.notifications.NotificationCounter;
import com.brarinix.fenrinia.api.readings.ReadingService;
import com.brarinix.fenrinia.api.readings.ReadingServiceFactory;
import com.brarinix.fenrinia.api.sending.MessageSender;
import com.brarinix.fenrinia.api.sending.MessageSenderFactory;
import com.brarinix.fenrinia.api.util.Logger;
import com.brarinix.fenrinia.emojicons.EmojiconEditText;
import com.brarinix.fenrinia.emojicons.EmojiconGrid;
import com.brarinix.fenrinia.emojicons.EmojiconsPopup;
import com.brarinix.fenrinia.emojicons.emoji.EmojiconReplace;
import com.fenrinia.gpstracking.R;
import com.fenrinia.gpstracking.adapters.EmptyTimelineAdapter;
import com.fenrinia.gpstracking.adapters.MessagesAdapter;
import com.fenrinia.gpstracking.app.ScreenNames;
import com.fenrinia.gpstracking.app.ZmFragment;
import com.fenrinia.gpstracking.general.ZmApplication;
import com.fenrinia.gpstracking.ui.analytics.EventReporter;
import com.fenrinia.gpstracking.ui.factory.ToolbarManager;
import com.fenrinia.gpstracking.xmpp.XmppChatManager;
import com.fenrinia.gpstracking.xmpp.XmppClient;
import com.fenrinia.gpstracking.xmpp.account.XmppAccountValidator;
import com.fenrinia.gpstracking.xmpp.listeners.ChatListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NewMessagesFragment extends ZmFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private View rootView;
    private ListView messageList;
    private EmojiconEditText messageInput;
    private ImageView sendButton;
    private Context context;
    private MessagesAdapter messagesAdapter;
    private EmptyTimelineAdapter emptyAdapter;
    private Toast toast;
    /**
     * Same object as context; it is cast to Main for the toolbar, the menu and fragment
     * navigation, so the fragment only works inside a Main activity.
     */
    FragmentActivity activity;
    MessageSender sender;
    private ReadingService locationProvider;
    private ZmApplication app;
    private Button addMemberButton;
    private RelativeLayout inputLayout;
    private ImageView smileIcon;

    private EmojiconsPopup emojiPopup;
    private ToolbarManager typingView;
    private XmppChatManager chatManager;
    /**
     * Device returned by the contact store when the view is built; only openInvite reads it.
     */
    private Device currentContact;
    /**
     * True from the first inserted character until typingTimeout runs; it makes setTyping(true) go
     * out once per burst of typing rather than on every keystroke.
     */
    private boolean typing = false;
    /**
     * Null whenever no timeout is pending, because typingTimeout sets it back to null; the text
     * watcher then builds a new Handler on the next keystroke.
     */
    private Handler handler;
    private DeviceManager contactStore;
    /**
     * Maps a device key to its display name; loadSenderNames only adds or overwrites entries and
     * never removes them.
     */
    private Map<String, String> nameCache = new HashMap<String, String>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.messages_screen, container, false);

        context = this.getActivity();
        activity = getActivity();

        this.sender = MessageSenderFactory.getInstance(context);
        this.locationProvider = ReadingServiceFactory.create(context);
        this.app = (ZmApplication) this.getActivity().getApplicationContext();

        // The popup's listeners use smileIcon and messageInput, which are assigned further down;
        // this is fine because they only fire after user input.
        emojiPopup = new EmojiconsPopup(activity);
        emojiPopup.init();
        emojiPopup.setOnDismissListener(dismissListener);
        emojiPopup.setOnCloseListener(popupListener);
        emojiPopup.setOnEmojiconClickedListener(emojiListener);
        emojiPopup.setOnEmojiconBackspaceClickedListener(backspaceListener);

        // This cast throws ClassCastException if the host activity is not Main.
        this.typingView = ((Main) this.getActivity()).getFragmentFactory();
        chatManager = XmppChatManager.getInstance(context);
        contactStore = DeviceManager.getInstance(context);

        messageList = (ListView) rootView.findViewById(R.id.lvMessages);
        messageInput = (EmojiconEditText) rootView.findViewById(R.id.etMessenger);
        sendButton = (ImageView) rootView.findViewById(R.id.btnSendMessage);
        smileIcon = (ImageView) rootView.findViewById(R.id.ivSmileIcon);

        addMemberButton = (Button) rootView.findViewById(R.id.btnAddMember);
        addMemberButton.setOnClickListener(inviteClickListener);

        inputLayout = (RelativeLayout) rootView.findViewById(R.id.rlInputMessage);

        messagesAdapter = new MessagesAdapter(context);
        messageList.setAdapter(messagesAdapter);

        currentContact = contactStore.getDevice();

        messageInput.addTextChangedListener(textWatcher);

        // Both the send button and the smile icon get the same grey tint.
        sendButton.setColorFilter(ContextCompat.getColor(activity, R.color.grey_menu_icon));

        sendButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                EventReporter.sendEvent(context, "messenger", "messenger", "tap", "send");

                // A text of spaces only counts as empty. The chat sends the text as typed, the
                // server the trimmed text.
                String textBefore = messageInput.getText().toString();
                String text = messageInput.getText().toString().trim();
                if (TextUtils.isEmpty(text)) {
                    if (toast != null) {
                        toast.cancel();
                    }
                    toast = Toast.makeText(context, context.getString(R.string.message_cant_be_empty), Toast.LENGTH_SHORT);
                    toast.show();
                } else {

                    // Cancelling the pending timeout and running it at once tells the chat that
                    // typing has stopped before the message goes out, and leaves typing false and
                    // handler null.
                    if (handler != null) {
                        handler.removeCallbacks(typingTimeout);
                    }
                    typingTimeout.run();

                    // The chat sends it now or once it connects; the server carries it too, under
                    // the chat's stanza id, so a device that gets it both ways shows it once.
                    String stanzaId = chatManager.sendMessage(textBefore);

                    OutgoingMessage msg = new OutgoingMessage(context);
                    msg.setText(text);
                    msg.setTargetId(-1);
                    msg.setStanzaId(stanzaId);
                    LatLng location = null;
                    // The location is the latest reading of the app's current device; if there is
                    // no reading, or it has no location, the message is queued with a null
                    // location.
                    Reading reading = locationProvider.getLatestReading(app.getCurrentDevice().getDeviceId());
                    if (reading != null) {
                        Location loc = reading.getLocation();
                        if (loc != null) {
                            location = new LatLng(loc.getLatitude(), loc.getLongitude());
                        }
                    }
                    msg.setLocation(location);

                    sender.send(msg, false);

                    if (toast != null) {
                        toast.cancel();
                    }
                    toast = Toast.makeText(context, context.getString(R.string.message_sent), Toast.LENGTH_SHORT);
                    toast.show();
                    // Clearing the field calls the text watcher with count 0, which runs
                    // typingTimeout again, so setTyping(false) reaches the chat manager twice per
                    // send.
                    messageInput.setText("");

                    // Syncing runs off the main thread. Looper.prepare() gives this worker thread
                    // its own Looper first, so a Handler built on it during syncMessages has a
                    // looper to bind to.
                    Thread sendMessagesThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            Looper.prepare();
                            sender.syncMessages();
                        }
                    });
                    // The thread name is the class name plus "-SyncMessages", which makes these
                    // threads easy to find in a thread dump.
                    sendMessagesThread.setName(NewMessagesFragment.this.getClass().getName() + "-SyncMessages");
                    sendMessagesThread.start();
                }

            }
        });


        smileIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the popup is closed and the keyboard is open, the popup is shown over the
                // keyboard area. With the keyboard closed, the input is focused, the popup is
                // marked pending and the soft keyboard is requested so the popup can follow it.
                // Either way the icon becomes the keyboard glyph. A tap while the popup is showing
                // dismisses it, and dismissListener restores the emoticon glyph.
                if (!emojiPopup.isShowing()) {
                    if (emojiPopup.isKeyboardOpen()) {
                        emojiPopup.showAtBottom();
                        smileIcon.setImageResource(R.drawable.ic_keyboard_white_36dp);
                        smileIcon.setColorFilter(ContextCompat.getColor(activity, R.color.grey_menu_icon));
                    } else {
                        messageInput.setFocusableInTouchMode(true);
                        messageInput.requestFocus();

                        emojiPopup.showAtBottomPending();
                        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputMethodManager.showSoftInput(messageInput, InputMethodManager.SHOW_IMPLICIT);
                    }

                    smileIcon.setImageResource(R.drawable.ic_keyboard_white_36dp);
                    smileIcon.setColorFilter(ContextCompat.getColor(activity, R.color.grey_menu_icon));


                } else {
                    emojiPopup.dismiss();
                }
            }
        });

        // Loader id 7 is the only id that onCreateLoader, onLoadFinished and onLoaderReset handle,
        // and every restartLoader call here uses it too; any other id gives a null loader.
        this.getLoaderManager().initLoader(7, null, loaderCallbacks);

        // Filling the cache here means the first typing event can usually resolve names without
        // reloading.
        loadSenderNames();

        clearNotifications();

        return rootView;
    }

    @Override
    public final String getScreenName() {
        // Looks up the name by this class's name; if the map has no entry, the result is null.
        return ScreenNames.screenNames.get(NewMessagesFragment.class.getName());
    }

    private void clearNotifications() {
        // Cancels the notification posted under id 7 and resets the shared notification counter.
        // Every path that shows the screen calls this.
        NotificationManager notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(7);
        NotificationCounter.getInstance(context).reset();
    }

    private void loadSenderNames() {

        List<Device> contacts = contactStore.getDevices();
        // A null or empty device list leaves the cache as it was.
        if (contacts != null && contacts.size() > 0) {
            for (Device device : contacts) {
                // If two devices share a key, the later one's name wins.
                nameCache.put(device.getKey(), device.getName());
            }
        }
    }

    /* Used to dismiss keyboard when chat screen is visible and you try to move to a different screen */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // The loader is restarted on show so the list queries the message table again and picks up
        // rows stored while the fragment was hidden.
        if (!hidden && this.typingView != null) {
            this.typingView.resetTitle();
            this.getLoaderManager().restartLoader(7, null, this);
        }

        if (hidden) {
            InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(messageInput.getWindowToken(), 0);
            // The key is the class name, the same key passed to addChatListener, so this removes
            // the listener registered on show or resume.
            XmppChatManager.removeChatListener(this.getClass().getName());

            // A null token removes every pending runnable on the handler, both the 2500 ms check
            // and the 5500 ms error step, so a hidden fragment never pops the error dialog later.
            connectionHandler.removeCallbacksAndMessages(null);
            hideProgressDialog();
        } else {
            ZmApplication.setActiveScreen(7);
            app.trackScreen(17);
            ((Main) activity).getFragmentFactory().getTitleBar().refresh();
            ((Main) activity).refreshMenu();

            chatManager.addChatListener(this.getClass().getName(), typingListener);
            loadSenderNames();

            // Called on every show, so a connection lost while hidden brings the progress dialog
            // back.
            waitForConnection();

            clearNotifications();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        ZmApplication.setActiveScreen(7);

        // The active-screen id is set even when the fragment is hidden. The rest of the refresh
        // runs only while it is not hidden (on the first resume the window is not attached yet,
        // so isVisible() would still be false), and onHiddenChanged repeats it when the fragment
        // is shown.
        if (this.isHidden()) {
            return;
        }

        // typingView can still be null if onResume runs before onCreateView has set it.
        if (this.typingView != null) {
            this.typingView.resetTitle();
        }

        app.trackScreen(17);
        ((Main) activity).getFragmentFactory().getTitleBar().refresh();
        ((Main) activity).refreshMenu();

        waitForConnection();

        // Registering again on each resume is paired with the removal in onPause.
        if (chatManager != null) {
            chatManager.addChatListener(this.getClass().getName(), typingListener);
        }

        loadSenderNames();

        clearNotifications();
    }


    /**
     * Non-null only while a dialog shown by waitForConnection is open; hideProgressDialog clears
     * it.
     */
    private ProgressDialog progressDialog;
    /**
     * Bound to the main looper so the delayed checks run on the UI thread, where dialogs can be
     * shown. Both checks are posted here, so one removeCallbacksAndMessages(null) cancels the
     * whole chain.
     */
    private final Handler connectionHandler = new Handler(Looper.getMainLooper());

    /**
     * If the chat is connected, any dialog is hidden and the chat resumes at once. Otherwise a
     * blocking dialog appears and the state is checked again after 2500 ms: if connected, the
     * dialog closes and the chat resumes. If not, the error dialog follows 5500 ms later without a
     * further check, so a connection made during that wait still ends at the error, 8000 ms after
     * the call.
     */
    private void waitForConnection() {
        final XmppAccountValidator xmppHelper = new XmppAccountValidator(context);

        boolean isConnected = xmppHelper.isConnected();

        if (!isConnected) {
            progressDialog = new ProgressDialog(context);
            // Neither back nor an outside tap closes it; only hideProgressDialog or the error step
            // removes it.
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setMessage(context.getString(R.string.signin_progress_message));

            progressDialog.show();

            Handler h = connectionHandler;
            h.postDelayed(new Runnable() {
                public void run() {
                    boolean isConnected = xmppHelper.isConnected();
                    if (!isConnected) {
                        //after 8 seconds if it is not connected also, show error and go back
                        Handler h2 = connectionHandler;
                        h2.postDelayed(new Runnable() {
                            public void run() {
                                hideProgressDialog();

                                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                builder.setCancelable(false);
                                builder.setTitle(context.getString(R.string.xmpp_account_validator_error_title));
                                builder.setMessage(context.getString(R.string.xmpp_account_validator_error_desc));

                                // OK moves to the map timeline screen and then closes the error
                                // dialog itself.
                                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        ((Main) activity).showFragment(new MapTimelineFragment(), false, null);

                                        if (errorDialog != null && errorDialog.isShowing()) {
                                            errorDialog.dismiss();
                                            errorDialog = null;
                                        }
                                    }
                                });
                                // Kept in a field so the OK handler, created before the dialog
                                // exists, can dismiss it.
                                errorDialog = builder.create();
                                errorDialog.setCanceledOnTouchOutside(false);
                                errorDialog.show();
                            }
                        }, 5500);
                    } else {
                        hideProgressDialog();

                        XmppClient xmpp = ZmApplication.getXmppClient();
                        if (xmpp != null) {
                            xmpp.resumeChat();
                        }
                    }
                }
            }, 2500);
        } else {
            hideProgressDialog();

            XmppClient xmpp = ZmApplication.getXmppClient();
            if (xmpp != null) {
                xmpp.resumeChat();
            }
        }
    }

    private void hideProgressDialog() {
        // The reference is cleared only when the dialog was showing; a dialog that was already
        // closed keeps its reference.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    private ChatListener typingListener = new ChatListener() {

        @Override
        public void onTypingChanged(List<String> res) {
            // Joins the names of everyone typing, with a comma between each pair and the typing
            // text at the end. For example, two jids mapped to Ann and Bob give "Ann, Bob "
            // followed by the typing string. pos runs from 1 to len, so no comma follows the last
            // name. A jid missing from the cache reloads all device names before the lookup.
            if (res != null && res.size() > 0) {
                String names = "";
                int len = res.size();
                int pos = 1;
                for (String jid : res) {
                    if (!nameCache.containsKey(jid)) {
                        loadSenderNames();
                    }

                    names += nameCache.get(jid);

                    if (len != pos) {
                        names += ", ";
                    }
                    pos++;
                }
                names += " " + context.getString(R.string.is_typing);
                typingView.showSubtitle(names);
            } else {
                // A null or empty list hides the subtitle.
                typingView.hideSubtitle();
            }
        }

        @Override
        public void onMessagesChanged() {
            // new Handler() binds to the looper of the thread that calls onMessagesChanged. The
            // title refresh waits 500 ms, while the adapter is told about the change at once.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (typingView != null) {
                        typingView.refreshRunnable.run();
                    }
                }
            }, 500);

            if (messagesAdapter != null) {
                messagesAdapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * The fragment is its own LoaderCallbacks; this field is just another reference to this.
     */
    private LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks = this;

    @Override
    public Loader<Cursor> onCreateLoader(int Id, Bundle bundle) {
        Loader<Cursor> loader = null;
        switch (Id) {
            case 7:
                // Only rows with status received, new or sent are loaded, oldest first by
                // _timestamp.
                loader = new CursorLoader(context, new FamilyMessagesContract(context).getContentUri(), FamilyMessagesContract.columns, "_status IN ( 'received', 'new', 'sent') ", null, " _timestamp asc");
                break;
            default:
                break;
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        try {
            switch (cursorLoader.getId()) {
                case 7:
                    if (messagesAdapter != null) {
                        // With messages present, the real adapter replaces the placeholder if one
                        // was set, takes the new cursor, the input row is shown and the add-member
                        // button is hidden.
                        if (cursor.getCount() > 0) {
                            restoreContactAdapter();
                            messagesAdapter.swapCursor(cursor);

                            inputLayout.setVisibility(View.VISIBLE);
                            addMemberButton.setVisibility(View.GONE);
                        } else {
                            // With no messages, a placeholder adapter shows one in-memory row
                            // whose event type is emptyTimeline and whose JSON puts the
                            // empty-state text in msg.
                            emptyAdapter = new EmptyTimelineAdapter(context);
                            messageList.setAdapter(emptyAdapter);

                            MatrixCursor empty = new MatrixCursor(new String[]{"_id", "_foreignId", "_status", "_cTime", "_timestamp", "_syncTime", "_eventType", "_jsonData"});
                            // Creation time in seconds, not milliseconds.
                            long ctime = System.currentTimeMillis() / 1000;

                            List<Device> displayableContacts = contactStore.getDevices();

                            String emptyMsg = context.getString(R.string.chat_empty_msg_1);
                            // Fewer than two devices pick the first text and two or more pick the
                            // third; for example, one device gives chat_empty_msg_1 and three give
                            // chat_empty_msg_3.
                            if (displayableContacts.size() >= 2) {
                                emptyMsg = context.getString(R.string.chat_empty_msg_3);
                            }

                            // Concatenating null writes the literal null into the JSON as the
                            // deliveryTime value.
                            empty.addRow(new String[]{"0", "0", "a", Long.toString(ctime), "", "", "emptyTimeline", "{\"deliveryTime\":" + null + ",\"status\":\"n\",\"severity\":\"normal\",\"eventType\":\"emptyTimeline\",\"place\":\"device-timeline\",\"msg\":\"" + emptyMsg + "\",\"accessLevel\":\"o\",\"cTime\":\"1421695990\",\"statusTime\":\"1421696080\"}"});
                            emptyAdapter.changeCursor(empty);
                            emptyAdapter.notifyDataSetChanged();

                            List<Device> contacts = contactStore.getDevices();
                            // With at most one device, the input is hidden (INVISIBLE keeps its
                            // space) and the add-member button is shown; with more devices the
                            // visibility is left as it was.
                            if (contacts.size() <= 1) {
                                inputLayout.setVisibility(View.INVISIBLE);
                                addMemberButton.setVisibility(View.VISIBLE);
                            }
                        }
                    } else {
                        // If the adapter does not exist yet, the loader is restarted instead of
                        // dropping the result.
                        this.getLoaderManager().restartLoader(7, null, this.loaderCallbacks);
                    }

                    break;
                default:
                    break;
            }
        } catch (IllegalStateException ex) {
            Logger.error(this.getClass().getName(), "Error - getLoaderManager() - onLoadFinished.");
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> arg0) {
        switch (arg0.getId()) {
            case 7:
                if (messagesAdapter != null) {
                    restoreContactAdapter();
                    // Swapping in null makes the adapter let go of the cursor that the loader is
                    // about to close.
                    messagesAdapter.swapCursor(null);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Does the same cleanup as the hidden branch of onHiddenChanged, so a paused screen holds
        // no listener, timers or progress dialog.
        XmppChatManager.removeChatListener(this.getClass().getName());
        connectionHandler.removeCallbacksAndMessages(null);
        hideProgressDialog();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The keyboard is also hidden when the screen stops, not only when the fragment is hidden.
        InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(messageInput.getWindowToken(), 0);
    }

    private void restoreContactAdapter() {
        // Only acts while the placeholder is in use; clearing emptyAdapter makes later calls do
        // nothing until the list is empty again.
        if (emptyAdapter != null) {
            emptyAdapter = null;
            messageList.setAdapter(messagesAdapter);
        }
    }

    /**
     * Marks the end of a typing burst: it tells the chat that typing stopped and resets both the
     * flag and the handler.
     */
    private Runnable typingTimeout = new Runnable() {
        @Override
        public void run() {
            if (chatManager != null) {
                chatManager.setTyping(false);
            }
            typing = false;
            handler = null;
        }
    };

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            // A change that inserts no characters, such as a deletion or clearing the field, ends
            // typing at once.
            if (count == 0) {
                if (handler != null) {
                    handler.removeCallbacks(typingTimeout);
                }
                typingTimeout.run();
            }

            // Only the first inserted character of a burst sends setTyping(true).
            if (!typing && count > 0) {
                typing = true;
                if (chatManager != null) {
                    chatManager.setTyping(true);
                }
            }

            // Every keystroke while typing pushes the timeout 4000 ms later; keys at 0 s, 1 s and
            // 3 s give setTyping(false) at 7 s.
            if (typing) {
                if (handler != null) {
                    handler.removeCallbacks(typingTimeout);
                    handler.postDelayed(typingTimeout, 4000);
                } else {
                    handler = new Handler();
                    handler.postDelayed(typingTimeout, 4000);
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    private View.OnClickListener inviteClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            openInvite();
        }
    };

    /**
     * Reports the tap, then adds an invite screen on top. With the value assigned just below,
     * equalsIgnoreCase fails, so InviteFragment is the one added.
     */
    public final void openInvite() {
        EventReporter.sendEvent(activity, "invitation", "messenger", "tap", "open");
        String advertisers = "googlePlayStore";
        if (advertisers.equalsIgnoreCase("googleFamilyAssistantForKids") && !currentContact.isAdminOrParent()) {
            ((Main) this.activity).addFragment(new InviteParentFragment(), false);
        } else {
            ((Main) this.activity).addFragment(new InviteFragment(), false);
        }
    }

    private EmojiconGrid.OnEmojiconClickedListener emojiListener = new EmojiconGrid.OnEmojiconClickedListener() {

        @Override
        public void onEmojiconClicked(EmojiconReplace emojicon) {
            // Clicks that come before the input exists, or with no emoji, are ignored.
            if (messageInput == null || emojicon == null) {
                return;
            }

            int start = messageInput.getSelectionStart();
            int end = messageInput.getSelectionEnd();
            // A negative selection start means there is no cursor, so the emoji is appended.
            // Otherwise it replaces the selected range; min and max handle a reversed selection,
            // so a selection from 5 to 2 replaces characters 2 to 5.
            if (start < 0) {
                messageInput.append(emojicon.getEmoji());
            } else {
                messageInput.getText().replace(Math.min(start, end), Math.max(start, end), emojicon.getEmoji(), 0, emojicon.getEmoji().length());
            }
        }
    };

    private EmojiconsPopup.OnEmojiconBackspaceClickedListener backspaceListener = new EmojiconsPopup.OnEmojiconBackspaceClickedListener() {

        @Override
        public void onEmojiconBackspaceClicked() {
            // Sends a DEL key-down to the input so it deletes exactly as a keyboard backspace
            // would.
            KeyEvent event = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL, 0, 0, 0, 0, KeyEvent.KEYCODE_ENDCALL);
            messageInput.dispatchKeyEvent(event);
        }
    };

    public PopupWindow.OnDismissListener dismissListener = new PopupWindow.OnDismissListener() {
        @Override
        public void onDismiss() {
            // Runs however the popup closes, so the icon always goes back to the emoticon glyph.
            smileIcon.setImageResource(R.drawable.ic_insert_emoticon_white_36dp);
            smileIcon.setColorFilter(ContextCompat.getColor(activity, R.color.grey_menu_icon));
        }
    };

    /**
     * Set only while the connection error dialog exists; the dialog's OK handler clears it.
     */
    AlertDialog errorDialog;

    public EmojiconsPopup.OnCloseListener popupListener = new EmojiconsPopup.OnCloseListener() {
        @Override
        public void onClose() {
            // Dismissing the popup also triggers dismissListener, which resets the icon.
            emojiPopup.dismiss();
        }
    };
}

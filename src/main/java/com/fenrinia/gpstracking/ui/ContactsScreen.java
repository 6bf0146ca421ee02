package com.fenrinia.gpstracking.ui;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.brarinix.fenrinia.api.util.Logger;
import com.fenrinia.gpstracking.R;
import com.fenrinia.gpstracking.adapters.ContactsAdapter;
import com.fenrinia.gpstracking.adapters.items.ContactsSelected;
import com.fenrinia.gpstracking.adapters.items.MapItem;
import com.fenrinia.gpstracking.app.ScreenNames;
import com.fenrinia.gpstracking.app.ZmActivity;
import com.fenrinia.gpstracking.general.AppUtils;
import com.fenrinia.gpstracking.general.DeviceAccountStatus;
import com.fenrinia.gpstracking.general.ZmApplication;
import com.fenrinia.gpstracking.ui.analytics.AnalyticsTracker;
import com.fenrinia.gpstracking.ui.factory.ToolbarManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Contact picker that builds one list from three sources: group contacts, then the most contacted,
 * then all contacts. The selection goes back to the caller with result code 100.
 */
public class ContactsScreen extends ZmActivity {

    /**
     * Static members outlive the activity, so the cached phone data, the contact list, the
     * selected ids and the recommended flag carry over to the next instance in the same process.
     */
    private static SparseArray<SparseArray<String>> nameCache = null;
    public static List<Long> selectedIds = new ArrayList<>();
    static Context context;
    private static Activity activity;
    static boolean recommendedFlag = false;
    static ArrayList<MapItem> contactList = null;
    protected DeviceAccountStatus.OwnerInfo profile;
    ContactsAdapter contactsAdapter;
    ListView contactsList;
    private Toolbar bottomToolbar;
    EditText searchView;
    TextView titleView;
    ImageView clearButton, searchButton;

    private AlertDialog progressDialog;
    private TextWatcher searchWatcher;
    private Bundle extras;

    private boolean refreshContacts = false;

    @Override
    public final String getScreenName() {
        return ScreenNames.screenNames.get(ContactsScreen.class.getName());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.applyStatusBarColor(this);
        context = this;
        activity = this;
        setContentView(R.layout.contacts_screen);

        profile = new DeviceAccountStatus(getApplicationContext()).getOwnerInfo2();
        final ToolbarManager headerFactory = new ToolbarManager(this, context, 2);
        searchView = (EditText) findViewById(R.id.etSearchView);
        clearButton = (ImageView) findViewById(R.id.ivSearchClear);
        titleView = (TextView) findViewById(R.id.tvTitle);
        searchButton = (ImageView) findViewById(R.id.ivSearchButton);

        searchButton.setColorFilter(ContextCompat.getColor(context, R.color.base_color_icons));
        clearButton.setColorFilter(ContextCompat.getColor(context, R.color.base_color_icons));

        searchView.setHint(getString(R.string.contacts_search));

        searchView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(searchView, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        });

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchView.setText("");
            }
        });

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                titleView.setVisibility(View.GONE);
                searchButton.setVisibility(View.GONE);
                clearButton.setVisibility(View.VISIBLE);
                searchView.setVisibility(View.VISIBLE);
                searchView.requestFocus();
            }
        });

        headerFactory.setTitle(R.string.contacts);
        headerFactory.setSubtitle();

        bottomToolbar = (Toolbar) findViewById(R.id.bottomToolbar);
        bottomToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.menu_add_contact:
                        Intent intent = new Intent(context, AddContactScreen.class);
                        // Request 101 opens the add-contact screen. A RESULT_OK from it returns
                        // the current selection right away, in onActivityResult.
                        startActivityForResult(intent, 101);
                        break;
                    case R.id.menu_save:
                        returnSelectedContacts();
                        break;
                }
                return true;
            }
        });
        bottomToolbar.inflateMenu(R.menu.contacts_screen);

        extras = getIntent().getExtras();
        contactsList = (ListView) findViewById(R.id.lvContactsList);

        // Runs again in onResume, so the flag follows the extras on every return to the screen.
        applyRecommendedFlag();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final Menu mainMenu = bottomToolbar.getMenu();
        MenuItem itemS = mainMenu.findItem(R.id.menu_save);
        MenuItem itemA = mainMenu.findItem(R.id.menu_add_contact);
        itemS.setVisible(true);
        itemA.setVisible(true);
        return super.onCreateOptionsMenu(mainMenu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item == null) {
            return true;
        }

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    private void returnSelectedContacts() {
        ContactsSelected item;
        ArrayList<ContactsSelected> result = new ArrayList<ContactsSelected>();
        for (MapItem data : ContactsAdapter.selectedItems) {
            // getTime is sent as the id string of each selected contact, and the last field is
            // always empty.
            item = new ContactsSelected(String.valueOf(data.getTime()), data.getTitle(), data.getSubtitle(), data.getLabel(), "");
            result.add(item);
        }
        Bundle b = new Bundle();
        b.putParcelableArrayList("contacts", result);
        Intent data = new Intent();
        data.putExtras(b);
        // The caller has to check for 100, not Activity.RESULT_OK.
        this.setResult(100, data);
        finish();
    }

    @Override
    protected void onStart() {
        // The load task starts before super.onStart. Any exception while starting it is only
        // logged, and the screen stays without a list.
        AnalyticsTracker.startSession(this);
        AnalyticsTracker.logEvent("open", "contacts_actSelf");
        try {
            new LoadContactsTask().execute(new String[0]);
        } catch (Exception e) {
            Logger.error(context.getClass().getName(), "Error AsyncTask (ProgressTrask)");
        }
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (contactsAdapter != null) {
            // Clears the search filter and turns the sections back on, so the next start begins
            // unfiltered even if a search set showSections to false.
            contactsAdapter.getFilter().filter("");
            ContactsAdapter.showSections = true;
        }
        AnalyticsTracker.endSession();
    }

    @Override
    public void onResume() {
        super.onResume();
        applyRecommendedFlag();
        ZmApplication.onActivityHidden();
    }

    /**
     * The flag changes only when the extras contain "recommendedContacts". Otherwise the static
     * value stays as the last instance left it.
     */
    private void applyRecommendedFlag() {
        if (extras != null) {
            if (extras.containsKey("recommendedContacts")) {
                recommendedFlag = extras.getBoolean("recommendedContacts", false);
                ContactsAdapter.showSections = recommendedFlag;
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        ZmApplication.onActivityHidden();
    }

    private ArrayList<MapItem> loadContactsByGroup() {
        ArrayList<MapItem> resultList = new ArrayList<MapItem>();
        ContentResolver cr = context.getContentResolver();
        final int DISPLAY_NAME_SOURCE_INDEX = 0;
        final int LIST_MENOS_OWNER = 10;
        String groupName = profile.groupName;

        // With no group name, no group query runs and the list is empty.
        if (!TextUtils.isEmpty(groupName)) {
            // One row per group membership, so a contact in several groups can appear more than
            // once. The query skips rows whose DISPLAY_NAME_SOURCE equals either constant.
            Cursor cursor = cr.query(
                    ContactsContract.Data.CONTENT_URI,
                    new String[]{ContactsContract.Data.CONTACT_ID, ContactsContract.Contacts.DISPLAY_NAME},
                    ContactsContract.CommonDataKinds.GroupMembership.MIMETYPE + " = ? AND (" + ContactsContract.Contacts.DISPLAY_NAME_SOURCE
                            + " != ? AND " + ContactsContract.Contacts.DISPLAY_NAME_SOURCE + " != ?) AND " +
                            ContactsContract.Contacts.DISPLAY_NAME + " LIKE ?",
                    new String[]{ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE, String.valueOf(LIST_MENOS_OWNER), String.valueOf(DISPLAY_NAME_SOURCE_INDEX), "%" + groupName},
                    ContactsContract.Contacts.DISPLAY_NAME + " ASC"
            );
            if (cursor != null && cursor.getCount() > 0) {
                try {
                    while (cursor.moveToNext()) {
                        final int contactId = cursor.getInt(cursor.getColumnIndex(ContactsContract.Data.CONTACT_ID));
                        String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                        String imgUrl = getContactDetail(contactId);
                        // Contacts with no phone number found by getContactDetail are left out of
                        // this list.
                        if (!TextUtils.isEmpty(imgUrl)) {
                            MapItem groupItem = new MapItem(contactId, null, name, imgUrl, true, null);
                            resultList.add(groupItem);
                        }
                    }
                } catch (Exception e) {
                    Logger.error(this.getClass().getName(), "getContactsMoreTimesContacted() - error to load cursor.");
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            } else if (cursor != null) {
                cursor.close();
            }
        }
        return resultList;
    }

    /**
     * Returns at most toReturn contacts that have a phone number, most contacted first. If
     * toReturn is 0 or less, the loop stops before reading any row and the list is empty.
     */
    private ArrayList<MapItem> loadMostContacted(int toReturn) {
        ArrayList<MapItem> resultList = new ArrayList<MapItem>();
        ContentResolver cr = context.getContentResolver();
        final int DISPLAY_NAME_SOURCE_INDEX = 0;
        final int LIST_MENOS_OWNER = 10;
        Cursor cursor = cr.query(
                ContactsContract.Data.CONTENT_URI,
                new String[]{ContactsContract.Data.CONTACT_ID, ContactsContract.Contacts.DISPLAY_NAME},
                ContactsContract.CommonDataKinds.GroupMembership.MIMETYPE + " = ? AND (" + ContactsContract.Contacts.DISPLAY_NAME_SOURCE
                        + " != ? AND " + ContactsContract.Contacts.DISPLAY_NAME_SOURCE + " != ?) AND " +
                        ContactsContract.Contacts.TIMES_CONTACTED + " > ?",
                new String[]{ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE, String.valueOf(LIST_MENOS_OWNER), String.valueOf(DISPLAY_NAME_SOURCE_INDEX), String.valueOf(0)},
                ContactsContract.Contacts.TIMES_CONTACTED + " DESC"
        );
        if (cursor != null && cursor.getCount() > 0) {
            try {
                int count = 0;
                // moveToNext runs before the count check, so one extra row may be read but is
                // never added.
                while (cursor.moveToNext() && count < toReturn) {
                    final int contactId = cursor.getInt(cursor.getColumnIndex(ContactsContract.Data.CONTACT_ID));
                    String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                    String imgUrl = getContactDetail(contactId);
                    if (!TextUtils.isEmpty(imgUrl)) {
                        MapItem groupItem = new MapItem(contactId, null, name, imgUrl, true, null);
                        resultList.add(groupItem);
                        // Only contacts that are added count toward the limit, so contacts skipped
                        // for having no number do not use up slots.
                        count++;
                    }
                }
            } catch (Exception e) {
                Logger.error(this.getClass().getName(), "getContactsMoreTimesContacted() - error to load cursor.");
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } else if (cursor != null) {
            cursor.close();
        }
        return resultList;
    }

    /**
     * Unlike the other two loaders, this one keeps contacts with no number, with a null value from
     * getContactDetail. It does not remove contacts already listed by the first two loaders.
     */
    private ArrayList<MapItem> loadAllContacts() {
        ArrayList<MapItem> contactsList = new ArrayList<MapItem>();
        ContentResolver cr = context.getContentResolver();

        final int DISPLAY_NAME_SOURCE_INDEX = 0;
        final int LIST_MENOS_OWNER = 10;
        Cursor cursor = cr.query(
                ContactsContract.Data.CONTENT_URI,
                new String[]{ContactsContract.Data.CONTACT_ID, ContactsContract.Contacts.DISPLAY_NAME},
                ContactsContract.CommonDataKinds.GroupMembership.MIMETYPE + " = ? AND (" + ContactsContract.Contacts.DISPLAY_NAME_SOURCE
                        + " != ? AND " + ContactsContract.Contacts.DISPLAY_NAME_SOURCE + " != ?) ",
                new String[]{ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE, String.valueOf(LIST_MENOS_OWNER), String.valueOf(DISPLAY_NAME_SOURCE_INDEX)},
                ContactsContract.Contacts.DISPLAY_NAME + " ASC"
        );
        if (cursor != null && cursor.getCount() > 0) {
            try {
                while (cursor.moveToNext()) {
                    final int contactId = cursor.getInt(cursor.getColumnIndex(ContactsContract.Data.CONTACT_ID));
                    String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                    String imgUrl = getContactDetail(contactId);
                    MapItem groupItem = new MapItem(contactId, null, name, imgUrl, false, null);
                    contactsList.add(groupItem);
                }
            } catch (Exception e) {
                Logger.error(this.getClass().getName(), "getAllContacts() - error to load cursor.");
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } else if (cursor != null) {
            cursor.close();
        }
        return contactsList;
    }

    /**
     * Returns entry 2 of the cached parts for this contact, or null when the contact or that entry
     * is missing.
     */
    private static String getContactDetail(int contactId) {
        // The cache is loaded again whenever it is null or empty. If the phone book gives no
        // numbers, it is fetched again on every call.
        if (nameCache == null || nameCache.size() <= 0) {
            nameCache = AppUtils.getContactPhoneNumbers(context);
        }

        SparseArray<String> contactParts = nameCache.get(contactId);
        if (contactParts == null) {
            return null;
        }

        String phoneNumber = contactParts.get(2);
        if (phoneNumber != null) {
            return phoneNumber;
        }
        return null;
    }

    protected final void showProgress() {
        View view = activity.getLayoutInflater().inflate(R.layout.progress_dialog_with_text, null);
        ProgressBar pbDialog = (ProgressBar) view.findViewById(R.id.pbDialogProgress);
        pbDialog.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(context, R.color.base_color_primary), PorterDuff.Mode.SRC_IN);
        TextView tvDialogMessage = (TextView) view.findViewById(R.id.tvDialogMessage);
        tvDialogMessage.setText(context.getString(R.string.retrieving_contacts));

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(view);
        progressDialog = builder.create();
        // The dialog cannot be cancelled, so it stays until hideProgress runs in onPostExecute.
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    protected final void hideProgress() {
        // Assumes showProgress has already run, which onPreExecute ensures before onPostExecute.
        progressDialog.dismiss();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            switch (requestCode) {
                case (101):
                    if (resultCode == Activity.RESULT_OK) {
                        returnSelectedContacts();
                    }
                    break;
                // Request 102 ends this screen with result code 199 instead of returning a
                // selection.
                case (102):
                    if (resultCode == Activity.RESULT_OK) {
                        setResult(199);
                        finish();
                    }
                    break;
            }
        } catch (Exception e) {
            Logger.error(this.getClass().getName(), "onActivityResult - Error Loading panic contacts");
            Logger.error(this.getClass().getName(), e.getMessage());
        }
    }

    public final class LoadContactsTask extends AsyncTask {

        private Runnable postRunnable = null;

        @Override
        protected final void onPreExecute() {
            //initialize
            showProgress();
        }

        @Override
        protected final void onPostExecute(Object result) {
            //do the results, update ui
            hideProgress();
            if (postRunnable != null)
                postRunnable.run();
        }

        @Override
        protected final Object doInBackground(Object[] vals) {
            int recordCount = 0;
            List<MapItem> tmp;

            // Throws away the static list so that the contacts are loaded again.
            if (refreshContacts) {
                contactList = null;
            }

            // Loads only once per process unless a refresh is requested. Later starts reuse the
            // static list and only rebuild the adapter.
            if (contactList == null) {
                contactList = loadContactsByGroup();

                if (contactList != null) {
                    recordCount = contactList.size();
                } else {
                    contactList = new ArrayList<MapItem>();
                }

                if (contactList != null || recordCount < 6) {
                    // Fills up to 6 recommended entries. For example, 4 group contacts leave room
                    // for 2 of the most contacted, and 6 or more leave no room.
                    tmp = loadMostContacted(6 - recordCount);
                    if (tmp.size() > 0) {
                        contactList.addAll(tmp);
                    }
                }

                tmp = loadAllContacts();
                contactList.addAll(tmp);
            }

            // The adapter and the listener touch views, so they have to run on the UI thread, not
            // in doInBackground.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    contactsAdapter = new ContactsAdapter(context, contactList, selectedIds);
                    contactsList.setAdapter(contactsAdapter);
                    contactsList.setTextFilterEnabled(true);

                    if (searchView == null)
                        return;

                    if (searchWatcher != null)
                        searchView.removeTextChangedListener(searchWatcher);
                    searchWatcher = new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                        }

                        @Override
                        public void onTextChanged(CharSequence charSequence, int i, int i1, int count) {
                            // In recommended mode, section headers are hidden while the search
                            // text is not empty and shown again once it is cleared.
                            if (recommendedFlag) {
                                if (charSequence != null && charSequence.length() > 0) {
                                    ContactsAdapter.showSections = false;
                                } else {
                                    ContactsAdapter.showSections = true;
                                }
                            }

                            contactsAdapter.getFilter().filter(charSequence);
                        }

                        @Override
                        public void afterTextChanged(Editable editable) {
                        }
                    };
                    searchView.addTextChangedListener(searchWatcher);
                }
            });

            return Boolean.TRUE;
        }
    }
}

/*
 * Shows, creates, edits or deletes a note and chooses which devices it is shared with. onCreate
 * loads the note named by the noteKey extra or starts a new one; isOwner and menuMode then decide
 * whether the text can be edited and which menu items appear. selectedDevices holds the chosen
 * device ids and is mirrored into the DeviceSlotAdapter; group member "0" on the note is the
 * all-devices flag. Saving stores the note, syncs it through NotesSync and, for new notes, also
 * sends it with NoteSender. Erasing marks it inactive, syncs it and marks any matching
 * notification.
 */
package com.fenrinia.gpstracking.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brarinix.fenrinia.api.agenda.Device;
import com.brarinix.fenrinia.api.agenda.Notification3;
import com.brarinix.fenrinia.api.agenda.NoteRecord;
import com.brarinix.fenrinia.api.events.EventRepository;
import com.brarinix.fenrinia.api.events.EventRepositoryFactory;
import com.brarinix.fenrinia.api.locator.DeviceManager;
import com.brarinix.fenrinia.api.notes.RecordStore;
import com.brarinix.fenrinia.api.notes.RecordStoreFactory;
import com.brarinix.fenrinia.api.sync.NotesSync;
import com.fenrinia.gpstracking.R;
import com.fenrinia.gpstracking.adapters.DeviceSlotAdapter;
import com.fenrinia.gpstracking.adapters.items.MenuItem2;
import com.fenrinia.gpstracking.app.ScreenNames;
import com.fenrinia.gpstracking.app.ZmActivity;
import com.fenrinia.gpstracking.general.AppUtils;
import com.fenrinia.gpstracking.notes.NoteSender;
import com.fenrinia.gpstracking.ui.factory.ToolbarManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class NoteDetailsActivity extends ZmActivity {

    private LinearLayout selectionLayout;
    private RecyclerView devicesRecyclerView;
    private DeviceSlotAdapter devicesAdapter;
    private TextView participantsLabel;
    private EditText descriptionField;
    private FrameLayout allDevicesLayout;
    private ImageView allDevicesCheck;

    /**
     * Static, so every instance of this activity shares one field; onDestroy clears it only if it
     * still refers to the instance being destroyed.
     */
    static Context context;
    private ToolbarManager actionBarHelper;
    RecordStore noteStore;
    NoteRecord note;
    private boolean isOwner = false;
    private Device currentUser;

    private List<String> selectedDevices = new ArrayList<String>();

    /**
     * Menu modes: 1 is a new note (save only), 2 is the user's own existing note (save and erase),
     * and 3, the default, is someone else's note (neither).
     */
    protected int menuMode = 3;

    @Override
    protected void onDestroy() {
        if (context == this)
            context = null;
        super.onDestroy();
    }

    @Override
    public final String getScreenName() {
        return ScreenNames.screenNames.get(NoteDetailsActivity.class.getName());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppUtils.applyStatusBarColor(this);
        setContentView(R.layout.activity_note_details);
        context = this;

        actionBarHelper = new ToolbarManager(this, context, 1);
        actionBarHelper.setTitle(R.string.note_details_title);

        noteStore = RecordStoreFactory.create(context);

        currentUser = DeviceManager.getInstance(context).getDevice();

        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.containsKey("noteKey"))
            note = noteStore.findByKey(extras.getString("noteKey"));

        // Covers both a missing noteKey extra and a key the store cannot find; either way the user
        // gets a fresh note they own.
        if (note == null) {
            note = new NoteRecord();
            isOwner = true;
            menuMode = 1;
            // Each branch calls invalidateOptionsMenu so that onPrepareOptionsMenu runs again and
            // reads the new menuMode.
            invalidateOptionsMenu();
        } else {
            // The creator id is a number and the device id a string, so both are compared as
            // strings; creator 42 matches device id "42".
            if (String.valueOf(note.getIdCreator()).equals(currentUser.getDeviceId())) {
                isOwner = true;
            }

            if (isOwner) {
                menuMode = 2;
                invalidateOptionsMenu();
            } else {
                menuMode = 3;
                invalidateOptionsMenu();
            }
        }

        participantsLabel = (TextView) findViewById(R.id.tvSelectParticipants);

        descriptionField = (EditText) findViewById(R.id.etNoteDescription);
        // Non-owners get a disabled description field; the click listener is there to show the
        // cannot-edit warning.
        if (!isOwner) {
            descriptionField.setEnabled(false);
            descriptionField.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Toast.makeText(context, context.getResources().getString(R.string.note_cant_edit_warning), Toast.LENGTH_SHORT).show();
                }
            });
        }

        allDevicesLayout = (FrameLayout) findViewById(R.id.flAllDevices);
        allDevicesCheck = (ImageView) findViewById(R.id.ivAllDevicesTranslucentCheck);
        allDevicesLayout.setOnClickListener(allDevicesClickListener);

        selectionLayout = (LinearLayout) findViewById(R.id.llSelection);

        if (devicesAdapter == null) {

            devicesRecyclerView = (RecyclerView) findViewById(R.id.devicesRecyclerView);
            devicesAdapter = new DeviceSlotAdapter(this, deviceClickListener, false);

            int[] screenSize = AppUtils.getScreenSize(context);

            devicesAdapter.setItemWidth(screenSize[0]);

            devicesAdapter.disableEmptySlots();
            devicesAdapter.excludeOwnerFlag();
            devicesAdapter.setIconSize(48);
            devicesAdapter.setItemBackgroundRes(R.drawable.bg_white_circle);
            devicesAdapter.useGreyBackground();

            devicesAdapter.loadDevices();

            devicesRecyclerView.setAdapter(devicesAdapter);
            LinearLayoutManager layoutManager2 = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
            devicesRecyclerView.setLayoutManager(layoutManager2);

            // A new note starts with only the current device selected. An all-devices note selects
            // every device. Any other note uses its stored device list.
            if (note.getStatus().equals("new")) {
                selectedDevices.add(currentUser.getDeviceId());
            } else {
                if (note.isGroupMember("0")) {
                    setAllDevicesSelected(true);
                } else {
                    selectedDevices = note.getDevices();
                }
            }
        } else {
            devicesAdapter.refresh();
        }

        devicesAdapter.setActiveMembers((ArrayList<String>) selectedDevices);

        if (note != null) {
            descriptionField.setText(note.getProperty("description"));

            // The all-devices check reflects the stored flag even for non-owners, who never see
            // the selection row.
            if (note.isGroupMember("0")) {
                allDevicesCheck.setVisibility(View.VISIBLE);
            }
        }

        if (isOwner) {
            selectionLayout.setVisibility(View.VISIBLE);
            participantsLabel.setText(context.getString(R.string.own_note_select_devices));
        } else {
            descriptionField.setFocusable(false);
            selectionLayout.setVisibility(View.GONE);
        }

        // With one device or none there is nothing to choose, so the selection row is hidden even
        // for the owner.
        if (DeviceManager.getInstance(context).getDevices().size() <= 1) {
            selectionLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.note_details, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Save is visible in modes 1 and 2, and erase only in mode 2; other menu items keep their
        // visibility.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getItemId() == R.id.menu_note_save) {
                if (menuMode == 1 || menuMode == 2)
                    item.setVisible(true);
                else
                    item.setVisible(false);
            } else if (item.getItemId() == R.id.menu_note_erase) {
                if (menuMode == 2)
                    item.setVisible(true);
                else
                    item.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item == null)
            return true;

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;

            case R.id.menu_note_save:
                String description = descriptionField.getText().toString();

                // An empty description saves nothing and leaves the screen open.
                if (!TextUtils.isEmpty(description)) {
                    // Existing notes become "edited" when saved, while new notes keep the "new"
                    // status.
                    if (!note.getStatus().equals("new"))
                        note.setStatus("edited");

                    // A note without a creator id (zero or less) gets the current device's id,
                    // parsed as a long, on its first save.
                    if (note.getIdCreator() <= 0) {
                        Device currentDevice = DeviceManager.getInstance(context).getDevice();
                        note.setIdCreator(Long.parseLong(currentDevice.getDeviceId()));
                    }
                    note.setProperty("description", description);
                    note.setActive(true);

                    // Device ids are stored as a JSON array, for example ["12","34"].
                    note.setProperty("devices", new JSONArray(selectedDevices));

                    // Read before the note is stored and synced, so the decision uses the status
                    // set just above.
                    boolean send = note.getStatus().equals("new");

                    noteStore.insertAndRefresh(note);

                    new NotesSync(context).sendNote(note);

                    if (send) {
                        NoteSender.sendNote(context, note);
                    }

                    Toast.makeText(context, context.getString(R.string.note_saved_note), Toast.LENGTH_SHORT).show();
                    // Result code 101 tells the calling screen that a note was saved.
                    setResult(101);
                    finish();
                }
                break;

            case R.id.menu_note_erase:
                // Show the "confirm delete" dialog and perform the action if confirmed.
                AlertDialog deleteDialog = new AlertDialog.Builder(context).create();

                deleteDialog.setMessage(context.getResources().getString(R.string.confirm_note_delete));
                deleteDialog.setButton(AlertDialog.BUTTON_POSITIVE, context.getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // A note still marked "new" was never stored, so there is nothing to erase
                        // and the handler returns at once.
                        if (note.getStatus().equals("new"))
                            return;

                        note.setActive(false);
                        note.setStatus("edited");
                        noteStore.insertAndRefresh(note);

                        new NotesSync(context).sendNote(note);

                        // The local variable below shadows the note field, which is why the note
                        // key is read through NoteDetailsActivity.this.note.
                        EventRepository erp = EventRepositoryFactory.create(context);

                        // also mark the related notification, if any
                        Notification3 note = erp.findByKey(NoteDetailsActivity.this.note.getNoteKey());
                        // Only a notification with a positive row id is marked "r" and written
                        // back.
                        if (note.getRowId() > 0) {
                            note.setStatus("r");

                            erp.insertOrRefresh(note, true);
                        }

                        Toast.makeText(context, context.getString(R.string.note_deleted_note), Toast.LENGTH_SHORT).show();

                        finish();
                    }

                });

                deleteDialog.setButton(AlertDialog.BUTTON_NEGATIVE, context.getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }

                });

                deleteDialog.show();
                break;
        }

        // Save and erase also fall through to the superclass handler after doing their own work.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Passing true sets flag "0", shows the check and replaces the selection with every known
     * device id. Passing false only clears the flag and hides the check, leaving selectedDevices
     * unchanged.
     */
    private void setAllDevicesSelected(boolean isChecked) {
        if (isChecked) {
            note.setGroupMember("0", true);
            allDevicesCheck.setVisibility(View.VISIBLE);
            selectedDevices.clear();
            for (Device d : DeviceManager.getInstance(context).getDevices()) {
                String id = d.getDeviceId();

                selectedDevices.add(id);
            }
            if (devicesAdapter != null) {
                devicesAdapter.setActiveMembers((ArrayList<String>) selectedDevices);
            }
        } else {
            note.setGroupMember("0", false);
            allDevicesCheck.setVisibility(View.GONE);
        }
    }

    /**
     * Toggles one device in the selection. The current user's own device cannot be removed, and
     * toggling any other device turns off all-devices mode first.
     */
    public View.OnClickListener deviceClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            if (!isOwner) {
                Toast.makeText(context, context.getResources().getString(R.string.note_cant_edit_warning), Toast.LENGTH_SHORT).show();
                return;
            }

            MenuItem2 mi = (MenuItem2) v.getTag();

            String id = mi.getDevice().getDeviceId();

            if (id == null) return;

            // Tapping your own device keeps it selected and only shows the creator alert.
            if (id.equals(currentUser.getDeviceId())) {
                if (!selectedDevices.contains(id))
                    selectedDevices.add(id);

                Toast.makeText(context, context.getString(R.string.note_details_note_creator_alert),
                        Toast.LENGTH_SHORT).show();
                return;
            }

            if (note.isGroupMember("0"))
                setAllDevicesSelected(false);

            if (selectedDevices.contains(id)) {
                selectedDevices.remove(id);
            } else {
                selectedDevices.add(id);
            }

            // Keeps at least one device selected: with ["7"] selected, tapping 7 empties the list,
            // so 7 is added back and the method returns without refreshing the adapter.
            if (selectedDevices.size() <= 0) {
                selectedDevices.add(id);
                return;
            }

            if (devicesAdapter != null) {
                devicesAdapter.setActiveMembers((ArrayList<String>) selectedDevices);
            }
        }

    };

    /**
     * Switches all-devices mode on or off according to the note's current "0" flag; non-owners
     * only get the warning.
     */
    View.OnClickListener allDevicesClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (!isOwner) {
                Toast.makeText(context, context.getResources().getString(R.string.note_cant_edit_warning), Toast.LENGTH_SHORT).show();
                return;
            }

            if (note.isGroupMember("0"))
                setAllDevicesSelected(false);
            else
                setAllDevicesSelected(true);
        }
    };
}

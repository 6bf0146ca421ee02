/*
 * Binds a timeline card for a note event. The card's JSON row gives a note key, the note record is
 * looked up by it, and the views show who created the note, its description and which other
 * devices it is shared with. Creator and shared-device names come from the adapter's account
 * store, and a device counts only when it has a non-empty device id. The detail action looks the
 * same event up again by card id, reads its note key and starts NoteDetailsActivity with it; the
 * delete action carries no listener here.
 */
package com.fenrinia.gpstracking.cards.holders;

import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.brarinix.fenrinia.api.agenda.Device;
import com.brarinix.fenrinia.api.agenda.NoteRecord;
import com.brarinix.fenrinia.api.agenda.Notification3;
import com.brarinix.fenrinia.api.notes.RecordStoreFactory;
import com.brarinix.fenrinia.api.util.Logger;
import com.fenrinia.gpstracking.R;
import com.fenrinia.gpstracking.cards.CardsAdapter;
import com.fenrinia.gpstracking.ui.NoteDetailsActivity;

import org.json.JSONException;
import org.json.JSONObject;

public final class NoteCard extends CardViewHolder {

    private TextView titleView;
    private ImageView iconView;
    private TextView descriptionView;
    private TextView shareView;

    public NoteCard(View view, CardsAdapter adapter) {
        super(view, adapter);

        titleView = (TextView) view.findViewById(R.id.tvCardNoteTitle);

        iconView = (ImageView) view.findViewById(R.id.ivNoteIcon);
        // Tinted once at construction because the colour never depends on the bound note.
        iconView.setColorFilter(ContextCompat.getColor(context, R.color.base_color_primary));

        descriptionView = (TextView) view.findViewById(R.id.tvNoteDescription);
        
        shareView = (TextView) view.findViewById(R.id.tvNoteShare);

        // Registers the card actions right away; this relies on context and actions already being
        // set by the superclass constructor.
        setupActions();
    }

    @Override
    public void bind(Cursor cursor) {
        try {
            // The whole event is stored as JSON text in the _jsonData column; a parse failure
            // jumps to the catch below, which only logs.
            JSONObject json = new JSONObject(cursor.getString(cursor.getColumnIndex("_jsonData")));
            
            // A missing noteKey only prints the stack trace, and the lookup still runs with this
            // default key.
            String noteKey = "";
            try { noteKey = json.getString("noteKey"); }
            catch (JSONException e) { e.printStackTrace(); }
            
            NoteRecord record = RecordStoreFactory.create(context).findByKey(noteKey);
            
            // With no record, the views are cleared so they show nothing of a previous note.
            if (record != null) {
                String description = record.getProperty("description");
                
                // Stays 0 when the record's creator id is negative, and that 0 is also what the
                // shared-device loop compares against.
                Long ownerId = 0L;
                String ownerDeviceName = null;
                
                if (record.getIdCreator() >= 0) {
                    ownerId = record.getIdCreator();
                    
                    if (ownerId != null && ownerId >= 0) {
                        Device ownerDevice = adapter.getAccountStore().getByKey(String.valueOf(ownerId));
                        
                        // A device without a device id is treated as unknown, so the title falls
                        // back to the creator-less string.
                        if (ownerDevice != null && !TextUtils.isEmpty(ownerDevice.getDeviceId())) {
                            ownerDeviceName = ownerDevice.getName();
                        }
                    }
                }
                
                // The creator string carries a |deviceName| placeholder; when no owner name is
                // found, the whole text is swapped for the string without a creator.
                String noteCreatedTitle = context.getString(R.string.note_card_note_created_by);
                if (ownerDeviceName != null) {
                    noteCreatedTitle = noteCreatedTitle.replace("|deviceName|", ownerDeviceName);
                }
                else {
                    noteCreatedTitle = context.getString(R.string.note_card_note_created);
                }
                
                String noteShare = context.getString(R.string.note_card_share_with);
                boolean shared = false;
                
                // Appends the name of each shared device other than the creator, each prefixed by
                // ", ", and marks the note as shared once at least one is added.
                for (String sharedDeviceId : record.getDevices()) {
                    Device sharedDevice = adapter.getAccountStore().getByKey(sharedDeviceId);
                    
                    if (sharedDevice != null && !TextUtils.isEmpty(sharedDevice.getDeviceId())) {
                        // Device keys are strings while the owner id is a Long, so the owner is
                        // skipped by comparing against its decimal text.
                        if (!sharedDeviceId.equals(String.valueOf(ownerId))) {
                            noteShare += ", " + sharedDevice.getName();
                            shared = true;
                        }
                    }
                }
                // Replaces the first ", " in the text with a space: if the share prefix has none,
                // the appended ", A, B" for devices A and B becomes " A, B".
                noteShare = noteShare.replaceFirst(", ", " ");
                
                titleView.setText(noteCreatedTitle);
                descriptionView.setText(description);
                
                // The share line stays hidden unless some non-owner device was found, so an
                // unshared note shows only its title and description.
                if (shared) {
                    shareView.setVisibility(View.VISIBLE);
                    shareView.setText(noteShare);
                }
                else {
                    shareView.setVisibility(View.GONE);
                }
            }
            else {
                titleView.setText("");
                descriptionView.setText("");
                shareView.setText("");
                shareView.setVisibility(View.GONE);
            }
        }
        catch (JSONException e) {
            Logger.error(getClass().getName(), "Error to parse JSON - loadCard");
        }

    }

    @Override
    public void initViews() {
        //empty
    }

    @Override
    public void setupActions() {
        // Delete gets no listener of its own, while detail is handled by clickListener below.
        actions.append(R.id.tvDeleteCard, new CardAction(true, null, null));
        actions.append(R.id.tvDetailCard, new CardAction(true, null, clickListener));
    }

    /**
     * Resolves the event from the data store by card id rather than from the bound cursor.
     */
    public CardClickListener clickListener = new CardClickListener() {
        @Override
        public void onAction(View v, long cardID) {
            Notification3 item = adapter.getDataStore().findById(cardID);
            JSONObject json = item.getJson();
            
            String noteKey = null; 
            // Any failure while reading the key leaves noteKey null, and then no activity is
            // started.
            try { noteKey = json.getString("noteKey"); }
            catch (Exception e) { /* empty */ }
            
            if (noteKey != null) {
                Intent intent = new Intent(context, NoteDetailsActivity.class);
                intent.putExtra("noteKey", noteKey);
                context.startActivity(intent);
            }
        }
    };

}

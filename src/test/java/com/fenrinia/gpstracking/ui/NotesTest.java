package com.fenrinia.gpstracking.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.brarinix.fenrinia.api.data.providers.NotesContract;
import com.brarinix.fenrinia.api.events.EventRepositoryFactory;
import com.brarinix.fenrinia.api.notes.ServiceFactory;
import com.brarinix.fenrinia.api.preferences.SettingsStoreFactory;
import com.brarinix.fenrinia.api.sync.NotesSync;
import com.brarinix.fenrinia.api.sync.ServerStandIn;
import com.fenrinia.gpstracking.R;
import com.fenrinia.gpstracking.adapters.items.MenuItem2;
import com.fenrinia.gpstracking.app.ZmActivity;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Notes shared in the family: the notes screen that Main opens, the note editor it starts, and the
 * notes' trip through the server stand-in to the family's second device (played by the test).
 */
@RunWith(RobolectricTestRunner.class)
public class NotesTest {

    private ServerStandIn server;
    private Context context;
    private String[] second;

    @Before
    public void start() throws Exception {
        // The process-wide current fragment of an earlier test's Main would hide the notes screen.
        ZmActivity.currentFragment = null;
        server = new ServerStandIn(new File("target/notes-server.log"));
        context = RuntimeEnvironment.getApplication();
        second = server.familyWithSecond(context, "Second");
    }

    @After
    public void stop() {
        server.process.destroy();
    }

    /** Runs the main looper until the condition holds (the sync's requests run on threads). */
    private void await(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Main openNotes(Intent intent) throws Exception {
        Main main = Robolectric.buildActivity(Main.class, intent).setup().get();
        main.openFragment(new NotesFragment(), false);
        await(() -> main.findViewById(R.id.fragmentsViewPager) != null
                && ((ViewGroup) main.findViewById(R.id.fragmentsViewPager)).getChildCount() == 2);
        return main;
    }

    /** The notes page of a tab: 0 mine, 1 family. */
    private View page(Main main, int tab) {
        return ((ViewGroup) main.findViewById(R.id.fragmentsViewPager)).getChildAt(tab);
    }

    private RecyclerView list(Main main, int tab) {
        return (RecyclerView) page(main, tab).findViewById(R.id.rvNotesRecyclerView);
    }

    private String rowText(RecyclerView list, int row) {
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        return ((TextView) list.getChildAt(row).findViewById(R.id.tvNoteDescription)).getText().toString();
    }

    private NoteDetailsActivity next(Main main) {
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(NoteDetailsActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(NoteDetailsActivity.class, intent).setup().get();
    }

    private NoteDetailsActivity save(NoteDetailsActivity details, String text) {
        ((EditText) details.findViewById(R.id.etNoteDescription)).setText(text);
        shadowOf(details).clickMenuItem(R.id.menu_note_save);
        return details;
    }

    /** Taps a member's slot in the editor's device row. */
    private void tapDevice(NoteDetailsActivity details, String deviceId) {
        RecyclerView devices = details.findViewById(R.id.devicesRecyclerView);
        devices.measure(0, 0);
        devices.layout(0, 0, 1000, 200);
        for (int i = 0; i < devices.getChildCount(); i++) {
            View slot = devices.getChildAt(i);
            if (deviceId.equals(((MenuItem2) slot.getTag()).getDevice().getDeviceId())) slot.performClick();
        }
    }

    /** The first note that the second device fetches, once the sync has sent it. */
    private JSONObject secondsNote() throws Exception {
        JSONArray[] mail = new JSONArray[1];
        await(() -> {
            try {
                mail[0] = new JSONArray(server.post("/api/deviceComm", second[0], second[1], second[2], second[3],
                        second[4], second[5], "cmd", "GET").getString("data"));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            return mail[0].length() > 0;
        });
        return mail[0].getJSONObject(0).getJSONObject("data");
    }

    @Test
    public void aNoteSharedWithOneMemberShowsUnderMineAndReachesThatMember() throws Exception {
        Main main = openNotes(null);
        main.findViewById(R.id.fabAddNote).performClick();
        NoteDetailsActivity details = next(main);
        tapDevice(details, second[1]);
        save(details, "buy milk");
        assertTrue(details.isFinishing());
        await(() -> list(main, 0).getAdapter().getItemCount() == 1);
        assertEquals("buy milk", rowText(list(main, 0), 0));

        JSONObject note = secondsNote();
        assertEquals("buy milk", note.getJSONObject("properties").getString("description"));
        assertTrue(note.getJSONArray("devices").toString().contains(second[1]));
    }

    @Test
    public void aMembersNoteSharedWithThisDeviceShowsUnderFamilyAfterASyncAndCannotBeEdited() throws Exception {
        String me = SettingsStoreFactory.create(context).getValue("deviceId");
        Main main = openNotes(null);
        assertEquals(0, list(main, 1).getAdapter().getItemCount());
        server.post("/api/deviceComm", second[0], second[1], second[2], second[3], second[4], second[5], "cmd", "POST",
                "data", new JSONArray().put(new JSONObject().put("type", "note").put("data", new JSONObject()
                        .put("noteKey", "k1").put("idCreator", Long.parseLong(second[1])).put("createdAt", 1000)
                        .put("properties", new JSONObject().put("description", "pick up Ann")
                                .put("devices", new JSONArray().put(second[1]).put(me)))
                        .put("devices", new JSONArray().put(second[1]).put(me)))).toString());

        NotesSync sync = ServiceFactory.create(context);
        sync.disable();
        sync.runSync();
        await(() -> list(main, 1).getAdapter().getItemCount() == 1);
        assertEquals("pick up Ann", rowText(list(main, 1), 0));
        assertEquals(0, list(main, 0).getAdapter().getItemCount());

        list(main, 1).getChildAt(0).findViewById(R.id.rlNote).performClick();
        NoteDetailsActivity details = next(main);
        assertFalse(details.findViewById(R.id.etNoteDescription).isEnabled());
        assertFalse(shadowOf(details).getOptionsMenu().findItem(R.id.menu_note_save).isVisible());
    }

    /** Writes a note through the notes screen's add button; returns the notes screen. */
    private Main writeNote(String text) throws Exception {
        Main main = openNotes(null);
        main.findViewById(R.id.fabAddNote).performClick();
        save(next(main), text);
        await(() -> list(main, 0).getAdapter().getItemCount() == 1);
        return main;
    }

    @Test
    public void aNoteIsEditedThenErasedAndItsCardGoes() throws Exception {
        Main main = writeNote("first text");
        list(main, 0).getChildAt(0).findViewById(R.id.rlNote).performClick();
        NoteDetailsActivity details = next(main);
        assertEquals("first text", ((EditText) details.findViewById(R.id.etNoteDescription)).getText().toString());
        assertTrue(save(details, "second text").isFinishing());
        await(() -> "second text".equals(rowText(list(main, 0), 0)));
        assertEquals("second text", rowText(list(main, 0), 0));
        assertEquals(1, list(main, 0).getAdapter().getItemCount());

        list(main, 0).getChildAt(0).findViewById(R.id.rlNote).performClick();
        details = next(main);
        String key = details.note.getNoteKey();
        shadowOf(details).clickMenuItem(R.id.menu_note_erase);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        NoteDetailsActivity erased = details;
        await(erased::isFinishing);
        assertTrue(details.isFinishing());
        await(() -> list(main, 0).getAdapter().getItemCount() == 0);
        assertEquals(0, list(main, 0).getAdapter().getItemCount());
        View page = page(main, 0);
        assertEquals(View.VISIBLE, page.findViewById(R.id.rlInfoContainer).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.llNotesListBg).getVisibility());
        // The timeline lists no card of status r.
        assertEquals("r", EventRepositoryFactory.create(context).findByKey(key).getStatus());
    }

    /** A finger's tap on a listed note's text opens it; the empty list's help is not shown beside it. */
    @Test
    public void tappingANoteInTheListOpensIt() throws Exception {
        Main main = writeNote("buy milk");
        RecyclerView list = list(main, 0);
        View text = list.getChildAt(0).findViewById(R.id.tvNoteDescription);
        assertEquals("buy milk", rowText(list, 0));
        int[] at = new int[2];
        int[] origin = new int[2];
        text.getLocationInWindow(at);
        list.getLocationInWindow(origin);
        float x = at[0] - origin[0] + text.getWidth() / 2f;
        float y = at[1] - origin[1] + text.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("buy milk", ((EditText) next(main).findViewById(R.id.etNoteDescription)).getText().toString());
        assertFalse(page(main, 0).findViewById(R.id.tvUserHelp).isShown());
    }

    @Test
    public void aNoteWithNoTextIsRefused() throws Exception {
        Main main = openNotes(null);
        main.findViewById(R.id.fabAddNote).performClick();
        NoteDetailsActivity details = save(next(main), "");
        assertFalse(details.isFinishing());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, list(main, 0).getAdapter().getItemCount());
    }

    @Test
    public void mainsGoToNoteDetailsOpensTheNote() throws Exception {
        writeNote("call grandma");
        Cursor notes = context.getContentResolver().query(new NotesContract(context).getContentUri(), null, null, null, null);
        notes.moveToFirst();
        String key = notes.getString(notes.getColumnIndex("_noteKey"));
        notes.close();
        Main main = Robolectric.buildActivity(Main.class, new Intent(context, Main.class)
                .putExtra("goToNoteDetails", true).putExtra("noteKey", key)).setup().get();
        NoteDetailsActivity details = next(main);
        assertEquals("call grandma", ((EditText) details.findViewById(R.id.etNoteDescription)).getText().toString());
        assertTrue(shadowOf(details).getOptionsMenu().findItem(R.id.menu_note_erase).isVisible());
    }

    /** The timeline's note card of a fresh Main, or null. */
    private View noteCard(Main main) {
        RecyclerView cards = main.findViewById(R.id.recyclerView);
        cards.measure(0, 0);
        cards.layout(0, 0, 1000, 5000);
        for (int i = 0; i < cards.getChildCount(); i++) {
            if (cards.getChildAt(i).findViewById(R.id.tvCardNoteTitle) != null) return cards.getChildAt(i);
        }
        return null;
    }

    @Test
    public void theTimelinesNoteCardOpensTheNote() throws Exception {
        writeNote("water the plants");
        ZmActivity.currentFragment = null;
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        await(() -> noteCard(main) != null);
        View card = noteCard(main);
        assertEquals("water the plants", ((TextView) card.findViewById(R.id.tvNoteDescription)).getText().toString());
        card.findViewById(R.id.tvDetailCard).performClick();
        NoteDetailsActivity details = next(main);
        assertEquals("water the plants", ((EditText) details.findViewById(R.id.etNoteDescription)).getText().toString());
    }

    @Test
    public void aNoteForAllGoesToEveryMemberAndItsCreatorStaysOnIt() throws Exception {
        Main main = openNotes(null);
        main.findViewById(R.id.fabAddNote).performClick();
        NoteDetailsActivity details = next(main);
        details.findViewById(R.id.flAllDevices).performClick();
        assertEquals(View.VISIBLE, details.findViewById(R.id.ivAllDevicesTranslucentCheck).getVisibility());
        String me = SettingsStoreFactory.create(context).getValue("deviceId");
        tapDevice(details, me);
        save(details, "dinner at eight");

        JSONObject note = secondsNote();
        assertEquals("[\"0\"]", note.getJSONObject("properties").getJSONArray("groups").toString());
        assertTrue(note.getJSONArray("devices").toString().contains(second[1]));
        assertTrue(note.getJSONArray("devices").toString().contains(me));
    }
}

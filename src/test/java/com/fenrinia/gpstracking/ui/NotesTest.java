package com.fenrinia.gpstracking.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.brarinix.fenrinia.api.preferences.SettingsStore;
import com.brarinix.fenrinia.api.preferences.SettingsStoreFactory;
import com.brarinix.fenrinia.api.sync.DeviceSync;
import com.brarinix.fenrinia.api.sync.ServerStandIn;
import com.brarinix.fenrinia.api.sync.StringKeys;
import com.brarinix.fenrinia.api.sync.SyncFactory;
import com.fenrinia.gpstracking.R;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Notes shared in the family: the notes screen in Main, the note editor, and their sync. */
@RunWith(RobolectricTestRunner.class)
public class NotesTest {

    private ServerStandIn server;
    private Context context;
    private SettingsStore settings;

    @Before
    public void start() throws Exception {
        server = new ServerStandIn(new File("target/notes-server.log"));
        context = RuntimeEnvironment.getApplication();
        settings = SettingsStoreFactory.create(context);
        settings.setValue(StringKeys.BASE_URL_SETTING, server.base);
        DeviceSync account = SyncFactory.getAccountSync(context);
        account.disable();
        account.runSync();
    }

    @After
    public void stop() {
        server.process.destroy();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Main openNotes() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        main.openFragment(new NotesFragment(), false);
        idle();
        return main;
    }

    @Test
    public void aNoteIsWritten() throws Exception {
        Main main = openNotes();
        main.findViewById(R.id.fabAddNote).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(NoteDetailsActivity.class.getName(), next.getComponent().getClassName());
        NoteDetailsActivity details = Robolectric.buildActivity(NoteDetailsActivity.class, next).setup().get();
        ((EditText) details.findViewById(R.id.etNoteDescription)).setText("milk");
        shadowOf(details).clickMenuItem(R.id.menu_note_save);
        idle();
        assertTrue(details.isFinishing());
    }
}

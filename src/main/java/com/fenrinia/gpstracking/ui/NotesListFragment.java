/*
 * Lists notes from the NotesContract provider in a RecyclerView through a single CursorLoader with
 * id 1. listType, set before the view is created, chooses between two lists: active notes created
 * by this device, and notes by other devices whose properties name this device under "devices" or
 * 0 under "groups". onLoadFinished switches between the list and the empty-state view and hands
 * the cursor to NoteAdapter. The loader is restarted when the runnable registered with
 * ZmApplication.setTask93 runs, and when the fragment is shown again.
 */
package com.fenrinia.gpstracking.ui;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brarinix.fenrinia.api.agenda.Device;
import com.brarinix.fenrinia.api.data.providers.NotesContract;
import com.brarinix.fenrinia.api.locator.DeviceManager;
import com.brarinix.fenrinia.api.util.Logger;
import com.fenrinia.gpstracking.R;
import com.fenrinia.gpstracking.adapters.NoteAdapter;
import com.fenrinia.gpstracking.app.ScreenNames;
import com.fenrinia.gpstracking.app.ZmFragment;
import com.fenrinia.gpstracking.general.AppUtils;
import com.fenrinia.gpstracking.general.ZmApplication;
import com.fenrinia.gpstracking.ui.analytics.AnalyticsTracker;

public class NotesListFragment extends ZmFragment implements LoaderManager.LoaderCallbacks<Cursor>
{
    private RecyclerView recyclerView;
    private NoteAdapter adapter;
    private LinearLayout listContainer;
    private RelativeLayout emptyContainer;
    private TextView helpText;

    private Activity activity;
    private Device session;
    private Context context;
    private ZmApplication app;
    private View rootView;
    private LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks;

    // 0 = my notes, 1 = family notes
    private int listType = 0;

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data)
    {
        // With rows present, the list is shown; with none, the empty-state help text is shown
        // instead.
        if (data.getCount() > 0)
        {
            listContainer.setVisibility(View.VISIBLE);
            emptyContainer.setVisibility(View.GONE);
        }
        else
        {
            listContainer.setVisibility(View.GONE);
            emptyContainer.setVisibility(View.VISIBLE);
        }

        adapter.swapCursor(data);
        adapter.notifyDataSetChanged();
    }

    /**
     * This must be called before onCreateView, which uses listType to pick the adapter and help
     * text. onCreateLoader also reads it each time the loader is created.
     */
    public void setListType(int type)
    {
        listType = type;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.notes_list_fragment, container, false);

        this.context = getActivity();
        this.activity = getActivity();
        activity.getWindow();
        this.app = (ZmApplication) activity.getApplication();

        // Kept so that refreshRunnable can pass this fragment as the callbacks when it restarts
        // the loader.
        this.loaderCallbacks = this;
        this.session = DeviceManager.getInstance(context).getDevice();

        recyclerView = rootView.findViewById(R.id.rvNotesRecyclerView);

        listContainer = rootView.findViewById(R.id.llNotesListBg);
        emptyContainer = rootView.findViewById(R.id.rlInfoContainer);
        helpText = rootView.findViewById(R.id.tvUserHelp);

        if (listType == 0)
        {
            helpText.setText(context.getString(R.string.my_notes_list_empty));
            adapter = new NoteAdapter(context, 0);

        }
        else if (listType == 1)
        {
            helpText.setText(context.getString(R.string.family_notes_list_empty));
            adapter = new NoteAdapter(context, 1);
        }
        else
        {
            // For any other listType, no help text is set and the adapter is built with type 1.
            // onCreateLoader then leaves the selection empty.
            adapter = new NoteAdapter(context, 1);
        }

        recyclerView.setAdapter(adapter);
        LinearLayoutManager llm = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(llm);

        // The empty state is shown until the first onLoadFinished.
        emptyContainer.setVisibility(View.VISIBLE);
        listContainer.setVisibility(View.GONE);

        try
        {
            // If this throws IllegalStateException, the error is logged and the list stays in its
            // empty state.
            LoaderManager.getInstance(this).initLoader(1, null, this);
        }
        catch (IllegalStateException e)
        {
            Logger.error(this.getClass().getName(), "Error - getLoaderManager() - onLoadFinished.");
        }

        // Registers the refresh with the application. Whenever the application runs it, the query
        // is run again.
        ZmApplication.setTask93(refreshRunnable);

        return this.rootView;
    }

    private Runnable refreshRunnable = new Runnable()
    {
        public void run()
        {
            // Posts the restart to the looper of the thread that runs this runnable, so that
            // thread needs a Looper.
            Handler handler = new Handler();
            handler.post(new Runnable()
            {
                public void run()
                {
                    LoaderManager.getInstance(NotesListFragment.this).restartLoader(1, null, loaderCallbacks);
                }
            });
        }
    };

    @Override
    public String getScreenName() { return ScreenNames.screenNames.get(NotesListFragment.class.getName()); }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        // Only loader id 1 is known here. Any other id gets null.
        if (id == 1)
        {
            NotesContract contract = new NotesContract(context);

            String selection = "";
            String[] selectionArgs = null;

            if (listType == 0)
            {
                // The device id is written into the SQL text as a quoted literal.
                String idCreatorString = "_idCreator = '" + session.getDeviceId() + "'";

                selection = "_active = '1' AND ( _status = 'sync' OR _status = 'edited' OR _status = 'new' ) " +
                        "AND ( " + idCreatorString + " )";
            }
            else if (listType == 1)
            {
                // notes by others that are shared with this device or with the group
                String creator = session.getDeviceId();
                // Matches whole elements of the stored properties arrays: a devices array
                // holding this id, or a groups array holding 0.
                String idCreatorString = "_idCreator != '" + creator + "' AND ( " + arrayContains("devices") + " OR " + arrayContains("groups") + " )";
                // These fill the two "?" placeholders in order: the devices array must contain
                // this device's id, and the groups array must contain "0".
                selectionArgs = new String[] { creator, "0" };

                selection = "_active = '1' AND ( _status = 'sync' OR _status = 'edited' OR _status = 'new' ) " +
                        "AND ( " + idCreatorString + " )";
            }

            // Newest notes first
            String order = "_cTime desc ";

            CursorLoader cursorLoader = new CursorLoader(context, contract.getContentUri(), NotesContract.columns, selection, selectionArgs, order);
            return cursorLoader;
        }

        return null;
    }

    /** The value to look for is the next selection argument; quotes and spaces are ignored. */
    private static String arrayContains(String key)
    {
        // For example, with _properties {"devices":["a1", "b2"],"groups":[0]} and key "devices",
        // start is the 1-based position of the opening quote of "devices":[.
        String start = "instr(_properties, '\"" + key + "\":[')";
        // "\"" + key + "\":[" is key.length() + 4 characters long, so rest begins right after the
        // "[". For "devices" that is 7 + 4 = 11.
        String rest = "substr(_properties, " + start + " + " + (key.length() + 4) + ")";
        // Takes the text up to the first "]", removes spaces and quotes, and adds a comma at each
        // end. In the example, "a1", "b2" becomes ,a1,b2,.
        String items = "(',' || replace(replace(substr(" + rest + ", 1, instr(" + rest + ", ']') - 1), ' ', ''), '\"', '') || ',')";
        // The commas on both sides make only whole elements match. ",b2," matches ",a1,b2,", but
        // ",b," does not. A missing key gives start 0, so the condition is false.
        return "( " + start + " > 0 AND instr(" + items + ", ',' || ? || ',') > 0 )";
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader)
    {
        // Drops the adapter's cursor when the loader's data is no longer available.
        adapter.swapCursor((Cursor) null);
        adapter.notifyDataSetChanged();
    }


    @Override
    public void onStart()
    {
        super.onStart();

        // Each onStart begins an analytics session, and the matching onStop ends it.
        AnalyticsTracker.startSession(this.getActivity());
    }

    @Override
    public void onStop()
    {
        super.onStop();

        AnalyticsTracker.endSession();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Re-reads the device here, but this does not restart the loader.
        session = DeviceManager.getInstance(context).getDevice();

        AppUtils.hideKeyboardForActivity(activity);
    }

    @Override
    public void onHiddenChanged(boolean isFragmentVisible_)
    {
        super.onHiddenChanged(isFragmentVisible_);
        // Runs when the fragment becomes shown. The device is re-read before the restart, so the
        // query uses the current device id.
        if (!isFragmentVisible_)
        {
            app.setLocationState(22);
            ((Main) activity).getToolbarFactory().getToolbar().reset();
            ((Main) activity).updateToolbarTitle();

            session = DeviceManager.getInstance(context).getDevice();
            LoaderManager.getInstance(this).restartLoader(1, null, loaderCallbacks);
        }
    }
}

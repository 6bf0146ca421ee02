package com.fenrinia.gpstracking.ui;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.brarinix.fenrinia.api.agenda.Device;
import com.brarinix.fenrinia.api.calls.CallDao;
import com.brarinix.fenrinia.api.calls.CallDaoFactory;
import com.brarinix.fenrinia.api.locator.DeviceManager;
import com.brarinix.fenrinia.api.preferences.SettingsStoreFactory;
import com.brarinix.fenrinia.api.util.ApiUtils;
import com.brarinix.fenrinia.api.util.Logger;
import com.fenrinia.gpstracking.R;
import com.fenrinia.gpstracking.adapters.CallHistoryCursorAdapter;
import com.fenrinia.gpstracking.app.ScreenNames;
import com.fenrinia.gpstracking.app.ZmActivity;
import com.fenrinia.gpstracking.general.AppUtils;
import com.fenrinia.gpstracking.general.ZmApplication;
import com.fenrinia.gpstracking.ui.analytics.AnalyticsTracker;
import com.fenrinia.gpstracking.ui.factory.ToolbarManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;

/**
 * Screen listing the call log of one device, with a header showing the description, message and
 * time passed in by the caller.
 */
public class CallsHistory extends ZmActivity implements Observer {

    private final int modeOutgoing;
    private final int modeIncoming;
    protected Device session;
    private Integer timestamp;
    private String htmlDesc;
    private String messageDesc;
    private ListView listView;
    private LayoutInflater inflater;
    private Context context;
    private CallDao callLogRepository;
    private ToolbarManager headerFactory;
    private Cursor cursor;
    private CallHistoryCursorAdapter adapter;

    public CallsHistory() {
        modeOutgoing = 0;
        modeIncoming = 1;
    }

    @Override
    public final String getScreenName() {
        return ScreenNames.screenNames.get(CallsHistory.class.getName());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.applyStatusBarColor(this);
        context = this;
        String deviceId;
        setContentView(R.layout.calls_history);

        // The extras "htmlDesc", "messageDesc", "timestamp" and "deviceId" fill the header and
        // pick the device; each one is optional.
        final Bundle extras = getIntent().getExtras();

        inflater = LayoutInflater.from(context);
        headerFactory = new ToolbarManager(this, context, 1);
        headerFactory.loadColor(R.drawable.ic_w_call);
        headerFactory.setTitle(R.string.call_history);

        if (extras != null) {
            htmlDesc = extras.getString("htmlDesc");
            messageDesc = extras.getString("messageDesc");
            // getInt returns 0 when the key is missing, so the header then shows the time of
            // second 0 of the epoch.
            timestamp = extras.getInt("timestamp");
            deviceId = extras.getString("deviceId");
        } else {
            deviceId = null;
        }

        // With no device in the extras, the device id stored in the settings under "deviceId" is
        // used.
        if (deviceId == null) {
            deviceId = SettingsStoreFactory.create(this).getValue("deviceId");
        }
        if (deviceId != null) {
            session = DeviceManager.getInstance(this).getDevice(deviceId);
        } else {
            Logger.error(this.getClass().getName(), " ERROR: DeviceId = null");
        }

        listView = (ListView) findViewById(R.id.lvSmsConversationList);
        callLogRepository = CallDaoFactory.createCallDao(context);
        loadCalls();
        TextView tvDesc = (TextView) findViewById(R.id.tvNameDesc);
        TextView tvComment = (TextView) findViewById(R.id.tvDesc);
        TextView tvTimestamp = (TextView) findViewById(R.id.tvTimelineTime);

        // set visibility and data
        tvDesc.setVisibility(View.VISIBLE);
        tvComment.setVisibility(View.VISIBLE);
        // The description keeps its HTML styling, while the comment below goes through toString,
        // which drops the styling and keeps only the plain text.
        tvDesc.setText(Html.fromHtml(htmlDesc));
        tvComment.setText(Html.fromHtml(messageDesc).toString());

        // The timestamp holds seconds and Date needs milliseconds.
        Date date = new Date(ApiUtils.secondsToMillis(timestamp));
        String dateString;
        Calendar now = Calendar.getInstance();

        // "kk" counts hours from 1 to 24, so 13:05 shows as "13:05" and 00:30 shows as "24:30".
        SimpleDateFormat sdf = new SimpleDateFormat("kk:mm");
        now.setTime(date);
        dateString = sdf.format(now.getTime());
        tvTimestamp.setText(dateString);

    }

    @Override
    protected void onStart() {
        super.onStart();
        AnalyticsTracker.startSession(this);
        AnalyticsTracker.logEvent("open", "callList_actSelf");
    }

    @Override
    protected void onStop() {
        super.onStop();
        AnalyticsTracker.endSession();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // A null item is treated as handled.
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

    /**
     * The list is queried again each time this runs, from onCreate and again from onResume, so the
     * screen shows the current call log on every return.
     */
    private void loadCalls() {
        cursor = callLogRepository.queryCalls(session.getDeviceId());
        adapter = new CallHistoryCursorAdapter(context, cursor, session);
        listView.setAdapter(adapter);
    }

    @Override
    public void update(Observable observable, Object data) {

    }

    @Override
    public void onResume() {
        super.onResume();
        ZmApplication.onActivityVisible();
        loadCalls();
    }

    @Override
    public void onPause() {
        super.onPause();
        ZmApplication.onActivityHidden();
    }


}

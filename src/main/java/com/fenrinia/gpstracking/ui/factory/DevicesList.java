package com.fenrinia.gpstracking.ui.factory;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;

import com.fenrinia.gpstracking.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class DevicesList extends LinearLayout {
    private int displayMode = 1;
    private int selectedCount = 0;
    private int totalCount = 0;
    private int errorCount = 0;
    private int sortOrder = 0;
    private int columnCount = 3;
    private int viewType = 1;
    // interval in seconds - default to 1 hour
    private int refreshIntervalSeconds = 3600;
    private List<String> deviceNames = new ArrayList<>();
    private boolean firstLoad = true;
    private boolean loading = false;
    /**
     * A TreeMap, so iteration follows sorted key order.
     */
    private Map<String, Object> deviceMap = new TreeMap<>();
    private RadioButton oneHourRadio;
    private RadioButton threeHourRadio;
    private RadioButton sixHourRadio;
    private RadioButton twelveHourRadio;
    private Context context;
    private View.OnClickListener approvalClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View arg0) {

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(context.getString(R.string.feature_waiting_approval_from_parent));
            builder.setPositiveButton(context.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            AlertDialog dialog = builder.create();
            // Requested before show(), because window features must be set before the dialog
            // installs its content.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.show();

        }
    };
    private int scrollPosition = 0;
    private boolean enabled = false;
    private int stepIndex = 0;
    private int maxItems = 0;
    private int minItems = 0;
    private int offset = 0;

    private RadioGroup.OnCheckedChangeListener intervalChangeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup radioGroup, int radioIndex) {

            // Ignores changes until all four radios are assigned. An id that matches none of them
            // keeps the current interval.
            if (oneHourRadio == null) return;
            if (threeHourRadio == null) return;
            if (sixHourRadio == null) return;
            if (twelveHourRadio == null) return;

            if (oneHourRadio.getId() == radioIndex) {
                refreshIntervalSeconds = 3600;
            } else if (threeHourRadio.getId() == radioIndex) {
                refreshIntervalSeconds = 10800;
            } else if (sixHourRadio.getId() == radioIndex) {
                refreshIntervalSeconds = 21600;
            } else if (twelveHourRadio.getId() == radioIndex) {
                refreshIntervalSeconds = 43200;
            }
        }
    };

    public DevicesList(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DevicesList(Context context, Activity activity) {
        super(context);
    }
}

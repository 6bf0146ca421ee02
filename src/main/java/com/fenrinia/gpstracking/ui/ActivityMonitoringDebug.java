package com.fenrinia.gpstracking.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.brarinix.fenrinia.api.calls.CallDaoFactory;
import com.brarinix.fenrinia.api.calls.CallRecord;
import com.fenrinia.gpstracking.R;
import com.fenrinia.gpstracking.ui.carouselPermissions.CarouselPermissionActivity;

import java.util.List;

/**
 * Debug screen with three buttons: open the permission carousel, open the upgrade screen, and dump
 * the stored call records into a text view.
 */
public class ActivityMonitoringDebug extends Activity {

	private Context context;

	private Button loadMonitoringButton;
	private TextView debugListView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		setContentView(R.layout.activity_monitoring_debug);

		Button carouselBtn = (Button) findViewById(R.id.buttonCarouselPermissions);
		carouselBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, CarouselPermissionActivity.class);
				startActivity(intent);
			}
		});

		debugListView = (TextView) findViewById(R.id.tvDebugList);
		loadMonitoringButton = (Button) findViewById(R.id.btnLoadMonitoringList);
		loadMonitoringButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// After the first press the label reads "Reload". Each press rereads every record,
				// so the text always reflects the store at that moment.
				loadMonitoringButton.setText("Reload");
				List<CallRecord> callsList = CallDaoFactory.create(context).getAll();
				StringBuffer listBuffer = new StringBuffer();
				// Each record becomes one line of id, name, number, type and duration, joined by "
				// - ". An empty store leaves the view blank.
				callsList.forEach(call -> listBuffer.append(call.getId() + " - " + call.getName() + " - " + call.getPhoneNumber() + " - "
						+ call.getType() + " - " + call.getDuration() + "\n"));
				debugListView.setText(listBuffer);
			}
		});

		Button upgradeScreenBtn = (Button) findViewById(R.id.btnLoadUpgradeScreen);
		upgradeScreenBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ActivityMonitoringDebug.this, NewUpgradeScreenActivity.class);
				startActivity(intent);
			}
		});
	}

}

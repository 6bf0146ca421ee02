/*
 * Lets the user type a support message and hands it to a mail app as a prefilled email. The text
 * field's watcher copies every edit into the static message draft and invalidates the menu, so
 * onPrepareOptionsMenu can enable the send item or grey it out. Choosing send builds the subject
 * and an HTML body from the device, the account id and the app version, then opens a chooser with
 * requestCode. onActivityResult passes the chooser's result back to the caller and closes the
 * screen.
 */
package com.fenrinia.gpstracking.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.brarinix.fenrinia.api.agenda.Device;
import com.brarinix.fenrinia.api.locator.DeviceManager;
import com.brarinix.fenrinia.api.preferences.SettingsStore;
import com.brarinix.fenrinia.api.preferences.SettingsStoreFactory;
import com.fenrinia.gpstracking.R;
import com.fenrinia.gpstracking.app.ScreenNames;
import com.fenrinia.gpstracking.app.ZmActivity;
import com.fenrinia.gpstracking.general.AppUtils;
import com.fenrinia.gpstracking.ui.factory.ToolbarManager;

public class SupportMessageActivity extends ZmActivity{
	/**
	 * Compared with the incoming code in onActivityResult; nothing in this class changes it.
	 */
	private static int requestCode = 1;
	private Context context;
	private ToolbarManager  actionBarHelper;
	private EditText messageInput;
	/**
	 * Static, so the draft outlives this activity and the next onCreate in the same process
	 * restores it into the field.
	 */
	static String message = "";

	@Override
	public final String getScreenName() {
		return ScreenNames.screenNames.get(SupportMessageActivity.class.getName());
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_support_message);
		context = this;
		actionBarHelper = new ToolbarManager(this, context, 1);
		
		actionBarHelper.setTitle(R.string.support_message_title);
		messageInput = (EditText) findViewById(R.id.etMessageDescription);
		messageInput.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				message = s.toString();
				// Makes onPrepareOptionsMenu run again, so the send item follows the field
				// becoming empty or non-empty.
				invalidateOptionsMenu();
			}
		});
		// Runs after the listener is attached, so restoring the draft also refreshes the menu
		// state.
		messageInput.setText(message);
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
	    MenuInflater menuInflater =getMenuInflater();
	    menuInflater.inflate(R.menu.support_message, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		for (int i = 0; i < menu.size(); i++) {
			MenuItem menuItem = menu.getItem(i);
			if(menuItem.getItemId() == R.id.menu_support_send){
				Drawable menuIcon = menuItem.getIcon();
				// mutate gives this item its own drawable state, so the color filter does not
				// spread to other uses of the same icon resource.
				menuIcon.mutate();
				
				// Empty field: the item is disabled and tinted translucent; any text, even spaces,
				// enables it.
				if(messageInput.length() == 0)
				{
					menuItem.setEnabled(false);
					menuIcon.setColorFilter(ContextCompat.getColor(context, R.color.base_color_primary_translucent_45), PorterDuff.Mode.SRC_ATOP);
				}
				else
				{
					menuItem.setEnabled(true);
					menuIcon.setColorFilter(ContextCompat.getColor(context, R.color.base_color_icons), PorterDuff.Mode.SRC_ATOP);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item == null){
			return true;
		}
		
		int id = item.getItemId();
		if (id == android.R.id.home) {
			onBackPressed();
			return true;
		} else if (id == R.id.menu_support_send) {
			String messageDescription = messageInput.getText().toString();
			Device d = DeviceManager.getInstance(context).getDevice();
			String deviceName = d.getName();
			String deviceId = String.valueOf(d.getDeviceId());
			SettingsStore settings = SettingsStoreFactory.create(context);
			// The account id goes through AppUtils.buildCode before it appears in the subject and
			// the body.
			String accountId = AppUtils.buildCode(settings.getValue("accountId"));
			String version = d.getCfgProperty("version");
			
			Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
		    emailIntent.setData(Uri.parse("mailto:".concat(String.valueOf(context.getString(R.string.fenrinia_support_email)))));
		    // The |identifier| placeholder becomes the device id, a pipe and the account code,
		    // e.g. 42|ABC for device 42.
		    emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,context.getString(R.string.support_message_subject).replace("|identifier|", deviceId + "|" + accountId));
			// The message is HTML-escaped first and its newlines are turned into <br>, so typed
			// text cannot add markup but keeps its line breaks. For example, a<b, a newline and c
			// becomes a&lt;b<br>c before Html.fromHtml renders the filled template.
			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(context.getString(R.string.support_message_email).replace("|message_description|", TextUtils.htmlEncode(messageDescription).replace("\n", "<br>"))
										.replace("|device_name|", deviceName)
										.replace("|device_id|", deviceId)
										.replace("|family_code|", accountId)
										.replace("|app_version|", version)
										));
		    try {	
		    	AppUtils.hideKeyboard(context, messageInput.getWindowToken());
		    	// The chooser itself tells when no app handles the intent; ActivityNotFoundException
		    	// is still caught below and shown as a toast.
		    	startActivityForResult(Intent.createChooser(emailIntent, null), requestCode);
		    } catch (ActivityNotFoundException e) {
				Context cxt = this.context;
				Toast.makeText(cxt,
						cxt.getString(R.string.sharing_invite_not_email_installed),
						Toast.LENGTH_SHORT).show();
			}
		}
		// Also reached after send, once the chooser has been started.
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onActivityResult(int incomingRequestCode, int resultCode, Intent data) {
		// Any result for this request, including a cancelled chooser, closes the screen and is
		// passed on, so SupportFaq confirms only a mail the mail app reports as sent.
		if(incomingRequestCode == requestCode){
			setResult(resultCode);
			finish();
		}
	}
	
}

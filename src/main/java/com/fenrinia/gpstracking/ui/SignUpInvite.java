/*
 * Shows the user's own avatar in the first of five circles and fills the other four with avatars
 * of the account's other devices, then of family contacts. Once all four are filled it switches to
 * a completion dialog. A cursor loader on the devices content URI calls refreshAvatars whenever
 * device data loads, and onResume also refreshes directly. Tapping a circle or the ribbon opens an
 * image picker dialog, whose gallery result returns through onActivityResult. The add-later link,
 * the continue button and the completion dialog all go to Main in a new, cleared task, and the
 * first back press is consumed.
 */
package com.fenrinia.gpstracking.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brarinix.fenrinia.api.data.providers.DevicesContract;
import com.brarinix.fenrinia.api.locator.DeviceManager;
import com.brarinix.fenrinia.api.agenda.Device;
import com.brarinix.fenrinia.api.preferences.SettingsStore;
import com.brarinix.fenrinia.api.preferences.SettingsStoreFactory;
import com.fenrinia.gpstracking.R;
import com.fenrinia.gpstracking.contacts.FamilyContact;
import com.fenrinia.gpstracking.contacts.FamilyContacts;
import com.fenrinia.gpstracking.general.AppUtils;
import com.fenrinia.gpstracking.general.LocalStorage;
import com.fenrinia.gpstracking.general.UserPreferences;
import com.fenrinia.gpstracking.general.ZmApplication;
import com.fenrinia.gpstracking.ui.widgets.ImagePickerDialog;

import java.util.List;

public class SignUpInvite extends FragmentActivity implements LoaderManager.LoaderCallbacks {
	
	Context context;
	private Activity activity;
	AlertDialog completionDialog;
	private LinearLayout avatarOneLayout, avatarTwoLayout, avatarThreeLayout, avatarFourLayout, avatarFiveLayout;
	private FrameLayout inviteOneFrame, inviteTwoFrame, inviteThreeFrame, inviteFourFrame, inviteFiveFrame;
	private TextView ribbonText, addLaterText;
	private Button continueButton;
	private ImageView avatarOneImage, avatarTwoImage, avatarThreeImage, avatarFourImage, avatarFiveImage;
	private LocalStorage avatarLoader;
	private UserPreferences avatarData;
	private SettingsStore prefs;
	private DeviceManager deviceStore;
	/**
	 * Records which of slots 1 to 4 hold an avatar. It is reset at the start of every refresh and
	 * filled in order by addAvatar.
	 */
	private SparseBooleanArray filledSlots = new SparseBooleanArray();
	/**
	 * Maps slot numbers 1 to 4 to the second through fifth image and circle layout. The first
	 * circle is handled separately, for the user's own avatar.
	 */
	private SparseArray slotImages = new SparseArray();
	private SparseArray slotLayouts = new SparseArray();
	/**
	 * Set when the completion dialog is first shown, so later refreshes do not schedule it again.
	 */
	Boolean completed = false;	
	private Boolean hasContacts = false;
	private LoaderManager.LoaderCallbacks loaderCallbacks = this;
	boolean initialized = false;
	public int requestCode;
	
	ImagePickerDialog imagePicker;
	
	/**
	 * Posts the completion dialog after a delay. onPause removes any pending post, so the dialog
	 * is not shown on a paused screen.
	 */
	private final Handler completionHandler = new Handler();
	private final Runnable completionRunnable = new Runnable() {
		@Override
		public void run() {
			showCompletionDialog();
		}
	};
	
	private View.OnClickListener addLaterListener = new View.OnClickListener() {		
		@Override
		public void onClick(View v) {			
			openMain();
		}
	};
	
	private View.OnClickListener avatarClickListener = new View.OnClickListener() {		
		@Override
		public void onClick(View v) {		
			showImagePicker();
		}
	};
	
	/**
	 * Sets result 1 for the caller before leaving. Main starts in a new task that clears this one
	 * and receives needAlertSync.
	 */
	private void openMain() {
		setResult(1);
		Intent intent = new Intent(context, Main.class);
		intent.putExtra("needAlertSync", true);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivityForResult(intent, requestCode);
	}
	
	/**
	 * A NullPointerException while building or showing the picker is caught and ignored, and no
	 * picker opens.
	 */
	private void showImagePicker() {
		try {
			imagePicker = new ImagePickerDialog(this, context);
			imagePicker.show();
		} catch (NullPointerException e) {
			getClass().getName();
		}
	}
	
	private boolean markInitialized() {
		initialized = true;
		return true;
	}
	
	/**
	 * The dialog cannot be closed by back or by an outside touch, so OK is the only way out, and
	 * it leads straight to Main.
	 */
	private void showCompletionDialog() {
		completed = true;
		completionDialog = new AlertDialog.Builder(context).create();
		completionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		completionDialog.setMessage(context.getString(R.string.add_kid_family_complete));
		completionDialog.setCancelable(false);
		completionDialog.setCanceledOnTouchOutside(false);
		completionDialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				markInitialized();
				dismissDialog();
				openMain();
			}
		});
		completionDialog.show();
	}
	
	/**
	 * Only loader 3, the devices cursor, causes a refresh. The cursor itself is not read, because
	 * refreshAvatars gets devices through DeviceManager. An IllegalStateException during the
	 * refresh is caught and ignored.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void onLoadFinished(Loader loader, Object data) {
		try {
			switch (loader.getId()) {			
			case 3:
				refreshAvatars();
				break;
		 
			default:
				break;
			}
			
		} catch (IllegalStateException e){
			getClass().getName();
		}
		
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		AppUtils.initialize();
		this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.signup_invite);

		
		context = this;
		activity=this;
		
		// Settings and the device store must be set before onResume, whose refresh reads both.
		this.prefs = SettingsStoreFactory.getInstance(context);
        this.deviceStore = DeviceManager.getInstance(context);
		
		
		this.avatarLoader = new LocalStorage(getApplicationContext());
		this.avatarData = this.avatarLoader.getUserPreferences();
		
		avatarOneLayout = (LinearLayout) findViewById(R.id.llAvatarOne);
		avatarTwoLayout = (LinearLayout) findViewById(R.id.llAvatarTwo);
		avatarThreeLayout = (LinearLayout) findViewById(R.id.llAvatarThree);
		avatarFourLayout = (LinearLayout) findViewById(R.id.llAvatarFour);
		avatarFiveLayout = (LinearLayout) findViewById(R.id.llAvatarFive);

		inviteOneFrame = (FrameLayout) findViewById(R.id.flAvatarInviteOne);
		inviteTwoFrame = (FrameLayout) findViewById(R.id.flAvatarInviteTwo);
		inviteThreeFrame = (FrameLayout) findViewById(R.id.flAvatarInviteThree);
		inviteFourFrame = (FrameLayout) findViewById(R.id.flAvatarInviteFour);
		inviteFiveFrame = (FrameLayout) findViewById(R.id.flAvatarInviteFive);

		avatarOneImage = (ImageView) findViewById(R.id.ivAvatarOne);
		avatarTwoImage = (ImageView) findViewById(R.id.ivAvatarTwo);
		avatarThreeImage = (ImageView) findViewById(R.id.ivAvatarThree);
		avatarFourImage = (ImageView) findViewById(R.id.ivAvatarFour);
		avatarFiveImage = (ImageView) findViewById(R.id.ivAvatarFive);		
		
		// Slot keys start at 1, so the four invite circles map to the second through fifth views.
		slotLayouts.put(1, avatarTwoLayout);
		slotLayouts.put(2, avatarThreeLayout);
		slotLayouts.put(3, avatarFourLayout);
		slotLayouts.put(4, avatarFiveLayout);
		
		slotImages.put(1, avatarTwoImage);
		slotImages.put(2, avatarThreeImage);
		slotImages.put(3, avatarFourImage);
		slotImages.put(4, avatarFiveImage);
		
		ribbonText = (TextView) findViewById(R.id.tvRibbon);
		addLaterText = (TextView) findViewById(R.id.tvAddThemLater);
		addLaterText.setPaintFlags(addLaterText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		
		continueButton = (Button) findViewById(R.id.btnContinue);	
		
		// Each circle background is cast to GradientDrawable and recoloured for its slot. This is
		// skipped if any circle layout is missing.
		if (!isLayoutMissing()) {
			((GradientDrawable) avatarOneLayout.getBackground()).setColor(context.getResources().getColor(R.color.avatar_foreground_one));
			((GradientDrawable) avatarTwoLayout.getBackground()).setColor(context.getResources().getColor(R.color.avatar_foreground_two));
			((GradientDrawable) avatarThreeLayout.getBackground()).setColor(context.getResources().getColor(R.color.avatar_foreground_three));
			((GradientDrawable) avatarFourLayout.getBackground()).setColor(context.getResources().getColor(R.color.avatar_foreground_four));
			((GradientDrawable) avatarFiveLayout.getBackground()).setColor(context.getResources().getColor(R.color.avatar_foreground_five));
		}
		
		
		if (!isLayoutMissing()) {
			// setOnClickListeners 
			inviteOneFrame.setOnClickListener(avatarClickListener);
			inviteTwoFrame.setOnClickListener(avatarClickListener);
			inviteThreeFrame.setOnClickListener(avatarClickListener);
			inviteFourFrame.setOnClickListener(avatarClickListener);
			inviteFiveFrame.setOnClickListener(avatarClickListener);
			ribbonText.setOnClickListener(avatarClickListener);
			addLaterText.setOnClickListener(addLaterListener);
			
			continueButton.setOnClickListener(addLaterListener);
		}
		
		//add avatar if created
		if (avatarData != null){
			// Prefers the custom avatar over the default one. When either exists, the rounded
			// image replaces the first circle.
			Bitmap b = avatarData.customAvatar;
			if (b == null){
				b = avatarData.defaultAvatar;
			}
			if (b != null){
				b = AppUtils.toRoundBitmap(b);
				this.avatarOneImage.setVisibility(View.VISIBLE);
				this.avatarOneLayout.setVisibility(View.GONE);
				this.avatarOneImage.setImageBitmap(b);
			}
		}
	}	
	
	/**
	 * Only id 3 creates a loader: a cursor over all device columns, sorted by _deviceId ascending.
	 * Any other id returns null.
	 */
	@Override
	public Loader onCreateLoader(int id, Bundle args) {

		Loader loader = null;
		switch (id) {
		case 3:
			loader = new androidx.loader.content.CursorLoader(context,
	                new DevicesContract(context).getContentUri(),
	                DevicesContract.columns,
	                null, null,
	                "_deviceId" + " asc");		
		 
			break;
  
		}
		
		return loader;
	}
	
	@Override
	public void onLoaderReset(Loader loader) {
		loader.getId();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		ZmApplication.activityResumed();
		// Starts or reattaches the devices loader, and refreshes right away without waiting for
		// it.
		getSupportLoaderManager().initLoader(3, null, loaderCallbacks);
		refreshAvatars();
	}
	
	/**
	 * Rebuilds slots 1 to 4 from scratch. It marks them empty, adds every device other than this
	 * one, then every family contact. If all four end up filled, it schedules completion. Avatars
	 * beyond the fourth are not shown, because addAvatar finds no free slot.
	 */
	@SuppressWarnings("unchecked")
	private void refreshAvatars(){
		for (int i = 1; i <= 4; i++) {
			filledSlots.put(i, false);
		}
		
        if (this.prefs != null) {
            
            String deviceId = prefs.get("deviceId");
            if (!TextUtils.isEmpty(deviceId) && deviceStore != null) {
                List<Device> deviceList = this.deviceStore.getDevices(); 

                // With a single device the list holds only this device, so there is nothing to
                // add.
                if (deviceList != null && deviceList.size() > 1) {
                    for (Device i : deviceList) {
                        if (!i.getDeviceId().equalsIgnoreCase(deviceId)) {
                            Bitmap b = i.getAvatar(context);
                            if (b == null){
    	            			b = BitmapFactory.decodeResource(getResources(), R.drawable.ic_device);
    	            		}
							addAvatar(b);
                        }
                    }
                }
            }
        }
		FamilyContacts dvcIdsForThisDevice = new FamilyContacts(activity, null);
		List<FamilyContact> phoneNumbers = dvcIdsForThisDevice.getContacts(context, prefs);
		
		 if (phoneNumbers != null && phoneNumbers.size() > 0){
	            hasContacts = true;
	            for(FamilyContact i : phoneNumbers){	            	
	            	Long personId = i.getContactId();
	            	Bitmap b = null;
	            	// Looks the photo up first by the id as a string, then by the numeric id, and
	            	// finally falls back to the generic device icon. For example, a contact
	            	// without a photo still fills a slot, with ic_device.
	            	try {
	            		b = AppUtils.loadContactPhoto(this.getContentResolver(), String.valueOf(personId));
	            	} catch (NumberFormatException npe) {getClass().getName();}
	            	if (b == null){
	            		try {
	            			b = AppUtils.loadContactPhoto(this.getContentResolver(), personId.longValue());
	            		} catch (NullPointerException e) {	            			
	            			getClass().getName();
	            		}
	            	}
	            	if (b == null){
	            		b = BitmapFactory.decodeResource(getResources(), R.drawable.ic_device);
	            	}
					addAvatar(b);
	            }
	        }
		 
		 // b becomes true if any slot is still empty. For example, three devices (this one plus
		 // two others) and two contacts fill slots 1 to 4 and leave b false.
		 if (!completed) {
				boolean b = false;
				for (int i = 1; i <= 4; i++) {
					if (filledSlots.get(i)) {
						continue;
					} else {
						b = true;
						break;
					}
				}
				
				if (!b){
					// if all the boxes are completed, take a pause to display the last filled box
					completionHandler.removeCallbacks(completionRunnable);
		            
			        // The Handler is created with the activity, so the dialog is posted to the
			        // main thread's looper.
			        completionHandler.postDelayed(completionRunnable, 300);
				}
			}
		 
		 // Once any contact is found, the continue button replaces the add-later link; nothing in
		 // this method sets hasContacts back to false.
		 if (hasContacts) {
			 addLaterText.setVisibility(View.GONE);
			 continueButton.setVisibility(View.VISIBLE);
		 }
		 else {
			 addLaterText.setVisibility(View.VISIBLE);
			 continueButton.setVisibility(View.GONE);
		 }
	}
	
	/**
	 * Cancels a pending completion post and closes the dialog. completed is set only when the
	 * dialog appears, so if the user left during the 300 ms wait, the next resume schedules it
	 * again. A dialog that had already appeared is not shown again.
	 */
	@Override
	public void onPause() {
		super.onPause();
		completionHandler.removeCallbacks(completionRunnable);
		dismissDialog();
		ZmApplication.activityPaused();
	}

	@Override
	protected void onStop() {
		super.onStop();
		dismissDialog();
		ZmApplication.activityPaused();
	}
	
	
	/**
	 * Consumes the first back press and starts tracking it, so onKeyUp can consume the release too
	 * and back does not close this screen.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
	        event.startTracking();
	        return true;
	    }

	    return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
	    if (keyCode == KeyEvent.KEYCODE_BACK && event.isTracking() && !event.isCanceled()) {
	        return true;
	    }

	    return super.onKeyUp(keyCode, event);
	}
	
	
	/**
	 * True when any of the five circle layouts is missing from the inflated layout.
	 */
	private boolean isLayoutMissing() {
		return avatarOneLayout == null ||
				avatarTwoLayout == null ||
				avatarThreeLayout == null ||
				avatarFourLayout == null ||
				avatarFiveLayout == null;
	}
	
	/**
	 * Puts the rounded bitmap into the lowest empty slot and shows both its image and its circle.
	 * When slots 1 to 4 are all full, the bitmap is not shown.
	 */
	private void addAvatar(Bitmap b) {
		b = AppUtils.toRoundBitmap(b);
		for (int i = 1; i <= 4; i++) {
			if (filledSlots.get(i)) {
				continue;
			} else {
				((ImageView) slotImages.get(i)).setVisibility(View.VISIBLE);
				((LinearLayout) slotLayouts.get(i)).setVisibility(View.VISIBLE);
				((ImageView) slotImages.get(i)).setImageBitmap(b);
				filledSlots.put(i, true);
				break;
			}
		}	
	}

	final void dismissDialog() {
		if (completionDialog != null && completionDialog.isShowing()) {
			completionDialog.dismiss();
		}
	}
	
	/**
	 * Request 1002 carries a gallery pick, whose last path segment goes to the open picker dialog.
	 * Results for request 3 are handed to FamilyContacts. Every other request, and request 1002
	 * with any result other than OK or cancelled, reaches the switch, where result 1 finishes this
	 * activity.
	 */
	@Override
	protected void onActivityResult(int request, int result, Intent data) {
		super.onActivityResult(request, result, data);
	
		if (request == 1002) {
			if (result == RESULT_OK) {
				if (imagePicker != null && imagePicker.isShowing()) {
					Uri selectedImage = data.getData();
					String lastPathSegment = selectedImage.getLastPathSegment();
					try{							
						imagePicker.onImageSelected(lastPathSegment);
					} catch (NullPointerException npe) {
						getClass().getName();
					}
				}
				return;
			}
			if (result == RESULT_CANCELED) {
				return;
			}
		}
		else if (request == 3) {
			
			if (result == RESULT_CANCELED || result == RESULT_OK){
				FamilyContacts.onContactResult(result);
			}
		}
		 switch(result){
 	        case 1:
 	            finish();
 	            break;
 		}
	}
}

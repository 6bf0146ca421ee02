/*
 * Offers to save another tracked device's phone number as a phone contact, adds it to a "FenriNia
 * Contacts" group and appends the contact id to the "panicContactsId" JSON list in settings.
 * Device ids already handled are kept in the "addedNotificationDevices" JSON list, and the prompt,
 * the direct insert and the alert card all check that list first. startSync prompts at once, or,
 * when the device or its id is missing, clears the device store on a background thread and
 * registers refreshRunnable to reload the device and prompt. Admin accounts also get a place alert
 * card from the device's last located reading, retried every ten seconds.
 */
package com.fenrinia.gpstracking.general;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brarinix.fenrinia.api.agenda.Device;
import com.brarinix.fenrinia.api.agenda.Reading;
import com.brarinix.fenrinia.api.locator.DeviceManager;
import com.brarinix.fenrinia.api.locator.Store;
import com.brarinix.fenrinia.api.permissions.PermissionHelper;
import com.brarinix.fenrinia.api.preferences.SettingsStore;
import com.brarinix.fenrinia.api.preferences.SettingsStoreFactory;
import com.brarinix.fenrinia.api.readings.ReadingServiceFactory;
import com.brarinix.fenrinia.api.util.ApiUtils;
import com.brarinix.fenrinia.api.util.Logger;
import com.fenrinia.gpstracking.R;
import com.fenrinia.gpstracking.app.ZmActivity;
import com.fenrinia.gpstracking.cards.holders.PlaceAlertCard;
import com.fenrinia.gpstracking.cards.holders.RatingCard;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public final class DeviceContactSync {
	/**
	 * The device being offered as a contact; refreshRunnable replaces it with the copy reloaded
	 * from the store.
	 */
	private Device device;
	private Context context;
	private Activity activity;
    /**
     * Set only by startSync's background thread, so refreshRunnable does nothing until that thread
     * has run.
     */
    private Store deviceManager;
    /**
     * Set by recordNotifiedDevice when the id is already stored, so isDeviceNotified can answer
     * true for it without reading settings.
     */
    public String lastAddedDevice = null;
    /**
     * Static and overwritten by every new instance; CardRetryTask posts its retries here, so they
     * run on the Looper of the thread that built the latest instance.
     */
    static Handler handler;

    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            if (deviceManager == null) {
                return;
            }
            if (device == null) {
                return;
            }
            if (device.getDeviceId() == null) {
                return;
            }
            // The device is looked up again by its id so the prompt uses the store's current data,
            // such as name and phone number.
            device = deviceManager.getByKey(device.getDeviceId());
            promptAddContact();
        }
    };

	/**
	 * ctx must be an Activity, since the cast throws otherwise, and the constructing thread must
	 * have a Looper for new Handler() to succeed.
	 */
	public DeviceContactSync(Device devices, Context ctx) {
		handler = new Handler();
		device = devices;
		context = ctx;
		activity = (Activity)context;
	}

	public final void startSync() {
		if (device == null
            || device.getDeviceId() == null) {
            // This branch never prompts by itself; the prompt comes only when refreshRunnable,
            // registered before the store is cleared, is run.
            final Runnable refreshTask = new Runnable() {
               @Override
    		   public void run() {
                    ZmApplication.setTask1A(refreshRunnable);
                    deviceManager = DeviceManager.getStore(context);
                    deviceManager.clearAll();
               }
            };

            Thread refreshThread = new Thread(refreshTask);
            refreshThread.setName(getClass().getName() + "-devicesSync");
            refreshThread.start();
		}else{
			promptAddContact();

            // make sure we display the rating card :-)
            RatingCard.showRatingCard(context, true);
		}
	}

    private void promptAddContact() {
        // This local hides the field of the same name; it holds DeviceManager's getDevice()
        // result, and an id equal to device's id stops the prompt, so that device is never offered
        // as a contact.
        final Device deviceManager = DeviceManager.getInstance(context).getDevice();
        DeviceAccountStatus das = new DeviceAccountStatus(context);
        if (deviceManager == null) {
            return;
        }
        if (deviceManager.getDeviceId() == null) {
            return;
        }
        if (device == null) {
            return;
        }
        if (device.getDeviceId() == null) {
            return;
        }
        if (device.getDeviceId().equals(deviceManager.getDeviceId())) {
            return;
        }

        // For a non-admin account an unhandled device is saved straight away with no dialog; after
        // that it counts as handled, so the dialog block below shows nothing for it.
        if (!das.isAccountAdmin()) {
            if (!isDeviceNotified(device.getDeviceId())) {
                addDeviceContact();
                if (!isDeviceNotified(device.getDeviceId())) {
                    recordNotifiedDevice(device.getDeviceId());
                }
                return;
            }
        } else {
            if (!isDeviceNotified(device.getDeviceId())) {
                // Admin accounts need a reading with a location to build the alert card; without
                // one a CardRetryTask polls again in 10000 ms.
                Reading lastReading = ReadingServiceFactory.create(context).getLastReading(device.getDeviceId());
                if (lastReading == null || lastReading.getLocation() == null) {
                    handler.postDelayed(new CardRetryTask(context, device.getDeviceId()), 10000);
                } else {
                    PlaceAlertCard.createAlert(context, device.getDeviceId(), ApiUtils.toUnixSeconds(Calendar.getInstance()), lastReading);
                }
            }
        }

        // Set-up the confirmation dialog.

        androidx.appcompat.app.AlertDialog.Builder alertBuilder = new androidx.appcompat.app.AlertDialog.Builder(context);
        alertBuilder.setTitle(R.string.ndc_title); // Sets the dialog title text.
        alertBuilder.setView(buildDialogView());  // Sets the dialog content view.
        alertBuilder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() { // Sets the cancel button.
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() { // Sets the OK button.
            public void onClick(DialogInterface dialog, int which) {
                if (addDeviceContact()) {
                    Toast.makeText(context, "Contact added successfully", Toast.LENGTH_SHORT).show();
                }
                dialog.dismiss();
            }
        });

        // Show the confirmation dialog.
        if (!isDeviceNotified(device.getDeviceId())) {
            alertBuilder.show();
            recordNotifiedDevice(device.getDeviceId());
        }
    }

	/**
	 * Returns false without both contact permissions, a device or a phone number. If a contact
	 * with this number already exists, its id goes into the panic list and true is returned;
	 * otherwise a new contact is inserted into the group, and the device is recorded as handled
	 * whether or not the insert works.
	 */
	public final Boolean addDeviceContact() {
		// Check for permissions
        if (!PermissionHelper.hasPermission(context, Manifest.permission.READ_CONTACTS) ||
        		!PermissionHelper.hasPermission(context, Manifest.permission.WRITE_CONTACTS)) {
        	// Permission is not granted
        	return false;
        }

		if (device == null) {
			return false;
		}else{
			if (TextUtils.isEmpty(device.getPhoneNumber())) {
				return false;
			}
		}

		// Insert an contact if needed!
		Integer idContactInserted = AppUtils.getContactIdByPhone(context,device
						.getPhoneNumber());

		if (idContactInserted != null) {
            addToPanicContacts(idContactInserted);
            recordNotifiedDevice(device.getDeviceId());
			return true;
		}else{
			long idGroupInserted = getOrCreateGroupId();

			Boolean isInserted = insertContact(device, idGroupInserted);
            recordNotifiedDevice(device.getDeviceId()); // even if not inserted we mark it as finished.
			return isInserted;

		}
	}

	/**
	 * Formats the ndc_message resource with the device name and shows it as HTML; the avatar is
	 * set 2.5 seconds later on the UI thread, which needs context to be a ZmActivity.
	 */
	private LinearLayout buildDialogView() {
		// Inflate the dialog layout and fill in its views.
		LayoutInflater li = LayoutInflater.from(context);
		LinearLayout layout = (LinearLayout)li.inflate(R.layout.newdeviceadded_dialog, null);

		// device must be non-null here; promptAddContact returns before building the dialog when
		// it is null.
		String message = String.format(context.getResources().getString(R.string.ndc_message), device.getName());

		TextView tview = (TextView) layout.findViewById(R.id.tvMessage);
        final ImageView photo = (ImageView) layout.findViewById(R.id.ivProfilePhoto);
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ((ZmActivity)context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (device.getAvatar(context) != null) {
                            photo.setImageBitmap(device.getRoundedAvatar(context));
                        }
                    }
                });
            }
        }, 2500);
		tview.setText(Html.fromHtml(message));

		return layout;
	}

	/**
	 * Builds one batch: a raw contact with null account type and name, then a mobile phone row and
	 * a display-name row that both point back to the first operation by index. rawContactID is
	 * read before anything is added, so it is 0, the index of the raw contact insert.
	 */
	private Boolean insertContact(Device device, long groupId) {
		// Insert an actual contact
		ArrayList<ContentProviderOperation> contact = new ArrayList<ContentProviderOperation>();

		// Insert phone number and name
		int rawContactID = contact.size();

		contact.add(ContentProviderOperation
				.newInsert(ContactsContract.RawContacts.CONTENT_URI)
				.withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
				.withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
				.build());

		contact.add(ContentProviderOperation
				.newInsert(ContactsContract.Data.CONTENT_URI)
				.withValueBackReference(
						ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID,
						rawContactID)
				.withValue(
						ContactsContract.Data.MIMETYPE,
						ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
				.withValue(
						ContactsContract.CommonDataKinds.Phone.TYPE,
						Integer.valueOf(ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE))
				.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER,
						device.getPhoneNumber()).build());

		contact.add(ContentProviderOperation
				.newInsert(ContactsContract.Data.CONTENT_URI)
				.withValueBackReference(
						ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID,
						rawContactID)
				.withValue(
						ContactsContract.Data.MIMETYPE,
						ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
				.withValue(
						ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,
						device.getName()).build());

		try {
			ContentResolver cr = context.getContentResolver();

            // The batch either applies as a whole or throws, which the two catch blocks turn into
            // false.
            ContentProviderResult[] results = cr.applyBatch(ContactsContract.AUTHORITY, contact);

            ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
            // The new contact is found again by phone number; a result of -1 means no match, and
            // then the group and panic-list steps are skipped while the method still returns true.
            long contactId = lookupContactId(device.getPhoneNumber());

            if (contactId > 0) {
                // groupId is -1 when getOrCreateGroupId found no group, so the membership row is
                // added only for a real group row id.
                if (groupId > 0) {
                    ContentValues cv = new ContentValues();
                    // results[0] is the raw contact insert, and parseId takes the new raw contact
                    // id from the end of its URI.
                    cv.put(ContactsContract.CommonDataKinds.GroupMembership.RAW_CONTACT_ID, ContentUris.parseId(results[rawContactID].uri));
                    cv.put(ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID, groupId);
                    cv.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE);
                    cr.insert(ContactsContract.Data.CONTENT_URI, cv);
                }

                addToPanicContacts(contactId);
            }

			return true;
		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (OperationApplicationException e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Queries the PhoneLookup filter URI for the encoded number and returns a matching _ID, or -1
	 * when there are no rows.
	 */
	private long lookupContactId(String phoneNumber) {
		String Number_encoded = Uri.encode(phoneNumber);
	    int CODE = -1;
	    String[] Projection = {ContactsContract.Data.DISPLAY_NAME,
	                           ContactsContract.PhoneLookup._ID};

	    Cursor Contacts = context.getContentResolver().query(
	                    Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,Number_encoded),
	                    Projection, null, null, null);

	    // Every row overwrites CODE, so with several matches the last row's _ID is returned.
	    while (Contacts.moveToNext()) {
	    	CODE = Contacts.getInt(Contacts.getColumnIndexOrThrow(ContactsContract.PhoneLookup._ID));
	    }

	    Contacts.close();
	    return CODE;
	}

    /**
     * Finds the group titled "FenriNia Contacts", inserting it when none exists. Both queries are
     * managed by the Activity.
     */
    private long getOrCreateGroupId() {
        String[] groupProjection = { ContactsContract.Groups._ID,
                                     ContactsContract.Groups.TITLE };
        String groupWhere = ContactsContract.Groups.TITLE + "=?";
        String[] groupWhereParams = new String[]{"FenriNia Contacts"};

        Cursor groupCursor = activity.managedQuery(
						ContactsContract.Groups.CONTENT_URI,
						groupProjection, groupWhere, groupWhereParams,
                        ContactsContract.Groups.TITLE + " ASC");

        int amountOfContacts = groupCursor.getCount();

        // The group is created only when the title query returns no rows; a failed insert is
        // printed, and the second query below then returns -1.
        if (amountOfContacts <= 0) {
            try {
                ContentResolver cr = context.getContentResolver();
                ContentValues cv = new ContentValues();
                cv.put(ContactsContract.Groups.TITLE, "FenriNia Contacts");
                cr.insert(ContactsContract.Groups.CONTENT_URI, cv);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The insert's returned URI is not used, so the group is queried again by title; if it is
        // still missing, -1 is returned, which insertContact treats as no group.
        Cursor groupCursor2 = activity.managedQuery(
                ContactsContract.Groups.CONTENT_URI,
                groupProjection, groupWhere, groupWhereParams, null);
        if (!groupCursor2.moveToFirst()) {
            return -1;
        }

        // The _ID column is read as a string and parsed into a long.
        return Long.parseLong(groupCursor2.getString(groupCursor2
                .getColumnIndex(ContactsContract.Groups._ID)));
    }

    /**
     * Appends contactId to the JSON array stored under "panicContactsId", starting a new array
     * when nothing is stored. Duplicates are not checked, so the same id can be added twice, and
     * stored text that is not valid JSON is printed and left unchanged.
     */
    private void addToPanicContacts(long contactId) {
        SettingsStore sstore          = SettingsStoreFactory.create(context);
        String panicContactsIdString  = sstore.getValue("panicContactsId"); // Store new ids of contacts here!!
        JSONArray array = null;
        try {
            if (panicContactsIdString == null) {
                array = new JSONArray();
            }else{
                array = new JSONArray(panicContactsIdString);
            }

            array.put(contactId);
            sstore.setValue("panicContactsId",array.toString());

        } catch (JSONException e) {
           e.printStackTrace();
        }
    }

    /**
     * Appends deviceId to the "addedNotificationDevices" JSON array and saves it. When
     * AppUtils.hasJsonKey reports the id already present, it only sets lastAddedDevice and writes
     * nothing.
     */
    private void recordNotifiedDevice(String deviceId) {
        SettingsStore sstore = SettingsStoreFactory.create(context);
        String addedNotificationDevicesString = sstore.getValue("addedNotificationDevices");
        JSONArray array = null;

        try {
            if (addedNotificationDevicesString != null) {
                array = new JSONArray(addedNotificationDevicesString);
            } else {
                array = new JSONArray();
            }

            if (AppUtils.hasJsonKey(array, deviceId)) {
                lastAddedDevice = deviceId;
                return;
            }

            array.put(deviceId);
            sstore.setValue("addedNotificationDevices", array.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks lastAddedDevice first, then scans the stored array, comparing each item's string form
     * without regard to case. With ["ABC"] stored, "abc" gives true; when nothing is stored or the
     * text is not valid JSON, the answer is false.
     */
    private Boolean isDeviceNotified(String deviceId) {
        if (lastAddedDevice != null) {
            if (deviceId.equalsIgnoreCase(lastAddedDevice)) {
                return true;
            }
        }

        SettingsStore sstore = SettingsStoreFactory.create(context);
        String addedNotificationDevicesString = sstore.getValue("addedNotificationDevices");
        Boolean exists = false;
        JSONArray array = null;

        try {
            if (addedNotificationDevicesString != null) {
                array = new JSONArray(addedNotificationDevicesString);
                int amountOfItems = array.length();

                for (int j = 0; j < amountOfItems; j++) {
                    Object item = array.get(j);
                    if (item.toString().equalsIgnoreCase(deviceId)) {
                        exists = true;
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        return exists;
    }

    /**
     * Synchronize all registered devices if needed!!
     */
    public final void syncAllDevices(ZmApplication context) {
        // The argument is checked only for null; the store comes from this instance's own context
        // field.
        if (context == null) {
            return;
        }
        final Store deviceManager = DeviceManager.getStore(DeviceContactSync.this.context);
        List<Device> deviceList = deviceManager.getAll();
        Device dm = deviceManager.getDevice();
        // Applies the addDeviceContact steps to every stored device without checking permissions.
        // The device returned by getDevice(), devices already handled and devices with no phone
        // number are skipped, and each device is recorded after its contact is found or inserted.
        for (Device d : deviceList) {
            if (d.getDeviceId().equalsIgnoreCase(dm.getDeviceId())) {
                continue;
            }
            if (isDeviceNotified(d.getDeviceId())) {
                continue;
            }
            if (!TextUtils.isEmpty(d.getPhoneNumber())) {
                // Insert an contact if needed!
                Integer idContactInserted = AppUtils.getContactIdByPhone(DeviceContactSync.this.context,d.getPhoneNumber());

                if (idContactInserted != null) {
                    addToPanicContacts(idContactInserted);
                    recordNotifiedDevice(d.getDeviceId());
                }else{
                    long idGroupInserted = getOrCreateGroupId();
                    insertContact(d, idGroupInserted);
                    recordNotifiedDevice(d.getDeviceId());
                }
            }
        }
    }

    /**
     * Polls every ten seconds for the device's last reading with a location and creates the place
     * alert card once one exists. It reposts itself on the shared static handler without a limit
     * on attempts.
     */
    public static final class CardRetryTask implements Runnable {
        Context context;
        String deviceId;

        public CardRetryTask(Context context, String deviceId) {
            this.context = context;
            this.deviceId = deviceId;
        }

        @Override
        public void run() {
            // Stops only when the context is an Activity that is finishing; any other context
            // keeps polling until a located reading appears.
            if (context instanceof Activity && ((Activity) context).isFinishing()) {
                return;
            }
            Reading rr = ReadingServiceFactory.create(context).getLastReading(deviceId);
            if (rr == null || rr.getLocation() == null) {
                Logger.info("DEV", "RE-POSTING");
                handler.postDelayed(new CardRetryTask(context, deviceId), 10000);
            } else {
                PlaceAlertCard.createAlert(context, deviceId, ApiUtils.toUnixSeconds(Calendar.getInstance()), rr);
            }
        }
    }
}

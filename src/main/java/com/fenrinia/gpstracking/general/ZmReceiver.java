/*
 * Broadcast receiver that adds handling for notification actions and system broadcasts on top of
 * the base data-acquirer receiver. Each onReceive first builds action names from the app's API
 * authority resource, then tests the intent action against every branch in turn: family-permission
 * and device-join replies, real-time allow, decline, extend, cancel and link taps, connectivity
 * changes, boot, and location-provider changes. Notification branches load the stored event by the
 * id extra, cancel the shown notification, update the event's status fields and save it, with some
 * device-store or sync work on a new thread. The base onReceive runs after these branches, and
 * then install-referrer handling saves an invite family code to settings.
 */
package com.fenrinia.gpstracking.general;

import android.Manifest;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.Toast;

import com.brarinix.fenrinia.api.agenda.BaseNotification;
import com.brarinix.fenrinia.api.agenda.Device;
import com.brarinix.fenrinia.api.agenda.Notification3;
import com.brarinix.fenrinia.api.events.EventDraft;
import com.brarinix.fenrinia.api.events.EventRepository;
import com.brarinix.fenrinia.api.events.EventRepositoryFactory;
import com.brarinix.fenrinia.api.r.ResponseHandler;
import com.brarinix.fenrinia.api.locator.DeviceManager;
import com.brarinix.fenrinia.api.locator.Store;
import com.brarinix.fenrinia.api.location.MessageRelay;
import com.brarinix.fenrinia.api.permissions.PermissionHelper;
import com.brarinix.fenrinia.api.preferences.SettingsStore;
import com.brarinix.fenrinia.api.preferences.SettingsStoreFactory;
import com.brarinix.fenrinia.api.services.ServiceFactory;
import com.brarinix.fenrinia.api.sync.RealTimeSync;
import com.brarinix.fenrinia.api.util.ApiUtils;
import com.brarinix.fenrinia.api.util.Logger;
import com.fenrinia.gpstracking.R;
import com.fenrinia.gpstracking.agenda.AgendaEditorBase;
import com.fenrinia.gpstracking.realtime.RealTimeRunnable;
import com.fenrinia.gpstracking.ui.analytics.EventReporter;

import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ZmReceiver extends com.brarinix.fenrinia.api.dataAcquirer.ZmReceiver {
	
	/**
	 * These stay null until initActionNames runs; each is the authority string plus a fixed
	 * suffix.
	 */
	public static String allowFamilyAction;
	public static String declineFamilyAction;
	public static String allowDeviceJoinAction;
	public static String declineDeviceJoinAction;
	public static String notificationIdExtra;
	public static String allowRealTimeAction;
	public static String declineRealTimeAction;
	public static String extendRealTimeAction;
	public static String cancelRealTimeAction;
	public static String linkRealTimeAction;
	
	public static Long lastRequestId;
	public static Long previousRequestId;
	public static Integer retryCount;
	public static Integer pendingCount;

	/**
	 * Builds every action name from R.string.zm_api_authority; an authority of "a.b" gives
	 * "a.b.ALLOW_REAL_TIME". stopGpsNotificationAction and stopGpsNotificationIntent are not
	 * declared here, so they are fields of the base receiver.
	 */
	public static void initActionNames(Context context) {
		String authority = context.getString(R.string.zm_api_authority);
		allowFamilyAction = authority + ".ALLOW_FAMILY_PERMISSION";
		declineFamilyAction = authority + ".DECLINE_FAMILY_PERMISSION";
		allowDeviceJoinAction = authority + ".ALLOW_DEVICE_JOIN";
		declineDeviceJoinAction = authority + ".DECLINE_DEVICE_JOIN";
		stopGpsNotificationAction = authority + ".STOP_GPS_NOTIFICATION";
		stopGpsNotificationIntent = authority + ".STOP_GPS_NOTIFICATION_NO";
		allowRealTimeAction = authority + ".ALLOW_REAL_TIME";
		declineRealTimeAction = authority + ".DECLINE_REAL_TIME";
		extendRealTimeAction = authority + ".EXTEND_REAL_TIME";
		cancelRealTimeAction = authority + ".CANCEL_REAL_TIME";
		linkRealTimeAction = authority + ".LINK_REAL_TIME";
		
		notificationIdExtra = authority + ".NOTIFICATION_ID";
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// Runs on every broadcast so the comparisons below never meet a null action name.
		initActionNames(context);
		
		if (intent != null && !TextUtils.isEmpty(intent.getAction()))
			Logger.debug(getClass().getName(), "onReceive() entrou - getAction(): " + intent.getAction());
		
		// Matching ignores case; when the intent has no id extra, the id passed on is -1.
		if (allowFamilyAction.equalsIgnoreCase(intent.getAction()) || declineFamilyAction.equalsIgnoreCase(intent.getAction())) {
				allowOrDeclineFamilyPermission(context, intent.getAction(), intent.getLongExtra(notificationIdExtra, -1));
		}

		if (allowDeviceJoinAction.equalsIgnoreCase(intent.getAction()) || declineDeviceJoinAction.equalsIgnoreCase(intent.getAction())) {
			final String action = intent.getAction();
			final Long notificationId = intent.getLongExtra(notificationIdExtra, -1);
			// -1 is the default for a missing id extra, so such intents change nothing.
			if (notificationId != -1) {
				final EventRepository repository = EventRepositoryFactory.create(context);
				final Notification3 event = repository.findById(notificationId);
				if (event != null) {
					try {
						// The shown notification is cancelled by the event's CTime value used as
						// the notification id; any failure is only logged and the reply still goes
						// on.
						int notifId = event.getCTime();
						NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
						nm.cancel(notifId);
					}
					catch (Exception e) {
						Logger.error(getClass().getName(), "Error canceling notification. allowOrDeclineFamilyPermission()");
					}

					// "a" marks an accepted join and "d" a declined one; the same letter later
					// picks the device-store action.
					final String status = action.equalsIgnoreCase(allowDeviceJoinAction) ? "a" : "d";
					
					if (action.equalsIgnoreCase(allowDeviceJoinAction)) {
						EventReporter.sendEvent(context, "invitation", "notification", "tap", "yes");
					} else
						EventReporter.sendEvent(context, "invitation", "notification", "tap", "no");
					
					event.setStatusPermission(status);
					event.setStatusTime(ApiUtils.toUnixSeconds(Calendar.getInstance()));
					event.setStatus("n");
					// The event is saved before the thread starts, so the store already holds the
					// reply when the device work runs.
					repository.insertOrRefresh(event, true);
					
					// Device-store work runs off the broadcast thread; if no device matches the
					// event's sender device id, nothing more happens.
					Runnable syncRunnable = new Runnable() {
						@Override
						public void run() {
							Store store = DeviceManager.getStore(context);
							Device device = store.getByKey(event.getSenderDeviceId());
							if (device == null) {
								return;
							}

							// A decline removes the device and keeps its id in
							// ZmApplication.pendingDeviceId; an accept saves the device with the
							// text "a".
							if (status.equalsIgnoreCase("d")) {
								store.delete(device);
								ZmApplication.pendingDeviceId = device.getDeviceId();
							} else
								store.saveWithText(device, "a");						
						}
					};
					Thread syncThread = new Thread(syncRunnable);
					syncThread.setName(this.getClass().getName() + "-syncNotifications");
					syncThread.start();
				}
			}
		}
		if (allowRealTimeAction.equalsIgnoreCase(intent.getAction()) || declineRealTimeAction.equalsIgnoreCase(intent.getAction())) {			
			final String action = intent.getAction();
			final Long notificationId = intent.getLongExtra(notificationIdExtra, -1);
			if (notificationId != -1) {
				final EventRepository repository = EventRepositoryFactory.create(context);
				final Notification3 event = repository.findById(notificationId);
				if (event != null) {
					try {
						NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
						// Here the fixed notification id 12 is cancelled, not an id taken from the
						// event.
						nm.cancel(12);
					} catch (Exception e) {
						Logger.error(getClass().getName(), "Error canceling notification. allowOrDeclineRealTime()");
					}
					
					final String status = action.equalsIgnoreCase(allowRealTimeAction) ? "a" : "d";
					
					if (action.equalsIgnoreCase(allowRealTimeAction)) {
						// Accept starts real-time by the event's CTime as a string; decline tells
						// the service with the same CTime.
						RealTimeRunnable.startRealTimeById(String.valueOf(event.getCTime()));
					} else if (action.equalsIgnoreCase(declineRealTimeAction)) {
						RealTimeSync realTimeSync = ServiceFactory.create(ZmApplication.appContext);
						realTimeSync.declineRealTime(event.getCTime());
					}
					
					event.setStatusPermission(status);
					event.setStatusTime(ApiUtils.toUnixSeconds(Calendar.getInstance()));
					// These replies set the event status to "a", unlike the "n" the join and
					// family replies use.
					event.setStatus("a");
					repository.insertOrRefresh(event, true);
					// The repository is cleared right after the refreshed event is saved.
					repository.clearAll();
				}
			}
		}
		if (extendRealTimeAction.equalsIgnoreCase(intent.getAction()) || cancelRealTimeAction.equalsIgnoreCase(intent.getAction()) || linkRealTimeAction.equalsIgnoreCase(intent.getAction())) {			
			final String action = intent.getAction();
			final Long notificationId = intent.getLongExtra(notificationIdExtra, -1);
			if (notificationId != -1) {
				final EventRepository repository = EventRepositoryFactory.create(context);
				final Notification3 event = repository.findById(notificationId);
				if (event != null) {
				
					// These defaults stay in force for any JSON field that fails to read below,
					// e.g. a missing "start_time" leaves startTime 0 and token null.
					int duration = 0;
					int startTime = 0;
					String token = null;
					// The inner checks use case-sensitive equals, so an action that matched the
					// outer test only by ignoring case runs none of these branches.
					if (action.equals(cancelRealTimeAction)) {
						duration = 0;
						
						JSONObject json = event.getJson();
						try {
							startTime = json.getInt("start_time");
							token = json.getString("token");
							// Duration 0 is written into the event's JSON before the request; it
							// is saved back to the event only in onSuccess.
							json.put("duration", duration);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
						RealTimeSync realTimeSync = ServiceFactory.create(context);
						try {
							final JSONObject jsonFinal = json;
							realTimeSync.openPublic(startTime, duration, token, new ResponseHandler() {
								@Override
								public void onSuccess() {
									((BaseNotification) event).setJson(jsonFinal);
									event.setStatus("i");
									repository.insert(event);
									
									// this.context here is the ResponseHandler's own field, not
									// the receiver's context parameter.
									NotificationManager nm = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
									// On a successful cancel the event is stored with status "i"
									// and fixed notification id 13 is removed.
									nm.cancel(13);
								}
								
								@Override
								public void onFailure() {};
							});
						} catch (Exception e) {
							Logger.error(getClass().getName(), "Error canceling notification. " + e.getMessage());
						}
					} else if (action.equals(extendRealTimeAction)) {
						
						JSONObject json = event.getJson();
						try {
							startTime = json.getInt("start_time");
							token = json.getString("token");
							// Extending adds 600 to the stored duration, so 1800 becomes 2400, and
							// the new value is sent together with the unchanged start time and
							// token.
							duration = json.getInt("duration") + 10*60;
							json.put("duration", duration);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
						RealTimeSync realTimeSync = ServiceFactory.create(context);
						try {
							final JSONObject jsonFinal = json;
							realTimeSync.openPublic(startTime, duration, token, new ResponseHandler() {
								@Override
								public void onSuccess() {	
									((BaseNotification) event).setJson(jsonFinal);
									repository.insert(event);
									
									// After a successful extend, a "real-time-in-progress" draft
									// carrying the event is taken from MessageRelay, filled and
									// cleared.
									EventDraft draftEvent = MessageRelay.nextSource();
									draftEvent.setType("real-time-in-progress");
									draftEvent.setEvent(event);
									draftEvent.clear();
								}
								
								@Override
								public void onFailure() {};
							});
						} catch (Exception e) {
							Logger.error(getClass().getName(), "Error extendind notification. " + e.getMessage());
						}
					} else if (action.equals(linkRealTimeAction)) {
						
						ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE); 
						JSONObject json = event.getJson();
						try {
							token = json.getString("token");
							// Every "|token|" in the share URL resource is replaced with the
							// event's token before the link is copied; a missing token skips the
							// copy and the toast.
							ClipData clip = ClipData.newPlainText("Link", context.getString(R.string.share_public_real_time_base_url).replace("|token|", token));
							clipboard.setPrimaryClip(clip); 
							Toast.makeText(context, context.getString(R.string.realtime_link_copied_clipboard), Toast.LENGTH_LONG).show();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
		
		// connectivityChangeAction and wifiStateChangeAction come from the base receiver; code 90
		// is sent only when an active network is connected, otherwise 89, including when no
		// ConnectivityManager is returned.
		if (connectivityChangeAction.equals(intent.getAction()) || wifiStateChangeAction.equals(intent.getAction())) {
			ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (cm != null) {
				NetworkInfo ni = cm.getActiveNetworkInfo();		
				if (ni != null && ni.isConnected())
					MessageRelay.sendEmpty(90);
				else MessageRelay.sendEmpty(89);				
			} else MessageRelay.sendEmpty(89);
		}
	    
		// After a reboot all agenda alarms are scheduled again.
		if ("android.intent.action.BOOT_COMPLETED".equals(intent.getAction())) {
			AgendaEditorBase.scheduleAllAlarms();
        }
	    
	    // The location acquirer is restarted only with fine-location permission, by stopping it
	    // and then asking for the last location.
	    if(intent.getAction().equals("android.location.PROVIDERS_CHANGED")) {
	    	// Make sure the permission exists
            if (PermissionHelper.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
            	ZmApplication application = (ZmApplication) context.getApplicationContext();
            	
            	application.stopLocationAcquirer();
            	application.getLastLocation();
            }
	    }
	    
	    // The base receiver handles the intent after all branches above, and before the referrer
	    // handling below.
	    super.onReceive(context, intent);
	    
	    // Google Play install referrer
	    if(intent != null && intent.getAction().equalsIgnoreCase("com.android.vending.INSTALL_REFERRER")) {
			// The Play Store referrer arrives as the "referrer" string extra; without it nothing
			// is stored.
			Bundle queryParams = intent.getExtras();
			if(!queryParams.containsKey("referrer")) {
				Logger.debug(getClass().getName(), "handleInstallReferrer() bundle doesn't contain referrer, returning");
				return;
			}
			
			String referrer = queryParams.getString("referrer");
			Logger.info(getClass().getName(), "handleInstallReferrer() REFERRER: '" + referrer + "'");

			SettingsStore settings = SettingsStoreFactory.create(context);
			
			// invite info
			Map<String, String> map = getInviteInfo(referrer);
			if(map == null) {
				Logger.debug(getClass().getName(), "handleInstallReferrer() map == null, returning");
				return;
			}
			
			// If the decoded content had no familyCode pair, map.get gives null and null is
			// stored.
			settings.setValue("gPlayFamilyCode", map.get("familyCode"));			
			Logger.info(getClass().getName(), "handleInstallReferrer() map.get(gPlayFamilyCode) = '" + map.get("familyCode") + "'");
		    
			// Message 10001 is posted to the application's handler once the family code is saved.
			ZmApplication.messageHandler.sendEmptyMessage(10001);
	    }
	}
	
	/**
	 * Records this device's grant or decline for a family-permission event and marks it for sync.
	 * An id of 0 returns at once, and so does an event that is not found.
	 */
	private void allowOrDeclineFamilyPermission(Context context, String action, Long notificationId) {
		if(notificationId == 0)
			return;

		EventRepository repository = EventRepositoryFactory.create(context);
		final Notification3 event = repository.findById(notificationId);
		if (event == null)
			return;

		try {
			String strAux = event.getJson().getString("foreignIds");
			// The notification id is the foreignIds text from index 5 on, e.g. "xxxxx42" gives 42;
			// a short or non-numeric value is only logged.
			int notifId = Integer.valueOf(strAux.substring(5));
			NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			nm.cancel(notifId);
		}
		catch (Exception e) {
			Logger.error(getClass().getName(), "Error canceling notification. allowOrDeclineFamilyPermission()");
		}
		
		String permissionStatus = action.equalsIgnoreCase(allowFamilyAction) ? "a" : "d";

		if (action.equalsIgnoreCase(allowFamilyAction)) {
			EventReporter.sendEvent(context, "askYourParent", "notification", "tap", "grant");
		} else EventReporter.sendEvent(context, "askYourParent", "notification", "tap", "decline");

		// The reply goes to each foreign id of the event and also to every device in the local
		// store.
		for (String foreignId : event.getForeignIds()) {
			event.addDestDevice(foreignId);
		}

		SettingsStore settings = SettingsStoreFactory.create(context);
		String deviceId = settings.getValue("deviceId");
		Device currentDevice =  DeviceManager.getStore(context).getByKey(deviceId);
		
		for (Device device : DeviceManager.getStore(context).getAll())
			event.addDestDevice(device.getDeviceId());
		event.setStatusPermission(permissionStatus);
		// currentDevice is used without a check, so a stored device matching the "deviceId"
		// setting is required here.
		event.setDeviceIdReplied(currentDevice.getDeviceId());
		event.setStatusTime(ApiUtils.toUnixSeconds(Calendar.getInstance()));
		event.setStatus("n");
		repository.insertOrRefresh(event, true);
		repository.clearAll();
		
		// The new thread gets a Looper before sync is turned on for the repository, and the
		// broadcast thread never waits for it.
		Runnable syncRunnable = new Runnable() {
			@Override
			public void run() {
				android.os.Looper.prepare();
				repository.setSyncEnabled(true);
			}
		};
		Thread syncThread = new Thread(syncRunnable);
		syncThread.setName(this.getClass().getName() + "-SyncNotifications");
		syncThread.start();
	}
	
	/**
	 * extracts the invite info from the utm_content parameter value of the referrer
	 * 
	 * @param referrer - the referrer value given by google play
	 * */
	private Map<String, String> getInviteInfo(String referrer) {
		Map<String, String> map = extractInviteInfoFromReferrer(referrer);

		if(map == null)
			return null;
		
		if(!map.containsKey("utm_source"))
			return null;
	
		// Only referrers whose utm_source equals "zmusrinv", ignoring case, carry invite data; all
		// others give null.
		if(!map.get("utm_source").equalsIgnoreCase("zmusrinv"))
			return null;
	
		if(!map.containsKey("utm_content"))
			return null;
		
		String dataStr = map.get("utm_content");
		String decodedData = "";
		
		try {
			// utm_content is Base64 text; bytes are turned into a String with the platform default
			// charset, and any decode error gives null.
			decodedData = new String(Base64.decode(dataStr, Base64.DEFAULT));
		} catch(Exception ex) {
			Logger.error(getClass().getName(), "getInviteInfo() could not decode content param ERROR: " + ex.getMessage());
			ex.printStackTrace();
			return null;
		}
		
		Logger.debug(getClass().getName(), "getInviteInfo() Decoded content: " + decodedData);
		
		if(TextUtils.isEmpty(decodedData)) {
			Logger.error(getClass().getName(), "getInviteInfo() content == null, returning");
			return null;
		}
		
		// The decoded text is a query string whose values are URL-decoded, e.g.
		// "familyCode=ab%20c" maps familyCode to "ab c".
		String[] pairs = decodedData.split("&");
		
		Map<String, String> result = new HashMap<String, String>();
		
		try {
			for (String pair : pairs) {
				// A pair with no "=" value throws inside the try, which ends the loop; pairs
				// already added stay in the returned map.
				result.put(pair.split("=")[0], java.net.URLDecoder.decode(pair.split("=")[1], "UTF-8"));
			}
		} catch(Exception ex) {
			Logger.error(getClass().getName(), "getInviteInfo() ERROR: " + ex.getMessage());
			ex.printStackTrace();
		}
			
		return result;
	}
	
	/**
	 * Turns the raw referrer into a key-to-value map, or null for a null referrer.
	 */
	private Map<String, String> extractInviteInfoFromReferrer(String referrer) {
		if(referrer == null)
			return null;
		
		try {
			// The whole referrer is URL-decoded once first, so "utm_source%3Dx%26utm_content%3Dy"
			// becomes "utm_source=x&utm_content=y"; on failure the raw text is parsed.
			referrer = java.net.URLDecoder.decode(referrer, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			Logger.error(getClass().getName(), "extractInviteInfoFromReferrer() could not decode URL");
			e.printStackTrace();
		}
		
		Logger.debug(getClass().getName(), "extractInviteInfoFromReferrer() referrer: " + referrer);
		String[] keyValues = referrer.split("&");

		Map<String, String> pairs;

		pairs = new HashMap<String, String>();
		
		try {
			for(String keyValue : keyValues) {
			    String[] splittedKeyValue = keyValue.split("=");
			    // Only parts that split into exactly two pieces are kept: "a=b=c" gives three and
			    // "a=" gives one, so both are dropped, and a repeated key keeps its last value.
			    if(splittedKeyValue.length == 2)
			    	pairs.put(splittedKeyValue[0], splittedKeyValue[1]);
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	      
	    return pairs;
	}
}

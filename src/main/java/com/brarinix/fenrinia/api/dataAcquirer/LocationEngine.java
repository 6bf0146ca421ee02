package com.brarinix.fenrinia.api.dataAcquirer;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.text.TextUtils;

import com.brarinix.fenrinia.api.dataAcquirer.activityRecognition.ActivityRecognitionRequester;
import com.brarinix.fenrinia.api.exceptions.ZmLocationAcquireIntervalMissingException;
import com.brarinix.fenrinia.api.exceptions.ZmLocationAcquireTimeoutMissingException;
import com.brarinix.fenrinia.api.permissions.PermissionHelper;
import com.brarinix.fenrinia.api.preferences.SettingsStore;
import com.brarinix.fenrinia.api.preferences.SettingsStoreFactory;
import com.brarinix.fenrinia.api.readings.ReadingServiceFactory;
import com.brarinix.fenrinia.api.location.LocationReceiver;
import com.brarinix.fenrinia.api.location.MessageRelay;
import com.brarinix.fenrinia.api.util.ApiUtils;
import com.brarinix.fenrinia.api.util.Logger;

import java.util.Calendar;

/**
 * Runs periodic location acquisition cycles on its own looper threads.
 */
@SuppressWarnings("deprecation")
public final class LocationEngine {

	private LocationBootstrapper bootstrapper;
    private LocationLooperThread locationThread;
    private ActivityCheckerThread activityThread;
    private ActivityCheckTask activityChecker;
    private ZmReceiver receiver;
    
    
    /** Used internally to calculate the last-known location */
    private static Location bestLocation = null;
    
	/** Time at which the movement lock was acquired, 0 when released */
    private long movementLockTime = 0;
    private static final long MOVEMENT_LOCK_EXPIRATION_TIME_MILLIS = 180000;
    private static final long LOCATION_LOCK_EXPIRATION_TIME_MILLIS = 300000;
    
    private static final long MAX_ACTIVITY_AGE_MILLIS = 120000;
    private static String THREAD_PREFIX = "zmLocEng";
    
    private static Location lastLocation = null;
    
    private static LocationManager locationManager;
    private static ProviderLocationListener passiveListener;
    private static ProviderLocationListener gpsListener;
    private static ProviderLocationListener networkListener;
    
    private Context context;
    private SettingsStore settings;
    private static boolean passiveEnabled = false;
    private static boolean networkEnabled = false;
    private static boolean gpsEnabled = false;
   
    private static boolean gpsUpdatesOn = false;
    private static boolean passiveUpdatesOn = false;
    private static boolean networkUpdatesOn = false;
    private static boolean vehicleDetected = false;
    private static boolean screenOn = false;
    private static boolean onCall = false;
    private static boolean userMoving = false;
    private static boolean lacChanged = false;
    private static boolean checkinRequested = false;
    private static boolean keepPendingLocation = false;
    private static boolean inTransit = false;
    private static boolean oneShot = false;
    private static boolean hasAccount = false;

    private static int cellId = -1;
    private static int lac = -1;
    private static int lastCellId = -1;
    private static int lastLac = -1;
    private static String wifiMac;
    private static String lastWifiMac;
    private static DeviceStateCollector contextMonitor;
    private static long stationaryFixCount = 0;
    private static long lockTime;
    private static boolean goodFixReceived;
    private static long passiveInterval = 20000;

    private static Intent activityIntent;
    
    private String trackingTag = "locationTracking";
	private static ActivityRecognitionRequester activityRecognizer;

	private Location pendingLocation;
	
	public static int rejectedCount = 0;
    public static int vehicleRejectedCount = 0;
	public static int inaccurateCount = 0;
    public static int futureTimeCount = 0;
    public static int outOfOrderCount = 0;
    
    public static Handler handler;

	/**
	 * hasAccount is read once here into a static shared by all instances. waitForFixes uses it to
	 * start GPS when there is no account.
	 */
	public LocationEngine(Context context, Intent activityRecognitionIntent) {
		this.context = context;
		settings = SettingsStoreFactory.create(this.context);
		locationThread = new LocationLooperThread();
		activityThread = new ActivityCheckerThread();
		bootstrapper = new LocationBootstrapper();
		activityChecker = new ActivityCheckTask();
		receiver = new ZmReceiver();
		activityIntent = activityRecognitionIntent;
		
        if (ReadingServiceFactory.create(this.context).getAccount() == null) {
    	    hasAccount = false;
        } else {
        	hasAccount = true;
    	}
	}

	/**
	 * Sets position current setting with an expiring date
	 * 
	 * @param minutesToExpire
	 */
	public final void setSharingDuration(final int minutesToExpire) {

		if (settings == null) {
			// settings not available yet
			return;
		}

		// A value of 0 or below is stored unchanged. isSharingExpired treats 0 as never expiring
		// and negatives as expired.
		if (minutesToExpire <= 0) {
			settings.setValue("stopSharingLocation", String.valueOf(minutesToExpire));
			return;
		}

		final long now = System.currentTimeMillis();
		final int nowInSeconds = ApiUtils.millisToSeconds(now);
		final int stopSharingLocationEpocTime = nowInSeconds + minutesToExpire;

		settings.setValue("stopSharingLocation", String.valueOf(stopSharingLocationEpocTime));

		MessageRelay.sendEmpty(64);
	}

	/**
	 * 	Removes sharing position setting
	 */
	public final void stopSharing() {

		if (settings == null) {
			// settings not available yet
			return;
		}

		final long now = System.currentTimeMillis();
		final int nowInSeconds = ApiUtils.millisToSeconds(now);
		final int stopSharingLocationEpocTime = nowInSeconds - 60; // expiry is set in the past

		settings.setValue("stopSharingLocation", String.valueOf(stopSharingLocationEpocTime));

		// An expiry 60 s in the past lets clearExpiredSharing pass its time check at once and
		// store -1.
		clearExpiredSharing();
	}

	/**
	 * Returns whether or not the sharing setting is valid.
	 * @return boolean
	 */
	public final boolean isSharingExpired() {

		if (settings == null) {
			// settings not available yet
			return true;
		}

		// A missing setting or a negative value means expired, 0 never expires, and otherwise
		// expiry starts at the stored second. A non-numeric value makes Integer.valueOf throw.
		final String stopSharingLocationSetting = settings.getValue("stopSharingLocation");
		if (stopSharingLocationSetting == null) {
			return true;
		}

		final int stopSharingLocationTime = Integer.valueOf(stopSharingLocationSetting);

		if (stopSharingLocationTime < 0) {
			return true;
		}

		if (stopSharingLocationTime == 0) {
			return false;
		}
		
		final long now = System.currentTimeMillis();
		final int nowInSeconds = ApiUtils.millisToSeconds(now);

		if (nowInSeconds >= stopSharingLocationTime) {
			return true;
		}

		return false;
	}

	/** Callers' names: sharing is active while no pause is pending; pauses are in seconds. */
	public final boolean isLocationSharingActive() {
		return isSharingExpired();
	}

	public final boolean isActive() {
		return isSharingExpired();
	}

	public final void pauseLocationSharing(int seconds) {
		setSharingDuration(seconds);
	}

	public final void pause(int seconds) {
		setSharingDuration(seconds);
	}

	public final void resumeLocationSharing() {
		stopSharing();
	}

	public final void resume() {
		stopSharing();
	}

	public final void clearExpiredSharing() {

		// Clears only strictly after the stored second; a negative value is already cleared.
		// Clearing stores -1, resets latestReadingAddedTimestamp to "0", then sends the last known
		// location.
		final String stopSharingLocationSetting = settings.getValue("stopSharingLocation");
		if (stopSharingLocationSetting == null) {
			return;
		}

		final int stopSharingLocationTime = Integer.valueOf(stopSharingLocationSetting);

		if (stopSharingLocationTime < 0) {
			return;
		}

		final long now = System.currentTimeMillis();
		final int nowInSeconds = ApiUtils.millisToSeconds(now);

		if (nowInSeconds <= stopSharingLocationTime) {
			return;
		}

		settings.setValue("latestReadingAddedTimestamp", "0");

		settings.setValue("stopSharingLocation", "-1");

		// tries to get last known location
		digestLastKnownLocation();

		// The pause is over (resumed or run out): the resume handlers (task62A) tell the family.
		MessageRelay.sendEmpty(62);
	}
	
	
    /** Starts the Location engine algorithms. */
    public final void startLocationUpdates() 
            throws ZmLocationAcquireIntervalMissingException,
            ZmLocationAcquireTimeoutMissingException {
       
    	// Both values are parsed as longs on every cycle, so they must be present and numeric
    	// before any thread starts.
    	if (!isSettingValid("locationAcquireInterval")) {
            throw new ZmLocationAcquireIntervalMissingException();
        }
            
        if (!isSettingValid("locationTimeout")) {
            throw new ZmLocationAcquireTimeoutMissingException();
        }
        
        IntentFilter filter = new IntentFilter();
        
        /*
         * Register the battery receiver
         */
        Logger.debug(getClass().getName(), "Registering Battery Receiver Intent...");
        filter.addAction(Intent.ACTION_BATTERY_CHANGED); 
        
        /*
         * Listen for connectivity/wifi changes
         */        
        Logger.debug(getClass().getName(), "Registering Connection Changed Receiver Intent...");
        filter.addAction(ZmReceiver.connectivityChangeAction);
        filter.addAction(ZmReceiver.wifiStateChangeAction);
        
        this.context.registerReceiver(this.receiver, filter);
        
        if (activityIntent != null) {
       
        activityRecognizer = new ActivityRecognitionRequester(context, activityIntent);
        activityRecognizer.requestUpdates();
        
        Logger.info(getClass().getName(), "Registering Activity Recognition Intent == " + activityIntent.getComponent().toString());
        } else {
         Logger.info(getClass().getName(), "Activity Recognition Intent == null");
         }
        
        Logger.debug(getClass().getName(), "Starting loopers");
        // Thread.start throws on a second call, so this method can succeed only once per instance.
        locationThread.start();
        activityThread.start();
        Logger.debug(getClass().getName(), "Loopers started");
        // handler is assigned inside each looper thread's run(), so posting waits until it is set.
        while (!(locationThread.handler != null)) {
                Logger.debug(getClass().getName(), "mLooper not ready");
        }
        Logger.debug(getClass().getName(), "mLooper ready");
        locationThread.handler.post(bootstrapper);
        Logger.debug(getClass().getName(), "Starting Location Acquirer");
        
       while (!(activityThread.handler != null)) {
                Logger.debug(getClass().getName(), "mActCheckerLooper not ready");
        }
        Logger.debug(getClass().getName(), "mActCheckerLooper ready");
        activityThread.handler.post(activityChecker); 

    }    
      
    public final void start() throws ZmLocationAcquireIntervalMissingException,
            ZmLocationAcquireTimeoutMissingException {
        startLocationUpdates();
    }

    public final void requestLocationUpdate() {
        acquireLocation(false);
    }

    public final Location getLastLocation() {
        return getLastKnownLocation();
    }

    /** A cycle now, unless one is already running (the sign-in screens call it on each resume). */
    public final void acquire() {
        acquireLocationOnce();
    }

    /**
     * Runs a one-shot location update cycle.
     * 
     * @param checkin indicates whether or not location is being acquired for a checkin action.
     */
    public final void acquireLocation(boolean checkin) {

        if (bootstrapper == null) {
        	return;
        }
        
        // The flag is read by the next accepted fix, whichever cycle produces it.
        checkinRequested = checkin;
        
        (new Thread(new Runnable() {
            public void run() {
                Looper.prepare();
                oneShot = true;
                // Releasing the lock first lets this run even when a cycle took the lock within
                // the last 300000 ms. oneShot skips the movement check until the next periodic run
                // resets it.
                bootstrapper.releaseLock(); 
                bootstrapper.runLocationUpdates();
            }
        }, THREAD_PREFIX + "Now")).start();
    }
    
    /**
     * Runs a one-shot location update cycle and keeps the accepted location
     * in a private field.
     */
    public final void acquireLocationStored() {
    	
    	if (bootstrapper == null) {
        	return;
        }
    	
    	keepPendingLocation = true;
    	
    	(new Thread(new Runnable() {
            public void run() {
                Looper.prepare();
                oneShot = true;
                bootstrapper.releaseLock(); 
                bootstrapper.runLocationUpdates();
            }
        }, THREAD_PREFIX + "Now")).start();
    	
    }
    
    /**
     * Runs a location update cycle without releasing the acquisition lock
     */
    public final void acquireLocationOnce() {
    	// Unlike acquireLocation, the lock is kept, so this does nothing while a cycle holds it,
    	// and oneShot is left unchanged.
    	if (bootstrapper == null) {
        	return;
        }
    	
    	(new Thread(new Runnable() {
            public void run() {
                Looper.prepare();
                bootstrapper.runLocationUpdates();
            }
        }, THREAD_PREFIX + "Now")).start();
    }
    
    /**
     * Null, empty and non-numeric values are invalid. Numeric means what ApiUtils.isNumeric
     * accepts.
     */
    private boolean isSettingValid(String key) {

    	String value = settings.getValue(key);

    	if (value == null) {
            return false;
		}

        if (value.equalsIgnoreCase("")) {
            return false;
        }

        if (!ApiUtils.isNumeric(value)) {
            return false;
        }

        return true;
    }
    
    public final boolean startPassiveUpdates() {
        if (passiveListener == null) {
			return false;
		}

        if (locationManager == null) {
			return false;
		}

        if (passiveUpdatesOn) {
            Logger.debug(getClass().getName(), "startPassiveLocationUpdater() mPassiveLocationListenerOn = true, returning....");
            return false;
        }

        try {
        	passiveEnabled = locationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER);
        } catch (Exception e) {
            Logger.error(getClass().getName(), "ERROR checking passive provider status: " + e.getMessage());
            return false;
        }

        if (!passiveEnabled) {
            Logger.error(getClass().getName(), "ERROR isPassiveProviderEnabled: FALSE ");
            return false;
        }

        Logger.debug(getClass().getName(), "Adding updater for PASSIVE_PROVIDER");
        // Callbacks are delivered on the main looper, concurrently with the cycle thread. 20000 ms
        // is the minimum time between passive updates. Network and GPS ask for every update (0 ms,
        // 0 m).
        locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, passiveInterval, 0, passiveListener, Looper.getMainLooper());
        passiveUpdatesOn = true;
        return true;
    }

    public final boolean startNetworkUpdates() {
        Logger.debug(getClass().getName(), "startPrimaryLocationUpdater(): Starting primary location updater");

        if (networkListener == null) {
            Logger.error(getClass().getName(), "startPrimaryLocationUpdater(): mNetworkLocationListener is null. Returning false.");
            return false;
        }

        if (locationManager == null) {
            Logger.error(getClass().getName(), "startPrimaryLocationUpdater(): mLocationManager is null. Returning false.");
            return false;
        }

        try {
        	networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception e) {
            Logger.error(getClass().getName(), "ERROR checking network provider status: " + e.getMessage());
            return false;
        }

        if (!networkEnabled) {
            Logger.error(getClass().getName(), "ERROR isNetworkProviderEnabled: FALSE ");
            return false;
        }

        Logger.debug(getClass().getName(), "Adding updater for NETWORK_PROVIDER");
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, networkListener, Looper.getMainLooper());
        Logger.debug(getClass().getName(), "startPrimaryLocationUpdater(): Succesfully started. Returning true");
        networkUpdatesOn = true;
        return true;
    }

    public final boolean startGpsUpdates() {
        Logger.debug(getClass().getName(), "startSecondaryLocationUpdater(): Starting secondary location updater");

        if (gpsListener == null) {
            Logger.error(getClass().getName(), "startSecondaryLocationUpdater(): mGpsLocationListener is null. Returning false.");
            return false;
        }

        if (locationManager == null) {
            Logger.error(getClass().getName(), "startSecondaryLocationUpdater(): mLocationManager is null. Returning false.");
            return false;
        }

        try {
        	gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception e) {
            Logger.error(getClass().getName(), "ERROR checking GPS provider status: " + e.getMessage());
            return false;
        }

        if (!gpsEnabled) {
            Logger.error(getClass().getName(), "ERROR isGPSProviderEnabled: FALSE ");
            return false;
        }

        Logger.debug(getClass().getName(), "Adding updater for GPS_PROVIDER");
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, gpsListener, Looper.getMainLooper());
        Logger.debug(getClass().getName(), "startSecondaryLocationUpdater(): Succesfully started. Returning true");
        gpsUpdatesOn = true;
        return true;
    }

    /**
     * Removes only the GPS and network listeners. The passive listener and passiveUpdatesOn are
     * left as they are, so passive updates stay registered across cycles, and startPassiveUpdates
     * returns false after its first success.
     */
    public final void stopProviderUpdates() {
        if (locationManager == null) {
			return;
		}
    
        if (gpsListener != null) {
            try {
            	locationManager.removeUpdates(gpsListener);
                gpsUpdatesOn = false;
                Logger.debug(getClass().getName(), "Updater removed: mGpsLocationListener");
            } catch (Exception e) {
                Logger.error(getClass().getName(), "ERROR: could not remove updater: mGpsLocationListener (" + e.getMessage() + ")");
            }
        }

        if (networkListener != null) {
            try {
            	locationManager.removeUpdates(networkListener);
                networkUpdatesOn = false;
                Logger.debug(getClass().getName(), "Updater removed: mNetworkLocationListener");
            } catch (Exception e) {
                Logger.error(getClass().getName(), "ERROR: could not remove updater: mNetworkLocationListener (" + e.getMessage() + ")");
            }
        }
    }
    
    private boolean isGpsEnabled() {
        try {
        	gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception e) {
            Logger.error(getClass().getName(), "ERROR checking GPS provider status: " + e.getMessage());
            return false;
        }

        if (!gpsEnabled) {
            Logger.error(getClass().getName(), "ERROR isGPSProviderEnabled: FALSE ");
            return false;
        }

        return true;
    }
    
    /**
     * True only for in vehicle, on bicycle, running or walking, with confidence of at least 60 and
     * an activity timestamp no older than 120000 ms.
     */
    private static boolean isVehicleMoving() {
		
    	Calendar now = Calendar.getInstance();
    	
    	if (!"in vehicle".equalsIgnoreCase(DeviceStateCollector.getActivityType()) &&
    			!"on bicycle".equalsIgnoreCase(DeviceStateCollector.getActivityType()) &&
    			!"running".equalsIgnoreCase(DeviceStateCollector.getActivityType()) &&
    			!"walking".equalsIgnoreCase(DeviceStateCollector.getActivityType())) {
    		return false;
		}

    	if (DeviceStateCollector.getActivityConfidence() < 60) {
			return false;
		}
    	
    	if ( DeviceStateCollector.getActivityTimestamp() < now.getTimeInMillis() - MAX_ACTIVITY_AGE_MILLIS) {
			return false;
		}
    	
    	return true;
    }
    
    private final class ActivityCheckerThread extends Thread {
		
public Handler handler;

        @Override
        public void run() {
                setName("zmLocActChecker");
                Looper.prepare();
                handler = new Handler();
                Looper.loop();
        	}
    }

	private final class ActivityCheckTask implements Runnable {
		
	@Override
	public void run() {
                 
                // acquire the movement lock when a reliable movement is detected
                if (!isMovementLocked()) {
                         boolean vehicleMoving = isVehicleMoving();
                         int activityConfidence = DeviceStateCollector.getActivityConfidence();
                         if (vehicleMoving && activityConfidence > 70 && isGpsEnabled()) {
                             acquireMovementLock();
                         }
                }
                // post another check in 1 second
                activityThread.handler.postDelayed(new ActivityCheckTask(), 1000);
		}
	}
        
    
    private final class LocationLooperThread extends Thread {
    	     
public Handler handler;
    	
    	@Override
    	public void run() {
                Logger.debug(getClass().getName(), "Starting location looper");
                setName(THREAD_PREFIX);
                
            Looper.prepare();
            handler = new Handler();
            Looper.loop();                
            Logger.debug(getClass().getName(), "Finished run() on location looper");
        }
    }
    
    private final class ProviderLocationListener extends LocationReceiver {
    	
    	private boolean done = false;

        public ProviderLocationListener(Context ctxt) {
            super(ctxt);
            // Renames the thread that constructs the listener, here the location looper thread,
            // not the thread that receives callbacks.
            Thread.currentThread().setName(THREAD_PREFIX + "Listener");
        }
        
        public void disableAutoStop() {
                this.done = true;
        }

        @Override
        public void onLocationChanged(Location location) {
            
        	// A fix is accepted only if its accuracy is strictly below locationAccuracyThreshold,
        	// its time is at most 5000 ms ahead of the device clock, and it is strictly newer than
        	// the last accepted fix. Fixes without accuracy are never accepted.
        	// locationAccuracyThreshold is parsed on every fix, so it must hold a number.
        	Logger.debug(getClass().getName(), "Location received: accuracy: " + location.getAccuracy() + " provider: " + location.getProvider());
            
        	// CHECK THE LOCATION ACCURACY
            boolean locationValid = false;
            boolean accurate = false;
            boolean futureTime = false;
            boolean outOfOrder = false;
            
            if (location == null) {
                Logger.debug(LocationEngine.this.getClass().getName(), "    Loc Accur: LOCATION = NULL");
                
            } else {
                if (location.hasAccuracy()) {

                	float locationAccuracyThreshold = Float.parseFloat(settings.getValue("locationAccuracyThreshold"));
                	
                    Logger.debug(LocationEngine.this.getClass().getName(), "    Loc Accur: " + location.getAccuracy() + " threshold: " + locationAccuracyThreshold);
                    
                    if (location.getAccuracy() < locationAccuracyThreshold) {
                        Logger.debug(LocationEngine.this.getClass().getName(), "  Accur OK: Accur: " + location.getAccuracy() + " threshold: " + locationAccuracyThreshold);
                        accurate = true;
                        locationValid = true;
                    } else {
                        inaccurateCount++;
                    }
                }
                
                Calendar now = Calendar.getInstance();
                
                if (location.getTime() > now.getTimeInMillis() && (location.getTime() - now.getTimeInMillis()) > 5000) {
                    now.setTimeInMillis(location.getTime());
                    futureTime = true;
                    futureTimeCount++;
                    Logger.debug(LocationEngine.this.getClass().getName(), "  Loc time in the future: " + now + " Provider provider: " + location.getProvider());
                }
                
                if (lastLocation != null && location.getTime() <= lastLocation.getTime()) {
                        outOfOrder = true;
                        outOfOrderCount++;
                        Logger.debug(LocationEngine.this.getClass().getName(), "  Loc time problem: " + location.getTime() + " Provider provider: " + location.getProvider() + " last time: " + lastLocation.getTime() + " Last provider: " + lastLocation.getProvider());
                }
                
                if (futureTime || outOfOrder) {
                	locationValid = false;
                }
                
                // inaccurate locations with sane timestamps are kept as fallback
                if (!accurate && !futureTime && !outOfOrder) {
                	// Fixes without accuracy also land here. digestLastKnownLocation sends this
                	// candidate when a cycle ends with no accepted fix.
                	updateBestLocation(location);
                }
            }
            
            // Filters location updates based on accuracy/time 
            if(!locationValid) {
                rejectedCount++;
                Logger.info(getClass().getName(), "Location REJECTED: accuracy: " + location.getAccuracy() + " provider: " + location.getProvider());
                return;
            }

            // Let's not do any more checking if this a one-shot location request or GPS is off
            if (!oneShot && isGpsEnabled()) {
                // Do we have good speed info if the user is apparently moving quickly?
                if (!hasReliableSpeedForVehicle(location)) {
                    // This fix already passed the accuracy and time checks, so it is still kept as
                    // a fallback candidate.
                    rejectedCount++;
                    vehicleRejectedCount++;
                    updateBestLocation(location);
                    Logger.info(getClass().getName(), "Location REJECTED: we are in a vehicle, but we don't have a good speed info." +  
                    		" Speed: " + location.getSpeed() + " provider: " + location.getProvider() + " Detected Activity: " + DeviceStateCollector.getActivityType() 
                    		+ " Confidence level" + DeviceStateCollector.getActivityConfidence());
                    return;
                }
            }

            /*
             * We only get here if a location has passed all the tests above.
             * From that context, proceed to store and then stop updates.
             */
            goodFixReceived = true;
            
            /*
             *  Set flag indicating the phone is in transit; it halves the next acquire interval.
             */
            if (location == null) {
            	inTransit = false;
            } else {
            	// Any of these sets inTransit, which halves the delay before the next periodic
            	// run.
            	if (location.getSpeed() > 0 || lacChanged || isVehicleMoving()) {
            		inTransit = true;
            	} else {
            		inTransit = false;
            	}
            	
            	Logger.debug(LocationEngine.this.getClass().getName(), "  setPhoneInTransitFlag(): " + inTransit + " Speed: " + location.getSpeed() + " mHasLacChanged: " + lacChanged);
            }
            
            lastLocation = location;
            Bundle bundle = new Bundle();
            // The checkin flag is consumed by the first accepted fix, so later fixes report
            // isFromCheckin false.
            if (checkinRequested) { 
             bundle.putBoolean("isFromCheckin", true);
             checkinRequested = false;
            } else {
             bundle.putBoolean("isFromCheckin", false);
            }
            
            // keepPendingLocation is cleared only at the start of a periodic run. Until then,
            // every accepted fix overwrites pendingLocation.
            if (keepPendingLocation) {
             pendingLocation = location;  
            }  
                        
            location.setExtras(bundle);
            // While sharing is paused no reading is stored.
            if (isSharingExpired()) {
                super.onLocationChanged(location);
            }
            
            // With bestLocation cleared, a later digestLastKnownLocation falls back to the system
            // last-known fix instead of an older inaccurate candidate.
            bestLocation = null;
            
            MessageRelay.sendEmpty(57);
            
            // The passive listener has done set, so its fixes leave GPS and network running. A fix
            // from either of those listeners stops both.
            if (!done) {
             /*
              * Stop the providers until the next acquisition cycle.
              */
                stopProviderUpdates();
            }  
                
        }
        
        /**
         * Returns whether the location can be accepted given the current movement state.
         */
        private boolean hasReliableSpeedForVehicle(Location location) {
        	
        	// Any positive speed accepts the fix. With no movement detected, fixes are refused
        	// only while the movement lock is held and GPS is on. While moving, zero-speed GPS
        	// fixes are refused twice and the third passes: stationaryFixCount goes 0 to 1, then 1
        	// to 2, and at 2 it is reset and the fix is accepted. A zero-speed fix from another
        	// provider is refused, and GPS is started if it is off. The exception is when
        	// hasBatteryForFineLocation() is false: then the lock is released and the fix is
        	// accepted.
        	if (location == null) {
                 Logger.info(LocationEngine.this.getClass().getName(), "hasReliableSpeedForVehicle(): location == null, exiting (false)");
                 return false;
            }
            
            boolean vehicleMoving = isVehicleMoving();
            int activityConfidence = DeviceStateCollector.getActivityConfidence();
            String provider = location.getProvider();
            float speed = location.getSpeed();

            // speed is already available?
            if (speed > 0) {
                return true;
            }
            
            // not moving: reject only while the movement lock is held and GPS is on
            if (!vehicleMoving) {
	            Logger.debug(LocationEngine.this.getClass().getName(), "hasReliableSpeedForVehicle(): Not in vehicle: " + 
	            		DeviceStateCollector.getActivityType() + " exiting (true)");
	            if (isMovementLocked() && isGpsEnabled()) {
	            	return false;
	            }
	            return true;
            }
            
            // vehicle is moving? Then if we still don't have a lock acquire it
            if (!isMovementLocked() && isGpsEnabled() && activityConfidence > 70) {
            	acquireMovementLock();
            }
            
            // even if we don't have a speed let's wait for 2 gps fixes
            if (provider.equalsIgnoreCase(LocationManager.GPS_PROVIDER) && speed <= 0) {
	            if (stationaryFixCount >= 2) {
	            	stationaryFixCount = 0;
	            	return true;
	            } else {
	            	stationaryFixCount ++;
	            }
            } else {
	            // Start GPS provider only if battery level is above the critical threashold
	            vehicleDetected = contextMonitor.hasBatteryForFineLocation();
	            
	            if (!gpsUpdatesOn) {
	
	            	if (!vehicleDetected) {
	            		releaseMovementLock();
	            		return true;
	            	}
	            	
	            	// If GPS cannot be started, the lock is dropped, so on the next fix the
	            	// not-moving branch no longer refuses because of it.
	            	if (!startGpsUpdates()) {
	                    // We can't get gps location updates? Then release the movement lock
	            		releaseMovementLock();
	            	}
	            }
            }
            
            return false;
        }
    }

	private final class LocationBootstrapper implements Runnable {

        LocationBootstrapper() {
            if (contextMonitor == null) {
                contextMonitor = new DeviceStateCollector(context);
            }
        }
    	
        @Override
        public void run() {
            Logger.debug(getClass().getName(), "Entered LocationBootstrapper.run()");

            // Both permissions are required. This return posts no next run, so the periodic chain
            // ends here.
            if (!PermissionHelper.hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) || 
            		!PermissionHelper.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
            	Logger.error(getClass().getName(), "ZmLocationEngine - LocationBootstrapper.run() - Need access to coarse or fine location.");
            	return;
            }
     
            // A periodic run clears the flags left by acquireLocation and acquireLocationStored.
            oneShot = false;
            checkinRequested = false;
            keepPendingLocation = false;
            
            // if a user-defined position sharing period has expired, clear it
            clearExpiredSharing();

            initializeLocationManager();
            initializeLocationListeners();
            runLocationUpdates();
            
            // locationAcquireInterval is in seconds. The delay counts from the end of this cycle,
            // because runLocationUpdates blocks this thread. Example: 600 gives 600000 ms, or
            // 300000 ms in transit.
            long nextLocationAcquireRun = Long.parseLong(settings.getValue("locationAcquireInterval")) * 1000;

            if (inTransit) {
                nextLocationAcquireRun = nextLocationAcquireRun / 2;
                Logger.debug(getClass().getName(), "Phone in transit, dividing arquireInterval per 2: " + nextLocationAcquireRun);
            }

            Logger.debug(getClass().getName(), "Posting next acquirer thread: " + nextLocationAcquireRun);
            
            // Each run posts its successor on the location looper. Only this keeps periodic cycles
            // going.
            locationThread.handler.postDelayed(new LocationBootstrapper(), nextLocationAcquireRun);

            Logger.debug(getClass().getName(), "FINISH! LocationBootstrapper.run()");
        }
        
        // lock
        private boolean isLocked() {
        	// Takes the cycle lock and reports whether another cycle already holds it. A lock
        	// taken at time T refuses runs until T + 300000 ms. The first call after that, or
        	// after releaseLock() set lockTime to 0, retakes the lock at the current time and
        	// returns false. Example: locked at T = 1000000, a call at 1299999 is refused and a
        	// call at 1300001 proceeds.
        	Calendar now = Calendar.getInstance();
        	if (lockTime <= 0) {
                  lockTime = now.getTimeInMillis();
                  Logger.info(getClass().getName(), "JUST LOCKED! LockTime: " + lockTime + " now: " + now.getTimeInMillis());
                  return false;
            }
        	
            if (lockTime > now.getTimeInMillis() - LOCATION_LOCK_EXPIRATION_TIME_MILLIS) {
            	Logger.info(getClass().getName(), "LOCKED! LockTime: " + lockTime + " now: " + now.getTimeInMillis());
            	return true;
            }
            
            lockTime = now.getTimeInMillis();
            Logger.info(getClass().getName(), "JUST LOCKED! LockTime: " + lockTime + " now: " + now.getTimeInMillis());
            return false;
        }
        
        private void releaseLock() {
        	Logger.debug(getClass().getName(), "Releasing lock");
        	lockTime = 0;
        }
        
        /** Runs one acquisition cycle, falling back to the last known location. */
        public void runLocationUpdates() {
        	Logger.info(getClass().getName(), "getLocationUpdates(): Entered method");
        	
        	// The wait is timed by the account's engine settings; until they arrive (a fresh
        	// install's first screens) there is no cycle to run, as in startLocationUpdates.
        	if (!isSettingValid("locationTimeout")) {
        		return;
        	}
        	
        	if (isLocked()) {
                Logger.info(getClass().getName(), "getLocationUpdates(): isLocked. returning");
                return;
        	}
        	
        	// A one-shot run may come before any periodic run has created these.
        	initializeLocationManager();
        	initializeLocationListeners();

        	// Per-cycle reset. The public counters therefore reflect only the latest cycle.
        	bestLocation = null;
        	rejectedCount = 0;
        	vehicleRejectedCount = 0;
    		inaccurateCount = 0;
            futureTimeCount = 0;
            outOfOrderCount = 0;
            stationaryFixCount = 0;
            goodFixReceived = false;
            lacChanged = false;

            // step 1: passive provider
            startPassiveUpdates();

            // step 2: network provider, GPS when it fails or the user is moving
            if (!startNetworkUpdates() || isVehicleMoving() || isMovementLocked()) {
            	// Network is always attempted first. GPS is added when network fails or movement
            	// is detected or locked.
            	Logger.info(getClass().getName(), "Could not start the primary Location Updater, trying the second");
            	startGpsUpdates();
            }

            // Both the providers are now started; now we must wait for a good fix or a timeout to occur
            waitForFixes();
            
            // At this point a fix has been received or timeout has occured. As no more fixes will be necessary for this cycle, stop the providers.
            stopProviderUpdates();
            
            // digestLastKnownLocation prefers this cycle's bestLocation over the system last-known
            // fix.
            if (!goodFixReceived) {
                Logger.debug(getClass().getName(), "No good location received, trying the lastKnowLocation");
                digestLastKnownLocation();
            }
            
            // Released after the cycle so the next scheduled run is not refused.
            releaseLock();
        }

        /** Waits for a good fix, extending the wait when the phone context changed */
        private void waitForFixes() {
            // If we have received a good fix, no need to wait for others 
            if (goodFixReceived) {
                return;
            }
            
            // With no fix, the wait is two locationTimeout periods. It is extended by up to
            // locationAccuracyMaxRetries more periods only if undisturbed movement, a context
            // change, a LAC change or a stale fix is seen. Example: timeout 30 and 3 retries wait
            // 60 s, then at most 90 s more, 150 s in all. goodFixReceived is set by listener
            // callbacks on the main looper while this thread sleeps, so it is checked again after
            // every sleep.
            long locationTimeoutInMillis = Long.parseLong(settings.getValue("locationTimeout")) * 1000;
            
            // Check the phone context only if battery level is above critical threshold
            vehicleDetected = contextMonitor.hasBatteryForFineLocation();

            // Runs only when hasBatteryForFineLocation() is true. Otherwise lacChanged stays
            // false, and userMoving, onCall and screenOn keep their earlier values.
            if (vehicleDetected) {
                readCallState();
                readScreenState();                
                lac = DeviceStateCollector.getLocationAreaCode();
                Logger.debug(LocationEngine.this.getClass().getName(), "checkLacChanges() mLastLAC: " + lastLac + " mCurrentLAC " + lac);
                
                // lastLac starts at -1, so the first checked cycle reports a change unless the
                // code read is also -1.
                if (lastLac == lac) {
                	lacChanged = false;
                } else {
                	lacChanged = true;
                }
                
                lastLac = lac;
                // Returns before movement is known. userMoving changes only when the detector
                // stops, so the later check may see an earlier value.
                checkUserMovement();              
            }
           
            Logger.debug(getClass().getName(), "First Location time shot: " + locationTimeoutInMillis);
            try {
                Thread.sleep(locationTimeoutInMillis);
            } catch (Exception e) {
            }

            if (goodFixReceived) {
                return;
            }

            // count the second part of time
            Logger.debug(getClass().getName(), "Second Location time shot: +" + locationTimeoutInMillis);
            try {
                Thread.sleep(locationTimeoutInMillis);
            } catch (Exception e) {
            }

            // If we have received a good fix at end of this time window, the job is done
            if (goodFixReceived) {
                return;
            }
            
            // no movement, nor context changes? Let's not spend all the battery waiting for a  secondary location update
            if (!isMovingUndisturbed()
                    && !hasPhoneContextChanged()
                    && !lacChanged
                    && !isLocationStale()) {
                Logger.debug(getClass().getName(), "No changes in the phone context and no valid moviment detected, giving up...");
                return;
            }

            // User started moving or phone context changed. 
            // If gps updates weren't started before, try to start them now
            if ((vehicleDetected || !hasAccount)) {
            	// Tried when the battery allows, or when no account existed at construction. It
            	// returns false if GPS is disabled.
            	startGpsUpdates();
            }

            // count the second part of time again and again up to max retries times
            int maxRetries = Integer.parseInt(settings.getValue("locationAccuracyMaxRetries"));
            // locationAccuracyMaxRetries must be numeric; 0 or less means no extended waits.
            int i = 0;
            while (i < maxRetries) {

	            // If we have received a good fix at end of this time window, the job is done
	            if (goodFixReceived) {
	            	Logger.debug(getClass().getName(), "Good location acquired, exiting extended time loop");
	                return;
	            }
	                        
	            i ++;
	            Logger.debug(getClass().getName(), "Extended Location time shot [" + i + "]: +" + locationTimeoutInMillis);
	            try {
	                Thread.sleep(locationTimeoutInMillis);
	            } catch (Exception e) {
	            }
            }
        }
        
        /**
         * No known fixes or it's too old
         */
        private boolean isLocationStale() {
        	
        	// Stale means no accepted fix yet, or the last one is older than 600000 ms (10
        	// minutes).
        	if (lastLocation == null) {
        		return true;
        	}
        	
        	final Calendar now = Calendar.getInstance();
        	if (lastLocation.getTime() < now.getTimeInMillis() - 10 * 60 * 1000) {
        		return true;
        	}
        	
        	return false;
        }

        /**
         * Returns true if phone context has changed
         */
        private boolean hasPhoneContextChanged() {

            // Overwrites lastCellId and lastWifiMac on every call, so a given change is reported
            // only once. In waitForFixes it is evaluated only when isMovingUndisturbed() is false,
            // so during undisturbed movement the stored cell and Wi-Fi values are not refreshed.
            cellId = DeviceStateCollector.getCellId();
            wifiMac = contextMonitor.getWifiBssid();
            boolean changeDetected = false;
            
            if (cellId != lastCellId) {
            	changeDetected = true;
            } else if (!TextUtils.equals(wifiMac, lastWifiMac)) {
            	changeDetected = true;
            }
            
            Logger.debug(getClass().getName(), 
            		"Last CID: " + lastCellId + " Current CID: " + cellId + " Last Wifi Mac: " + lastWifiMac + " Current Wifi Mac: " + wifiMac);
            
            Logger.debug(getClass().getName(), "phoneContextChangeDetected(): " + changeDetected);
            
            lastCellId = cellId;
            lastWifiMac = wifiMac;

            return changeDetected;
        }
        
        /** True when the user moves while not on a call and with the screen off */
        private boolean isMovingUndisturbed() {
            if ( userMoving 
            		&& !onCall 
            		&& !screenOn ) {
                return true;
            } else {
            	return false;
            }
        }
        
        /** Sets the screenOn flag to indicate the current state of the screen of the device */
        private void readScreenState() {
            screenOn = ((PowerManager)context.getSystemService(Context.POWER_SERVICE)).isScreenOn();
            
            Logger.debug(getClass().getName(), "Screen State - screen is on: " + screenOn);
        }
        
        private void readCallState() {
            boolean callStart = false;
            
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            callStart = audioManager.getMode() == AudioManager.MODE_IN_CALL;
           
            if (callStart) {
                onCall = true;
            } else {
                onCall = false;
            }
            
            Logger.debug(getClass().getName(), "Call State - is on a call: " + onCall);
        }

        /** Sets the userMoving flag to indicate whether device was seen to be in motion or not */
        private void checkUserMovement() {
        	final MovementDetector detector = new MovementDetector(context);   
            
            detector.setOnStoppedListener(new Runnable() {
				public void run() {
					if (detector.isMovementDetected()) {
						userMoving = true;
					} else {
						userMoving = false;
					}
				}
			});
            detector.enableAutoStop();
            detector.start();
        }
        
        /**
         * Creates the location listeners
         */
        private void initializeLocationListeners() {
            Logger.debug(LocationEngine.this.getClass().getName(), "Entered initializeLocationListeners()");
            
        	if (gpsListener == null) {
            	// The listeners are static and created once. Later cycles and instances reuse
            	// them.
            	gpsListener = new ProviderLocationListener(context);
            }

            if (networkListener == null) {
            	networkListener = new ProviderLocationListener(context);
            }

            if (passiveListener == null) {
            	passiveListener = new ProviderLocationListener(context);
            	passiveListener.disableAutoStop(); // the passive listener does not stop the providers after a fix
            }

            Logger.debug(LocationEngine.this.getClass().getName(), "Finished initializeLocationListeners()");
        }

        /**
         * Initializes the location managers
         */
        private void initializeLocationManager() {
            Logger.debug(LocationEngine.this.getClass().getName(), "initializeLocationManager()");
            if (locationManager == null) {
            	locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            }
        }
    }
    
    /**
     * Hands the location straight to a new LocationReceiver, without the accuracy, time and speed
     * checks; a pending check-in marks it (isFromCheckin). Does nothing when neither bestLocation
     * nor a system last-known fix exists.
     */
    public final void digestLastKnownLocation() {
    	
    	// While sharing is paused no reading is stored.
    	if (!isSharingExpired()) {
    		return;
    	}
    	LocationReceiver receiver = new LocationReceiver(context);
        Location lastLocation = bestLocation;
        
        if (lastLocation == null) {
                lastLocation = getLastKnownLocation();
        }
    	        
        Logger.debug(getClass().getName(), "digestLastKnowLocation(): starting...");

        if (lastLocation == null) {
            Logger.info(getClass().getName(), "getLastKnowLocation() == null, giving up!");
            return;
        }

        Logger.debug(getClass().getName(), "going to call onLocationChanged");
        
        MessageRelay.sendEmpty(57);
        
        Bundle bundle = new Bundle();
        bundle.putBoolean("isFromCheckin", checkinRequested);
        checkinRequested = false;
        lastLocation.setExtras(bundle);
        receiver.onLocationChanged(lastLocation);
        Logger.debug(getClass().getName(), "onLocationChanged called");
    }
    
    public final Location getLastKnownLocation() {

    	LocationManager manager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);

    	 Location lastLocation = null;
        Location lastGpsLocation = null;
        Location lastNetworkLocation = null;
        
        // check if we have fine location
        if (PermissionHelper.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
	        lastGpsLocation = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        }
        
        // check if we at least have fine or coarse location
        if (PermissionHelper.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ||
        		PermissionHelper.hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)) {
	        lastNetworkLocation = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        
        // The GPS fix is read only with fine permission, the network fix with either permission.
        // The newer fix wins, and equal times pick network.
        if (lastGpsLocation != null && lastNetworkLocation != null) {
            // the most recent one is returned
            if (lastGpsLocation.getTime() > lastNetworkLocation.getTime()) {
            	lastLocation = lastGpsLocation;
            } else {
            	lastLocation = lastNetworkLocation;
            }
        } else if (lastGpsLocation != null) {
            lastLocation = lastGpsLocation;
        } else if (lastNetworkLocation != null) {
            lastLocation = lastNetworkLocation;
        } else {
        	lastLocation = null;
        }
        
        return lastLocation;
    }

    private static void updateBestLocation(Location location) {
		if (location == null) {
			return;
		}
		
		// bestLocation is cleared at cycle start and after an accepted fix, so the first candidate
		// of a cycle is taken as is.
		if (bestLocation == null) {
			bestLocation = location;
			return;
		}

		if (bestLocation.getAccuracy() > location.getAccuracy()) {
			bestLocation = location;
		}
   }
	
	/**
	 * Taking it again while held moves the start forward and extends the lock.
	 */
	private void acquireMovementLock() {
		Calendar now = Calendar.getInstance();
		movementLockTime = now.getTimeInMillis();
	}
	
	private void releaseMovementLock() {
		Logger.info(getClass().getName(), "releaseMovementTimeLock()");
		movementLockTime = 0;
	}
	
	/**
	 * @return if movement prediction lock is still active.
	 */
	private boolean isMovementLocked() {
	
		// The lock stays active for 180000 ms after acquireMovementLock; 0 means released.
		// Example: taken at T, it is active through T + 180000 and inactive after.
		Calendar now = Calendar.getInstance();
		
		if (movementLockTime <= 0) {
			return false;
		}
		
		if (movementLockTime >= now.getTimeInMillis() - MOVEMENT_LOCK_EXPIRATION_TIME_MILLIS) {
			return true;
		}
		
		return false;
	}
}

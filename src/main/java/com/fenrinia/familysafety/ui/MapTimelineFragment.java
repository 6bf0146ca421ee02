/*
 * Hosts a Google map above a timeline list of notification events. The map shows the selected
 * device's last reading as a marker, and for a chosen alert event it shows the alert zone. Two
 * loaders drive it: loader 2 queries the notification provider with a filter built from login
 * preferences and feeds the list adapter, and loader 3 reads the device provider and, when it
 * delivers, reloads the timeline, map and device panel. Location, device-change, timeline and
 * status callbacks are set on ZmApplication's static setters on resume or when the fragment is
 * shown, and cleared on pause or when it is hidden. lastDevice follows the activity's selection
 * and currentDevice is the device drawn; loadTimeline moves the second to the first only once a
 * reading exists.
 */
package com.fenrinia.familysafety.ui;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;
import com.brarinix.fenrinia.api.data.providers.DeviceProvider;
import com.brarinix.fenrinia.api.data.providers.NotificationProvider;
import com.brarinix.fenrinia.api.db.alerts.AlertRepository;
import com.brarinix.fenrinia.api.db.alerts.AlertRepositoryFactory;
import com.brarinix.fenrinia.api.devices.DeviceRepository;
import com.brarinix.fenrinia.api.devices.SessionInfo;
import com.brarinix.fenrinia.api.events.EventStore;
import com.brarinix.fenrinia.api.model.AlertEvent;
import com.brarinix.fenrinia.api.model.DeviceInfo;
import com.brarinix.fenrinia.api.model.LocationReading;
import com.brarinix.fenrinia.api.model.SpeedAlert;
import com.brarinix.fenrinia.api.session.Session;
import com.brarinix.fenrinia.api.session.SessionFactory;
import com.brarinix.fenrinia.api.storage.InviteRecord;
import com.brarinix.fenrinia.api.util.TimeUtil;
import com.fenrinia.familysafety.adapters.TimelineCursorAdapter;
import com.fenrinia.familysafety.adapters.items.DeviceMarkerItem;
import com.fenrinia.familysafety.adapters.items.ReadingItem;
import com.fenrinia.familysafety.cards.TimelineCards;
import com.fenrinia.familysafety.general.AccountPrefs;
import com.fenrinia.familysafety.general.Constants;
import com.fenrinia.familysafety.general.LoginPrefs;
import com.fenrinia.familysafety.general.MapOverlay;
import com.fenrinia.familysafety.general.PanicNotifier;
import com.fenrinia.familysafety.general.ZmApplication;
import com.fenrinia.familysafety.general.ZmMainService;
import com.fenrinia.familysafety.invites.InvitationSender;
import com.fenrinia.familysafety.types.ViewTypes;
import com.fenrinia.familysafety.ui.analytics.Analytics;
import com.fenrinia.familysafety.ui.dialogs.TutorialDialog;
import com.fenrinia.familysafety.ui.factory.ActionBarHelper;
import com.fenrinia.familysafety.ui.factory.DevicesList;
import com.fenrinia.familysafety.ui.factory.SlidingPanel;
import com.fenrinia.familysafety.ui.location.LocationSettings;
import com.fenrinia.familysafety.ui.maputils.MapFragment;
import com.fenrinia.familysafety.ui.payment.PaymentDialog;
import com.fenrinia.familysafety.ui.payment.PaymentDialogFactory;
import com.fenrinia.familysafety.ui.touch.MapResizeTouchListener;
import com.fenrinia.familysafety.ui.widgets.ContactAssignDialog;
import com.fenrinia.gpstracking.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MapTimelineFragment extends Fragment implements LoaderManager.LoaderCallbacks  {
	/**
	 * Static, so shared by every instance; checkPopups sets it when the tutorial is still due, and
	 * only clearTutorialPending resets it.
	 */
	static boolean tutorialPending = false;
	Main activity;
	MapTimelineFragment selfFragment;
	LayoutInflater inflater;
	View rootView;
	/**
	 * Timestamp of the reading last announced by showToastTimeLapse; a toast appears only when the
	 * newest reading's timestamp differs from it, so each reading is announced once.
	 */
	int lastToastTime = 0;
	Context context;
	/**
	 * Pixel height that resizeMap gives the timeline list; it is also added to the map's bottom
	 * padding.
	 */
	int mapHeight = 0;
	boolean panicChecked = false;
	/**
	 * Guards createOverlay so the overlay is attached to mapWrapper once per fragment instance.
	 */
	boolean overlayCreated = false;
	
	/**
	 * Device whose marker is drawn; loadTimeline sets it to lastDevice only once a reading for
	 * lastDevice exists, and updateMapPosition may switch it to the app's self device.
	 */
	DeviceInfo currentDevice;
	/**
	 * Own device from the device registry, read once in onCreateView; showAlertLocation draws
	 * nothing while it is null.
	 */
	DeviceInfo homeDevice;
	/**
	 * Activity selection as last seen here; onHiddenChanged compares it with the activity's
	 * current selection to decide whether the timeline must be reloaded.
	 */
	DeviceInfo lastDevice;
	/**
	 * Alert attached to the event last looked up by showAlertLocation; isSpecialZone reads its
	 * type.
	 */
	SpeedAlert zoneInfo;
	
	LinearLayout loadingSlider;
	LinearLayout mapWrapper;
	ZmApplication app;
	LoaderManager.LoaderCallbacks loaderCallbacks = this;
	boolean tutorialShown = false;
	TutorialDialog tutorialDialog = null;
	private boolean initialCheckDone = false;
	Toast toast = null;
	/**
	 * Set by showLocationSettings, so the location prompt from checkPopups appears at most once
	 * per fragment instance.
	 */
	boolean locationPromptDone = false;
	boolean trialShown = false;
	
	/**
	 * Together with selectedId, picks the event and the reading that showAlertLocation draws:
	 * END_READING selects the end reading, and any other value selects the start reading.
	 */
	Integer viewType;
	public int tabIndex;
	ListView timelineList;
	DevicesList devicesList;
	TimelineCursorAdapter cursorAdapter;
	Long selectedId;
	View.OnTouchListener touchListener = new TimelineTouchListener(this);
	/**
	 * Request code passed when openProfile starts the profile screen.
	 */
	private int profileRequestCode = 10;
	MapFragment mapFragment;
	GoogleMap map;
	boolean hasLocation = false;
	Location currentLocation;
	
	LoginPrefs settings;
	SessionInfo deviceRegistry;
	LocationReading deviceLocation;
	InviteRecord prefs;
	Session locationCache;
	EventStore eventStore;
	
	AlertEvent deviceEntry;
	AlertRepository repository;
	MapOverlay overlay;
	
	// Share of the screen height used by the timeline list below the map
	private final int maxRetries = 3;
	/**
	 * Example: on a screen whose screenSize[1] is 1920, no banner and a density above 240 dpi uses
	 * 0.45, so the list is 864 pixels high; with a banner at 240 dpi or less, 0.3 gives 576.
	 */
	private final double largeDensityRatio = 0.45;
	private final double defaultRatio = 0.4;
	private final double trialRatio = 0.4;
	private final double smallDensityRatio = 0.3;
	MapResizeTouchListener mapSizeListener;
	public PaymentDialog paymentDialog;
	
	private Runnable deviceChangeCallback = new DeviceChangeRunnable(this);
	
	private Runnable refreshCallback = new TimelineRefreshRunnable(this);
	
	public Runnable mapResizeCallback = new MapResizeRunnable(this);
	
	public View.OnClickListener timelineClickListener = new TimelineClickListener(this);
	
	public View.OnClickListener profileClickListener = new ProfileClickListener(this);
	
    /**
     * Loader 2 delivers timeline notification rows; loader 3 delivers the device table and
     * triggers a reload of timeline, map and device panel. An IllegalStateException, such as
     * getString or getLoaderManager on a fragment no longer attached, is swallowed, so a late
     * delivery does nothing.
     */
    @Override
    public void onLoadFinished(Loader loader, Object data) {
            Cursor currentCursor = (Cursor) data;
            try{
                    switch(loader.getId()) {
                            case 2:

                                    Cursor cursor = currentCursor;
                                    if(cursorAdapter != null) {
                                            // The static card list is emptied before the adapter
                                            // rebinds to the new rows. swapCursor hands back the
                                            // old cursor without closing it, because the loader
                                            // owns it.
                                            if(cursor.getCount() > 0) {
                                            	if(TimelineCards.cards != null)
                                            		TimelineCards.cards.clear();
                                            	
                                            	cursorAdapter.swapCursor(cursor);
                                            }
                                            // Cursor is empty, show a placeholder card instead
                                            else {
                                                    // The placeholder uses the provider's column names,
                                                    // so the adapter binds it like a real event. Its
                                                    // JSON carries eventType emptyTimeline, place
                                                    // device-timeline and the localized empty message,
                                                    // and _cTime is the current time in seconds.
                                                    // changeCursor, unlike swapCursor, closes the cursor
                                                    // it replaces, and notifyDataSetChanged forces a
                                                    // redraw.
                                                    MatrixCursor matrixCursor = new MatrixCursor(new String[] { "_id", "_foreignId", "_status", "_cTime", "_timestamp", "_syncTime", "_jsonData" });
                                                    
                                            		long timelineEventTime = System.currentTimeMillis() / 1000;
                                                    
                                            		String notificationMessage = getString(R.string.card_empty_notification);
                                                    String jsonString = "{\"deliveryTime\":null,\"status\":\"n\",\"severity\":\"normal\",\"eventType\":\"emptyTimeline\",\"place\":\"device-timeline\",\"msg\":\"" + notificationMessage + "\",\"accessLevel\":\"o\",\"cTime\":\"1421695990\",\"statusTime\":\"1421696080\"}";
                                                    matrixCursor.addRow(new String[] {"0", "0", "a", Long.toString(timelineEventTime), "", "", jsonString });
                                                    
                                                    cursorAdapter.changeCursor(matrixCursor);
                                                    cursorAdapter.notifyDataSetChanged();
                                            }
                                    }
                                    // No adapter yet, so restart the loader
                                    else {
                                    	// Without an adapter the rows cannot be shown, so the
                                    	// loader is restarted to deliver them again instead of
                                    	// dropping them.
                                    	getLoaderManager().restartLoader(2, null, loaderCallbacks);
                                    }
                                    break;
                            case 3:
	                           	 	// Device data changed. In order: queue a delayed map refresh,
	                           	 	// rerun the timeline query, and redraw lastDevice's marker
	                           	 	// with true, which makes showDeviceMarker sync and re-read the
	                           	 	// device. Then rebuild the sliding panel's device list.
	                           	 	scheduleRefresh(true);
                                    getLoaderManager().restartLoader(2, null, loaderCallbacks);
	                           	 	loadTimeline(false, true);
	                           	 	
	                           	 	// Repopulate devices in the left panel
	                           	 	activity.getNavigator().getSlidingPanel().reloadDevices();
	                           	 	
	                           	 	// Avatars are repopulated only when the navigator, the panel
	                           	 	// and its list all exist.
	                           	 	ActionBarHelper navigator = activity.getNavigator();
	                                if (navigator != null) {
	                                	SlidingPanel slidingPanel = navigator.getSlidingPanel();
	                                	if (slidingPanel != null) {
	                                		DevicesList devList = slidingPanel.getDevicesList();
	                                		if (devList != null) {
	                                			devList.populateAvatars();
	                                		}
	                                	}
	                                }
                                    break;
                            default:
                                    break;
                    }
            }
            catch(IllegalStateException e) {
                    getClass().getName();
            }
    }
    
    
    /**
     * Casts the host to Main, so the fragment works only inside that activity. It caches the
     * application, login prefs, selected device and own device, and makes sure the main service is
     * started.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Inflate the layout for this fragment
            rootView = inflater.inflate(R.layout.map_timeline_fragment, container, false);
            this.inflater = inflater;
            context = getActivity();
            
            activity = (Main) getActivity();
            selfFragment = this;
            app = (ZmApplication) activity.getApplication();
            settings = app.getLoginPrefs();
            ZmMainService.ensureStarted();
    		
            // Snapshot of the activity's selection, which onHiddenChanged later compares against.
            lastDevice = ((Main)context).getSelectedDevice();
    		deviceRegistry = DeviceRepository.getInstance(context);
    		if (deviceRegistry != null) {
    			homeDevice = deviceRegistry.getOwnDevice();
    		}
    		    		
    		loadingSlider = (LinearLayout) rootView.findViewById(R.id.llLoadMapSlider);
    		LocationSettings.init();
            
            return rootView;
    }
    
    /**
     * On hide, drops the ZmApplication callbacks and the devices list refresh callback so updates
     * stop reaching this fragment. On show, it restores both, applies a pending reload, and
     * reloads the timeline if another device was selected meanwhile. map stays null until getMap
     * returns one, so it is fetched again here.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
            super.onHiddenChanged(hidden);
            
            if(map == null)
            	map = mapFragment.getMap();
                
            if (hidden) {
            	if (mapSizeListener != null) {
            		// Resets the map-size touch handling half a second after hiding, only once
            		// resizeMap has created the listener.
            		new Handler().postDelayed(new MapTouchResetRunnable(this), 500L);	
            	}
            	
            	unregisterCallbacks();
            	
            	// Remove the refresh callback of the devices list
            	ActionBarHelper navigator = activity.getNavigator();
                if (navigator != null) {
                	SlidingPanel slidingPanel = navigator.getSlidingPanel();
                	if (slidingPanel != null) {
                		DevicesList devList = slidingPanel.getDevicesList();
                		if (devList != null) {
                			devList.setRefreshCallback(null);
                		}
                	}
                }
            }
            else {
            	// Set the refresh callback of the devices list
            	ActionBarHelper navigator = activity.getNavigator();
                if (navigator != null) {
                	SlidingPanel slidingPanel = navigator.getSlidingPanel();
                	if (slidingPanel != null) {
                		DevicesList devList = slidingPanel.getDevicesList();
                		if (devList != null) {
                			devList.setRefreshCallback(resumeCallback);
                		}
                	}
                }
                
            	reloadIfNeeded();
            	
            	registerCallbacks();
            	
            	// Assumes the activity's selection is non-null whenever lastDevice is. The reload
            	// runs with no toast and no device sync, and loadTimeline returns early unless
            	// devicesList, currentDevice and map are set.
            	if (lastDevice != null && !lastDevice.getDeviceId().equalsIgnoreCase(((Main)context).getSelectedDevice().getDeviceId())) {
                	lastDevice = ((Main)context).getSelectedDevice();
                	loadTimeline(false, false);
                }
            }
    }
    
    /**
     * Same reload as the device-change path, but with fromToast true, so the user sees a toast
     * with the reading's date or a no-location toast.
     */
    void refreshWithToast() {
    	loadTimeline(true, false);
    }
    
    void openTutorial(Boolean fromMenu) {
    	showTutorial2(fromMenu);
    }
    
    // Draws the alert zone and the alert position of the selected event
    void showAlertLocation() {
    	// Nothing happens until selectedId and viewType are both set. The event is looked up by id
    	// and its alert stored in zoneInfo; only get-away, get-close and get-close-away alerts go
    	// on to draw. zoneInfo keeps its earlier value when the repository or the event is
    	// missing.
    	if (selectedId != null && viewType != null) {
    		repository = AlertRepositoryFactory.getInstance(context);
    		long eventId = selectedId;
    		if (repository != null) {
    			deviceEntry = repository.getEvent(eventId);
    			if (deviceEntry != null) {
    				zoneInfo = deviceEntry.getAlert(context);
    			}
    		}
    		
    		if (isSpecialZone() && deviceEntry != null) {
    			if (viewType.intValue() == ViewTypes.END_READING) {
    				deviceLocation = deviceEntry.getEndReading();
    			} else {
    				deviceLocation = deviceEntry.getStartReading();
    			}
    		}
    		
    		if (isSpecialZone() && deviceLocation != null) {
    			currentDevice = deviceLocation.getDevice(context);
    		}
    		
    		if (isSpecialZone() && deviceLocation != null) {
    			currentLocation = deviceLocation.getLocation();
    		}
    		
    		// center and position both come from the same reading's location, so the circle is
    		// centred on the marker. map.clear runs only once every input is present, so an
    		// incomplete event leaves the earlier drawing in place.
    		if (isSpecialZone() && deviceLocation != null && currentLocation != null && homeDevice != null && deviceEntry != null) {
    			LatLng center = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
    			Location readingLocation = deviceLocation.getLocation();
    			LatLng position = new LatLng(readingLocation.getLatitude(), readingLocation.getLongitude());
    			Float radius = zoneInfo.getRadius();
    			LocationReading reading = deviceLocation;
    			map.clear();
    			
    			// A radius of zero still draws a circle; a null or negative radius skips it and
    			// leaves only the marker.
    			if (radius != null && radius >= 0.0F) {
    				CircleOptions circle = new CircleOptions()
    				.center(center)
    				.radius(radius.floatValue())
    				.strokeWidth(4.0F)
    				.strokeColor(context.getResources().getColor(R.color.red_alert_stroke))
    				.fillColor(context.getResources().getColor(R.color.red_alert_fill));
    				
    				map.addCircle(circle);
    			}
    			
    			Bitmap bmp = AccountPrefs.createMarkerBitmap(context, new ReadingItem(reading, context));
    			map.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.fromBitmap(bmp)).position(position));
    			
    			// The camera jumps to the marker at once, then animates to zoom level 15 over 1000
    			// ms.
    			CameraUpdate centerMap = CameraUpdateFactory.newLatLng(new LatLng(position.latitude, position.longitude));
    			map.moveCamera(centerMap);
    			map.animateCamera(CameraUpdateFactory.zoomTo(15.0F), 1000, null);
    		}
    	}
    }
    
    void createOverlay() {
    	if (!overlayCreated) {
    		overlay = new MapOverlay(context, getActivity());
    		overlay.attach(mapWrapper);
    		overlayCreated = true;
    	}
    }
    
    /**
     * Delivers a panic notification stored under pendingPanicDeviceId at most once per fragment,
     * and prefs must already be set. The key is cleared only when notifyPanic reports success. A
     * missing registry or device returns before panicChecked is set, so the next call tries again.
     * An empty id marks the check done.
     */
    void checkPendingPanic() {
    	if (!panicChecked) {
    		String pendingDeviceId = prefs.get("pendingPanicDeviceId");
    		if (pendingDeviceId != null) {
    			if (pendingDeviceId.length() > 0) {
    				SessionInfo registry = DeviceRepository.getInstance(context);
    				if (registry == null) {
    					return;
    				}
    				
    				DeviceInfo panicDevice = registry.getDevice(pendingDeviceId);
    				if (panicDevice == null || panicDevice.getDeviceId() == null) {
    					return;
    				}
    				
    				if (new PanicNotifier(panicDevice, context).notifyPanic()) {
    					prefs.put("pendingPanicDeviceId", "");
    				}
    			}
    			panicChecked = true;
    		}
    	}
    }
    
    /**
     * Clears the shared flag and always returns false.
     */
    static boolean clearTutorialPending() {
    	tutorialPending = false;
    	return false;
    }
    
    // Sizes the timeline list and the map padding for the current screen
    void resizeMap() {
    	// ratio stays at 0.4 in two cases: the free version with a banner above 240 dpi, and a
    	// version without a banner at 240 dpi or less. The banner case also adds 50 dp of bottom
    	// padding.
    	boolean hasBanner = false;
    	double ratio = defaultRatio;
    	int[] screenSize = AccountPrefs.getScreenSize(context);
    	int densityDpi = context.getResources().getDisplayMetrics().densityDpi;
    	int bottomPadding;
    	
    	if (!ZmApplication.isPaidVersion() && LoginPrefs.hasAdBanner()) {
    		if (densityDpi <= 240) {
    			ratio = smallDensityRatio;
    		}
    		bottomPadding = AccountPrefs.dpToPx(50, context);
    		hasBanner = true;
    	}
    	else {
    		if (densityDpi > 240) {
    			ratio = largeDensityRatio;
    		}
    		bottomPadding = 0;
    	}
    	
    	// Example: screenSize[1] of 1280 at ratio 0.4 gives a 512-pixel list. The map's bottom
    	// padding becomes 512 plus any banner padding. map.clear removes every marker, so callers
    	// must redraw, and each call replaces the earlier MapResizeTouchListener.
    	mapHeight = (int) (ratio * screenSize[1]);
    	RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) timelineList.getLayoutParams();
    	layoutParams.height = mapHeight;
    	timelineList.setLayoutParams(layoutParams);
    	
    	map.clear();
    	map.setPadding(10, AccountPrefs.dpToPx(100, context), 10, mapHeight + bottomPadding);
    	
    	RelativeLayout mapSizeContainer = (RelativeLayout) rootView.findViewById(R.id.rlContMapSize);
    	mapSizeListener = new MapResizeTouchListener(context, rootView, mapFragment, hasBanner, mapResizeCallback);
    	mapSizeContainer.setOnTouchListener(mapSizeListener);
    }
    
    // Decides whether the location settings, the tutorial or the trial popup has to be shown
    void checkPopups() {
    	// In the paid version, the location prompt shows only if no location was found yet,
    	// location is off and no prompt was shown; otherwise the tutorial is marked pending if it
    	// is not shown, completed or on screen, and the trial is never considered. In the free
    	// version, hasLocation is ignored, and the trial is considered only when the tutorial is
    	// not due.
    	boolean showTrial = false;
    	getClass().getName();
    	
    	if (app != null && ZmApplication.isPaidVersion()) {
    		getClass().getName();
    		if (!hasLocation && !LocationSettings.isLocationEnabled(context) && !locationPromptDone) {
    			getClass().getName();
    			showLocationSettings();
    			return;
    		}
    		
    		if (tutorialDialog == null) {
    			tutorialDialog = new TutorialDialog(context, activity, 2);
    		}
    		
    		if (!tutorialShown && !tutorialDialog.isCompleted() && !tutorialDialog.isShowing()) {
    			getClass().getName();
    			tutorialPending = true;
    		}
    		return;
    	}
    	
    	getClass().getName();
    	if (!LocationSettings.isLocationEnabled(context) && !locationPromptDone) {
    		getClass().getName();
    		showLocationSettings();
    	}
    	else {
    		if (tutorialDialog == null) {
    			tutorialDialog = new TutorialDialog(context, activity, 2);
    		}
    		
    		if (!tutorialShown && !tutorialDialog.isCompleted() && !tutorialDialog.isShowing()) {
    			getClass().getName();
    			tutorialPending = true;
    		}
    		else {
    			if (!LoginPrefs.isTrialPopupEnabled()) {
    				getClass().getName();
    			}
    			else {
    				// Example with a delay of 86400 and a trial start of 1000: at currentTS 50000,
    				// 1000 >= -36400 holds and nothing is shown. At 100000, 1000 >= 13600 fails,
    				// so the interval test against the last view time runs, and it passes once
    				// that time is older than currentTS minus the interval.
    				int currentTS = TimeUtil.getTimestamp(Calendar.getInstance());
    				if (LoginPrefs.getTrialStartTime() >= currentTS - LoginPrefs.getTrialPopupDelay()) {
    					getClass().getName();
    					getClass().getName();
    					String msg = "shouldShowTrialPopup(): (" + LoginPrefs.getTrialStartTime() + " >= (" + currentTS + " - "
    							+ LoginPrefs.getTrialPopupDelay() + ")";
    				}
    				else if (getTrialPopupLastViewTime() >= currentTS - LoginPrefs.getTrialPopupInterval()) {
    					getClass().getName();
    					getClass().getName();
    					String msg = "shouldShowTrialPopup(): (" + getTrialPopupLastViewTime() + " >= (" + currentTS + " - "
    							+ LoginPrefs.getTrialPopupInterval() + ")";
    				}
    				else {
    					showTrial = true;
    				}
    			}
    			
    			// Creates the payment dialog once and hands it to the activity, then stores the
    			// current timestamp as text, which getTrialPopupLastViewTime parses back for the
    			// interval test.
    			if (showTrial) {
    				getClass().getName();
    				int currentTS = TimeUtil.getTimestamp(Calendar.getInstance());
    				if (paymentDialog == null) {
    					paymentDialog = PaymentDialogFactory.create(context, activity, 7, null, null, true);
    					activity.setPaymentDialog(paymentDialog);
    				}
    				
    				if (prefs == null) {
    					getClass().getName();
    				}
    				else {
    					prefs.put("uiTrialPopupLastViewTime", "" + currentTS);
    				}
    			}
    		}
    	}
    }
    
    /**
     * Always returns true.
     */
    boolean markTrialShown() {
    	trialShown = true;
    	return true;
    }
    
    void hideLoadingMap() {
    	if (loadingSlider != null) {
    		loadingSlider.setVisibility(View.GONE);
    	}
    	// Records the loading map's dismissal as a close event for the analytics screen.
    	Analytics.track("close", "timelineMapLoading_actSelf");
    }
    
    // Shows how long ago the current device sent its last reading
    void showToastTimeLapse() {
    	// Shows a toast only when this fragment is visible and no tutorial, payment dialog or open
    	// sliding panel covers it. navigator.getSlidingPanel() must be non-null whenever navigator
    	// is. The elapsed time is now minus the reading timestamp, in the seconds that
    	// formatTimelapse expects. A null result shows nothing but still records lastToastTime.
    	if (isVisible() && (tutorialDialog == null || !tutorialDialog.isShowing()) && activity != null
    			&& activity instanceof Main) {
    		ActionBarHelper navigator = activity.getNavigator();
    		if ((navigator == null || !navigator.getSlidingPanel().isOpen()) && (paymentDialog == null || !paymentDialog.isShowing())
    				&& currentDevice != null) {
    			LocationReading reading = locationCache.getLastReading(currentDevice.getDeviceId());
    			if (reading != null && reading.getTimestamp() != lastToastTime) {
    				lastToastTime = reading.getTimestamp();
    				String timelapse = formatTimelapse(TimeUtil.getTimestamp(Calendar.getInstance()) - lastToastTime);
    				if (TextUtils.isEmpty(timelapse)) {
    					getClass().getName();
    				}
    				else {
    					getClass().getName();
    					String msg = "showToastTimeLapse(): " + timelapse;
    					toast = Toast.makeText(context, timelapse, Toast.LENGTH_LONG);
    					toast.setGravity(Gravity.CENTER, 0, 0);
    					toast.show();
    				}
    			}
    		}
    	}
    }
    
    void refreshMapLater() {
    	scheduleRefresh(true);
    }
    
    /**
     * Returns 0 when prefs is null or the key is missing or empty, so a first run always passes
     * the interval test. A stored value that is not a decimal integer makes parseInt throw
     * NumberFormatException.
     */
    final int getTrialPopupLastViewTime() {
    	int lastTSInt = 0;
    	if (prefs != null) {
    		final String lastTS = prefs.get("uiTrialPopupLastViewTime");
    		if (!TextUtils.isEmpty(lastTS)) {
    			lastTSInt = Integer.parseInt(lastTS);
    		}
    	}
    	return lastTSInt;
	}
    
    /**
     * Loader 2 selects notifications with status a, e, n or s whose JSON mentions device-timeline
     * or device-messenger, newest first by _timestamp; disabled event kinds and self-sent sms and
     * call notices are removed with LIKE patterns on _jsonData. Loader 3 reads every device row
     * ordered by _deviceId. Any other id returns null.
     */
    @Override
    public Loader onCreateLoader(int id, Bundle b) {
            android.support.v4.content.d loader;
            switch(id) {
                    case 2: {
                            String eventFilter = "";
                            if (!LoginPrefs.isCallsEventsEnabled()) {
                            	// Example: calls disabled with sms, premium and cluster events
                            	// enabled leaves only the callsArrived clause. If premium events
                            	// are disabled too, the smsWords, get-away/get-close and overSpeed
                            	// clauses follow, each joined by AND.
                            	eventFilter = andSeparator("") + " ( _jsonData not like '%%callsArrived%%' ) ";
                            }
                            if (!LoginPrefs.isSmsEventsEnabled()) {
                            	eventFilter = eventFilter + andSeparator(eventFilter) + " ( _jsonData not like '%%smsArrived%%' ) ";
                            }
                            if (!LoginPrefs.isPremiumEventsEnabled()) {
                            	eventFilter = eventFilter + andSeparator(eventFilter) + " ( _jsonData not like '%%smsWords%%' ) ";
                            }
                            if (!LoginPrefs.isPremiumEventsEnabled()) {
                            	eventFilter = eventFilter + andSeparator(eventFilter)
                            			+ " ( _jsonData not like '%%getAway%%' ) AND ( _jsonData not like '%%getClose%%' ) AND ( _jsonData not like '%%getCloseAway%%' ) ";
                            }
                            if (!LoginPrefs.isPremiumEventsEnabled()) {
                            	eventFilter = eventFilter + andSeparator(eventFilter) + " ( _jsonData not like '%%overSpeed%%' ) ";
                            }
                            if (!LoginPrefs.isClusterEventsEnabled()) {
                            	eventFilter = eventFilter + andSeparator(eventFilter) + " ( _jsonData not like '%%clusterOccurrence%%' ) ";
                            }
                            
                            // Hide the sms and calls notifications sent by this device itself
                            String ownDeviceId = DeviceRepository.getInstance(context).getOwnDevice().getDeviceId();
                            // A null or "no" value turns on a filter that drops sms or call rows
                            // whose JSON names this device's own id as senderDeviceId, and keeps
                            // every row of other kinds. getOwnDevice must be non-null here and
                            // prefs must be set.
                            String selfSms = prefs.get("selfSmsZmNotification");
                            String selfCalls = prefs.get("selfCallsZmNotification");
                            String smsFilter = "_jsonData not like '%%smsArrived%%' OR (_jsonData like '%%smsArrived%%' AND _jsonData not like '%%\"senderDeviceId\":\""
                            		+ ownDeviceId + "\"%%')";
                            String callsFilter = "_jsonData not like '%%callsArrived%%' OR (_jsonData like '%%callsArrived%%' AND _jsonData not like '%%\"senderDeviceId\":\""
                            		+ ownDeviceId + "\"%%')";
                            boolean hasSelfFilter = false;
                            String selfFilter = "";
                            if (selfSms == null || selfSms.equals("no")) {
                            	hasSelfFilter = true;
                            	selfFilter = andSeparator("") + " ( " + smsFilter + " ) ";
                            }
                            if (selfCalls == null || selfCalls.equals("no")) {
                            	hasSelfFilter = true;
                            	selfFilter = selfFilter + andSeparator(selfFilter) + " ( " + callsFilter + " ) ";
                            }
                            
                            // The WHERE clause takes one of four shapes. The base status-and-place
                            // test is always present; "AND ( eventFilter )" is added when any kind
                            // is disabled, and "AND selfFilter" when either self filter is on. For
                            // non-null strings the isEmpty and length tests agree, so only
                            // emptiness matters.
                            String selection = TextUtils.isEmpty(eventFilter) && eventFilter.length() <= 0
                            		? hasSelfFilter
                            		? "_status in ('a','e','n','s') AND ( _jsonData like '%%device-timeline%%' OR _jsonData like '%%device-messenger%%' ) AND "
                            		+ selfFilter
                            		: "_status in ('a','e','n','s') AND ( _jsonData like '%%device-timeline%%' OR _jsonData like '%%device-messenger%%' )"
                            		: hasSelfFilter
                            		? "_status in ('a','e','n','s') AND ( _jsonData like '%%device-timeline%%' OR _jsonData like '%%device-messenger%%' ) AND ( "
                            		+ eventFilter + " ) AND " + selfFilter
                            		: "_status in ('a','e','n','s') AND ( _jsonData like '%%device-timeline%%' OR _jsonData like '%%device-messenger%%' ) AND ( "
                            		+ eventFilter + " )";
                            loader = new android.support.v4.content.d(context, NotificationProvider.CONTENT_URI, NotificationProvider.PROJECTION, selection, "_timestamp desc");
                            break;
                    }
                    case 3:
                            loader = new android.support.v4.content.d(context, DeviceProvider.CONTENT_URI, DeviceProvider.PROJECTION, null, "_deviceId asc");
                            break;
                    default:
                            loader = null;
                            break;
            }
            
            return loader;
    }
    
    /**
     * Dims everything behind the activity window to 0.75 and queues WindowUndimRunnable to run one
     * second later.
     */
    public final void dimWindow() {
            // Dim the window
    		WindowManager.LayoutParams params = activity.getWindow().getAttributes();
    		params.dimAmount = 0.75f;
    		activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

    		new Handler().postDelayed(new WindowUndimRunnable(this), 1000L);
    }
   
    /**
     * For loader 2 the adapter drops its cursor, so the list stops using data the loader is about
     * to close. Loader 3 feeds no adapter, so nothing is done for it.
     */
    @Override
    public void onLoaderReset(Loader loader) {
            switch(loader.getId()) {
                    case 2:
                            if(cursorAdapter != null) {
                                    // Swap the new cursor in. The framework will take care of 
                                    // closing the old cursor once we return. 
                                    cursorAdapter.swapCursor(null);
                            }
                            break;
                    default:
                            break;
            }
    }
    
    /**
     * Returns "" for an empty buffer and " AND " otherwise, so clauses chain without a leading
     * AND. Every caller passes a non-null string; null would fail at length().
     */
    private static String andSeparator(String buffer) {
            return TextUtils.isEmpty(buffer) && buffer.length() <= 0 ? "" : " AND ";
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
            super.onCreateOptionsMenu(menu, inflater);
            inflater.inflate(R.menu.main_timeline, menu);
    }
     
    /**
     * The tutorial item replaces any dialog with a new one and shows it. showTutorial2(true) then
     * calls restart, shows it again and sets tutorialShown. Other items go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
            boolean retVal = true;
            switch (item.getItemId()) {
                    case R.id.mniTutorial:
                            tutorialDialog = new TutorialDialog(context, activity, 2);
                            tutorialDialog.setFragment(this);
                            tutorialDialog.show();
                            showTutorial2(true);
                            break;
                    default:
                            // If we did not handle it, return it to the
                            // superclass.
                            retVal = super.onOptionsItemSelected(item);
            };
            
            // Return result to system.
            return retVal;
    }
    
    /**
     * Analytics tracking starts here and is stopped in onStop.
     */
    @Override
    public void onStart() {
            super.onStart();
            Analytics.start(this.getActivity());
            Analytics.track("open", "timeline_actSelf");
    }
    
    
    /**
     * executePendingTransactions runs the replace at once, so mapFragment is attached before
     * onResume and onHiddenChanged call getMap on it.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            
            FragmentManager childFragment = getChildFragmentManager();
            mapFragment = new MapFragment();
            childFragment.beginTransaction().replace(R.id.llMapWrapperFragment, mapFragment).commit();
            childFragment.executePendingTransactions();
    }
    
    /**
     * The setters are static on ZmApplication, so each call replaces the callbacks set before. The
     * timeline and status slots both get refreshCallback. Nothing is registered while the activity
     * or its app field is null.
     */
    private void registerCallbacks() {
    	if (activity != null && activity.app != null) {
    		this.getClass().getName();
    		
    		ZmApplication.setLocationCallback(locationCallback);
    		ZmApplication.setDeviceChangeCallback(deviceChangeCallback);
    		ZmApplication.setTimelineCallback(refreshCallback);
    		ZmApplication.setStatusCallback(refreshCallback);
    	}
    }

    /**
     * Sets all four slots to null, whoever registered the current callbacks.
     */
    private void unregisterCallbacks() {
    	if (activity != null && activity.app != null) {
    		this.getClass().getName();
    		
    		ZmApplication.setLocationCallback(null);
    		ZmApplication.setDeviceChangeCallback(null);
    		ZmApplication.setTimelineCallback(null);
    		ZmApplication.setStatusCallback(null);
    	}
    }
    
    /**
     * Installed as the devices list refresh callback while the fragment is shown.
     */
    public Runnable resumeCallback = new DevicesRefreshRunnable(this);
    
    /**
     * Callbacks are registered between onResume and onPause, and also between being shown and
     * hidden.
     */
    @Override
    public void onPause() {
            super.onPause();
            this.getClass().getName();
            
            unregisterCallbacks();
    }
    
    @Override
    public void onStop() {
            super.onStop();
            Analytics.stop();
    }
    
    /**
     * needsReload is static, so a request is consumed by the first instance with a devices list
     * that resumes or is shown. The flag is cleared only when a refresh is actually queued.
     */
    private void reloadIfNeeded() {
    	if (devicesList != null && needsReload) {
    		scheduleRefresh(true);
    		needsReload = false;
    	}
    }
    
    /**
     * An IllegalArgumentException from LocationSettings.update is ignored. The initial check
     * repeats on each resume until runInitialCheck returns true. The popup check is then posted to
     * the view's queue, so it runs after onResume returns, and it never repeats for this instance.
     */
    @Override
    public void onResume() {
    	super.onResume();
        
    	try {
        	LocationSettings.update(context);
    	}
    	catch (IllegalArgumentException e) {
        	this.getClass().getName();
    	}
    	
        reloadIfNeeded();
            
        this.getClass().getName();
        
        if (map == null) {
        	map = mapFragment.getMap();
        } 
        
        registerCallbacks();
        if (!initialCheckDone) {
        	if (AccountPrefs.runInitialCheck(context, getActivity(), false, null)) {
        		this.getView().post(new PopupCheckRunnable(this));
        		initialCheckDone = true;
        	}
        }
    }
    
    /**
     * Puts the loading slider into its error state: the spinner is hidden, the GPS timeout text is
     * shown, and a button opens location settings.
     */
    final void showLocationError() {
    	final ProgressBar pbLoadMapSlider = (ProgressBar) rootView.findViewById(R.id.pbLoadMapSlider);
		if (pbLoadMapSlider != null) {
			pbLoadMapSlider.setVisibility(View.GONE);
		}
		
		final TextView tvLoadMapSlider = (TextView) rootView.findViewById(R.id.tvLoadMapSlider);
		if (tvLoadMapSlider != null) {
			tvLoadMapSlider.setVisibility(View.VISIBLE);
			tvLoadMapSlider.setText(R.string.gps_timeout_error);
		}
		
		final Button btnLoadMapSliderButton = (Button) rootView.findViewById(R.id.btnLoadMapSliderButton);
		if (btnLoadMapSliderButton != null) {
			btnLoadMapSliderButton.setText(R.string.location_settings);
			btnLoadMapSliderButton.setVisibility(View.VISIBLE);
			btnLoadMapSliderButton.setOnClickListener(new LocationSettingsClickListener(this));
		}
		
		Analytics.track("open", "timelineMapLoadingError_actSelf");
		if (loadingSlider != null) {
			loadingSlider.setVisibility(View.VISIBLE);
		}
	}
    
    /**
	 * Formats a number of elapsed seconds as text
	 * @param timestamp elapsed seconds
	 * @return the text, or null on error
	 */
    private String formatTimelapse(int timestamp) {
    	// Under 60 s counts seconds, under 3600 minutes and under 86400 hours; anything larger
    	// falls to days in the final return. Examples: up to 30 s gives just-now; 45 gives "45",
    	// the seconds label and "ago"; 150 gives 150/60 = 2 minutes ago; 3700 gives 1 with the
    	// singular hour label; 90000 gives 1 with the plural days label. Input below 1 reads index
    	// -1 on the first pass, and the catch returns null.
    	String formattedTimelapse = null;
    	
		try {
    		final int[] timelapses = {1, 60, 3600, 86400};
    		
    		final int[] labelNumbers = {R.string.just_now, R.string.minute,
    			R.string.hour, R.string.yesterday};

    		final int[] labelNumbersPlural = {R.string.seconds, R.string.minutes,
    			R.string.hours, R.string.days};
    		
    		for (int i = 0, lenl = timelapses.length; i < lenl; ++i) {
    			if (timestamp < timelapses[i]) {
    				long calc = (timestamp / timelapses[i - 1]);
    				
    				if( calc <= 30 && i == 1 ) {
    					return getString(R.string.just_now);
    				}
    				
    				if (calc <= 1) {
    					if (i == 1) {
    						return getString(R.string.just_now);
    					}
    					else if (i == 4 ) {
    						return getString(R.string.yesterday);
    					}
    					else {
    						return Long.toString(calc) + " " +
    								getString(labelNumbers[i - 1]) + " " + getString(R.string.ago);
    					}
    				}
    				else {
    					return Long.toString(calc) + " " +
    							getString(labelNumbersPlural[i - 1]) + " " + getString(R.string.ago);
    				}
    			}
    		}

    		return Long.toString(timestamp / timelapses[timelapses.length - 1]) + " " +
    				getString(labelNumbersPlural[labelNumbers.length - 1]) + " " +
    				getString(R.string.ago);
    	}
    	catch (Exception e) {
    		this.getClass().getName();
    		String errMsg = "getFormattedTimelapse(): " + e.getMessage();
    		
    	}
    	
    	return formattedTimelapse;
    }
 	
 	/**
 	 * Static flag shared across instances and consumed by reloadIfNeeded.
 	 */
 	public static boolean needsReload = false;
 	
 	/**
 	 * Opens the profile of the device behind selectedItem, which showDeviceMarker or drawOverlay
 	 * set; nothing happens before a marker has been drawn. The activity starts the screen, so the
 	 * result for code 10 reaches the activity's onActivityResult, not this fragment's.
 	 */
 	public final void openProfile() {
 		
 		String deviceId = null;
        if (selectedItem != null) {
        	deviceId = selectedItem.getDevice().getDeviceId().toString();
        }
               
        if (deviceId != null) {
                Intent intent = new Intent(context, ProfileScreen.class);
                intent.putExtra("deviceId", deviceId);
                activity.startActivityForResult(intent, profileRequestCode );
        }
 	}
 	
 	public final DeviceInfo getCurrentDevice() {
    	return currentDevice;
    }

    public final ListView getTimelineList() {
    	return timelineList;
    }
    
    public final DevicesList getDevicesList() {
    	return devicesList;
    }
    
    /**
     * True only for the get-away, get-close and get-close-away alert types; a null zoneInfo gives
     * false.
     */
    final boolean isSpecialZone() {
    	boolean isSpecial = false;
    	if (zoneInfo != null) {
    		if (AccountPrefs.isSameType(zoneInfo.getType(), Constants.ALERT_TYPE_GET_AWAY)) {
    			isSpecial = true;
    		} else if (AccountPrefs.isSameType(zoneInfo.getType(), Constants.ALERT_TYPE_GET_CLOSE)) {
    			isSpecial = true;
    		} else if (AccountPrefs.isSameType(zoneInfo.getType(), Constants.ALERT_TYPE_GET_CLOSE_AWAY)) {
    			isSpecial = true;
    		}
    	}
    	
    	return isSpecial;
    }
 		
 	/**
 	 * Item of the marker last drawn; openProfile reads its device.
 	 */
 	private DeviceMarkerItem selectedItem;
 	
 // Tutorials
 	private void showTutorial2(Boolean fromMenu) {
 		// Reuses or creates the tutorial dialog, binds it to this fragment and shows it, calling
 		// restart first when opened from the menu. tutorialShown then stops checkPopups from
 		// marking the tutorial pending again. Any exception, including from unboxing a null
 		// fromMenu, leaves tutorialShown unchanged.
 		try {
 			if (tutorialDialog == null) {
 				tutorialDialog = new TutorialDialog(context, activity, 2);
 			}
 			
 			tutorialDialog.setFragment(this);
 			
 			if (fromMenu) {
 	 			tutorialDialog.restart();
 	 		}
 			
 			tutorialDialog.show();
 			
 			tutorialShown = true;
 		}
 		catch (Exception e) {
 			this.getClass().getName();
 			this.getClass().getName();
 			String errMsg = "showTutorial(): " + e.getMessage();
 		}
 	}
 	
	    /**
	     * Request 3 forwards a cancelled (0) or OK (-1) result to InvitationSender, and 199
	     * refreshes the map and sliding panel. 1002 is the contact picked in onAddDeviceClicked;
	     * the last path segment of its URI goes to ContactAssignDialog with addDeviceCallback.
	     * Exceptions are swallowed, so a null intent on 1002 does nothing.
	     */
	    @Override
	    public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    	try {
		        if (requestCode == 3 && (resultCode == 0 || resultCode == -1)) {
		        	InvitationSender.handleResult(resultCode);
		        }
		        
		        if (requestCode == 199) {
		        	scheduleRefresh(true);
		        	activity.getNavigator().getSlidingPanel().refresh();
		        }
		        
		        if (requestCode == 1002 && resultCode == android.app.Activity.RESULT_OK) {
		            Uri uriContact = data.getData();
		            String num = uriContact.getLastPathSegment();
		            
		            try {
		            	ContactAssignDialog contactsDialog = new ContactAssignDialog(selfFragment, context, num);
		    			contactsDialog.setCallback(addDeviceCallback);
		    			contactsDialog.show();
		            } catch (NullPointerException e) {
		            	this.getClass().getName();
		            }
		        }
	    	} catch (Exception e) {
	    		this.getClass().getName();
	    	}
	    }
	    
			private Runnable addDeviceCallback = new ContactAddedRunnable(this);

			private Runnable locationCallback = new LocationUpdateRunnable(this);
			
		    /**
		     * Started from the fragment, so the picked contact returns to this fragment's
		     * onActivityResult under 1002. Once the device limit is reached, the limit dialog
		     * shows instead.
		     */
		    public final void onAddDeviceClicked() {
				Analytics.track("clk", "timeline_addDevBtn");
				
				if (LoginPrefs.isDeviceLimitReached()) {
					AccountPrefs.showDeviceLimitDialog(context, false);
				}
				else {
					Intent addDeviceActivity = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI); 
					startActivityForResult(addDeviceActivity, 1002);
				}
			}
			
			// Refreshes the map after a short delay
			private void scheduleRefresh(boolean checkExpiration) {
				// A new Handler binds to the calling thread's Looper, so this must run on a thread
				// that has one, such as the main thread. Each call queues its own refresh 1.5 s
				// later, and repeated calls are not merged.
				final android.os.Handler handler = new android.os.Handler();
				handler.postDelayed(new MapRefreshRunnable(this, true), 1500L);
			}
			
			public GoogleMap.OnMarkerClickListener markerClickListener = new MapMarkerClickListener(this);
			
			/**
			 * The flag is set before the dialog opens, so checkPopups does not prompt again for
			 * this instance.
			 */
			final void showLocationSettings() {
				locationPromptDone = true;

				LocationSettings.showSettingsDialog(context, activity, true);
			}
			
			// Refresh method
			final void loadTimeline(boolean fromToast, boolean showCamera) {
				if (lastDevice == null || devicesList == null || currentDevice == null || map == null) { return; }
				
				Session sessionLocal = SessionFactory.getInstance(context); 
				LocationReading reading = sessionLocal.getLastReading(lastDevice.getDeviceId());	
				DeviceInfo oldDevice = currentDevice;
				
				if (reading == null || reading.getTimestamp() <= 0) {
					currentDevice = oldDevice;
					lastDevice = oldDevice;
					
					// If reading is not loaded, do not select
					if (fromToast) {
						// The earlier toast is cancelled first, so repeated requests do not queue
						// up toasts.
						if (toast != null) {
							toast.cancel();
						}
						
						toast = Toast.makeText(context, getResources().getText(R.string.main_no_location), Toast.LENGTH_SHORT);
						toast.show();
					}
					
					return;
				}
				
				// Select the current device from the list
				devicesList.selectDevice(lastDevice);
				((Main)context).setSelectedDevice(lastDevice);
				currentDevice = lastDevice;
				
				// Hide loading status
				if (loadingSlider != null) {
					loadingSlider.setVisibility(View.GONE);
				}
				
				// Toast information
				if (reading != null && reading.getLocation() != null) {
					// The reading timestamp goes through AccountPrefs.toMillis and is shown in the
					// user's date format.
					Date eventDate = new Date(AccountPrefs.toMillis(reading.getTimestamp()));
					DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(getActivity().getApplicationContext());
										
					if (fromToast) {
						if (toast != null) {
							toast.cancel();
						}
						
						toast = Toast.makeText(context, dateFormat.format(eventDate), Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
					}
					
					showDeviceMarker(reading, reading.getLocation(), showCamera);
				}
			}
			
			/**
			 * Draws the current device's latest cached reading. If that reading has no source and
			 * the current device is not the app's self device, it switches to the self device and
			 * its reading. With no location, it asks the app for an update and shows the location
			 * error or a waiting state, which GpsTimeoutRunnable follows up after 45 s.
			 */
			final void updateMapPosition() {
				if (map == null || currentDevice == null || timelineList == null) { return; }
				
				LocationReading reading = locationCache.getLastReading(currentDevice.getDeviceId());
				if (reading != null && reading.getSource() == null && !currentDevice.getDeviceId().equalsIgnoreCase(ZmApplication.getSelfDevice().getDeviceId())) {
					currentDevice = ZmApplication.getSelfDevice();
					
					reading = locationCache.getLastReading(currentDevice.getDeviceId());
					if (devicesList != null) {
						devicesList.selectDevice(currentDevice);
					}
					
					((Main)context).setSelectedDevice(currentDevice);
				}
				
				Location location = null;
				if (reading != null) {
					location = reading.getLocation();
				}

				if (location == null) {
					if (app != null) {
						app.requestLocationUpdate();
					}
					
					if (!LocationSettings.isLocationEnabled(context)) {
						showLocationError();
					}
					else {
						ProgressBar pbLoadMapSlider = (ProgressBar) rootView.findViewById(R.id.pbLoadMapSlider);
						if (pbLoadMapSlider != null) {
							pbLoadMapSlider.setVisibility(View.VISIBLE);
						}
						
						TextView tvLoadMapSlider = (TextView) rootView.findViewById(R.id.tvLoadMapSlider);
						if (tvLoadMapSlider != null) {
							tvLoadMapSlider.setVisibility(View.VISIBLE);
							tvLoadMapSlider.setText(R.string.waiting_for_gps_data);
						}
						
						Button btnLoadMapSliderButton = (Button) rootView.findViewById(R.id.btnLoadMapSliderButton);
						if (btnLoadMapSliderButton != null) {
							btnLoadMapSliderButton.setVisibility(View.GONE);
						}
						
						Analytics.track("open", "timelineMapLoading_actSelf");
						if (loadingSlider != null) {
							loadingSlider.setVisibility(View.VISIBLE);
						}
						
						// Each call without a location queues one more 45-second timeout.
						rootView.postDelayed(new GpsTimeoutRunnable(this), 45000L);
					}
				} else {
					hasLocation = true;
				}
				
				// false skips the device sync in showDeviceMarker. A null location still goes
				// through, and showDeviceMarker then uses the reading's own location or returns.
				final boolean offlineCase = false;
				showDeviceMarker(reading, location, offlineCase);
			}
			
			/**
			 * Draws one marker for currentDevice at location, or at the reading's location, and
			 * returns quietly when neither exists. A true third flag runs AccountPrefs.syncDevice
			 * and re-reads currentDevice from the registry; a missing registry or device stops the
			 * drawing. The marker is selected only when currentDevice matches lastDevice by id,
			 * ignoring case.
			 */
			private void showDeviceMarker(LocationReading reading, Location location, boolean fromToast) {
				if (reading == null) {
					return;
				}
				
				if (location == null) {
					location = reading.getLocation();
					
					if (location == null) {
						return;
					}
				}
				
				if (fromToast) {
					final SessionInfo deviceRegistry = DeviceRepository.getInstance(context);
					if (deviceRegistry == null || currentDevice == null) {
						return;
					}
					
					AccountPrefs.syncDevice(currentDevice.getDeviceId());
					currentDevice = deviceRegistry.getDevice(currentDevice.getDeviceId());
				}
				
				selectedItem = new DeviceMarkerItem(context, currentDevice, reading);
				selectedItem.setLocation(location);
				
				if (lastDevice != null && currentDevice != null && currentDevice.getDeviceId() != null) {
					if (currentDevice.getDeviceId().equalsIgnoreCase(lastDevice.getDeviceId())) {
						selectedItem.setSelected(true);
					}
					else {
						selectedItem.setSelected(false);
					}
				}
				else {
					selectedItem.setSelected(false);
				}
				
				// Clearing first leaves exactly one marker and removes any alert circle or polygon
				// drawn earlier.
				map.clear();

				MarkerOptions markerOptions = selectedItem.getMarkerOptions();						
				map.addMarker(markerOptions);
				
				// Animates to the location at zoom level 15.
				CameraUpdate updatePosition = CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 15.0F);
				map.animateCamera(updatePosition);
			}
			
			/**
			 * Draws a circle of the given radius around northeast and the marker at southwest. A
			 * null northeast, or a radius of zero or less, returns before the map is touched.
			 */
			public final void addLocationMarker(LatLng northeast, LatLng southwest, DeviceInfo geoZoneInfo, Float radius, int cTime, ReadingItem readingItem) {
				final List<LatLng> latlngList;
				if (northeast == null || radius == null || radius <= 0) {
					return;
				}
				latlngList = new ArrayList<LatLng>();
				latlngList.add(new LatLng(northeast.latitude, northeast.longitude));
				
				boolean loadingOverlay = false;
				drawOverlay(latlngList, southwest, geoZoneInfo, radius, cTime, readingItem, loadingOverlay);
			}

		    /**
		     * An empty point list means drawOverlay adds no shape, only the marker built from
		     * readingItem. A null or negative radius returns early.
		     */
		    public final void addCircleMarker(LatLng southwest, DeviceInfo geoZoneInfo, Float radius, int cTime, ReadingItem readingItem) {
		    	if (radius == null || radius < 0) {
					return;
				}
		    		    	
		    	final List<LatLng> latlngList = new ArrayList<LatLng>();
				boolean loadingOverlay = false;
				
				drawOverlay(latlngList, southwest, geoZoneInfo, radius, cTime, readingItem, loadingOverlay);
		    }
		    
		    /**
		     * Like addCircleMarker, but with no reading item: the marker is built from the device
		     * and cTime as HH:mm, with loadingOverlay true.
		     */
		    public final void addDefaultCircleMarker(LatLng southwest, DeviceInfo geoZoneInfo, Float radius, int cTime) {
		    	if (radius == null || radius < 0) {
					return;
				}
		    		    	
		    	final List<LatLng> latlngList = new ArrayList<LatLng>();
				boolean loadingOverlay = true;
				
				drawOverlay(latlngList, southwest, geoZoneInfo, radius, cTime, null, loadingOverlay);
		    }
		    
		    /**
		     * One point gives a circle of the given radius around it. Two or more give a polygon
		     * whose first point is added again at the end to close it. A null or empty list draws
		     * no shape. radius must be non-null when there is one point, and southwest must always
		     * be non-null. A device with an id replaces selectedItem, so openProfile then opens
		     * that device.
		     */
		    public final void drawOverlay(List<LatLng> latlngList, LatLng southwest, DeviceInfo geoZoneInfo, Float radius, int cTime, ReadingItem readingItem, boolean loadingOverlay) {
		    	map.clear();
		    		    	
		    	if (latlngList != null && latlngList.size() > 0) {
			    	if (latlngList.size() == 1) {
			    		CircleOptions circle = new CircleOptions()
			    		.center(latlngList.get(0))
			    		.radius(radius.floatValue())
			    		.strokeWidth(4)
			    		.strokeColor(context.getResources().getColor(R.color.red_alert_stroke))
			    		.fillColor(context.getResources().getColor(R.color.red_alert_fill));
			    		
			    		map.addCircle(circle);
			    	}
			    	else {
			    		PolygonOptions polygon = new PolygonOptions();
				    	polygon.strokeWidth(4);
				    	polygon.strokeColor(context.getResources().getColor(R.color.red_alert_stroke));
				    	polygon.fillColor(context.getResources().getColor(R.color.red_alert_fill));

				    	for (int i = 0; i < latlngList.size(); i++) {
				    		polygon.add(latlngList.get(i));
				    	}
			    		
			    		polygon.add(latlngList.get(0));

			    		map.addPolygon(polygon);
			    	}
		    	}

		    	Bitmap bmp = null;
		    	
		    	if (readingItem != null) {
		    		bmp = AccountPrefs.createMarkerBitmap(context, readingItem, loadingOverlay);
		    	}
		    	else {
		    		// cTime goes through AccountPrefs.toDate and is shown as hour and minute in
		    		// the default locale.
		    		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
		    		String formattedDate = sdf.format(AccountPrefs.toDate(cTime));
		    		bmp = AccountPrefs.createMarkerBitmap(context, geoZoneInfo, formattedDate, loadingOverlay);
		    	}
		    	
				map.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.fromBitmap(bmp)).position(southwest));
				
				if (geoZoneInfo != null && geoZoneInfo.getDeviceId() != null) {
		    		DeviceInfo device = geoZoneInfo;
		    		selectedItem = new DeviceMarkerItem(context, device, null);
		    	}
		    	
		    	CameraUpdate centerMap = CameraUpdateFactory.newLatLng(new LatLng(southwest.latitude, southwest.longitude));
		    	map.moveCamera(centerMap);
		    	map.animateCamera(CameraUpdateFactory.zoomTo(15.0F), 1000, null);
		    }
		    
			/**
			 * Public entry point that redraws from the latest cached reading through
			 * updateMapPosition.
			 */
			public final void refresh() {
                updateMapPosition();
		    }
}

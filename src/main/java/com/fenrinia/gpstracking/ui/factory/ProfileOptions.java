/*
 * Shows a device's profile card inside a dialog. bind() fills in the photo, name, address and
 * relative reading time, then wires four option rows and a check-in button. What each control does
 * depends on whether the shown device is the logged-in one and whether a nearby proximity alert
 * exists. Several click handlers post a Runnable, usually delayed 300 ms, that dismisses the
 * dialog given through setDialog() and opens a screen on the Main activity, so setDialog() and
 * bind() must both run before any click. Check-ins go to CheckinPoller together with
 * checkinHandler, whose message 1 shows a check-in dialog for the device id it carries.
 */
package com.fenrinia.gpstracking.ui.factory;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.model.LatLng;
import com.brarinix.fenrinia.api.agenda.AlertConfig;
import com.brarinix.fenrinia.api.agenda.Device;
import com.brarinix.fenrinia.api.agenda.Reading;
import com.brarinix.fenrinia.api.locator.DeviceManager;
import com.brarinix.fenrinia.api.locator.Store;
import com.brarinix.fenrinia.api.preferences.SettingsStoreFactory;
import com.brarinix.fenrinia.api.readings.ReadingServiceFactory;
import com.brarinix.fenrinia.api.repository.AlertRepository;
import com.brarinix.fenrinia.api.util.ApiUtils;
import com.brarinix.fenrinia.api.util.Logger;
import com.fenrinia.gpstracking.CheckinPoller;
import com.fenrinia.gpstracking.R;
import com.fenrinia.gpstracking.adapters.items.DeviceStatus;
import com.fenrinia.gpstracking.cards.holders.PauseResumeCard;
import com.fenrinia.gpstracking.general.AppUtils;
import com.fenrinia.gpstracking.general.ZmApplication;
import com.fenrinia.gpstracking.ui.AddProximityAlert;
import com.fenrinia.gpstracking.ui.InviteCallback;
import com.fenrinia.gpstracking.ui.Main;
import com.fenrinia.gpstracking.ui.MapSliderFragment;
import com.fenrinia.gpstracking.ui.MapSliderOptimized;
import com.fenrinia.gpstracking.ui.MapTimelineFragment;
import com.fenrinia.gpstracking.ui.ProfileScreen;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileOptions extends RelativeLayout {

    /**
     * Set only by the constructors. Handlers cast it to Main, which throws unless it is that
     * activity.
     */
    protected Context context;

    /**
     * Taken from activity.getApplication() in bind(). It supplies the location state and the data
     * acquirer that pauses and resumes sharing.
     */
    protected ZmApplication app;

    protected Activity activity;

    /**
     * Device shown on the card, assigned by bind(). Every handler reads its id.
     */
    protected Device device;

    /**
     * Loaded from deviceStore.getDevice() in bind(). Its id, compared case-insensitively with
     * device's id, decides between own-device and other-device behaviour.
     */
    protected Device loggedInDevice;

    protected Resources resources;

    /**
     * Used by bind() to find the logged-in device and by checkinHandler to turn a device id back
     * into a Device.
     */
    protected Store deviceStore;

    /**
     * Dialog that hosts this view. Handlers call dismiss() and show() on it, so it must be set
     * before the first click.
     */
    protected AlertDialog dialog;

    /**
     * Nearest getCloseAway alert found by bind(), or the alert just made by
     * createProximityAlert(). Null means no place is monitored, and onAlertClick then does
     * nothing.
     */
    protected AlertConfig proximityAlert;

    /**
     * Source of the coordinates used for the distance check and alert creation. When it is null,
     * bind() builds one from the device's last reading.
     */
    protected DeviceStatus locationItem;

    protected ImageView profilePhoto;

    protected TextView deviceNameView;

    protected TextView deviceLocationView;

    protected TextView readingTimeView;

    protected LinearLayout option1Layout;

    protected ImageView option1Icon;

    protected TextView option1Label;

    protected LinearLayout option2Layout;

    protected ImageView option2Icon;

    protected TextView option2Label;

    protected LinearLayout option3Layout;

    protected ImageView option3Icon;

    protected TextView option3Label;

    protected LinearLayout option4Layout;

    protected ImageView option4Icon;

    protected TextView option4Label;

    protected Button checkinButton;

    protected Handler handler;

    protected RelativeLayout root;

    /**
     * The four duration buttons are looked up again each time createStopSharingDialog() inflates
     * its layout, and stay null before that, which onPauseDurationChanged guards against.
     */
    private RadioButton stopOneHour;

    private RadioButton stopThreeHours;

    private RadioButton stopSixHours;

    private RadioButton stopTwelveHours;

    /**
     * Seconds handed to pauseLocationSharing() and PauseResumeCard.sendPause(). It starts at 3600
     * (one hour) and only changes through onPauseDurationChanged.
     */
    private int pauseDurationSeconds = 3600;

    private int checkinRetryCount = 10;

    /**
     * Set when an own-device check-in starts. While true, pressing check-in on the own device only
     * dismisses the dialog, because the else-if branch needs the two ids to differ.
     */
    private boolean checkinInProgress = false;

    /**
     * Opens ProfileScreen on tab 0 for this device. It posts with no delay, unlike the other
     * option handlers.
     */
    private View.OnClickListener onPhotoClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    Bundle args = new Bundle();
                    args.putString("deviceId", device.getDeviceId());
                    args.putInt("selectedTab", 0);
                    // The arguments travel through a static field on ProfileScreen, so they must
                    // be set before openFragment() creates and shows the fragment.
                    ProfileScreen.arguments = args;
                    ((Main) activity).openFragment(new ProfileScreen(), true);
                    dialog.dismiss();
                }
            });
        }
    };

    /**
     * Same flow as onPhotoClick, but selects tab 1 and runs after 300 ms.
     */
    private View.OnClickListener onLocationInfoClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Bundle args = new Bundle();
                    args.putString("deviceId", device.getDeviceId());
                    args.putInt("selectedTab", 1);
                    ProfileScreen.arguments = args;
                    ((Main) activity).openFragment(new ProfileScreen(), true);
                    dialog.dismiss();
                }
            }, 300);
        }
    };

    /**
     * Dismisses the card, then opens MapSliderOptimized after a 300 ms delay.
     */
    private View.OnClickListener onHistoryClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    dialog.dismiss();
                    ((Main) context).openFragment(new MapSliderOptimized(), false);
                }
            }, 300);
        }
    };

    /**
     * When getLocationState() returns 11 and the current fragment is one of the two map fragments,
     * asks that fragment for realtime directly. Otherwise it opens a new MapSliderOptimized.
     */
    private View.OnClickListener onRealtimeClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    dialog.dismiss();
                    if (app.getLocationState() == 11 &&
                            ((Main) context).getCurrentFragment() instanceof MapSliderOptimized) {
                        ((MapSliderOptimized) ((Main) context).getCurrentFragment()).requestRealTime();
                    } else if (app.getLocationState() == 11 &&
                            ((Main) context).getCurrentFragment() instanceof MapSliderFragment) {
                        ((MapSliderFragment) ((Main) context).getCurrentFragment()).requestRealTime();
                    } else {
                        // Leaves requestedRealTime=true on the activity's intent before the new
                        // map fragment is opened.
                        activity.getIntent().putExtra("requestedRealTime", true);
                        ((Main) context).openFragment(new MapSliderOptimized(), true);
                    }
                }
            }, 300);
        }
    };

    /**
     * When sharing is active, shows the pause dialog. Confirming pauses sharing for
     * pauseDurationSeconds, stores "y" under pauseLocationSharingFlag, and registers a resume
     * Runnable on ZmApplication. When sharing is off, it resumes at once. Both paths refresh the
     * toolbar.
     */
    View.OnClickListener onSharingToggleClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    dialog.dismiss();
                    if (app.getDataAcquirer().isLocationSharingActive()) {
                        createStopSharingDialog(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The dialog parameter shadows the field, so this dismisses the
                                // pause dialog, not the card.
                                dialog.dismiss();
                                // pauseDurationSeconds is read at confirm time, so it reflects the
                                // last radio choice. For example, picking 6 hours passes 21600.
                                app.getDataAcquirer().pauseLocationSharing(pauseDurationSeconds);
                                PauseResumeCard.sendPause(context, pauseDurationSeconds);
                                SettingsStoreFactory.create(context).setValue("pauseLocationSharingFlag", "y");
                                // Stored statically on ZmApplication. This code only registers the
                                // Runnable, which sends the resume card and refreshes the toolbar
                                // when run.
                                ZmApplication.setResumeLocationSharingHandler(new Runnable() {
                                    @Override
                                    public void run() {
                                        Logger.debug("threads", "mZmApp.setResumeLocationSharingHandler");
                                        PauseResumeCard.sendResume(context);
                                        ((Main) context).getToolbarFactory().getToolbar().refresh();
                                    }
                                });
                                ((Main) context).getToolbarFactory().getToolbar().refresh();
                            }
                        }).show();
                    } else {
                        app.getDataAcquirer().resumeLocationSharing();
                        ((Main) context).getToolbarFactory().getToolbar().refresh();
                    }
                }
            }, 300);
        }
    };

    /**
     * Opens the editor for the monitored alert. It leaves the card dialog open and does nothing
     * when no alert was found.
     */
    View.OnClickListener onAlertClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (proximityAlert != null) {
                        openProximityAlert(proximityAlert.getId());
                    }
                }
            }, 300);
        }
    };

    /**
     * Dismisses the card and asks for confirmation. Pressing Create saves a proximity alert at the
     * card's location, rebinds the card and shows it again with a toast.
     */
    View.OnClickListener onMonitorPlaceClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    dialog.dismiss();

                    AlertDialog.Builder createAlertDialog = new AlertDialog.Builder(context);
                    createAlertDialog.setTitle(context.getString(R.string.create_alert_dialog_title));
                    createAlertDialog.setMessage(context.getString(R.string.create_alert_dialog_message));
                    createAlertDialog.setPositiveButton(context.getString(R.string.create),
                            new android.content.DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    createProximityAlert();

                                    option1Icon.setImageResource(R.drawable.ic_check_white_18dp);
                                    // proximityAlert is non-null here because
                                    // createProximityAlert() assigns it before returning.
                                    option1Label.setText(proximityAlert.getPlaceName());
                                    option1Layout.setOnClickListener(onAlertClick);
                                    // bind() clears proximityAlert and runs the nearest-alert
                                    // search against the repository again, then rewrites all four
                                    // options and the check-in button.
                                    bind(device, activity, locationItem);

                                    // Qualified with ProfileOptions.this because the dialog
                                    // parameter shadows the field. It reshows the card that was
                                    // dismissed before the confirmation.
                                    ProfileOptions.this.dialog.show();

                                    Toast.makeText(context, context.getString(R.string.card_monitor_place_created_toast), Toast.LENGTH_SHORT).show();
                                }
                            });
                    // Cancelling closes only the confirmation, so the card stays dismissed.
                    createAlertDialog.setNegativeButton(context.getString(R.string.cancel), new android.content.DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    AlertDialog createDialog = createAlertDialog.create();
                    createDialog.show();
                }
            }, 300);
        }
    };

    /**
     * Maps the checked radio id to seconds as hours × 3600: 1→3600, 3→10800, 6→21600, 12→43200. An
     * id that matches none of the four buttons leaves the previous value.
     */
    private RadioGroup.OnCheckedChangeListener onPauseDurationChanged = new RadioGroup.OnCheckedChangeListener() {
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // Returns early while any button is still null, i.e. before createStopSharingDialog()
            // has bound them.
            if (stopOneHour == null) {
                return;
            }

            if (stopThreeHours == null) {
                return;
            }

            if (stopSixHours == null) {
                return;
            }

            if (stopTwelveHours == null) {
                return;
            }

            if (stopOneHour.getId() == checkedId) {
                pauseDurationSeconds = 3600;
            } else if (stopThreeHours.getId() == checkedId) {
                pauseDurationSeconds = 10800;
            } else if (stopSixHours.getId() == checkedId) {
                pauseDurationSeconds = 21600;
            } else if (stopTwelveHours.getId() == checkedId) {
                pauseDurationSeconds = 43200;
            }
        }
    };

    /**
     * Has three cases. For the own device with no check-in running, it notifies InviteCallback,
     * prepares callbacks, hands a deferred starter to the current map fragment, and starts a
     * check-in at once. For another device, it starts a check-in directly. For the own device with
     * a check-in already running, it only dismisses the dialog.
     */
    View.OnClickListener onCheckinClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dialog.dismiss();
            if (loggedInDevice.getDeviceId().equalsIgnoreCase(device.getDeviceId()) && !checkinInProgress) {
                if (activity instanceof InviteCallback) {
                    ((InviteCallback) activity).onSecondaryAction();
                }

                // Shows the own-check-in toast and calls onPrimaryAction when context is an
                // InviteCallback. The other-device branch passes whatever this field holds, which
                // stays null until an own check-in has run on this view.
                onCheckinSuccess = new Runnable() {
                    public void run() {
                        Logger.debug("threads", "toolsBarCheckin");
                        Toast.makeText(ZmApplication.appContext,
                                activity.getResources().getString(R.string.toast_own_checkin_message), Toast.LENGTH_LONG)
                                .show();
                        if (context instanceof InviteCallback) {
                            ((InviteCallback) context).onPrimaryAction();
                        }
                    }
                };

                // A second, deferred startCheckin using context instead of activity. Its timeout
                // handler calls onPrimaryAction on the UI thread when context is an
                // InviteCallback, and otherwise on activity.
                checkinStarter = new Runnable() {
                    @Override
                    public void run() {
                        CheckinPoller.startCheckin(device, onCheckinSuccess, onCheckinFailure, new Runnable() {
                            public void run() {
                                if (context instanceof InviteCallback) {
                                    ((Activity) context).runOnUiThread(new Runnable() {
                                        public void run() {
                                            ((InviteCallback) context).onPrimaryAction();
                                        }
                                    });
                                }
                                Toast.makeText(ZmApplication.appContext,
                                        activity.getResources().getString(R.string.own_checkin_timeout), Toast.LENGTH_LONG)
                                        .show();
                                if (!(context instanceof InviteCallback)) {
                                    ((InviteCallback) activity).onPrimaryAction();
                                }
                            }
                        }, checkinHandler, context);
                    }
                };

                // Hand the check-in to the current map fragment so it can run it later
                if (Main.currentFragment != null &&
                        Main.currentFragment.getClass().getSimpleName().equalsIgnoreCase("MapTimelineFragment")) {
                    ((MapTimelineFragment) Main.currentFragment).setPendingRunnable(checkinStarter);
                } else if (Main.currentFragment != null &&
                        Main.currentFragment.getClass().getSimpleName().equalsIgnoreCase("MapSliderOptimized")) {
                    ((MapSliderOptimized) Main.currentFragment).setPendingPermissionAction(checkinStarter);
                } else if (Main.currentFragment != null &&
                        Main.currentFragment.getClass().getSimpleName().equalsIgnoreCase("MapSliderFragment")) {
                    ((MapSliderFragment) Main.currentFragment).setPendingPermissionAction(checkinStarter);
                }

                // Set before the start call, so a repeated own-device click during this check-in
                // skips this branch.
                checkinInProgress = true;
                // The timeout handler shows the timeout toast and calls onPrimaryAction, casting
                // activity to InviteCallback.
                CheckinPoller.startCheckin(device, onCheckinSuccess, onCheckinFailure, new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(ZmApplication.appContext,
                                activity.getResources().getString(R.string.own_checkin_timeout), Toast.LENGTH_LONG)
                                .show();
                        ((InviteCallback) activity).onPrimaryAction();
                    }
                }, checkinHandler, activity);
            } else if (!loggedInDevice.getDeviceId().equalsIgnoreCase(device.getDeviceId())) {
                // For another device there is no in-progress guard, so each click starts a new
                // check-in.
                CheckinPoller.startCheckin(device, onCheckinSuccess, onCheckinFailure, new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(ZmApplication.appContext,
                                activity.getResources().getString(R.string.own_checkin_timeout), Toast.LENGTH_LONG)
                                .show();
                        ((InviteCallback) activity).onPrimaryAction();
                    }
                }, checkinHandler, activity);
            }
        }
    };

    /**
     * Created during field initialisation, so it uses the Looper of the thread that constructs the
     * view. Only what == 1 is acted on: a non-blank "deviceId" in the data is resolved through
     * deviceStore and shown in a check-in dialog.
     */
    final Handler checkinHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            Bundle bundle = message.getData();
            if (message.what == 1) {
                try {
                    String deviceIdInt = bundle.getString("deviceId");
                    // A missing "deviceId" throws here. The exception, like any thrown while
                    // building or showing the dialog, is swallowed by the empty catch, and nothing
                    // appears.
                    if (!deviceIdInt.trim().isEmpty()) {
                        Device mDevice = deviceStore.getByKey(deviceIdInt);
                        ProfileOptions.createCheckinDialog(mDevice, context).show();
                    }
                } catch (Exception e) {
                }
                return;
            }
            int what = message.what;
        }
    };

    private Runnable onCheckinSuccess;

    private Runnable onCheckinFailure;

    private Runnable checkinStarter;

    /**
     * Only stores the context. Child views are looked up later in bind(), once the layout has been
     * inflated into this view.
     */
    public ProfileOptions(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * Used when the view is inflated from XML. It stores the context the same way.
     */
    public ProfileOptions(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    /**
     * Rebinds the card to a device. A null device returns immediately and keeps the previous
     * state. The inflated layout must contain every looked-up id, or the casts and setters below
     * fail.
     */
    public final void bind(Device device, Activity activity, DeviceStatus locationItem) {
        if (device == null) {
            return;
        }

        handler = new Handler();
        resources = getResources();

        this.activity = activity;
        this.device = device;
        deviceStore = DeviceManager.getStore(context);
        app = (ZmApplication) this.activity.getApplication();
        this.locationItem = locationItem;

        root = this;

        profilePhoto = (ImageView) findViewById(R.id.imgProfilePhoto);
        deviceNameView = (TextView) findViewById(R.id.tvDeviceName);
        deviceLocationView = (TextView) findViewById(R.id.tvDeviceLocation);
        readingTimeView = (TextView) findViewById(R.id.tvReadingTime);

        option1Layout = (LinearLayout) findViewById(R.id.llOption1);
        option1Icon = (ImageView) findViewById(R.id.ivOption1);
        option1Label = (TextView) findViewById(R.id.tvOption1);

        option2Layout = (LinearLayout) findViewById(R.id.llOption2);
        option2Icon = (ImageView) findViewById(R.id.ivOption2);
        option2Label = (TextView) findViewById(R.id.tvOption2);

        option3Layout = (LinearLayout) findViewById(R.id.llOption3);
        option3Icon = (ImageView) findViewById(R.id.ivOption3);
        option3Label = (TextView) findViewById(R.id.tvOption3);

        option4Layout = (LinearLayout) findViewById(R.id.llOption4);
        option4Icon = (ImageView) findViewById(R.id.ivOption4);
        option4Label = (TextView) findViewById(R.id.tvOption4);

        checkinButton = (Button) findViewById(R.id.btnCheckIn);

        option1Icon.setColorFilter(ContextCompat.getColor(context, R.color.bg_green_circle));
        option2Icon.setColorFilter(ContextCompat.getColor(context, R.color.bg_green_circle));
        option3Icon.setColorFilter(ContextCompat.getColor(context, R.color.bg_green_circle));
        option4Icon.setColorFilter(ContextCompat.getColor(context, R.color.bg_green_circle));

        // The avatar is drawn rounded with radius 100. Without one, the layout's default image
        // stays.
        Bitmap ava = device.getAvatar(context);
        if (ava != null) {
            profilePhoto.setImageBitmap(ApiUtils.roundCorners(ava, 100));
        }
        deviceNameView.setText(device.getName());

        // The format string holds an "|address|" placeholder that is replaced with the
        // reverse-geocoded address.
        String addressFormat = context.getString(R.string.card_overspeed_description_address);
        DeviceStatus location = this.locationItem;

        int timestamp;
        String str;
        if (location != null) {
            LatLng latLng = new LatLng(
                    location.getLatitude(),
                    this.locationItem.getLongitude()
            );
            str = addressFormat.replace("|address|", AppUtils.getAddressFromLatLng(context, latLng));
            timestamp = this.locationItem.getTimestamp();
        } else {
            // With no DeviceStatus, it falls back to the last stored reading and builds a
            // DeviceStatus from it, so the distance check below has coordinates.
            Reading reading = ReadingServiceFactory.create(context).getLastReading(device.getDeviceId());
            str = addressFormat.replace("|address|", AppUtils.getAddress(context, reading.getLocation()));
            timestamp = reading.getTimestamp();

            this.locationItem = new DeviceStatus(reading, reading.getDeviceRecord(context));
        }

        // Hides the address line when it contains the not-found text. The text is still set below.
        if (str.contains(context.getString(R.string.profile_addr_notfound))) {
            deviceLocationView.setVisibility(View.GONE);
        }

        deviceLocationView.setText(str);
        String placeNamePlaceholderFormat = AppUtils.getRelativeTime(timestamp, context);
        readingTimeView.setText(placeNamePlaceholderFormat);

        // Check if there is a proximity alert active for this device
        List<AlertConfig> alerts = AlertRepository.getInstance(context).getAlerts();

        // Reset so a rebind cannot keep an alert chosen by an earlier pass.
        proximityAlert = null;

        // The sentinel makes the first in-range alert win, then only closer ones replace it.
        // Example: alerts at 40 m (threshold 100) and 20 m (threshold 50) give the 20 m one. An
        // alert at 120 m with threshold 100 is skipped.
        float dist = 99999;
        if (alerts != null) {
            for (AlertConfig alert : alerts) {
                if (alert.getAlertType().equalsIgnoreCase("getCloseAway")) {
                    // The id is parsed with Integer.valueOf to match the alert's integer device
                    // list, so a non-numeric id throws NumberFormatException.
                    if (alert.getDevices().contains(Integer.valueOf(device.getDeviceId()))) {
                        // Only the alert's first point is used as the centre.
                        Location point = alert.getPoints().get(0);
                        float[] results = new float[1];
                        // distanceBetween writes the distance in metres into results[0].
                        Location.distanceBetween(this.locationItem.getLatitude(), this.locationItem.getLongitude(), point.getLatitude(), point.getLongitude(), results);
                        if (results[0] < alert.getDistanceThreshold()) {
                            if (results[0] < dist) {
                                dist = results[0];
                                proximityAlert = alert;
                            }
                        }
                    }
                }
            }
        }
        if (proximityAlert == null) {
            option1Icon.setImageResource(R.drawable.ic_pin_drop_white_48dp);
            option1Label.setText(context.getString(R.string.monitor_this_place));
            option1Layout.setOnClickListener(onMonitorPlaceClick);
        } else {
            option1Icon.setImageResource(R.drawable.ic_check_white_18dp);
            option1Label.setText(context.getString(R.string.place_being_monitored));
            option1Layout.setOnClickListener(onAlertClick);
        }

        option2Icon.setImageResource(R.drawable.ic_history_white_48dp);
        option2Label.setText(context.getString(R.string.location_history));
        option2Layout.setOnClickListener(onHistoryClick);

        loggedInDevice = deviceStore.getDevice();
        // The own device gets a pause/resume toggle whose icon and text follow the current sharing
        // state. Other devices get the realtime option.
        if (loggedInDevice.getDeviceId().equalsIgnoreCase(device.getDeviceId())) {
            if (app.getDataAcquirer().isLocationSharingActive()) {
                option3Icon.setImageResource(R.drawable.ic_location_off_white_48dp);
                option3Label.setText(context.getString(R.string.stop_location_sharing));
                option3Layout.setOnClickListener(onSharingToggleClick);
            } else {
                option3Icon.setImageResource(R.drawable.ic_play_arrow_white_18dp);
                option3Label.setText(context.getString(R.string.resume_location_sharing));
                option3Layout.setOnClickListener(onSharingToggleClick);
            }
        } else {
            option3Icon.setImageResource(R.drawable.ic_access_time_white_48dp);
            option3Label.setText(context.getString(R.string.toolbar_button_realtime));
            option3Layout.setOnClickListener(onRealtimeClick);
        }

        option4Icon.setImageResource(R.drawable.ic_info_outline_white_48dp);
        option4Label.setText(context.getString(R.string.location_info));
        option4Layout.setOnClickListener(onLocationInfoClick);

        // Both branches attach the same listener and differ only in label, because onCheckinClick
        // compares the ids itself.
        if (device.getDeviceId().equalsIgnoreCase(loggedInDevice.getDeviceId())) {
            checkinButton.setText(context.getString(R.string.checkin_now_label));
            checkinButton.setOnClickListener(onCheckinClick);
        } else {
            checkinButton.setText(context.getString(R.string.ask_a_checkin_sub));
            checkinButton.setOnClickListener(onCheckinClick);
        }

        profilePhoto.setOnClickListener(onPhotoClick);
    }

    /**
     * Must be called before the user can click, since most handlers dismiss or reshow this dialog.
     */
    public final void setDialog(AlertDialog dialog) {
        this.dialog = dialog;
    }

    /**
     * Starts AddProximityAlert with the id under "id". A null id is ignored.
     */
    public final void openProximityAlert(Long alertId) {
        if (alertId == null) {
            return;
        }

        Intent openAlertIntent = new Intent(context, AddProximityAlert.class);
        openAlertIntent.putExtra("id", alertId);
        context.startActivity(openAlertIntent);
    }

    /**
     * Builds, but does not show, the pause dialog. Each call inflates a fresh layout, rebinds the
     * four radio fields and labels them, for example "3 " plus the plural hour text.
     * pauseDurationSeconds is not reset, so confirming without touching the radios reuses the last
     * choice (3600 at first).
     */
    public final AlertDialog createStopSharingDialog(DialogInterface.OnClickListener l) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.your_location_sharing));

        // Requires activity to be Main, because its inflater is used.
        LayoutInflater inflater = ((Main) activity).getLayoutInflater();
        View dialoglayout = inflater.inflate(R.layout.dialog_stop_monitoring, null, false);

        builder.setView(dialoglayout);

        stopOneHour = (RadioButton) dialoglayout.findViewById(R.id.stopOneHour);
        stopThreeHours = (RadioButton) dialoglayout.findViewById(R.id.stopThreeHours);
        stopSixHours = (RadioButton) dialoglayout.findViewById(R.id.stopSixHours);
        stopTwelveHours = (RadioButton) dialoglayout.findViewById(R.id.stopTwelveHours);

        String textHour = context.getString(R.string.hour);
        String textHours = context.getString(R.string.hours);

        stopOneHour.setText("1 " + textHour);
        stopThreeHours.setText("3 " + textHours);
        stopSixHours.setText("6 " + textHours);
        stopTwelveHours.setText("12 " + textHours);

        RadioGroup radioGroup = (RadioGroup) dialoglayout.findViewById(R.id.rgStopSharingLocation);
        radioGroup.setOnCheckedChangeListener(onPauseDurationChanged);

        builder.setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        // The positive button runs the caller's listener, which reads pauseDurationSeconds when
        // clicked.
        builder.setPositiveButton(context.getString(R.string.pause), l);

        AlertDialog dialog = builder.create();
        return dialog;
    }

    /**
     * Reverse-geocodes locationItem into a place name and builds a getCloseAway alert for it: 100
     * m radius, every weekday, 00h00–23h59, colour "rgb(0, 0, 0)". It saves the alert locally,
     * syncs on a background thread, assigns it to proximityAlert and returns the id from save().
     * locationItem must be non-null.
     */
    public final Long createProximityAlert() {
        String placeName = "";
        // Init the Geocoder
        Geocoder geocoder;

        geocoder = new Geocoder(context, Locale.getDefault());

        List<Address> addresses = null;
        // Look up the address of the current location
        try {
            // A coordinate of exactly 0.0 on either axis counts as unknown and gets the default
            // place name.
            if (locationItem.getLatitude() != 0.0 && locationItem.getLongitude() != 0.0) {
                addresses = geocoder.getFromLocation(locationItem.getLatitude(), locationItem.getLongitude(), 1);
                // A null or empty geocoder result throws here. The catch below then uses the
                // default name.
                placeName = addresses.get(0).getAddressLine(0);
            } else {
                placeName = context.getString(R.string.alert_place_name);
            }
        } catch (Exception e) {
            placeName = context.getString(R.string.alert_place_name);
            e.printStackTrace();
        }

        AlertConfig alert = new AlertConfig();

        alert.setPriority("0");
        // Creation time is stored as a Unix-seconds string.
        alert.setCreatedTime(ApiUtils.toUnixSeconds(Calendar.getInstance()) + "");
        alert.setStartPos(0);
        alert.setStartTime("00h00");
        alert.setEndTime("23h59");
        // Color.BLACK has red, green and blue all 0, so this yields "rgb(0, 0, 0)".
        alert.setColor("rgb(" + Color.red(Color.BLACK) + ", " + Color.green(Color.BLACK) + ", " + Color.blue(Color.BLACK) + ")");

        float distanceThreshold = 100;
        alert.setDistanceThreshold(distanceThreshold);
        alert.setAlertType("getCloseAway");
        alert.setAlertCode("getCloseAway");

        // A single {"lat","lon"} point at the card's location becomes the alert centre that bind()
        // reads back with getPoints().get(0).
        JSONArray geoPoints = geoPointsToJsonArray();
        alert.setPoints(geoPoints);

        alert.setTag("n");
        alert.setPlaceName(placeName);

        JSONArray devices = new JSONArray();
        // The id comes from locationItem's device, which bind() may have built from the last
        // reading's record.
        devices.put(locationItem.getDevice().getDeviceId());
        alert.setDevices(devices);

        // Each weekday key is set to "1". A JSONException is only logged, so the alert is saved
        // with whatever days were added.
        JSONObject alertDays = new JSONObject();
        try {
            alertDays.put("sun", "1");
            alertDays.put("mon", "1");
            alertDays.put("tue", "1");
            alertDays.put("wed", "1");
            alertDays.put("thu", "1");
            alertDays.put("fri", "1");
            alertDays.put("sat", "1");
        } catch (JSONException e) {
            Logger.error(this.getClass().getName(), "SpeedAlertScreen - saveAlert() - Error: " + e.getMessage());
        }

        alert.setDays(alertDays);

        alert.setTitle(placeName);

        AlertRepository alertRepository = AlertRepository.getInstance(context);
        Long addedAlert = alertRepository.save(alert, true);
        // The repository sync runs on a new thread so it stays off the caller's thread. The local
        // save above has already finished.
        new Thread(new Runnable() {
            public void run() {
                AlertRepository.getInstance(context).sync();
            }
        }).start();

        // Assigned so callers such as the monitor-place handler can read the new place name right
        // away.
        proximityAlert = alert;
        return addedAlert;
    }

    /**
     * Returns a one-element array with this location's lat and lon. If put() throws, the error is
     * logged and an empty array is returned.
     */
    private JSONArray geoPointsToJsonArray() {
        JSONArray jsonArray = new JSONArray();
        JSONObject jsonGeoPoint = new JSONObject();
        try {
            jsonGeoPoint.put("lat", locationItem.getLatitude());
            jsonGeoPoint.put("lon", locationItem.getLongitude());
            jsonArray.put(jsonGeoPoint);
        } catch (JSONException e) {
            Logger.error(context.getClass().getName(), "geoPointsToJSONArray() ERROR: " + e.getMessage());
        }
        return jsonArray;
    }

    /**
     * Static so checkinHandler can use it with only a Device and a Context. It fills
     * "|device_name|" in the message, is cancelable, and its single button just dismisses. It
     * returns the builder, so callers must call show().
     */
    public static AlertDialog.Builder createCheckinDialog(Device device, Context context) {
        String messageFormat = context.getString(R.string.dialog_checkin_message);
        String message = messageFormat.replace("|device_name|", device.getName());
        AlertDialog.Builder checkinDialog = new AlertDialog.Builder(context);
        checkinDialog.setTitle(R.string.dialog_checkin_title);
        checkinDialog.setMessage(message);
        checkinDialog.setCancelable(true);
        checkinDialog.setPositiveButton(R.string.dialog_checkin_button, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        return checkinDialog;
    }

}

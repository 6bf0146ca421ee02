/*
 * Builds each row of a family member list: a lite-mode map of the member's last reading, a
 * collapsible details panel, the name, the reading time and an avatar, plus history, check-in and
 * call actions. getView reads the member's reading from the ReadingService, wraps it in a
 * LocationDetailsPanel and adds a new SupportMapFragment to a row-specific container id;
 * LocationMapCallback places the marker once that map is ready. History and check-in taps show a
 * refusal dialog when a non-admin session acts on another device, then go to a MemberListener if
 * one is set, otherwise to Main or WhereIsMyFamilyFragment. Check-ins run through CheckinPoller
 * with the refresh callback, completion callback and handler held in fields filled by the setters,
 * so those setters need to run before a check-in tap.
 */
package com.fenrinia.gpstracking.adapters;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.brarinix.fenrinia.api.agenda.Device;
import com.brarinix.fenrinia.api.agenda.Reading;
import com.brarinix.fenrinia.api.locator.DeviceManager;
import com.brarinix.fenrinia.api.permissions.PermissionHelper;
import com.brarinix.fenrinia.api.preferences.SettingsStoreFactory;
import com.brarinix.fenrinia.api.readings.ReadingService;
import com.brarinix.fenrinia.api.readings.ReadingServiceFactory;
import com.fenrinia.gpstracking.CheckinPoller;
import com.fenrinia.gpstracking.R;
import com.fenrinia.gpstracking.general.AppUtils;
import com.fenrinia.gpstracking.general.DeviceAccountStatus;
import com.fenrinia.gpstracking.general.ZmApplication;
import com.fenrinia.gpstracking.views.DetailsViews;
import com.fenrinia.gpstracking.profile.LocationDetailsPanel;
import com.fenrinia.gpstracking.ui.Main;
import com.fenrinia.gpstracking.ui.MapSliderFragment;
import com.fenrinia.gpstracking.ui.WhereIsMyFamilyFragment;
import com.fenrinia.gpstracking.ui.analytics.AnalyticsTracker;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * The row id for each device comes from its index at construction time, held in positionMap, and
 * the adapter reports these ids as stable.
 */
public final class FamilyMemberAdapter extends ArrayAdapter<Device> {

   Context context;
   /**
    * The same list is handed to ArrayAdapter, so both index the same members.
    */
   List<Device> members;


   /**
    * Holds the number of the member whose call button was tapped last; callMember dials whatever
    * is stored here.
    */
   private String phoneNumber;

   /**
    * On tap paths with no listener set, this is cast to WhereIsMyFamilyFragment and the activity
    * to Main, so other hosts need to supply the listeners.
    */
   final Fragment fragment;
   final FragmentActivity activity;

   /**
    * The device of this phone, fetched once; comparing device ids against it tells own actions
    * from actions on other members.
    */
   Device currentUser;

    /**
     * If two entries are equal as keys, the later index overwrites the earlier one, so both rows
     * report the same id.
     */
    HashMap<Device, Integer> positionMap = new HashMap<Device, Integer>();

   Runnable refreshCallback;
   Runnable completionCallback;
   Handler handler;

   /**
    * Starts false and is set true by the first own check-in tap; this class never clears it
    * afterwards.
    */
   public boolean checkinRequested;

   ReadingService apiClient;

   final int limit = 10;
   DeviceAccountStatus userSession;

   public FamilyMemberAdapter(FragmentActivity activity, Fragment fragment, Context context, List<Device> members) {
      super(context, android.R.layout.simple_list_item_1, members);
      this.context = context;
      this.members = members;
      this.fragment = fragment;
      this.activity = activity;
      userSession = new DeviceAccountStatus(context);
      currentUser = DeviceManager.getInstance(context).getDevice();
      apiClient = ReadingServiceFactory.create(getContext());


      // Records each member's starting index, which getItemId returns later.
      for (int i = 0, it = members.size(); i < it; i++) {
         positionMap.put(members.get(i), i);
      }

      checkinRequested = false;
   }

   /**
    * One counter for the whole adapter, not one per row, so each bind takes a new id: the first
    * bind gets 10101011, the second 10101012, and so on.
    */
   int nextViewId = 1; //generate next number to find a unique view id

   @Override
   public View getView(final int position, View convertView, ViewGroup parent) {
    
      final Device member = members.get(position);
      final MemberViewHolder holder;

      // Only a freshly inflated row looks up its views and starts with the details panel hidden; a
      // recycled row reuses the holder from its tag.
      if (convertView == null) {
         LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
         convertView = inflater.inflate(R.layout.family_member_list_view, parent, false);

         holder = new MemberViewHolder();

         holder.avatarImage = (ImageView) convertView.findViewById(R.id.imgProfilePhoto);
         holder.mapContainer = (FrameLayout) convertView.findViewById(R.id.flMapContainer);
         holder.dateView = (TextView) convertView.findViewById(R.id.lastLocationFamilyMemberDate);
         holder.nameView = (TextView) convertView.findViewById(R.id.txtProfileName);
         holder.checkinButton = (Button) convertView.findViewById(R.id.btnAskCheckin);
         holder.detailsButton = (Button) convertView.findViewById(R.id.btnLocationDetails);
         holder.historyButton = (Button) convertView.findViewById(R.id.btnLocationHistory);
         holder.divider = convertView.findViewById(R.id.vScreenDivider);
         holder.avatarLetterView = (TextView) convertView.findViewById(R.id.tvAvatarLetter);

         holder.detailsPanel = (LinearLayout) convertView.findViewById(R.id.expandedLocationDetails);

         holder.detailsPanel.setVisibility(View.GONE);

         convertView.setTag(holder);
      } else {
         holder = (MemberViewHolder) convertView.getTag();
      }


      // A recycled row still holds the panel of its previous member, so it is removed first;
      // otherwise panels would stack inside detailsPanel.
      if (holder.panelView != null) {
         holder.detailsPanel.removeView(holder.panelView);
         holder.panelView = null;
      }

      // Any exception in the panel or map setup is only logged, and the name, date, avatar and
      // buttons below are still bound.
      try {
         // The cast requires the context to be an Activity; otherwise the exception goes to the
         // catch below and the row has no map or panel.
         Activity hostActivity = (Activity) context;


         Reading reading = apiClient.getReadingByKey(member.getDeviceId());

         LocationDetailsPanel panel = new LocationDetailsPanel(hostActivity, reading);

         panel.deactivate();
         panel.refresh();

          DetailsViews views = panel.getViews();
          // The list row hides the last-seen and owner rows of the panel.
          views.lastSeenRow.setVisibility(View.GONE);
          views.ownerRow.setVisibility(View.GONE);
          // The check-in row is made visible only for members whose id differs from the "deviceId"
          // stored in settings, meaning members other than this phone.
          if (!SettingsStoreFactory.create(context).getValue("deviceId").equals(member.getDeviceId()))
          {
              views.checkinRow.setVisibility(View.VISIBLE);
          }
          bindCallButton(panel,member);

         // unique id for the map container of this row
         holder.containerId = nextViewId + 10101010;
         nextViewId++;

         // The map fragment is added by container id, so the FrameLayout needs the new id before
         // the transaction below.
         holder.mapContainer.setId(holder.containerId);

         FragmentManager manager = activity.getSupportFragmentManager();

         // A stored mode of "satellite", in any letter case, gives a hybrid map; any other value,
         // or none, gives the normal map.
         String mapType = SettingsStoreFactory.create(context).getValue("uiMainMapMode");

         GoogleMapOptions options = new GoogleMapOptions();
         options.liteMode(true);

         if (mapType != null) {
            if (mapType.equalsIgnoreCase("satellite")) {
               options.mapType(GoogleMap.MAP_TYPE_HYBRID);
            } else {
               options.mapType(GoogleMap.MAP_TYPE_NORMAL);
            }
         } else {
            options.mapType(GoogleMap.MAP_TYPE_NORMAL);
         }

         // The fragment from this row's previous bind is removed before a new one is added to the
         // new container id.
         if (holder.mapFragment != null) {
            manager.beginTransaction().remove(holder.mapFragment).commitAllowingStateLoss();
         }

         holder.mapFragment = SupportMapFragment.newInstance(options);

         // commitAllowingStateLoss still commits after the activity has saved its state; the
         // fragment is attached asynchronously, after getView returns.
         manager.beginTransaction().add(holder.containerId, holder.mapFragment).commitAllowingStateLoss();

           // The marker and the details panel appear only when the reading has a location; without
           // one the row keeps an empty map and no panel.
           if (reading.getLocation() != null) {
              bindCallButton(panel,member);

            holder.mapFragment.getMapAsync(new LocationMapCallback(reading.getLocation().getLatitude(), reading.getLocation().getLongitude()));

            holder.panelView = panel.getView();
            holder.detailsPanel.addView(holder.panelView);
         }

      } catch (Exception e) {
         Log.e(this.getClass().getName(), "Error requesting checkin. ");
      }

      String name = member.getName();

      holder.nameView.setText(name);

      // The reading is fetched again outside the try, and its time in epoch seconds is formatted
      // as two-digit day, month and year followed by 24-hour hours and minutes in the default
      // locale.
      Reading reading = apiClient.getReadingByKey(member.getDeviceId());

      final SimpleDateFormat dateF = new SimpleDateFormat("dd/MM/yy | HH:mm", Locale.getDefault());
      String readableDate = dateF.format(AppUtils.epochSecondsToDate(reading.getTimestamp()));
      holder.dateView.setText(readableDate);

      Bitmap avatar = member.getRoundedAvatar(getContext());

      // A rounded avatar takes the place of the initial letter; without an avatar the first letter
      // of the name is shown instead.
      if (avatar != null) {
            holder.avatarImage.setVisibility(View.VISIBLE);
            if(holder.avatarLetterView != null)
            {
                holder.avatarLetterView.setVisibility(View.GONE);
            }
            holder.avatarImage.setImageBitmap(avatar);

      } else {

            String fullName = member.getName();
            // With no avatar and an empty name, the avatar is hidden and the initial is cleared.
            if (!TextUtils.isEmpty(fullName))
            {
                    // The initial is the first character of the name, so "Ana" shows "A".
                    String name2 = fullName.substring(0,1);

                    holder.avatarImage.setVisibility(View.GONE);
                    if(holder.avatarLetterView != null)
                    {
                        holder.avatarLetterView.setVisibility(View.VISIBLE);
                    }
                    if(holder.avatarLetterView != null)
                    {
                        holder.avatarLetterView.setText(name2);
                    }
            }
            else
            {
                    holder.avatarImage.setVisibility(View.GONE);
                    if(holder.avatarLetterView != null)
                    {
                        holder.avatarLetterView.setText("");
                    }
            }

      }


      // A non-admin session may open only its own history; an admin, or a tap on this phone's own
      // row, goes on to the history screen.
      holder.historyButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            if(!userSession.isAccountAdmin())
            {
                if(!currentUser.getDeviceId().equalsIgnoreCase(member.getDeviceId())) {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setMessage(context.getString(R.string.dev_cannot_check_loc_hist));
                    builder.setPositiveButton(context.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                    return;
                }
            }
             AnalyticsTracker.logEvent("clk", "slidingMenu_myLocationHistoryProfileScreen");
             // A listener set by the host takes precedence over opening MapSliderFragment in Main.
             if (memberClickListener != null) {
                 memberClickListener.onMember(member);
                 return;
             }
             ((Main) activity).setSelectedDevice(member);
             ((Main) activity).openFragment(new MapSliderFragment(),false );


         }
      });

      // Expanding measures the panel's natural height and animates its layout height from 0 up to
      // that height; collapsing animates from the current height down to 0 and hides the panel at
      // the end.
      holder.detailsButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {

            if (holder.detailsPanel.getVisibility() == View.GONE) {

               holder.detailsPanel.setVisibility(View.VISIBLE);
               holder.divider.setVisibility(View.VISIBLE);

               // UNSPECIFIED specs let the panel report its full content height, which becomes the
               // end value of the animation.
               final int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
               final int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

               holder.detailsPanel.measure(widthSpec, heightSpec);

               ValueAnimator mAnimator = ValueAnimator.ofInt(0, holder.detailsPanel.getMeasuredHeight());

               mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                  @Override
                  public void onAnimationUpdate(ValueAnimator valueAnimator) {
                     int val = (Integer) valueAnimator.getAnimatedValue();
                     ViewGroup.LayoutParams layoutParams = holder.detailsPanel.getLayoutParams();
                     layoutParams.height = val;
                     holder.detailsPanel.setLayoutParams(layoutParams);
                  }
               });

               mAnimator.start();
            } else {

               // The collapse starts from the height on screen, so a panel that is still expanding
               // shrinks from wherever it is.
               int finalHeight = holder.detailsPanel.getHeight();

               ValueAnimator mAnimator = ValueAnimator.ofInt(finalHeight, 0);
               mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                  @Override
                  public void onAnimationUpdate(ValueAnimator valueAnimator) {
                     int val = (Integer) valueAnimator.getAnimatedValue();
                     ViewGroup.LayoutParams layoutParams = holder.detailsPanel.getLayoutParams();
                     layoutParams.height = val;
                     holder.detailsPanel.setLayoutParams(layoutParams);
                  }
               });

               mAnimator.addListener(new Animator.AnimatorListener() {
                  @Override
                  public void onAnimationStart(Animator animation) {

                  }

                  @Override
                  public void onAnimationRepeat(Animator animation) {
                  }

                  @Override
                  public void onAnimationEnd(Animator animation) {
                     // Hiding only when the animation ends lets the shrink play out; the layout
                     // height stays 0 until the next expand animates it again.
                     holder.detailsPanel.setVisibility(View.GONE);
                     holder.divider.setVisibility(View.GONE);
                  }

                  @Override
                  public void onAnimationCancel(Animator animation) {
                  }
               });
               mAnimator.start();
            }
         }
      });

      // Analytics are logged before the permission check, so refused taps are counted too.
      holder.checkinButton.setOnClickListener(new View.OnClickListener() {

         @Override
         public void onClick(View v) {
             if(currentUser.getDeviceId().equalsIgnoreCase(member.getDeviceId())) {
                 AnalyticsTracker.logEvent("clk", "whereIsMyFamily_ownCheckin_");
             }
             else {
                 AnalyticsTracker.logEvent("clk", "whereIsMyFamily_otherCheckin_");
             }


            // A non-admin session may check in only its own device; for any other member it shows
            // a title-less refusal dialog and stops.
            if(!userSession.isAccountAdmin())
            {
                if(!currentUser.getDeviceId().equalsIgnoreCase(member.getDeviceId())) {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setMessage(context.getString(R.string.dev_cannot_check_in));
                    builder.setPositiveButton(context.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            dialog.dismiss();
                        }
                    });
                    Dialog dlg = builder.create();

                    dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dlg.show();
                    return;
                }
            }
             // A host listener replaces the WhereIsMyFamilyFragment path entirely, including the
             // CheckinPoller call.
             if (checkinClickListener != null) {
                 checkinClickListener.onMember(member);
                 return;
             }
             ((WhereIsMyFamilyFragment) fragment).refreshFamily();
             // Only a check-in of this phone's own device sets checkinRequested.
             if (currentUser.getDeviceId().equalsIgnoreCase(member.getDeviceId())) {
                 if (!checkinRequested) {
                     checkinRequested = true;
                 }
             }

               ((WhereIsMyFamilyFragment) fragment).onSecondaryAction();

             // The poller receives the fields set through setRefreshCallback,
             // setCompletionCallback and setHandler, and timeoutRunnable for the case where no
             // answer arrives.
             CheckinPoller.startCheckin(member, refreshCallback, completionCallback, timeoutRunnable, handler, activity);



         }
      });

       // When this phone's device is neither admin nor parent, the history and check-in buttons
       // are hidden on every row.
       if (!currentUser.isAdminOrParent()) {
           holder.historyButton.setVisibility(View.GONE);
           holder.checkinButton.setVisibility(View.GONE);
       }

      return convertView;
   }

    /**
     * The listener copies the member's number into phoneNumber and then dials it; a null number
     * ends the tap without a call.
     */
    private void bindCallButton(LocationDetailsPanel panel, Device member) {
        final Device m = member;
        panel.setCallClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AnalyticsTracker.logEvent("clk", "profile_callBtn");
                phoneNumber = m.getPhoneNumber();

                if (phoneNumber == null)
                    return;

                callMember();
            }

        });
    }

   /**
    * The id is the construction-time index from positionMap, not the current position, which suits
    * the stable ids declared in hasStableIds.
    */
   @Override
   public long getItemId(int position) {
      Device device = getItem(position);
      return positionMap.get(device);
   }

   /**
    * One holder per inflated row; mapFragment and panelView record what the last bind added, so
    * the next bind can remove them.
    */
   final class MemberViewHolder {
      FrameLayout mapContainer;
      SupportMapFragment mapFragment;
      ImageView avatarImage;
      TextView dateView;
      TextView nameView;
      TextView avatarLetterView;
      Button detailsButton;
      Button historyButton;
      Button checkinButton;

      LinearLayout detailsPanel;

      View panelView;

      /**
       * The id currently assigned to mapContainer, used as the target of the fragment add.
       */
      int containerId;

      View divider;
   }
   
   /**
    * On timeout it shows a long toast through the application context and then calls
    * onPrimaryAction of the host fragment on the UI thread.
    */
   Runnable timeoutRunnable = new Runnable() {
       public void run() {
           Toast.makeText(ZmApplication.appContext, activity.getResources().getString(R.string.own_checkin_timeout), Toast.LENGTH_LONG).show();
           activity.runOnUiThread(new Runnable() {
               public void run() {
                   ((WhereIsMyFamilyFragment) fragment).onPrimaryAction();
               }
           });
       }
   };

   /**
    * Holds one coordinate pair and draws it when the map becomes ready; getView creates a new
    * instance for each bind that has a location.
    */
   public class LocationMapCallback implements OnMapReadyCallback {

      Double latitude;
      Double longitude;

      public LocationMapCallback(Double latitude, Double longitude) {
         this.latitude = latitude;
         this.longitude = longitude;
      }

      @Override
      public void onMapReady(GoogleMap map) {
         map.getUiSettings().setMapToolbarEnabled(false);
         // Clearing first removes any marker already on this map before the new one is placed.
         map.clear();

         // 15 dp of top padding moves the map's visible centre, and so the marker, slightly down.
         int padding = AppUtils.dpToPx(15, context);

         map.setPadding(0, padding, 0, 0);

         LatLng latLng = new LatLng(latitude, longitude);
         MarkerOptions markerOptions = new MarkerOptions().position(latLng).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_place_base_color_48dp));
         map.addMarker(markerOptions);

         // The camera jumps to the point at once and then animates the zoom to level 16.
         map.moveCamera(CameraUpdateFactory.newLatLng(latLng));
         map.animateCamera(CameraUpdateFactory.zoomTo(16f));

         // An empty click listener takes over map taps, so a tap on the row's map does nothing.
         map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng point) {
               // map clicks are ignored
            }
         });
      }
   }

   @Override
   public boolean hasStableIds() {
      return true;
   }

   /**
    * Passed to CheckinPoller on each check-in tap that reaches the poller.
    */
   public void setRefreshCallback(Runnable runnable) {
      refreshCallback = runnable;
   }

   public void setCompletionCallback(Runnable runnable) {
      completionCallback = runnable;
   }

   public void setHandler(Handler handler) {
      this.handler = handler;
   }

   /** A tap on a member's history or check-in button, for a host other than Main's WhereIsMyFamilyFragment. */
   public interface MemberListener {
      void onMember(Device member);
   }

   /**
    * When set, replaces the default history action, which opens MapSliderFragment.
    */
   MemberListener memberClickListener;
   /**
    * When set, replaces the whole default check-in action, including the poll.
    */
   MemberListener checkinClickListener;

   public void setMemberClickListener(MemberListener listener) {
      memberClickListener = listener;
   }

   public void setCheckinClickListener(MemberListener listener) {
      checkinClickListener = listener;
   }

    /**
     * With CALL_PHONE granted, the call to phoneNumber starts at once; otherwise only the
     * permission request is made, and the call itself is not started on this path.
     */
    public void callMember() {
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + this.phoneNumber));
        if (PermissionHelper.hasPermission(activity, android.Manifest.permission.CALL_PHONE)) {
            context.startActivity(intent);
        } else {
            PermissionHelper.requestPermissions(activity, new String[]{android.Manifest.permission.CALL_PHONE});
        }
    }

}

package com.fenrinia.gpstracking.views;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The child views of a location details panel (profile.LocationDetailsPanel), looked up once
 * from the location_details layout; FamilyMemberAdapter shows and hides its rows.
 */
public final class DetailsViews {

    public ImageView signalImage;
    public ImageView batteryImage;
    public ImageView speedImage;
    public ImageView accuracyImage;
    public ImageView userActivityImage;
    public ImageView wifiImage;
    public ImageView latImage;
    public ImageView lonImage;
    public ImageView addressImage;
    public ImageView messageIcon;
    public ImageView callIcon;

    public TextView lonLabel;
    public TextView latLabel;
    public TextView signalText;
    public TextView batteryText;
    public TextView speedText;
    public TextView accuracyText;
    public TextView userActivityText;
    public TextView wifiText;
    public TextView latitudeText;
    public TextView longitudeText;
    public TextView addressText;
    public TextView addressLabel;

    public LinearLayout actionButtons;
    public LinearLayout sendMessageButton;
    public LinearLayout callButton;
    public LinearLayout addressRow;
    public LinearLayout fifthRow;
    public LinearLayout fourthRow;

    public View lastSeenRow;
    public View ownerRow;
    public View checkinRow;
}

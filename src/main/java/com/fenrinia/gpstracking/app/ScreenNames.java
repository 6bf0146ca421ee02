/*
 * Builds, once at class load, one static lookup table between activity and fragment class names
 * and short screen labels, plus a few plain request or view keys. The static block puts each
 * forward pair, then copies every pair back in reverse through a temporary map, so one table
 * answers both ways: get(SignIn.class.getName()) gives "SignIn" and get("SignIn") gives the class
 * name. ZmFragment reads it to turn intent extra keys into labels before asking its ad manager
 * about excluded referrers.
 */
package com.fenrinia.gpstracking.app;

import com.fenrinia.gpstracking.ui.AddAlertInfo;
import com.fenrinia.gpstracking.ui.AddContactScreen;
import com.fenrinia.gpstracking.ui.AddDevice;
import com.fenrinia.gpstracking.ui.BringYourFamily;
import com.fenrinia.gpstracking.ui.AddProximityAlert;
import com.fenrinia.gpstracking.ui.AgendaActivity;
import com.fenrinia.gpstracking.ui.AgendaFragment;
import com.fenrinia.gpstracking.ui.AlertsSetup;
import com.fenrinia.gpstracking.ui.CallsHistory;
import com.fenrinia.gpstracking.ui.ContactsScreen;
import com.fenrinia.gpstracking.ui.CountryPickerActivity;
import com.fenrinia.gpstracking.ui.Debug;
import com.fenrinia.gpstracking.ui.DebugLocation;
import com.fenrinia.gpstracking.ui.DeviceSetup;
import com.fenrinia.gpstracking.ui.EditAgendaFragment;
import com.fenrinia.gpstracking.ui.FamilyPermissionFragment;
import com.fenrinia.gpstracking.ui.ForgotPassword;
import com.fenrinia.gpstracking.ui.HistoryFragment;
import com.fenrinia.gpstracking.ui.InviteFragment;
import com.fenrinia.gpstracking.ui.InviteFragment2;
import com.fenrinia.gpstracking.ui.InviteParentFragment;
import com.fenrinia.gpstracking.ui.LayoutFragment;
import com.fenrinia.gpstracking.ui.LoginMethodActivity;
import com.fenrinia.gpstracking.ui.Main;
import com.fenrinia.gpstracking.ui.MapSliderFragment;
import com.fenrinia.gpstracking.ui.MapSliderOptimized;
import com.fenrinia.gpstracking.ui.MapTimelineFragment;
import com.fenrinia.gpstracking.ui.NewAppointmentActivity;
import com.fenrinia.gpstracking.ui.NewUpgradeScreenActivity;
import com.fenrinia.gpstracking.ui.NoteDetailsActivity;
import com.fenrinia.gpstracking.ui.NotesFragment;
import com.fenrinia.gpstracking.ui.NotesListFragment;
import com.fenrinia.gpstracking.ui.NewMessagesFragment;
import com.fenrinia.gpstracking.ui.PasswordScreen;
import com.fenrinia.gpstracking.ui.PhoneInputActivity;
import com.fenrinia.gpstracking.ui.ProfileScreen;
import com.fenrinia.gpstracking.ui.ProximityAlertsFragment;
import com.fenrinia.gpstracking.ui.SmsLoginActivity;
import com.fenrinia.gpstracking.ui.LoginMethodActivity;
import com.fenrinia.gpstracking.ui.SelectSign;
import com.fenrinia.gpstracking.ui.SignIn;
import com.fenrinia.gpstracking.ui.SignUp;
import com.fenrinia.gpstracking.ui.SpeedAlertScreen;
import com.fenrinia.gpstracking.ui.SplashScreen;
import com.fenrinia.gpstracking.ui.SplashTermsActivity;
import com.fenrinia.gpstracking.ui.SupportFaq;
import com.fenrinia.gpstracking.ui.SupportMessageActivity;
import com.fenrinia.gpstracking.ui.ViewEventActivity;
import com.fenrinia.gpstracking.ui.WebViewActivity;
import com.fenrinia.gpstracking.ui.WelcomeActivity;
import com.fenrinia.gpstracking.ui.WhereIsMyFamilyFragment;
import com.fenrinia.gpstracking.ui.ZmDialogActivity;
import com.fenrinia.gpstracking.ui.payment.ThanksScreen;
import com.fenrinia.gpstracking.ui.payment.ZmBasePaymentScreen;
import com.fenrinia.gpstracking.ui.widgets.WidgetDialogPanic;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public final class ScreenNames {
    /**
     * Public, non-final and mutable, so any code can add, remove or replace entries after the
     * static block; it holds forward and reverse pairs together, and labels shared by two keys
     * resolve backward to only one of them.
     */
    public static HashMap<String, String> screenNames = new HashMap<>();

    /**
     * Same map object as screenNames, not a copy; final fixes only the reference, so changes
     * through either name show in both, but reassigning screenNames later would leave this
     * pointing at the old map.
     */
    public static final HashMap<String, String> NAMES = screenNames;

    static {
        // Keys are Class.getName() values and include the package, so
        // "com.fenrinia.gpstracking.ui.AgendaFragment" maps to "Agenda".
        screenNames.put(AgendaFragment.class.getName(), "Agenda");
        screenNames.put(EditAgendaFragment.class.getName(), "AgendaEdit");
        screenNames.put(FamilyPermissionFragment.class.getName(), "FamilyPermission");
        screenNames.put(HistoryFragment.class.getName(), "History");
        screenNames.put(InviteFragment.class.getName(), "Invite");
        // InviteFragment2 and InviteParentFragment share the label InviteParent, so after the
        // reverse pass get("InviteParent") returns only one of the two class names, whichever the
        // HashMap iteration visits last, and that order is not defined.
        screenNames.put(InviteFragment2.class.getName(), "InviteParent");
        screenNames.put(InviteParentFragment.class.getName(), "InviteParent");
        screenNames.put(MapSliderFragment.class.getName(), "MapLocationHistory");
        screenNames.put(MapSliderOptimized.class.getName(), "MapSliderOptimized");
        // homeCards is also put below as a plain key mapping to itself, so after the reverse pass
        // get("homeCards") returns either "homeCards" or this class name, depending on iteration
        // order.
        screenNames.put(MapTimelineFragment.class.getName(), "homeCards");
        screenNames.put(NewMessagesFragment.class.getName(), "Messenger");
        screenNames.put(NotesListFragment.class.getName(), "NotesList");
        screenNames.put(NotesFragment.class.getName(), "Notes");
        screenNames.put(ProfileScreen.class.getName(), "Profile");
        screenNames.put(ProximityAlertsFragment.class.getName(), "Proximity");
        screenNames.put(SpeedAlertScreen.class.getName(), "Speed");
        screenNames.put(LayoutFragment.class.getName(), "WelcomeFragment");
        screenNames.put(WhereIsMyFamilyFragment.class.getName(), "WhereIsMyFamily");

        screenNames.put(Main.class.getName(), "Main");

        screenNames.put(AddDevice.class.getName(), "AddDevice");
        screenNames.put(AlertsSetup.class.getName(), "AlertsSetup");
        screenNames.put(DebugLocation.class.getName(), "DebugLocation");
        screenNames.put(DeviceSetup.class.getName(), "DeviceSetup");
        screenNames.put(ForgotPassword.class.getName(), "ForgotPassword");
        screenNames.put(PasswordScreen.class.getName(), "PasswordScreen");
        screenNames.put(SplashScreen.class.getName(), "SplashScreen");
        screenNames.put(WebViewActivity.class.getName(), "WebViewActivity");
        screenNames.put(ZmDialogActivity.class.getName(), "ZmDialogActivity");
        screenNames.put(ThanksScreen.class.getName(), "ThanksScreen");
        screenNames.put(ZmBasePaymentScreen.class.getName(), "ZmBasePaymentScreen");
        screenNames.put(WidgetDialogPanic.class.getName(), "WidgetDialogPanic");
        screenNames.put(WelcomeActivity.class.getName(), "WelcomeActivity");
        screenNames.put(SplashTermsActivity.class.getName(), "SplashTermsActivity");
        screenNames.put(AddAlertInfo.class.getName(), "AddAlertInfo");
        screenNames.put(AddContactScreen.class.getName(), "AddContactScreen");
        screenNames.put(AddProximityAlert.class.getName(), "AddProximityAlert");
        screenNames.put(AgendaActivity.class.getName(), "AgendaActivity");
        screenNames.put(CallsHistory.class.getName(), "CallsHistory");
        screenNames.put(ContactsScreen.class.getName(), "ContactsScreen");
        screenNames.put(CountryPickerActivity.class.getName(), "CountryPickerActivity");
        screenNames.put(Debug.class.getName(), "Debug");
        screenNames.put(NewAppointmentActivity.class.getName(), "NewAppointmentActivity");
        screenNames.put(NoteDetailsActivity.class.getName(), "NoteDetailsActivity");
        screenNames.put(PhoneInputActivity.class.getName(), "PhoneInputActivity");
        screenNames.put(SmsLoginActivity.class.getName(), "SmsLoginActivity");
        screenNames.put(LoginMethodActivity.class.getName(), "LoginMethodActivity");
        screenNames.put(SelectSign.class.getName(), "SelectSign");
        screenNames.put(SignIn.class.getName(), "SignIn");
        screenNames.put(SignUp.class.getName(), "SignUp");
        screenNames.put(BringYourFamily.class.getName(), "BringYourFamily");
        screenNames.put(SupportFaq.class.getName(), "SupportFaq");
        screenNames.put(ViewEventActivity.class.getName(), "ViewEventActivity");

        screenNames.put(SupportMessageActivity.class.getName(), "SupportMessageActivity");
        screenNames.put(NewUpgradeScreenActivity.class.getName(), "NewUpgradeScreenActivity");
        // Same key and value as the earlier LoginMethodActivity put, so this leaves the map
        // unchanged.
        screenNames.put(LoginMethodActivity.class.getName(), "LoginMethodActivity");

        // These keys are plain strings, not class names; the reverse pass also makes realTime map
        // back to requestedRealTime and checkIn to requestedCheckIn.
        screenNames.put("requestedRealTime", "realTime");
        screenNames.put("requestedCheckIn", "checkIn");
        screenNames.put("homeCards", "homeCards");

        // Each of these maps to itself, so its reverse pair is identical and adds nothing.
        screenNames.put("familyPermissionsCards", "familyPermissionsCards");
        screenNames.put("sidebarMenu", "sidebarMenu");

        screenNames.put("llOpenCalendarPicker", "openCalendarPicker");
        screenNames.put("fabAddAlert", "buttonAddAlert");

        // Also add every mapping in the reverse direction (value -> key)
        Map<String, String> temp = new HashMap<>();
        // Reverse pairs are gathered in temp first because putting into screenNames while
        // iterating its own entry set would throw ConcurrentModificationException.
        Set<Map.Entry<String, String>> screenNamesSet = screenNames.entrySet();
        for (Map.Entry screenItem : screenNamesSet) {
            // A later value overwrites an earlier one in temp, which is where labels used for two
            // keys lose one of them.
            temp.put((String)screenItem.getValue(), (String)screenItem.getKey());
        }
        Set<Map.Entry<String, String>> tempSet = temp.entrySet();
        for (Map.Entry tempItem : tempSet) {
            // Putting back can replace a forward pair whose key is also a label; of these only
            // homeCards can change value, since familyPermissionsCards and sidebarMenu map to
            // themselves.
            screenNames.put((String)tempItem.getKey(), (String)tempItem.getValue());
        }
    }
}

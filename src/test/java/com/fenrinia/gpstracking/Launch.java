package com.fenrinia.gpstracking;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.brarinix.fenrinia.api.preferences.SettingsStore;
import com.brarinix.fenrinia.api.preferences.SettingsStoreFactory;
import com.brarinix.fenrinia.api.sync.ServerStandIn;
import com.brarinix.fenrinia.api.sync.StringKeys;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.concurrent.TimeUnit;

/**
 * The host's part of starting the program (README, "Starting the program"): with the server
 * stand-in running, launches the manifest's launcher activity as Android does, follows the screens
 * it hands over to, and prints what the shown screen holds. It only prints, and always passes.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void launch() throws Exception {
        ServerStandIn server = new ServerStandIn(new File("target/family-server.log"));
        try {
            Context context = RuntimeEnvironment.getApplication();
            useServer(context, server.base);
            System.out.println("Server stand-in at " + server.base);

            Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            Activity shown = null;
            for (int hop = 0; intent != null && hop < 5; hop++) {
                System.out.println("Starting " + intent.getComponent().getClassName());
                Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                shown = Robolectric.buildActivity(type, intent).setup().get();
                shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
                intent = shadowOf(shown).getNextStartedActivity();
            }
            System.out.println("Screen " + shown.getClass().getName() + " \"" + shown.getTitle() + "\":");
            print(shown.getWindow().getDecorView(), "  ");
        } catch (Throwable failure) {
            failure.printStackTrace(System.out);
        } finally {
            server.process.destroy();
        }
    }

    /** Points the app's address settings at the server stand-in at base (README, "The server stand-in"). */
    public static void useServer(Context context, String base) {
        SettingsStore settings = SettingsStoreFactory.create(context);
        settings.setValue(StringKeys.BASE_URL_SETTING, base);
        settings.setValue("phoneValidatorURL", base + "/attendants/phoneValidator.php");
        settings.setValue("phoneInviteURL", base + "/attendants/addPhoneInvite.php");
        settings.setValue("geocodeURL", base + "/api/geocode");
        settings.setValue("supportQuestionsURL", base + "/api/faq");
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String state = view instanceof CompoundButton ? (((CompoundButton) view).isChecked() ? " [x]" : " [ ]") : "";
            String kind = view.isClickable() || view instanceof CompoundButton ? view.getClass().getSimpleName() + state + ": " : "";
            if (kind.length() > 0 || text.getText().length() > 0) {
                System.out.println(indent + kind + text.getText() + (view.isEnabled() ? "" : " (disabled)"));
            }
        } else if (view.isClickable() && !(view instanceof ViewGroup && ((ViewGroup) view).getChildCount() > 0)) {
            System.out.println(indent + view.getClass().getSimpleName() + (view.getContentDescription() != null ? ": " + view.getContentDescription() : ""));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}

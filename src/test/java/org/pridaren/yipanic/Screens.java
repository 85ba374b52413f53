package org.pridaren.yipanic;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.widget.EditText;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Drives the screens as a person would, and reads what they show. */
final class Screens {
    /**
     * Snackbars show and hide at once, as with a screen reader on. Material holds a snackbar that
     * waits behind another only weakly, so a garbage collection during the other's exit animation
     * would lose it.
     */
    static void withoutAnimations() {
        AccessibilityServiceInfo reader = new AccessibilityServiceInfo();
        reader.feedbackType = AccessibilityServiceInfo.FEEDBACK_SPOKEN;
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(AccessibilityManager.class))
                .setEnabledAccessibilityServiceList(Collections.singletonList(reader));
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /** Runs the main looper, where Volley and Snackbar deliver, until the text shows. */
    static void assertShows(Activity activity, String text) throws InterruptedException {
        List<View> found = new ArrayList<>();
        for (int i = 0; i < 250 && found.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            found = viewsWithText(activity, text);
            if (found.isEmpty()) {
                Thread.sleep(20);
            }
        }
        assertFalse("\"" + text + "\" not shown", found.isEmpty());
    }

    static List<View> viewsWithText(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found;
    }

    static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Whether a new PasscodeActivity goes straight on to CommandActivity, as with no passcode stored. */
    static boolean passcodeSkipped() {
        Robolectric.buildActivity(PasscodeActivity.class).setup();
        Intent next = nextStarted();
        while (nextStarted() != null) {
            // PasscodeActivity starts it again in onResume
        }
        return next != null && next.getComponent().getClassName().equals(CommandActivity.class.getName());
    }

    static SettingsActivity settings() {
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    static void savePasscode(String passcode) {
        SettingsActivity settings = settings();
        type(settings, R.id.pwSetPasscode, passcode);
        type(settings, R.id.pwSetPasscodeConfirm, passcode);
        settings.savePasscode(settings.findViewById(R.id.pwSetPasscode));
    }

    static SettingsActivity saveServer(String server, String key, String secret) {
        SettingsActivity settings = settings();
        type(settings, R.id.textServer, server);
        type(settings, R.id.pwKey, key);
        type(settings, R.id.pwSecret, secret);
        settings.saveServerSettings(settings.findViewById(R.id.textServer));
        return settings;
    }
}

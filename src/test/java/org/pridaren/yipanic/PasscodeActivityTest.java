/*
 * Robolectric tests of PasscodeActivity. They check that the launcher opens the passcode screen,
 * which goes straight on to CommandActivity when no passcode is stored. They also check that Enter
 * lets the user through only with the stored passcode, that a broken encrypted store keeps the
 * commands closed, and that the Yip button plays one of four sounds. Started activities are read
 * from Robolectric's queue through Screens.nextStarted.
 */
package org.pridaren.yipanic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.pridaren.yipanic.Screens.nextStarted;
import static org.pridaren.yipanic.Screens.savePasscode;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

import standin.AndroidKeyStoreStandIn;

@RunWith(RobolectricTestRunner.class)
public class PasscodeActivityTest {
    @Before
    public void keyStore() {
        AndroidKeyStoreStandIn.register();
        Screens.withoutAnimations();
    }

    @Test
    public void launcherGoesStraightOnToCommandsWithoutPasscode() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Resolves the launcher from the manifest's launch intent instead of naming
        // PasscodeActivity, so the manifest entry is tested too.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity start = Robolectric.buildActivity(launcher, launch).setup().get();

        assertNotNull(start.findViewById(R.id.pwPasscodeInput));
        assertEquals(CommandActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void enterOpensCommandsOnlyWithTheStoredPasscode() {
        savePasscode("1234");
        PasscodeActivity activity = Robolectric.buildActivity(PasscodeActivity.class).setup().get();
        EditText input = activity.findViewById(R.id.pwPasscodeInput);
        // With a passcode stored, opening the screen starts nothing.
        assertNull(nextStarted());

        input.setText("4321");
        pressEnter(activity);
        // A wrong entry is cleared from the field and marked with an error.
        assertEquals("", input.getText().toString());
        assertEquals("Passcode wrong.", input.getError().toString());
        assertNull(nextStarted());

        input.setText("1234");
        pressEnter(activity);
        assertEquals("", input.getText().toString());
        assertEquals(CommandActivity.class.getName(), nextStarted().getComponent().getClassName());

        // a store that fails to open keeps the commands closed
        RuntimeEnvironment.getApplication().getSharedPreferences("Yipanic", Context.MODE_PRIVATE).edit()
                .putString("__androidx_security_crypto_encrypted_prefs_key_keyset__", "00").commit();
        // The keyset entry in the "Yipanic" preferences file was overwritten, so the encrypted
        // store cannot open. The screen then finishes without starting CommandActivity, rather
        // than treating this as no passcode stored.
        activity = Robolectric.buildActivity(PasscodeActivity.class).setup().get();
        assertNull(nextStarted());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void yipPlaysOneOfTheFourSounds() {
        Context app = RuntimeEnvironment.getApplication();
        List<DataSource> yips = new ArrayList<>();
        for (int res : new int[] {R.raw.yip1, R.raw.yip2, R.raw.yip3, R.raw.yip4}) {
            DataSource yip = DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + res);
            // Registers each raw sound as a source the shadow player knows, 150 ms long with no
            // preparation delay.
            ShadowMediaPlayer.addMediaInfo(yip, new ShadowMediaPlayer.MediaInfo(150, 0));
            yips.add(yip);
        }
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Collects the shadow of every player created, so the test can check that one click makes
        // exactly one player.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        PasscodeActivity activity = Robolectric.buildActivity(PasscodeActivity.class).setup().get();

        // Finds the button by its visible text.
        Screens.viewsWithText(activity, "Yip!").get(0).performClick();

        assertEquals(1, players.size());
        assertTrue(yips.contains(players.get(0).getDataSource()));
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
    }

    /**
     * Sends both key down and key up, so the test holds whichever of the two the activity reacts
     * to.
     */
    private static void pressEnter(Activity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
    }
}

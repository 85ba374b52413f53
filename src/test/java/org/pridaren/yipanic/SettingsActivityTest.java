/*
 * Robolectric tests of SettingsActivity, driven through the Screens helpers. Server settings are
 * stored, and a later save with empty key and secret fields keeps the stored ones, which a lock
 * command sent to a local CommandServer then proves. A passcode is saved only when it is long
 * enough and confirmed, and deleted only when the stored one is typed. passcodeSkipped shows
 * whether a passcode is currently stored.
 */
package org.pridaren.yipanic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.pridaren.yipanic.Screens.assertShows;
import static org.pridaren.yipanic.Screens.nextStarted;
import static org.pridaren.yipanic.Screens.passcodeSkipped;
import static org.pridaren.yipanic.Screens.savePasscode;
import static org.pridaren.yipanic.Screens.settings;
import static org.pridaren.yipanic.Screens.type;

import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import standin.AndroidKeyStoreStandIn;
import standin.CommandServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    @Before
    public void keyStore() {
        AndroidKeyStoreStandIn.register();
        Screens.withoutAnimations();
    }

    @Test
    public void serverSettingsAreStoredAndEmptyKeyAndSecretKeepTheirs() throws Exception {
        // Only the lock command is set, which is the one this test sends.
        CommandServer server = new CommandServer(0, "key", "secret", "lock");
        try {
            // saveServer returns the settings screen it used, which is where the confirmation
            // shows.
            assertShows(Screens.saveServer(server.url(), "key", "secret"), "Server settings saved! <3");
            SettingsActivity again = settings();
            // A fresh screen shows the stored server address.
            assertEquals(server.url(), ((EditText) again.findViewById(R.id.textServer)).getText().toString());

            // Saves from a fresh screen whose key and secret fields were never typed into. The
            // lock still reaching the server with access shows that the stored key and secret were
            // kept.
            again.saveServerSettings(again.findViewById(R.id.textServer));
            CommandActivity commands = Robolectric.buildActivity(CommandActivity.class).setup().get();
            commands.sendLockCmd(commands.findViewById(R.id.btnLock));
            assertShows(commands, "Sent. :)");
        } finally {
            server.stop();
        }
    }

    @Test
    public void passcodeIsStoredOnlyWhenLongEnoughAndConfirmed() throws Exception {
        SettingsActivity settings = settings();
        EditText passcode = settings.findViewById(R.id.pwSetPasscode);
        EditText confirm = settings.findViewById(R.id.pwSetPasscodeConfirm);
        // Each row holds the passcode, the confirmation and the error both fields must show.
        String[][] refused = {
                {"", "1234", "Passcode is empty. >;("},
                {"123", "123", "Passcode needs to have at least 4 digits."},
                {"1234", "1235", "Passcode didn't match. ;("}};
        for (String[] attempt : refused) {
            passcode.setText(attempt[0]);
            confirm.setText(attempt[1]);
            settings.savePasscode(passcode);
            assertEquals(attempt[2], passcode.getError().toString());
            assertEquals(attempt[2], confirm.getError().toString());
            // Every refusal also shows the failure message on screen.
            assertShows(settings, "Couldn't save! :'(");
        }
        // None of the refused attempts stored a passcode.
        assertTrue(passcodeSkipped());

        passcode.setText("1234");
        confirm.setText("1234");
        settings.savePasscode(passcode);
        assertShows(settings, "Passcode saved! <3");
        // Joining the two fields checks in one assertion that both were cleared after saving.
        assertEquals("", passcode.getText().toString() + confirm.getText());
        assertFalse(passcodeSkipped());
    }

    @Test
    public void passcodeIsDeletedOnlyWithTheStoredOne() throws Exception {
        savePasscode("1234");
        SettingsActivity settings = settings();
        type(settings, R.id.pwSetPasscode, "0000");
        // Deletion compares the typed passcode with the stored one, so "0000" is refused and the
        // passcode stays.
        settings.deletePasscode(settings.findViewById(R.id.pwSetPasscode));
        assertEquals("Wrong passcode.", ((EditText) settings.findViewById(R.id.pwSetPasscode)).getError().toString());
        assertFalse(passcodeSkipped());

        type(settings, R.id.pwSetPasscode, "1234");
        settings.deletePasscode(settings.findViewById(R.id.pwSetPasscode));
        assertShows(settings, "Passcode deleted! D:");
        // After deletion a new passcode screen goes straight on to the commands again.
        assertTrue(passcodeSkipped());
    }

    @Test
    public void settingsOpenFromCommandsAndGoBackUp() {
        ActivityController<CommandActivity> commands = Robolectric.buildActivity(CommandActivity.class).setup();
        Screens.click(commands.get(), R.id.btnSettings);
        assertEquals(SettingsActivity.class.getName(), nextStarted().getComponent().getClassName());
        // Once paused after opening settings, the command screen is finishing and does not stay
        // behind it.
        commands.pause();
        assertTrue(commands.get().isFinishing());

        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        // Both screens handle the home menu item and report it as handled.
        assertTrue(settings.get().onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertTrue(Robolectric.buildActivity(CommandActivity.class).setup().get()
                .onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        settings.pause();
        assertTrue(settings.get().isFinishing());
    }
}

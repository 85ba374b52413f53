/*
 * Robolectric tests of CommandActivity. They check that each guarded button unlocks only while all
 * its switches are on, and that everything resets after ten seconds. They also check that each
 * button sends its command to a local CommandServer and that the reply shows as text on screen.
 * The Before method registers the in-memory key store before the activity is built.
 */
package org.pridaren.yipanic;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.pridaren.yipanic.Screens.assertShows;
import static org.pridaren.yipanic.Screens.click;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.Switch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import standin.AndroidKeyStoreStandIn;
import standin.CommandServer;

@RunWith(RobolectricTestRunner.class)
public class CommandActivityTest {
    /**
     * Each row starts with a guarded button, followed by the switches that must all be on to
     * enable it; the tests rely on index 0 being the button.
     */
    private static final int[][] GUARDS = {
            {R.id.btnShutdown, R.id.swSecShutdown1, R.id.swSecShutdown2},
            {R.id.btnPanic, R.id.swSecPanic1, R.id.swSecPanic2, R.id.swSecPanic3},
            {R.id.btnInfraShutdown, R.id.swSecInfraShutdown1, R.id.swSecInfraShutdown2},
            {R.id.btnInfraPanic, R.id.swSecInfraPanic1, R.id.swSecInfraPanic2, R.id.swSecInfraPanic3}};

    private CommandActivity activity;

    @Before
    public void start() {
        AndroidKeyStoreStandIn.register();
        Screens.withoutAnimations();
        // Runs after the key store is registered, so the activity can open its encrypted settings
        // when it starts.
        activity = Robolectric.buildActivity(CommandActivity.class).setup().get();
    }

    @Test
    public void guardedButtonsNeedAllTheirSwitchesForTenSeconds() {
        // The lock button has no switches and is usable straight away.
        assertTrue(activity.findViewById(R.id.btnLock).isEnabled());
        for (int[] guard : GUARDS) {
            for (int i = 1; i < guard.length; i++) {
                assertFalse(((Switch) activity.findViewById(guard[i])).isChecked());
                // Checked before each click, so the button stays disabled until the last switch of
                // its row is on.
                assertFalse(activity.findViewById(guard[0]).isEnabled());
                click(activity, guard[i]);
            }
            assertTrue(activity.findViewById(guard[0]).isEnabled());
            // Turning one switch off disables the button again, and turning it back on restores
            // it.
            click(activity, guard[1]);
            assertFalse(activity.findViewById(guard[0]).isEnabled());
            click(activity, guard[1]);
            assertTrue(activity.findViewById(guard[0]).isEnabled());
        }

        // Advances Robolectric's paused main-looper clock by ten seconds, so the timed reset runs
        // and every switch and guarded button is off again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        for (int[] guard : GUARDS) {
            assertFalse(activity.findViewById(guard[0]).isEnabled());
            for (int i = 1; i < guard.length; i++) {
                assertFalse(((Switch) activity.findViewById(guard[i])).isChecked());
            }
        }
    }

    @Test
    public void eachButtonSendsItsCommandAndShowsTheReply() throws Exception {
        // Port 0 takes any free port; only three commands are set, so shutdown and infra shutdown
        // get error 1 and show "Command not set".
        CommandServer server = new CommandServer(0, "key", "secret", "lock", "panic", "infraPanic");
        try {
            Screens.saveServer(server.url(), "key", "secret");
            for (int[] guard : GUARDS) {
                for (int i = 1; i < guard.length; i++) {
                    click(activity, guard[i]);
                }
            }
            // Replies line up by index with buttons; the lock button comes first and needs no
            // switches.
            String[] replies = {"Sent. :)", "Command not set. :/", "Sent. :)", "Command not set. :/", "Sent. :)"};
            int[] buttons = {R.id.btnLock, R.id.btnShutdown, R.id.btnPanic, R.id.btnInfraShutdown, R.id.btnInfraPanic};
            for (int i = 0; i < buttons.length; i++) {
                click(activity, buttons[i]);
                assertShows(activity, replies[i]);
            }

            // A wrong secret makes the server answer with access false.
            Screens.saveServer(server.url(), "key", "wrong");
            click(activity, R.id.btnLock);
            assertShows(activity, "Access denied. >:(");
        } finally {
            server.stop();
        }
        // With the server stopped the request cannot connect, which shows as a failure.
        click(activity, R.id.btnLock);
        assertShows(activity, "Failed. :C");
    }

    @Test
    public void nothingIsSentWithoutServer() throws Exception {
        // No server was saved in this test, so the activity refuses before sending anything.
        click(activity, R.id.btnLock);
        assertShows(activity, "No server configured! :o");
    }
}

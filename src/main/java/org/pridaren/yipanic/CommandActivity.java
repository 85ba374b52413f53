/*
 * Shows command buttons, four of which stay disabled until a group of safety switches is all on:
 * two switches for shutdown and infra shutdown, three for panic and infra panic. Each switch's
 * click handler recomputes its button's state. When the switch was turned on, the handler also
 * posts a 10-second timer that turns that switch off and disables the button again. Each button
 * handler builds a Command, which reads the stored server settings, and enqueues the returned
 * Volley request if there is one. The activity finishes itself on pause, so every visit starts
 * with disabled buttons and unchecked switches.
 */
package org.pridaren.yipanic;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Switch;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NavUtils;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

public class CommandActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // CommandActivity is using the command_activity.xml layout file
        setContentView(R.layout.command_activity);

        // Disable all buttons by default ;)
        ImageButton btnShutdown = findViewById(R.id.btnShutdown);
        // The lock button is not touched here, so it keeps whatever state the layout gives it;
        // only the four guarded buttons start disabled.
        btnShutdown.setEnabled(false);
        ImageButton btnPanic = findViewById(R.id.btnPanic);
        btnPanic.setEnabled(false);
        ImageButton btnInfraShutdown = findViewById(R.id.btnInfraShutdown);
        btnInfraShutdown.setEnabled(false);
        ImageButton btnInfraPanic = findViewById(R.id.btnInfraPanic);
        btnInfraPanic.setEnabled(false);

        // Switch off by default
        Switch swShutdown1 = findViewById(R.id.swSecShutdown1);
        // Unchecking every switch matches the disabled buttons above, so a button can only be
        // enabled by the user turning its whole group on.
        swShutdown1.setChecked(false);
        Switch swShutdown2 = findViewById(R.id.swSecShutdown2);
        swShutdown2.setChecked(false);
        Switch swPanic1 = findViewById(R.id.swSecPanic1);
        swPanic1.setChecked(false);
        Switch swPanic2 = findViewById(R.id.swSecPanic2);
        swPanic2.setChecked(false);
        Switch swPanic3 = findViewById(R.id.swSecPanic3);
        swPanic3.setChecked(false);
        Switch swInfraShutdown1 = findViewById(R.id.swSecInfraShutdown1);
        swInfraShutdown1.setChecked(false);
        Switch swInfraShutdown2 = findViewById(R.id.swSecInfraShutdown2);
        swInfraShutdown2.setChecked(false);
        Switch swInfraPanic1 = findViewById(R.id.swSecInfraPanic1);
        swInfraPanic1.setChecked(false);
        Switch swInfraPanic2 = findViewById(R.id.swSecInfraPanic2);
        swInfraPanic2.setChecked(false);
        Switch swInfraPanic3 = findViewById(R.id.swSecInfraPanic3);
        swInfraPanic3.setChecked(false);
    }

    // when pressing back button close activity
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        System.out.println(item.getItemId());
        // Both the framework's home id and the app's own R.id.home are treated as the up button.
        int id = item.getItemId();
        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home || id == R.id.home) {
            NavUtils.navigateUpFromSameTask(this);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Finishing here destroys the activity whenever it leaves the foreground, including when
        // settings is opened, so armed switches and enabled buttons do not carry over to a later
        // visit.
        finish();
    }

    /**
     * A new Command per press re-reads the encrypted preferences, so changes saved in settings
     * apply at once; the pressed view anchors its Snackbars.
     */
    public void sendLockCmd(View view) {
        // create command object for accessing lock and shutdown commands
        Command cmd = new Command(view, getApplicationContext());
        JsonObjectRequest request = cmd.lock();

        // Null means no server URL was loaded, and the Command has already shown the "No server
        // configured" Snackbar.
        if (request != null) {
            // Each press creates and starts a new Volley queue that holds just this request.
            RequestQueue queue = Volley.newRequestQueue(this);
            queue.add(request);
        }
    }

    public void sendShutdownCmd(View view) {
        // create command object for accessing lock and shutdown commands
        Command cmd = new Command(view, getApplicationContext());
        JsonObjectRequest request = cmd.shutdown();

        if (request != null) {
            RequestQueue queue = Volley.newRequestQueue(this);
            queue.add(request);
        }
    }

    public void sendPanicCmd(View view) {
        // create command object for accessing lock and shutdown commands
        Command cmd = new Command(view, getApplicationContext());
        JsonObjectRequest request = cmd.panic();

        if (request != null) {
            RequestQueue queue = Volley.newRequestQueue(this);
            queue.add(request);
        }
    }

    public void sendInfraShutdownCmd(View view) {
        // create command object for accessing lock and shutdown commands
        Command cmd = new Command(view, getApplicationContext());
        JsonObjectRequest request = cmd.infraShutdown();

        if (request != null) {
            RequestQueue queue = Volley.newRequestQueue(this);
            queue.add(request);
        }
    }

    public void sendInfraPanicCmd(View view) {
        // create command object for accessing lock and shutdown commands
        Command cmd = new Command(view, getApplicationContext());
        JsonObjectRequest request = cmd.infraPanic();

        if (request != null) {
            RequestQueue queue = Volley.newRequestQueue(this);
            queue.add(request);
        }
    }

    /**
     * Called by both shutdown switches; view is the switch that was just toggled.
     */
    public void switchShutdown(View view) {
        final Switch triggeredSwitch = findViewById(view.getId());
        Switch swShutdown1 = findViewById(R.id.swSecShutdown1);
        Switch swShutdown2 = findViewById(R.id.swSecShutdown2);
        final ImageButton btnShutdown = findViewById(R.id.btnShutdown);

        // automatic enabling/disabling of shutdown button when both switches are set
        if (swShutdown1.isChecked() && swShutdown2.isChecked()) {
            // The state is recomputed from both switches on every toggle, so turning either switch
            // off disables the button at once.
            btnShutdown.setEnabled(true);
        } else {
            btnShutdown.setEnabled(false);
        }

        // switch off the triggered switch and disable the button after 10 seconds in Handler
        if (triggeredSwitch.isChecked()) {
            // Example: switch 1 turned on at 0 s and switch 2 at 4 s enables the button; at 10 s
            // switch 1 is turned off and the button disabled, and at 14 s switch 2 is turned off,
            // so the button is usable only until the earliest timer fires. The no-argument Handler
            // posts to the main thread's looper, and timers are not cancelled, so one posted
            // before a switch was turned off and on again still fires 10 s after its own check.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    ImageButton btnShutdown = findViewById(R.id.btnShutdown);

                    // setChecked does not call the switch's click handler, so the button is
                    // disabled directly here rather than recomputed.
                    triggeredSwitch.setChecked(false);
                    btnShutdown.setEnabled(false);
                }
            }, 10000);
        }
    }

    /**
     * Panic counterpart of switchShutdown: all three panic switches must be on, and the same
     * 10-second timer rules apply.
     */
    public void switchPanic(View view) {
        final Switch triggeredSwitch = findViewById(view.getId());
        Switch swPanic1 = findViewById(R.id.swSecPanic1);
        Switch swPanic2 = findViewById(R.id.swSecPanic2);
        Switch swPanic3 = findViewById(R.id.swSecPanic3);
        ImageButton btnPanic = findViewById(R.id.btnPanic);

        // automatic enabling/disabling of panic button when all switches are set
        if (swPanic1.isChecked() && swPanic2.isChecked() && swPanic3.isChecked()) {
            btnPanic.setEnabled(true);
        } else {
            btnPanic.setEnabled(false);
        }

        // switch off the triggered switch and disable the button after 10 seconds in Handler
        if (triggeredSwitch.isChecked()) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    ImageButton btnPanic = findViewById(R.id.btnPanic);

                    triggeredSwitch.setChecked(false);
                    btnPanic.setEnabled(false);
                }
            }, 10000);
        }
    }

    /**
     * Same logic as switchShutdown, applied to the two infra shutdown switches and their button.
     */
    public void switchInfraShutdown(View view) {
        final Switch triggeredSwitch = findViewById(view.getId());
        Switch swInfraShutdown1 = findViewById(R.id.swSecInfraShutdown1);
        Switch swInfraShutdown2 = findViewById(R.id.swSecInfraShutdown2);
        final ImageButton btnInfraShutdown = findViewById(R.id.btnInfraShutdown);

        // automatic enabling/disabling of infra shutdown button when both switches are set
        if (swInfraShutdown1.isChecked() && swInfraShutdown2.isChecked()) {
            btnInfraShutdown.setEnabled(true);
        } else {
            btnInfraShutdown.setEnabled(false);
        }

        // switch off the triggered switch and disable the button after 10 seconds in Handler
        if (triggeredSwitch.isChecked()) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    ImageButton btnInfraShutdown = findViewById(R.id.btnInfraShutdown);

                    triggeredSwitch.setChecked(false);
                    btnInfraShutdown.setEnabled(false);
                }
            }, 10000);
        }
    }

    /**
     * Same logic as switchPanic, applied to the three infra panic switches and their button.
     */
    public void switchInfraPanic(View view) {
        final Switch triggeredSwitch = findViewById(view.getId());
        Switch swInfraPanic1 = findViewById(R.id.swSecInfraPanic1);
        Switch swInfraPanic2 = findViewById(R.id.swSecInfraPanic2);
        Switch swInfraPanic3 = findViewById(R.id.swSecInfraPanic3);
        ImageButton btnInfraPanic = findViewById(R.id.btnInfraPanic);

        // automatic enabling/disabling of infra panic button when all switches are set
        if (swInfraPanic1.isChecked() && swInfraPanic2.isChecked() && swInfraPanic3.isChecked()) {
            btnInfraPanic.setEnabled(true);
        } else {
            btnInfraPanic.setEnabled(false);
        }

        // switch off the triggered switch and disable the button after 10 seconds in Handler
        if (triggeredSwitch.isChecked()) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    ImageButton btnInfraPanic = findViewById(R.id.btnInfraPanic);

                    triggeredSwitch.setChecked(false);
                    btnInfraPanic.setEnabled(false);
                }
            }, 10000);
        }
    }

    /**
     * Opening settings pauses this activity, which then finishes, so this screen's switch and
     * button state is discarded.
     */
    public void startSettingsActivity(View view) {
        Intent intent = new Intent(this, SettingsActivity.class);
        startActivity(intent);
    }

}

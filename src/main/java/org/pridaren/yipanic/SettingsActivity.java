/*
 * Edits the encrypted "Yipanic" preferences that the command and passcode screens read: the server
 * URL, API key and secret, and an optional passcode. Every handler opens the store anew with the
 * same file name and master key alias, writes through an editor with apply(), and reports the
 * outcome in a 3000 ms Snackbar. Errors opening the store are logged and shown as failures. Only
 * the server URL is loaded back into its field, and the activity finishes itself when paused.
 */
package org.pridaren.yipanic;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NavUtils;
import androidx.security.crypto.EncryptedSharedPreferences;

import com.google.android.material.snackbar.Snackbar;

import java.io.IOException;
import java.security.GeneralSecurityException;

public class SettingsActivity extends AppCompatActivity {

    // when pressing back button close activity
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both the framework's home id and the app's own R.id.home navigate up to the parent
        // activity.
        int id = item.getItemId();
        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home || id == R.id.home) {
            NavUtils.navigateUpFromSameTask(this);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // SettingsActivity is using settings_activity.xml layout file
        setContentView(R.layout.settings_activity);

        // Null when the theme provides no action bar; in that case no up arrow is shown.
        final ActionBar actionBar = getSupportActionBar();
        // activate back button in actionbar (appcompat requirement)
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        EditText editServer = findViewById(R.id.textServer);

        // get server settings
        try {
            String MASTER_KEY_ALIAS = "Yipanic";
            String fileName = "Yipanic";

            EncryptedSharedPreferences sharedPreferences = (EncryptedSharedPreferences) EncryptedSharedPreferences.create(
                    fileName,
                    MASTER_KEY_ALIAS,
                    getApplicationContext(),
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);

            // Only the server URL is prefilled; the key and secret fields are not read back, so
            // the stored credentials are not displayed.
            editServer.setText(sharedPreferences.getString("server", null));
            // log error to logcat
        } catch (IOException | GeneralSecurityException getServerException) {
            // If the store cannot be opened, the field stays empty and only a log entry records
            // it.
            if (getServerException.getMessage() != null) {
                Log.e("Yipanic", getServerException.getMessage());
            } else {
                Log.e("Yipanic", "[ No exception message ]");
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Finishing on pause means text not yet saved is dropped when the user leaves.
        finish();
    }

    /**
     * Saves the three server fields; the pressed button's view anchors the Snackbars.
     */
    public void saveServerSettings(View view) {
        Snackbar sbOk = Snackbar.make(view, "Server settings saved! <3", 3000);
        Snackbar sbFailed = Snackbar.make(view, "Couldn't save settings! :'(", 3000);

        // save server settings
        try {
            EditText editServer = findViewById(R.id.textServer);
            EditText editKey = findViewById(R.id.pwKey);
            EditText editSecret = findViewById(R.id.pwSecret);

            String MASTER_KEY_ALIAS = "Yipanic";
            String fileName = "Yipanic";

            // Must use the same file name and alias as the readers, or the values land in a store
            // they never open.
            EncryptedSharedPreferences sharedPreferences = (EncryptedSharedPreferences) EncryptedSharedPreferences.create(
                    fileName,
                    MASTER_KEY_ALIAS,
                    this,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);

            SharedPreferences.Editor editor = sharedPreferences.edit();

            // The server value is written on every successful save, even when the field is empty.
            editor.putString("server",editServer.getText().toString());

            // An empty key or secret field keeps the stored value, so re-saving only the server
            // leaves the credentials as they are; these two cannot be cleared from here.
            if (!editKey.getText().toString().equals("")) {
                editor.putString("key", editKey.getText().toString());
            }

            if (!editSecret.getText().toString().equals("")) {
                editor.putString("secret", editSecret.getText().toString());
            }

            // apply() commits to the in-memory store at once and writes to disk in the background;
            // the Snackbar that follows does not wait for the disk write.
            editor.apply();

            sbOk.show();
        // show error to user in snackbar and log it to logcat
        } catch (IOException | GeneralSecurityException saveServerSettingsException) {
            if (saveServerSettingsException.getMessage() != null) {
                Log.e("Yipanic", saveServerSettingsException.getMessage());
            } else {
                Log.e("Yipanic", "[ No exception message ]");
            }

            sbFailed.show();
        }
    }

    /**
     * Validates the two passcode fields and stores the first one when every check passes.
     */
    public void savePasscode(View view) {
        Snackbar sbOk = Snackbar.make(view, "Passcode saved! <3", 3000);
        Snackbar sbFailed = Snackbar.make(view, "Couldn't save! :'(", 3000);

        // save passcode
        try {
            EditText editPasscode = findViewById(R.id.pwSetPasscode);
            EditText editPasscodeConfirm = findViewById(R.id.pwSetPasscodeConfirm);

            String passcodeInput = editPasscode.getText().toString();
            String passcodeConfirm = editPasscodeConfirm.getText().toString();

            // Checks run in order and the first failure wins: "" with "1234" gives the empty
            // error, "123" with "123" the length error, and "12345" with "1234" the mismatch
            // error. Length counts the characters of the first field, not digits.
            if (passcodeInput.equals("") || passcodeConfirm.equals("")) {
                // show error
                editPasscode.setError("Passcode is empty. >;(");
                editPasscodeConfirm.setError("Passcode is empty. >;(");
                sbFailed.show();
            } else if (passcodeInput.length() < 4) {
                // show error
                editPasscode.setError("Passcode needs to have at least 4 digits.");
                editPasscodeConfirm.setError("Passcode needs to have at least 4 digits.");
                sbFailed.show();
            } else if (!passcodeInput.equals(passcodeConfirm)) {
                // show error
                editPasscode.setError("Passcode didn't match. ;(");
                editPasscodeConfirm.setError("Passcode didn't match. ;(");
                sbFailed.show();
            } else {
                String MASTER_KEY_ALIAS = "Yipanic";
                String fileName = "Yipanic";

                EncryptedSharedPreferences sharedPreferences = (EncryptedSharedPreferences) EncryptedSharedPreferences.create(
                        fileName,
                        MASTER_KEY_ALIAS,
                        this,
                        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);

                SharedPreferences.Editor editor = sharedPreferences.edit();
                // Stored as entered; the passcode screen compares the typed text to it with
                // equals.
                editor.putString("passcode", passcodeInput);

                editor.apply();

                // clear edittext
                sbOk.show();
                // The fields are cleared only on success, so a rejected entry stays for the user
                // to correct.
                editPasscode.setText("");
                editPasscodeConfirm.setText("");
            }
            // show error to user in snackbar and log it to logcat
        } catch (IOException | GeneralSecurityException saveExcep) {
            if (saveExcep.getMessage() != null) {
                Log.e("Yipanic", saveExcep.getMessage());
            } else {
                Log.e("Yipanic", "[ No exception message ]");
            }

            sbFailed.show();
        }
    }

    // removes passcode from encrypted shared preferences
    public void deletePasscode(View view) {
        Snackbar sbOk = Snackbar.make(view, "Passcode deleted! D:", 3000);
        Snackbar sbFailed = Snackbar.make(view, "Couldn't delete passcode! :'(", 3000);

        // delete passcode
        try {
            EditText editPasscode = findViewById(R.id.pwSetPasscode);
            // Only the first passcode field is read, so the current passcode must be typed there
            // to delete it.
            String passcodeInput = editPasscode.getText().toString();

            String MASTER_KEY_ALIAS = "Yipanic";
            String fileName = "Yipanic";

            EncryptedSharedPreferences sharedPreferences = (EncryptedSharedPreferences) EncryptedSharedPreferences.create(
                    fileName,
                    MASTER_KEY_ALIAS,
                    this,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);

            SharedPreferences.Editor editor = sharedPreferences.edit();

            // With no passcode stored, getString returns null, equals(null) is false, and the user
            // sees "Wrong passcode."
            if (passcodeInput.equals(sharedPreferences.getString("passcode", null))) {
                // Once removed, the passcode screen reads null and goes straight to the command
                // screen.
                editor.remove("passcode");

                editor.apply();

                sbOk.show();
            } else {
                // show error
                editPasscode.setError("Wrong passcode.");

                sbFailed.show();
            }
            // show error to user in snackbar and log it to logcat
        } catch (IOException | GeneralSecurityException deleteExcep) {
            if (deleteExcep.getMessage() != null) {
                Log.e("Yipanic", deleteExcep.getMessage());
            } else {
                Log.e("Yipanic", "[ No exception message ]");
            }

            sbFailed.show();
        }
    }

}

package org.pridaren.yipanic;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.security.crypto.EncryptedSharedPreferences;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Random;

public class PasscodeActivity extends AppCompatActivity {
    private String passcode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_passcode);

        // get passcode
        try {
            String MASTER_KEY_ALIAS = "Yipanic";
            String fileName = "Yipanic";

            EncryptedSharedPreferences sharedPreferences = (EncryptedSharedPreferences) EncryptedSharedPreferences.create(
                    fileName,
                    MASTER_KEY_ALIAS,
                    getApplicationContext(),
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);

            // Null when no passcode is stored; null skips the passcode screen.
            passcode = sharedPreferences.getString("passcode", null);

            // log error to logcat
        } catch (IOException | GeneralSecurityException loadPasscodeException) {
            if (loadPasscodeException.getMessage() != null) {
                Log.e("Yipanic", loadPasscodeException.getMessage());
            } else {
                Log.e("Yipanic", "[ No exception message ]");
            }
            // the passcode can't be read, so close instead of skipping the passcode screen
            finish();
            return;
        }

        // Skip passcode input if nothing is set in settings
        if (passcode == null) {
            // This screen is not finished, so it resumes whenever CommandActivity ends; onResume
            // then repeats the check.
            Intent intent = new Intent(this, CommandActivity.class);
            startActivity(intent);
        }
    }

    // reload passcode variable when activity is visible again
    // otherwise fresh change in settings wouldn't change anything until the app is restarted
    @Override
    protected void onResume() {
        super.onResume();

        // get passcode
        try {
            String MASTER_KEY_ALIAS = "Yipanic";
            String fileName = "Yipanic";

            EncryptedSharedPreferences sharedPreferences = (EncryptedSharedPreferences) EncryptedSharedPreferences.create(
                    fileName,
                    MASTER_KEY_ALIAS,
                    getApplicationContext(),
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);

            passcode = sharedPreferences.getString("passcode", null);

            // log error to logcat
        } catch (IOException | GeneralSecurityException loadPasscodeException) {
            if (loadPasscodeException.getMessage() != null) {
                Log.e("Yipanic", loadPasscodeException.getMessage());
            } else {
                Log.e("Yipanic", "[ No exception message ]");
            }
            // the passcode can't be read, so close instead of skipping the passcode screen
            finish();
            return;
        }

        // Skip passcode input if nothing is set in settings
        if (passcode == null) {
            Intent intent = new Intent(this, CommandActivity.class);
            startActivity(intent);
        }
    }

    private void checkPasscode() {
        EditText editPasscodeInput = findViewById(R.id.pwPasscodeInput);

        // if editPasscodeInput is equal to passcode stored in settings *or no passcode is set at all*
        // then go to next activity
        if (editPasscodeInput.getText().toString().equals(passcode) || passcode == null) {
            // clear editPasscodeInput for the case that user is
            // returning to the previous activity without restarting the app
            editPasscodeInput.setText("");

            // start command activity
            Intent commandActivityIntent = new Intent(this, CommandActivity.class);
            startActivity(commandActivityIntent);

            // else show error
        } else {
            editPasscodeInput.setText("");
            editPasscodeInput.setError("Passcode wrong.");
        }
    }

    public void yip(View view) {
        Random rn = new Random();
        // nextInt(4) gives 0 to 3; 0 falls to default, so each of the four sounds has equal odds.
        int randomInt = rn.nextInt(4);

        int resOfYip;
        switch (randomInt) {
            case 1:
                resOfYip = R.raw.yip2;
                break;
            case 2:
                resOfYip = R.raw.yip3;
                break;
            case 3:
                resOfYip = R.raw.yip4;
                break;
            default:
                resOfYip = R.raw.yip1;
                break;
        }
        // A new MediaPlayer is created on every tap and released when its sound ends.
        MediaPlayer mp = MediaPlayer.create(PasscodeActivity.this, resOfYip);
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer player) {
                player.release();
            }
        });
        mp.start();
    }

    // check passcode when enter is released
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Other keys, such as back, go on to the default handling.
        if (keyCode == KeyEvent.KEYCODE_ENTER) {
            checkPasscode();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

}

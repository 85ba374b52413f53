/*
 * Reads the server URL, key and secret from the encrypted "Yipanic" preferences store and builds
 * Volley POST requests whose JSON body holds the two credentials plus a command name. Each command
 * method returns a ready request, or null after showing a "No server configured" Snackbar when no
 * server URL was loaded. The caller must add a non-null request to a RequestQueue to send it. The
 * request's callbacks log any error and show one of the Snackbars prepared in the constructor.
 */
package org.pridaren.yipanic;

import android.content.Context;
import android.util.Log;
import android.view.View;

import androidx.security.crypto.EncryptedSharedPreferences;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.material.snackbar.Snackbar;

import java.io.IOException;
import java.security.GeneralSecurityException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Command class for use with CommandActivity.java
 * Uses JsonObjectRequest for bundled transmission
 * Syntax: Command commandVariable = new Command(view, context);
 *
 * Available methods:
 * - lock
 * - shutdown
 * - panic
 * - infraShutdown
 * - infraPanic
 * */

class Command {
    /**
     * All five Snackbars are created once, against the caller's view, and shown later from the
     * response callbacks; each lasts 3000 ms.
     */
    private final Snackbar sbOk;
    private final Snackbar sbNotSet;
    private final Snackbar sbAccessDenied;
    private final Snackbar sbFailed;
    private final Snackbar sbNoServer;

    // server and api access data
    private String server;
    /**
     * Like server, these stay null when the preference is absent or the store could not be opened.
     */
    private String key;
    private String secret;

    /**
     * Command class for use with CommandActivity.java
     * Uses JsonObjectRequest for bundled transmission
     * Syntax: Command commandVariable = new Command(view, context);
     * */
    Command(View view, Context context) {
        // init Snackbars
        sbOk = Snackbar.make(view, "Sent. :)", 3000);
        sbNotSet = Snackbar.make(view, "Command not set. :/", 3000);
        sbAccessDenied = Snackbar.make(view, "Access denied. >:(", 3000);
        sbFailed = Snackbar.make(view, "Failed. :C", 3000);
        sbNoServer = Snackbar.make(view, "No server configured! :o", 3000);

        // get server settings
        try {
            // The file name and master key alias must match the ones the settings and passcode
            // screens use, or a different, empty store is opened.
            String MASTER_KEY_ALIAS = "Yipanic";
            String fileName = "Yipanic";

            EncryptedSharedPreferences sharedPreferences = (EncryptedSharedPreferences) EncryptedSharedPreferences.create(
                    fileName,
                    MASTER_KEY_ALIAS,
                    context,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);

            // Read once per Command object, so a new object sees values saved since the last one
            // was built.
            server = sharedPreferences.getString("server", null);
            key = sharedPreferences.getString("key", null);
            secret = sharedPreferences.getString("secret", null);

            // log error to logcat
        } catch (IOException | GeneralSecurityException loadServerSettingsException) {
            if (loadServerSettingsException.getMessage() != null) {
                Log.e("Yipanic", loadServerSettingsException.getMessage());
            } else {
                Log.e("Yipanic", "[ No exception message ]");
            }
        }
    }

    // handles JsonObjectRequests
    private JsonObjectRequest requestHandler(String cmd) {

        // For cmd "lock" the body is {"key":…, "secret":…, "cmd":"lock"}; a JSONException here is
        // only logged and processing continues.
        JSONObject obj = new JSONObject();
        try {
            obj.put("key", key);
            obj.put("secret", secret);
            obj.put("cmd", cmd);
        } catch (JSONException cmdPutException) {
            if (cmdPutException.getMessage() != null) {
                Log.e("Yipanic", cmdPutException.getMessage());
            } else {
                Log.e("Yipanic", "[ No exception message ]");
            }
        }

        // The server check comes after the body is built; a null return tells the caller not to
        // enqueue, and the user has already seen the no-server Snackbar.
        if (server == null) {
            sbNoServer.show();
            return null;
        } else {
            return new JsonObjectRequest(Request.Method.POST, server,
                    obj,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                // Example: {"access":true,"error":0} shows "Sent.",
                                // {"access":true,"error":1} shows "Command not set.", and
                                // {"access":false} shows "Access denied." without reading "error".
                                if (response.getBoolean("access")) {
                                    // Any error value other than 0 or 1 shows no Snackbar.
                                    switch (response.getInt("error")) {
                                        case 0:
                                            sbOk.show();
                                            break;
                                        case 1:
                                            sbNotSet.show();
                                            break;
                                    }
                                } else {
                                    sbAccessDenied.show();
                                }
                            } catch (JSONException e) {
                                // A reply that lacks "access", or lacks "error" when access is
                                // granted, lands here and shows "Failed."; these callbacks log
                                // under tag "Yip", not "Yipanic".
                                if (e.getMessage() != null) {
                                    Log.e("Yip", e.getMessage());
                                } else {
                                    Log.e("Yip", "[ No exception message ]");
                                }
                                sbFailed.show();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Network failures, timeouts and HTTP error statuses all end here with
                            // the same "Failed." Snackbar.
                            if (error.getMessage() != null) {
                                Log.e("Yip", error.getMessage());
                            } else {
                                Log.e("Yip", "[ No exception message ]");
                            }

                            sbFailed.show();
                        }
                    });
        }
    }

    /**
     * The five command methods differ only in the cmd string, which the server receives as
     * written.
     */
    JsonObjectRequest lock() {
        return requestHandler("lock");
    }

    JsonObjectRequest shutdown() {
        return requestHandler("shutdown");
    }

    JsonObjectRequest panic() {
        return requestHandler("panic");
    }

    JsonObjectRequest infraShutdown() {
        return requestHandler("infraShutdown");
    }

    JsonObjectRequest infraPanic() {
        return requestHandler("infraPanic");
    }

}

// Stand-in for Firebase Cloud Messaging's FirebaseMessaging (not served by any registry): there is
// no messaging service here, so the push token is a local random value, generated once and kept in
// the app's preferences.
package com.google.firebase.messaging;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseMessaging {

    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private String token;

    private FirebaseMessaging() {
    }

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public synchronized Task<String> getToken() {
        if (token == null) {
            SharedPreferences prefs = preferences();
            token = prefs != null ? prefs.getString("token", null) : null;
            if (token == null) {
                token = UUID.randomUUID().toString().replace("-", "");
                if (prefs != null) {
                    prefs.edit().putString("token", token).apply();
                }
            }
        }
        return Tasks.forResult(token);
    }

    /** The running application (there is no FirebaseApp to hand over a context). */
    private static SharedPreferences preferences() {
        try {
            Application app = (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            return app == null ? null : app.getSharedPreferences("push_token", Context.MODE_PRIVATE);
        } catch (Exception e) {
            return null;
        }
    }
}

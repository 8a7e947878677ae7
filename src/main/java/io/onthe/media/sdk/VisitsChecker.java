/*
 * Decides whether a new visit has started by comparing the current time with a timestamp kept in
 * SharedPreferences. check only reads the timestamp and refreshState only writes it, so calling
 * check before refreshState compares against the previous visit.
 */
package io.onthe.media.sdk;

import android.content.Context;
import android.content.SharedPreferences;

class VisitsChecker {
    private final Context applicationContext;

    public VisitsChecker(Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    public boolean check() {

        SharedPreferences prefs = this.applicationContext.getSharedPreferences("shared_pref_io_sdk", Context.MODE_PRIVATE);

        long lastVisitTime = prefs.getLong("visits_time", -1L);



        long currentTime = System.currentTimeMillis();


        boolean isVisited = true;

        // With no stored time the result stays true. Otherwise at least 900000 ms (15 minutes)
        // must have passed: a gap of 899999 ms gives false, and 900000 ms gives true.
        if (lastVisitTime != -1) isVisited = currentTime - lastVisitTime >= 1000 * 60 * 15;

        return isVisited;
    }

    public void refreshState() {
        SharedPreferences prefs = this.applicationContext.getSharedPreferences("shared_pref_io_sdk", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("visits_time", System.currentTimeMillis()).apply();
    }
}

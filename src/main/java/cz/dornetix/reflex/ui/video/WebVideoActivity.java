/*
 * Opens a web view screen for a video URL passed under "vur", only while app settings report
 * active. It logs a "WebVideo" screen view on every resume.
 */
package cz.dornetix.reflex.ui.video;

import android.app.Activity;
import android.content.Intent;

import app.download.Analytics;


import app.player.WebViewActivity;

public class WebVideoActivity extends WebViewActivity {

    public static void start(String videoUrl, Activity activity) {
        // When inactive, the call does nothing.
        if (app.download.AppSettings.isActive(activity)) {
            Intent intent = new Intent(activity, WebVideoActivity.class);
            intent.putExtra("vur", videoUrl);
            activity.startActivity(intent);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Analytics.logScreen("WebVideo", this);
    }
}

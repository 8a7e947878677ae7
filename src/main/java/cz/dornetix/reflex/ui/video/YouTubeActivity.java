/*
 * Opens a player screen for a video id passed under "vid", only while app settings report active.
 * It extends app.player.VideoPlayerActivity and logs a "Youtube" screen view on every resume.
 */
package cz.dornetix.reflex.ui.video;

import app.player.VideoPlayerActivity;

import android.app.Activity;
import android.content.Intent;

import app.download.Analytics;


public class YouTubeActivity extends VideoPlayerActivity {

    public static void start(String videoId, Activity activity) {
        // When inactive, the call does nothing.
        if (app.download.AppSettings.isActive(activity)) {
            Intent intent = new Intent(activity, YouTubeActivity.class);
            intent.putExtra("vid", videoId);
            activity.startActivity(intent);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Analytics.logScreen("Youtube", this);
    }
}

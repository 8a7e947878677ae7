package cz.dornetix.reflex.ui.video;

import player.BaseYouTubeActivity;

import android.app.Activity;
import android.content.Intent;

import app.download.Analytics;

import common.ActivityHelper;

public class YouTubeActivity extends BaseYouTubeActivity {

    /**
     * The launch is skipped when the activity is not active. The video id is passed to the base
     * class under the key "vid".
     */
    public static void start(String videoId, Activity activity) {
        if (ActivityHelper.isActive(activity)) {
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

/*
 * Starts the base video player for an article source and logs the view, but only when playback is
 * available and app settings report the app active. The launch puts the source's videos, id,
 * title, text and image into intent extras. It also adds the live flag, the analytics property id,
 * an optional ad tag URL and the class names of the main activity and this one. The subclass reads
 * the preferred video quality from settings and logs a screen view on every resume.
 */
package cz.dornetix.reflex.ui.video;

import app.cnc.ScreenUtils;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import cz.dornetix.reflex.MainActivity;
import cz.dornetix.reflex.R;

import data.AppSettings;

import app.article.ArticleSource;

import app.download.Analytics;

import app.download.AccessUtils;


public class VideoPlayerActivity extends cz.dornetix.videoplayer.VideoPlayerActivity {

    public static void start(ArticleSource source, Activity activity) {
        // Plain playback: not live, with no location passed to analytics.
        startPlayer(source, false, null, activity);
    }

    public static void startPlayer(ArticleSource source, boolean isLive, String location, Activity activity) {
        // If either check fails, no activity starts and nothing is logged.
        if (ScreenUtils.isPlaybackAvailable(activity) && app.download.AppSettings.isActive(activity)) {
            Intent intent = new Intent(activity, VideoPlayerActivity.class);
            intent.putExtra("apna", activity.getString(R.string.ga_property_id));

            // The ad tag extra is added only when ads are enabled; otherwise the key is absent.
            if (AccessUtils.isAdsEnabled(activity)) {
                String vastTagUrl = "https://pubads.g.doubleclick.net/gampad/ads?iu=/AD_NETWORK_ID/sample/sample/preroll_1/bigplayer_play/ostatni&description_url=http%3A%2F%2Fpublisher.example&tfcd=0&npa=0&sz=1280x720&cust_params=Area%3Dostatni%26Template%3Dbigplayer_play%26site%3Dsample%26target_position%3Dpreroll_1&min_ad_duration=6000&gdfp_req=1&output=vast&unviewed_position_start=1&env=vp&impl=s&correlator=";
                intent.putExtra("vstu", vastTagUrl);
            }

            // Class names are passed as strings rather than Class objects.
            intent.putExtra("maac", MainActivity.class.getName());
            intent.putExtra("viac", VideoPlayerActivity.class.getName());
            intent.putExtra("vifi", source.getVideos());
            intent.putExtra("viid", source.getIdText());
            intent.putExtra("vina", source.getTitle());
            intent.putExtra("vitx", source.getText());
            intent.putExtra("vith", source.getImage());
            intent.putExtra("lvst", isLive);
            activity.startActivity(intent);

            // Log event
            String title = TextUtils.isEmpty(source.getTitle()) ? source.getText() : source.getTitle();
            Analytics.logContent("video", source.getIdText(), title);
            Analytics.logVideo(source, location);
        }
    }

    @Override
    protected int getPrefferedVideoQuality() {
        return AppSettings.getPreferredVideoQuality();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Analytics.logScreen("Video", this);
    }

    @Override
    public void onVideoPlaybackStarted() {
        super.onVideoPlaybackStarted();
    }
}

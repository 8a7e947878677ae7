/*
 * Robolectric tests build the reflex ui.video VideoPlayerActivity from an intent whose
 * PARAM_VIDEO_FILES extra lists VideoFile entries of a height and an address. Each instance is
 * then used through this package's own VideoPlayerActivity type. What the ExoPlayer plays is read
 * from its current media item. Quality is changed by passing the exo_quality view to
 * settingsPressed, which opens a bottom-sheet dialog; findText walks that sheet for the "480p"
 * label and clicks it. The tests cover the first pick for the screen, a pick that survives
 * recreation, an HLS switch that keeps the position, a new intent that restarts with its own ad
 * tag, and an error dialog. The error dialog appears for the same local addresses.
 */
package cz.dornetix.videoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.article.ArticleSource;

import com.google.android.exoplayer2.Player;

import cz.dornetix.reflex.R;
import cz.dornetix.reflex.ScreenHost;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The article's player starts ExoPlayer on the best file for the screen; a picked quality survives recreation. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h1280dp")
public class VideoPlayerActivityTest {

    @Test
    public void playsTheBestFittingFileAndKeepsThePickedQuality() {
        ArrayList<VideoFile> files = new ArrayList<>();
        files.add(new VideoFile(720, "http://127.0.0.1:9/v720.mp4"));
        files.add(new VideoFile(360, "http://127.0.0.1:9/v360.mp4"));
        // The heights are given unsorted (720, 360, 480), so the expected 720 cannot come from
        // taking the first or last entry.
        files.add(new VideoFile(480, "http://127.0.0.1:9/v480.mp4"));
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // start only launches an activity from the host, so the host's shadow yields that intent
        // and the player is built from exactly it.
        cz.dornetix.reflex.ui.video.VideoPlayerActivity.start(new ArticleSource(7, "", "Clip", "Text", 0, files), host);
        Intent intent = shadowOf(host).getNextStartedActivity();

        ActivityController<cz.dornetix.reflex.ui.video.VideoPlayerActivity> controller =
                Robolectric.buildActivity(cz.dornetix.reflex.ui.video.VideoPlayerActivity.class, intent).setup();
        VideoPlayerActivity player = controller.get();
        // 800 px caps the 1080 default of a large screen; the best file not above it is 720.
        assertEquals("http://127.0.0.1:9/v720.mp4", playingUrl(player));

        player.settingsPressed(player.findViewById(R.id.exo_quality));
        // The quality list is a Material bottom sheet, and design_bottom_sheet is the container
        // that holds its rows.
        ViewGroup qualities = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(com.google.android.material.R.id.design_bottom_sheet);
        findText(qualities, "480p").performClick();
        // Idling 100 ms lets delayed main-thread work from the click run before the playing
        // address is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("http://127.0.0.1:9/v480.mp4", playingUrl(player));

        // recreate destroys the activity and builds a new one, so controller.get() must be read
        // again rather than reusing player.
        controller.recreate();
        // The new instance keeps 480 instead of choosing again from the screen, which would give
        // 720 as in the first check.
        assertEquals(480, controller.get().videoQuality);
        assertEquals("http://127.0.0.1:9/v480.mp4", playingUrl(controller.get()));
    }

    @Test
    public void hlsQualityChangeKeepsThePosition() {
        VideoPlayerActivity player = Robolectric.buildActivity(cz.dornetix.reflex.ui.video.VideoPlayerActivity.class,
                clip("http://127.0.0.1:9/v720.m3u8", "http://127.0.0.1:9/v480.m3u8")).setup().get();
        // The player seeks to 30 000 ms, that is 30 s, before switching to the 480 playlist.
        player.exoPlayer.seekTo(30000);

        player.settingsPressed(player.findViewById(R.id.exo_quality));
        findText(ShadowDialog.getLatestDialog().findViewById(com.google.android.material.R.id.design_bottom_sheet), "480p").performClick();
        assertEquals("http://127.0.0.1:9/v480.m3u8", playingUrl(player));
        assertEquals(30000, player.exoPlayer.getCurrentPosition());
    }

    @Test
    public void aNewVideoStartsFromItsBeginningWithItsOwnAds() {
        ActivityController<cz.dornetix.reflex.ui.video.VideoPlayerActivity> controller =
                Robolectric.buildActivity(cz.dornetix.reflex.ui.video.VideoPlayerActivity.class, clip("http://127.0.0.1:9/a.mp4")).setup();
        VideoPlayerActivity player = controller.get();
        // Calling the listener callback directly marks the first clip as ready before it is moved
        // to 60 s.
        player.onPlaybackStateChanged(Player.STATE_READY);
        player.exoPlayer.seekTo(60000);
        // Pausing first matches the platform, which delivers onNewIntent to a paused activity;
        // resume follows the new intent.
        controller.pause();

        controller.newIntent(clip("http://127.0.0.1:9/b.mp4").putExtra(VideoPlayerActivity.PARAM_VAST_URL, "https://ads.example/vast")).resume();
        assertEquals("https://ads.example/vast", player.exoPlayer.getCurrentMediaItem().localConfiguration.adsConfiguration.adTagUri.toString());
        // A position of 0 rather than 60 000 shows the old clip's position was not carried to the
        // new one.
        assertEquals(0, player.exoPlayer.getCurrentPosition());
    }

    @Test
    public void anUnplayableVideoShowsAnError() {
        Robolectric.buildActivity(cz.dornetix.reflex.ui.video.VideoPlayerActivity.class, clip("http://127.0.0.1:9/a.mp4")).setup();
        // The check rests on ScreenHost.runUntil returning true for the condition that some dialog
        // has appeared.
        assertTrue(ScreenHost.runUntil(() -> ShadowDialog.getLatestDialog() != null));
    }

    private static Intent clip(String... urls) {
        ArrayList<VideoFile> files = new ArrayList<>();
        for (String url : urls) {
            // Any address containing "480" gets height 480 and every other gets 720, so
            // "v480.m3u8" maps to 480 and "a.mp4" to 720.
            files.add(new VideoFile(url.contains("480") ? 480 : 720, url));
        }
        return new Intent(RuntimeEnvironment.getApplication(), cz.dornetix.reflex.ui.video.VideoPlayerActivity.class)
                .putExtra(VideoPlayerActivity.PARAM_VIDEO_FILES, files);
    }

    private static String playingUrl(VideoPlayerActivity player) {
        return player.exoPlayer.getCurrentMediaItem().localConfiguration.uri.toString();
    }

    /**
     * Depth first, in child order, the first TextView whose text equals the label is returned, and
     * null when none does; contentEquals compares the text even when it is styled rather than a
     * plain String.
     */
    private static View findText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}

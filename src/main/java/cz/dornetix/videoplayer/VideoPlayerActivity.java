/*
 * Full-screen ExoPlayer screen that plays one of several quality variants passed in its launch
 * intent, with optional VAST ads through IMA. handleIntent stores and sorts the variants, and
 * initViews builds the player and binds it to the view and ads loader. prepareVideo then resolves
 * a URL through prepareVideoUrl and getVideoUrl, loads it with preparePlayer and builds a Cast
 * MediaInfo. Player callbacks mark the video started on first ready, close it at the end and retry
 * one early error. Lifecycle methods share the cached position and picture-in-picture flags to
 * pause, resume, seek and finish.
 */
package cz.dornetix.videoplayer;

import app.cnc.ScreenUtils;

import cz.dornetix.reflex.R;

import android.app.PictureInPictureParams;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.mediarouter.app.MediaRouteButton;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.ext.cast.CastPlayer;
import com.google.android.exoplayer2.ext.ima.ImaAdsLoader;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.video.VideoSize;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.common.images.WebImage;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class VideoPlayerActivity extends AppCompatActivity implements Player.Listener {

    /**
     * Bundle keys for the cached position, the started flag and the chosen quality, written in
     * onSaveInstanceState and read back in onCreate and initPlayer.
     */
    private static final String KEY_TIME = "tm";
    private static final String KEY_STARTED = "st";
    private static final String KEY_VIDEO_QUALITY = "vq";

    /**
     * Intent extra keys; PARAM_VIDEO_FILES must hold a non-empty list of VideoFile or the activity
     * finishes at once.
     */
    public static final String PARAM_MAIN_ACTIVITY = "maac";
    public static final String PARAM_VIDEO_ACTIVITY = "viac";
    public static final String PARAM_APP_NAME = "apna";
    public static final String PARAM_VIDEO_NAME = "vina";
    public static final String PARAM_VIDEO_TEXT = "vitx";
    public static final String PARAM_VIDEO_THUMB = "vith";
    public static final String PARAM_VIDEO_FILES = "vifi";
    public static final String PARAM_VIDEO_ID = "viid";
    public static final String PARAM_VAST_URL = "vstu";
    public static final String PARAM_LIVE_STREAM = "lvst";
    public static final String PARAM_TRANSITION_NAME = "trna";
    public static final String PARAM_TRANSITION_OVERLAY = "trov";

    protected ImageView errorIcon;
    protected ImageView thumbImage;
    protected PlayerView videoView;
    protected Intent startIntent;
    protected CastPlayer castPlayer;
    protected ArrayList<VideoFile> videoFiles;
    protected com.google.android.gms.cast.MediaInfo mediaInfo;
    protected ImaAdsLoader adsLoader;
    protected ExoPlayer exoPlayer;
    /**
     * Cached playback position in milliseconds, set only in onPause and from saved state; onResume
     * compares it with the player to decide whether to seek.
     */
    private long videoPosition = 0;
    /**
     * Becomes true at the first STATE_READY and gates position caching in onPause,
     * picture-in-picture tracking, the end-of-video close and the error retry.
     */
    private boolean videoStarted = false;
    /**
     * Allows one automatic re-preparation for an error that occurs before playback started; reset
     * for each new intent.
     */
    private boolean preparationRetried = false;
    private boolean activityPaused = false;
    /**
     * pipModeEntered is cleared on the next onResume, so it marks a picture-in-picture session not
     * yet returned from; pipModeUsed is never cleared and makes closePressed bring the main task
     * forward.
     */
    private boolean pipModeEntered = false;
    private boolean pipModeUsed = false;
    /**
     * Last video size with positive width reported by the player; picture-in-picture can only be
     * entered once both dimensions are positive.
     */
    private VideoSize videoSize = new VideoSize(0, 0);
    /**
     * Requested quality such as 720; 0 means not chosen yet, and getVideoUrl overwrites it with
     * the quality it actually matched.
     */
    protected int videoQuality;
    protected boolean isLiveStream;
    /**
     * Error text held back while in picture-in-picture, shown as a dialog on the next onResume.
     */
    private String errorMessage;

    /**
     * Create player
     */
    private void preparePlayer(String videoUrl) {
        preparePlayer(videoUrl, 0);
    }

    /**
     * Create player with default quality
     */
    private void prepareVideo() {
        // A null URL means no variant matched and the error dialog is already up, so nothing is
        // prepared; otherwise the onVideoPlaybackStarted hook runs right after preparation, before
        // the player reaches its ready state.
        String videoUrl = prepareVideoUrl();
        if (videoUrl != null) {
            prepareVideo(videoUrl, 0);
            if (startIntent != null) {
                onVideoPlaybackStarted();
            }
        }
    }

    /**
     * Create player
     */
    private void preparePlayer(String videoUrl, long videoPosition) {
        String appName = getIntent().getStringExtra(PARAM_APP_NAME);
        String vastUrl = getIntent().getStringExtra(PARAM_VAST_URL);

        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter.Builder(this).build();
        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(this, Util.getUserAgent(this, appName), bandwidthMeter);
        Uri videoSourceUri = Uri.parse(videoUrl);
        Uri vastSourceUri = null;

        if (!TextUtils.isEmpty(vastUrl)) {
            vastSourceUri = Uri.parse(vastUrl);
        }

        // Stopping and rewinding drops the previously loaded source, which matters when switching
        // quality mid-playback.
        exoPlayer.stop();
        exoPlayer.seekTo(0);

        // HLS is chosen by a ".m3u8" substring in the URL. Only live HLS gets the explicit HLS
        // source and starts at the live edge; other HLS goes through the media item path.
        if(videoUrl.contains(".m3u8")) {
            MediaItem.Builder mediaBuilder = new MediaItem.Builder().setUri(videoSourceUri).setAdTagUri(vastSourceUri).setMimeType("application/x-mpegURL");
            MediaItem mediaItem = mediaBuilder.build();
            HlsMediaSource hlsMediaSource = new HlsMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem);
            // Live HLS is set without a start position, so videoPosition is ignored for live
            // content.
            if(isLiveStream) {
                exoPlayer.setMediaSource(hlsMediaSource);
            } else {
                // Non-live items start at videoPosition milliseconds, which is how a quality
                // switch keeps the viewer's place.
                exoPlayer.setMediaItem(mediaItem, videoPosition);
            }
            exoPlayer.prepare();
        } else {
            MediaItem.Builder mediaBuilder = new MediaItem.Builder().setUri(videoSourceUri).setAdTagUri(vastSourceUri);
            MediaItem mediaItem = mediaBuilder.build();

            exoPlayer.setMediaItem(mediaItem, videoPosition);
            exoPlayer.prepare();
        }
        // The controller must match the live flag: the live badge replaces progress bar, position,
        // separator and duration.
        styleAsLiveStream(isLiveStream);
        exoPlayer.setPlayWhenReady(true);
    }

    /**
     * Create player with defined position
     */
    private void prepareVideo(long videoPosition) {
        String videoUrl = prepareVideoUrl();
        if (videoUrl != null) {
            prepareVideo(videoUrl, videoPosition);
        }
    }

    /**
     * Create player with defined position
     */
    private void prepareVideo(String videoUrl, long videoPosition) {
        preparePlayer(videoUrl, videoPosition);

        String appName = startIntent.getStringExtra(PARAM_APP_NAME);
        String videoName = startIntent.getStringExtra(PARAM_VIDEO_NAME);
        String videoThumb = startIntent.getStringExtra(PARAM_VIDEO_THUMB);

        if (TextUtils.isEmpty(videoName)) {
            videoName = startIntent.getStringExtra(PARAM_VIDEO_TEXT);
        }

        MediaMetadata movieMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
        if (appName != null) { movieMetadata.putString(MediaMetadata.KEY_TITLE, appName); }
        if (videoName != null) { movieMetadata.putString(MediaMetadata.KEY_SUBTITLE, videoName); }
        if (videoThumb != null) { movieMetadata.addImage(new WebImage(Uri.parse(videoThumb))); }

        // Every item is described to Cast as buffered with a generic video content type, live
        // streams included.
        mediaInfo = new MediaInfo.Builder(videoUrl)
                .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                .setContentType("video/x-unknown")
                .setMetadata(movieMetadata)
                .build();
    }

    /**
     * Move task of the main activity to front
     */
    private void bringApplicationToFront() {
        String activityName = getIntent().getStringExtra(PARAM_MAIN_ACTIVITY);
        android.app.ActivityManager am = (android.app.ActivityManager) getSystemService(ACTIVITY_SERVICE);

        if (am != null) {
            List<android.app.ActivityManager.AppTask> tasks = am.getAppTasks();
            if (tasks != null) {
                for (android.app.ActivityManager.AppTask task : tasks) {
                    android.app.ActivityManager.RecentTaskInfo info = task.getTaskInfo();
                    if (info != null) {
                        ComponentName cn = info.baseActivity;
                        if (cn != null && TextUtils.equals(cn.getClassName(), activityName)) {
                            task.moveToFront();
                        }
                    }
                }
            }
        }
    }

    /**
     * Get maximum playable quality from the smaller screen dimension
     */
    private int getMaximumQuality() {
        int screenWidth = ScreenUtils.getScreenWidth(this);
        int screenHeight = ScreenUtils.getScreenHeight(this);

        return Math.min(screenWidth, screenHeight);
    }

    /**
     * Get start settings from intent
     */
    private boolean handleIntent(Intent intent) {
        startIntent = intent;
        setResult(RESULT_CANCELED);

        videoFiles = intent.getParcelableArrayListExtra(PARAM_VIDEO_FILES);
        isLiveStream = intent.getBooleanExtra(PARAM_LIVE_STREAM, false);
        // A missing or empty list finishes the activity and returns false so callers stop before
        // reading videoFiles.
        if (videoFiles == null || videoFiles.isEmpty()) {
            finish();
            return false;
        }

        Collections.sort(videoFiles, (o1, o2) -> o1.getQuality() - o2.getQuality());

        return true;
    }

    /**
     * Init player views
     */
    private void initViews() {
        errorIcon = findViewById(R.id.error_icon);
        thumbImage = findViewById(R.id.thumb_image);
        videoView = findViewById(R.id.video_view);

        if (exoPlayer == null) {
            String appName = getIntent().getStringExtra(PARAM_APP_NAME);
            DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(this, Util.getUserAgent(this, appName));
            DefaultMediaSourceFactory mediaSourceFactory = new DefaultMediaSourceFactory(dataSourceFactory).setAdsLoaderProvider(b -> adsLoader).setAdViewProvider(videoView);
            exoPlayer = new ExoPlayer.Builder(this).setMediaSourceFactory(mediaSourceFactory).build();
            exoPlayer.addListener(this);

            AudioAttributes audioAttributes = new AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MOVIE).build();
            // Passing true makes the player handle audio focus itself.
            exoPlayer.setAudioAttributes(audioAttributes, true);
        }
        // Controls stay off until the first ready state turns them on in onPlaybackStateChanged.
        videoView.setUseController(false);

        // On TV the controller never times out and touches don't hide it.
        if (ScreenUtils.isTv(this)) {
            videoView.setControllerHideOnTouch(false);
            videoView.setControllerShowTimeoutMs(-1);
        }
        videoView.setPlayer(exoPlayer);
        adsLoader.setPlayer(exoPlayer);

        if (videoView.getVideoSurfaceView() != null) {
            videoView.getVideoSurfaceView().setScaleX(1.00001f);
        }
    }

    /**
     * Select video url in defined or default quality
     */
    private String prepareVideoUrl() {
        int videoQuality = this.videoQuality;

        // if quality is 0 select default video quality by device type
        if (videoQuality == 0) {
            int deviceType = ScreenUtils.getDeviceType(this);
            // Device types not listed fall to the default branch and get 540.
            switch (deviceType) {
                case 4:
                    videoQuality = 720;
                    break;
                case 127:
                case 128:
                    videoQuality = 1080;
                    break;
                case 3:
                default:
                    videoQuality = 540;
                    break;
                case 2:
                    videoQuality = 360;
                    break;
            }
        }

        // limit video quality to maximum quality
        int maxQuality = getMaximumQuality();
        if (videoQuality > maxQuality) {
            videoQuality = maxQuality;
        }

        String videoUrl = getVideoUrl(videoQuality);
        // getVideoUrl returns null only when it matches no variant, and the error dialog is then
        // shown from here.
        if (videoUrl == null) {
            setErrorMessage(getString(R.string.error_video_not_exists));
        }
        return videoUrl;
    }

    /**
     * Release player
     */
    private void releasePlayer() {
        if (adsLoader != null) {
            adsLoader.release();
        }

        if (exoPlayer != null) {
            String transitionName = getIntent().getStringExtra(PARAM_TRANSITION_NAME);
            if(!TextUtils.isEmpty(transitionName)) {
                videoView.setVisibility(View.INVISIBLE);
            }
            videoView.setPlayer(null);
            exoPlayer.stop();
            exoPlayer.removeListener(this);
            exoPlayer.release();
            exoPlayer = null;
        }
    }

    /**
     * Excludes from recents each app task whose base intent targets the PARAM_VIDEO_ACTIVITY
     * class, or this class when the extra is absent.
     */
    private void removeFromRecents() {
        String activityName = getIntent().getStringExtra(PARAM_VIDEO_ACTIVITY);
        if (activityName == null) {
            activityName = VideoPlayerActivity.class.getName();
        }

        android.app.ActivityManager am = (android.app.ActivityManager) getSystemService(ACTIVITY_SERVICE);
        if (am != null) {
            List<android.app.ActivityManager.AppTask> tasks = am.getAppTasks();
            if (tasks != null) {
                for (android.app.ActivityManager.AppTask task : tasks) {
                    android.app.ActivityManager.RecentTaskInfo info = task.getTaskInfo();
                    if (info != null) {
                        ComponentName component = info.baseIntent.getComponent();
                        if (component != null && TextUtils.equals(component.getClassName(), activityName)) {
                            task.setExcludeFromRecents(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Restyle player layout as live stream
     */
    private void styleAsLiveStream(boolean isLiveStream) {
        if(isLiveStream) {
            videoView.findViewById(R.id.exo_progress).setVisibility(View.GONE);
            videoView.findViewById(R.id.exo_position).setVisibility(View.GONE);
            videoView.findViewById(R.id.exo_separator).setVisibility(View.GONE);
            videoView.findViewById(R.id.exo_duration).setVisibility(View.GONE);
            videoView.findViewById(R.id.exo_live).setVisibility(View.VISIBLE);
        } else {
            videoView.findViewById(R.id.exo_progress).setVisibility(View.VISIBLE);
            videoView.findViewById(R.id.exo_position).setVisibility(View.VISIBLE);
            videoView.findViewById(R.id.exo_separator).setVisibility(View.VISIBLE);
            videoView.findViewById(R.id.exo_duration).setVisibility(View.VISIBLE);
            videoView.findViewById(R.id.exo_live).setVisibility(View.GONE);
        }
    }

    /**
     * Close video
     */
    protected void closePressed() {
        boolean isVerticalVideo = ScreenUtils.getScreenWidth(this) < ScreenUtils.getScreenHeight(this);
        if (isVerticalVideo && videoView != null && videoView.getVideoSurfaceView() instanceof TextureView) {
            if (exoPlayer != null && exoPlayer.getCurrentPosition() > 100) {
                Bitmap bitmap = ((TextureView)videoView.getVideoSurfaceView()).getBitmap();
                thumbImage.setImageBitmap(bitmap);
            }
            thumbImage.setVisibility(View.VISIBLE);
        }

        // getBitmap reads the live surface, so the capture has to come before the player is
        // released.
        releasePlayer();

        if (isVerticalVideo) {
            supportFinishAfterTransition();
        }else {
            finish();
        }

        removeFromRecents();

        // Only when picture-in-picture was used at some point, and not when closing from inside
        // it, is the main activity's task brought to front.
        if (!isInPictureInPictureMode()) {
            if (pipModeUsed) {
                bringApplicationToFront();
            }
        }
    }

    /**
     * Show video settings dialog
     */
    public void settingsPressed(View view) {
        if (videoFiles.size() > 1) {
            CoordinatorLayout root = findViewById(R.id.root);
            BottomSheetDialog dialog = new BottomSheetDialog(this, R.style.BottomSheetDialogTheme);
            LinearLayout qualityList = (LinearLayout) getLayoutInflater().inflate(R.layout.dialog_video_quality, root, false);
            dialog.setContentView(qualityList);

            // generate view for every available quality
            View.OnClickListener listener = v -> {
                // Picking the current quality only closes the sheet; another quality re-prepares
                // from the current position, e.g. choosing 720 at 95000 ms loads the 720 variant
                // starting at 95000 ms.
                int orderId = (int)v.getTag();
                int qualityId = videoFiles.get(orderId).getQuality();
                if (qualityId != videoQuality) {
                    videoQuality = qualityId;

                    if (exoPlayer != null) {
                        prepareVideo(exoPlayer.getCurrentPosition());
                    }
                }
                dialog.dismiss();
            };

            int linkColor = ContextCompat.getColor(this, R.color.link);
            int maxQuality = getMaximumQuality();
            for (int i = 0; i < videoFiles.size(); i++) {
                VideoFile file = videoFiles.get(i);
                if (file.getQuality() > maxQuality) {
                    continue;
                }

                TextView item = (TextView) getLayoutInflater().inflate(R.layout.item_video_quality, qualityList, false);
                item.setText(file.getQuality() + "p");
                item.setTag(i);
                item.setOnClickListener(listener);
                qualityList.addView(item);

                // The entry for the current quality is shown bold in the link color.
                if (videoQuality == file.getQuality()) {
                    item.setTextColor(linkColor);
                    item.setTypeface(item.getTypeface(), Typeface.BOLD);
                }
            }
            dialog.show();
        }
    }

    /**
     * Play player in picture-in-picture mode
     */
    public void pictureInPicturePressed(View view) {
        if (!isInPictureInPictureMode() && videoSize.width > 0 && videoSize.height > 0) {
            videoView.setUseController(false);

            enterPictureInPictureMode(new PictureInPictureParams.Builder().build());

            onPictureInPictureModeEntered();
        }
    }

    /**
     * Called after video is prepared for playback
     */
    protected void onVideoPlaybackStarted() {

    }

    /**
     * Called after picture-in-picture mode is entered
     */
    protected void onPictureInPictureModeEntered() {

    }

    /**
     * Load saved settings and play
     */
    protected void initPlayer(final Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            long videoPosition = savedInstanceState.getLong(KEY_TIME);
            videoStarted = savedInstanceState.getBoolean(KEY_STARTED);
            this.videoPosition = videoPosition;
        }

        if (!ScreenUtils.isInternetConnected(this)) {
            setErrorMessage(getString(R.string.error_video_playback, getString(R.string.error_internet_not_connected)));
            return;
        }

        prepareVideo();
    }

    /**
     * Prepare initial transition and init player
     */
    protected void prepareInitialTransition(final Bundle savedInstanceState) {
        if (exoPlayer != null) {
            initPlayer(savedInstanceState);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // make sure the decor view exists before the activity is created
        getWindow().getDecorView();

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_video_player);

        if (!handleIntent(getIntent())) {
            finish();
            return;
        }

        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                closePressed();
            }
        });

        // Ad events are ignored and ad errors swallowed, so the content plays on without ads.
        adsLoader = new ImaAdsLoader.Builder(this)
                .setAdEventListener(event -> { })
                .setAdErrorListener(event -> {
                    // Ad error, continue without ads.
                })
                .build();

        videoQuality = getPrefferedVideoQuality();
        if (savedInstanceState != null) {
            videoQuality = savedInstanceState.getInt(KEY_VIDEO_QUALITY, videoQuality);
        }

        initViews();

        if (!isInMultiWindowMode()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        View root = findViewById(R.id.root);

        // Only the top system bar inset becomes padding; sides and bottom stay edge to edge.
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
            Insets systemInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars());

            v.setPadding(0, systemInsets.top, 0,  0);
            return insets;
        });

        ImageButton qualityButton = findViewById(R.id.exo_quality);
        if (videoFiles == null || videoFiles.size() <= 1) {
            qualityButton.setVisibility(View.GONE);
        } else {
            qualityButton.setVisibility(View.VISIBLE);
        }

        View pipButton = findViewById(R.id.exo_pip);
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) {
            pipButton.setVisibility(View.VISIBLE);
        } else {
            pipButton.setVisibility(View.GONE);
        }

        // The cast button is always hidden here, although a Cast MediaInfo is built for each
        // video.
        MediaRouteButton castButton = findViewById(R.id.media_route_button);
        castButton.setVisibility(View.GONE);

        // Saved state goes straight to initPlayer; a fresh launch with a transition name goes
        // through prepareInitialTransition, and without one it plays at once.
        if (savedInstanceState != null) {
            initPlayer(savedInstanceState);
        } else {
            String transitionName = getIntent().getStringExtra(PARAM_TRANSITION_NAME);
            if(TextUtils.isEmpty(transitionName)) {
                initPlayer(null);
            } else {
                prepareInitialTransition(null);
            }
        }
    }

    /**
     * Preffered video quality will be default quality until user defines it
     */
    protected int getPrefferedVideoQuality() {
        return 0;
    }

    /**
     * Retrieves video url by quality
     */
    protected String getVideoUrl(int quality) {
        int matchQuality = 0;
        String matchUrl = null;

        // find highest available quality not above the requested one
        for (VideoFile item : videoFiles) {
            if (item.getQuality() > matchQuality && item.getQuality() <= quality) {
                matchQuality = item.getQuality();
                matchUrl = item.getUrl();
            }
        }

        // find lowest quality available
        if (matchUrl == null) {
            matchQuality = Integer.MAX_VALUE;

            for (VideoFile item : videoFiles) {
                if (item.getQuality() < matchQuality) {
                    matchQuality = item.getQuality();
                    matchUrl = item.getUrl();
                }
            }
        }
        videoQuality = matchQuality;

        return matchUrl;
    }

    @Override
    protected void onDestroy() {
        // Covers destruction that did not go through closePressed.
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode, Configuration newConfig) {
        super.onMultiWindowModeChanged(isInMultiWindowMode, newConfig);

        // Same full-screen rule as onCreate: full screen only outside multi-window.
        if (!isInMultiWindowMode) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // A new video starts from its beginning.
        videoPosition = 0;
        videoStarted = false;
        preparationRetried = false;

        initViews();

        if (!handleIntent(intent)) {
            finish();
            return;
        }

        if (!ScreenUtils.isInternetConnected(this)) {
            setErrorMessage(getString(R.string.error_video_playback, getString(R.string.error_internet_not_connected)));
            return;
        }

        prepareVideo();
    }

    @Override
    protected void onPause() {
        activityPaused = true;

        // In picture-in-picture the video keeps playing; otherwise, once the video has started,
        // the position is cached and playback paused.
        if (exoPlayer != null && videoStarted && !isInPictureInPictureMode()) {
            videoPosition = exoPlayer.getCurrentPosition();
            exoPlayer.setPlayWhenReady(false);
        }
        // Keep-screen-on is held only between onResume and onPause.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onPause();
    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig) {
        // Changes are tracked only after playback started; entering sets both flags and hides the
        // controls, leaving shows them again.
        if (videoStarted) {
            if (isInPictureInPictureMode) {
                pipModeEntered = true;
                pipModeUsed = true;
                videoView.setUseController(false);
            } else {
                videoView.setUseController(true);
            }
        }

        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);
    }

    @Override
    public void onPlaybackStateChanged(final int state) {
        // The first ready state enables and shows the controls and marks the video started; the
        // ended state counts only after that, sets RESULT_OK and closes.
        if (state == Player.STATE_READY) {
            videoView.setUseController(true);
            videoView.showController();

            videoStarted = true;
        } else if (state == Player.STATE_ENDED && videoStarted) {
            setResult(RESULT_OK);

            closePressed();
        }
    }

    @Override
    public void onPlayerError(final PlaybackException error) {
        // An error before the first ready state retries preparation once; a second one is shown.
        if (!videoStarted && !preparationRetried) {
            preparationRetried = true;
            prepareVideo(0);
            return;
        }

        // In picture-in-picture no dialog opens: the message is stored for onResume and the error
        // icon blinks instead. The message names the lost connection when offline, otherwise the
        // exception text.
        boolean normalError = true;

        if (isInPictureInPictureMode()) {
            errorMessage = getString(R.string.error_video_playback, !ScreenUtils.isInternetConnected(this) ? getString(R.string.error_internet_not_connected) : error.getMessage());
            normalError = false;
        }

        if (normalError) {
            setErrorMessage(getString(R.string.error_video_playback, !ScreenUtils.isInternetConnected(this) ? getString(R.string.error_internet_not_connected) : error.getMessage()));
        } else {
            errorIcon.setVisibility(View.VISIBLE);
            errorIcon.startAnimation(AnimationUtils.loadAnimation(this, R.anim.blink));
        }
    }

    @Override
    public void onRenderedFirstFrame() {
        // The thumbnail placeholder is hidden once a real frame is drawn.
        thumbImage.setVisibility(View.GONE);
    }

    @Override
    protected void onResume() {
        // A stored error is shown now and the blinking icon stopped. Returning from
        // picture-in-picture skips the play and seek because the player kept its place, and
        // pipModeEntered is then cleared.
        activityPaused = false;

        if (errorMessage != null) {
            setErrorMessage(errorMessage);
            errorMessage = null;
            errorIcon.clearAnimation();
            errorIcon.setVisibility(View.GONE);
        }

        if (exoPlayer != null) {
            if (!pipModeEntered) {
                exoPlayer.setPlayWhenReady(true);

                // seek only if difference from cached position is more than 500 ms
                if (videoPosition > 0 && Math.abs(exoPlayer.getCurrentPosition() - videoPosition) > 500) {
                    // Example: a cached 60000 ms against a current 60300 ms stays put; against 0
                    // after recreation it seeks to 60000.
                    exoPlayer.seekTo(videoPosition);
                }
            }
            pipModeEntered = false;
        }

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Low-profile system UI dims the status and navigation bars on every resume.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);

        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the position cached in onPause, not the live one, with the started flag and the
        // matched quality.
        super.onSaveInstanceState(outState);

        outState.putLong(KEY_TIME, videoPosition);
        outState.putBoolean(KEY_STARTED, videoStarted);
        outState.putInt(KEY_VIDEO_QUALITY, videoQuality);
    }

    @Override
    protected void onStop() {
        // onResume clears pipModeEntered, so it is still set only when the activity stops after
        // entering picture-in-picture without returning to full screen; playback then stops and
        // the whole task is finished and removed.
        if (pipModeEntered) {
            if (exoPlayer != null && videoStarted) {
                exoPlayer.setPlayWhenReady(false);
                exoPlayer.stop();
            }

            finishAndRemoveTask();
        }

        super.onStop();
    }

    @Override
    public void onVideoSizeChanged(VideoSize videoSize) {
        // Sizes with zero width are ignored so pictureInPicturePressed keeps the last real size.
        if(videoSize.width > 0) {
            this.videoSize = videoSize;
        }
    }

    /**
     * Display error message dialog
     */
    protected void setErrorMessage(String message) {
        // Shows nothing unless the activity is running. Posting to the UI thread lets player
        // callbacks call it; the dialog can't be cancelled and its only button closes the player.
        // The button color is set after show because AlertDialog creates its buttons then.
        if (ScreenUtils.isActivityRunning(this)) {
            runOnUiThread(() -> {
                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.alert_error);
                builder.setMessage(message);
                builder.setCancelable(false);
                builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    try {
                        dialog.dismiss();
                    } catch (Exception ignore) { }

                    closePressed();
                });
                android.app.AlertDialog alert = builder.create();
                alert.show();
                alert.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.link));
            });
        }
    }
}

/*
 * Fetches an article source's video URLs in the background, then plays the video or shows an error
 * dialog on the main thread. doInBackground returns 0 when the fetch finished or was skipped, and
 * an error code otherwise. onPostExecute chooses the outcome from that code and from whether the
 * source now has videos.
 */
package task;

import android.app.Activity;
import android.content.Context;

import org.json.JSONObject;

import java.lang.ref.WeakReference;

import app.article.ArticleSource;
import app.cnc.ApiRequest;
import app.cnc.ApiResponse;
import app.cnc.BackgroundTask;
import app.cnc.CncUtils;
import app.data.DataManager;
import app.download.AccessUtils;
import app.download.AppSettings;
import cz.dornetix.reflex.R;
import cz.dornetix.reflex.ui.video.VideoPlayerActivity;

/**
 * Fetches the video URLs of a premium media item that came without them (the same request the
 * article loader makes for premium sections), then plays it. The URLs are asked for only with
 * premium access; without them an error is shown.
 */
public class ArticleLoadTask extends BackgroundTask<Void, Void, Integer> {

    private final ArticleSource source;
    /**
     * A weak reference, so a task that outlives its screen does not keep the activity alive; the
     * application context is kept separately for the background work.
     */
    private final WeakReference<Activity> activityRef;
    private final Context appContext;

    public ArticleLoadTask(ArticleSource source, Activity activity) {
        this.source = source;
        this.activityRef = new WeakReference<>(activity);
        this.appContext = activity.getApplicationContext();
    }

    @Override
    protected Integer doInBackground(Void... params) {
        // Without premium access no request is made, and the 0 then leads to the unavailable
        // message unless the source already has videos.
        if (!AccessUtils.hasPremiumAccess(appContext)) {
            return 0;
        }
        final String url = "https://www.magazine.example/embed/0/getVideoUrl?format=json&ids=" + source.getIdText();
        final ApiResponse response = ApiRequest.request(url)
                .withHeaders(CncUtils.getAuthHeaders(appContext))
                .fetchJsonObject();
        final JSONObject json = response.getJsonObject();
        // When there is no JSON body, a successful call gives -4 and a failed one gives its HTTP
        // status; both become text through DataManager.getErrorMessage.
        if (json == null) {
            return response.isSuccess() ? -4 : response.getStatusCode();
        }
        // The response is keyed by the item's id text; if that entry is missing, the source stays
        // unchanged.
        final JSONObject item = json.optJSONObject(source.getIdText());
        if (item != null) {
            ArticleSource.loadFromJson(source, item);
        }
        return 0;
    }

    @Override
    protected void onPostExecute(Integer result) {
        super.onPostExecute(result);
        final Activity activity = activityRef.get();
        // The result is dropped when the activity was collected or is no longer alive.
        if (activity == null || !AppSettings.isAlive(activity)) {
            return;
        }
        if (result == 0 && source.hasVideos()) {
            VideoPlayerActivity.start(source, activity);
        } else {
            final String message = result == 0 ? activity.getString(R.string.feed_video_unavailable)
                    : DataManager.getErrorMessage(result, activity);
            AppSettings.showDialog(activity.getString(R.string.feed_video_error_title), message, activity);
        }
    }
}

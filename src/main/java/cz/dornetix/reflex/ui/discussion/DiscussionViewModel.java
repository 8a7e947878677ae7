/*
 * Keeps one discussion's posts, turns them into list rows and runs edit and report requests on the
 * executor. Results reach observers through postValue on items (the row list), itemChanges
 * (single-row notifications), messages (snackbar text) and sendState (the edit and report sheets).
 * buildItems places a composer or login row first, then one row per post tagged from its
 * neighbour, and writes thread markers onto the posts themselves. setup has to run before any
 * method that reads the discussion.
 */
package cz.dornetix.reflex.ui.discussion;

import app.cnc.ApiResponse;
import app.cnc.CncUtils;
import app.article.CommentListItem;
import app.article.Discussion;
import app.article.Post;
import app.data.DataManager;
import app.data.ForumManager;
import app.download.Analytics;
import cz.dornetix.login.LoginManager;
import cz.dornetix.reflex.R;
import event.SingleLiveEvent;
import state.DiscussionState;
import base.BaseViewModel;

import android.app.Application;

import androidx.lifecycle.MutableLiveData;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DiscussionViewModel extends BaseViewModel {
    private final ForumManager api = DataManager.getForumManager();
    private Discussion discussion;
    private String articleTitle;
    public final MutableLiveData<Integer> commentCount = new MutableLiveData<>();
    // Null while no edit or report is pending: an idle() value (EmptyState) would close a sheet
    // as soon as it starts observing.
    public final MutableLiveData<DiscussionState> sendState = new MutableLiveData<>();
    /**
     * Each value describes one row change. The key selects the kind of change and the value is the
     * row position, as applied by the activity's adapter.
     */
    public final SingleLiveEvent itemChanges = new SingleLiveEvent();
    /**
     * Snackbar texts that the activity shows on its coordinator.
     */
    public final SingleLiveEvent messages = new SingleLiveEvent();
    
    public DiscussionViewModel(Application application) {
        super(application);
    }
    
    /**
     * Builds the first argument that performReport passes to CncUtils.requestAccessToken.
     */
    private static String getAuthPartOne() {
        final char[] arr = new char[] {'Y', 'O', 'U', 'R', '_', 'U', 'S', 'E', 'R', 'N', 'A', 'M', 'E'};
        return new String(arr);
    }
    
    /**
     * Builds the second argument that performReport passes to CncUtils.requestAccessToken.
     */
    private static String getAuthPartTwo() {
        final char[] arr = new char[] {'Y', 'O', 'U', 'R', '_', 'P', 'A', 'S', 'S', 'W', 'O', 'R', 'D'};
        return new String(arr);
    }
    
    /**
     * Runs on executor. The thread is reloaded only after a successful edit. Success sets
     * sendState, and scheduleReset clears it (nothing pending) 300 ms later, so observers see success
     * first. A failure keeps the error state until the next request.
     */
    private void performEdit(Post post, String message) {
        final int status = DataManager.getForumManager().editComment(discussion.getId(), post.id, message);
        if(status == 0) {
            DataManager.getForumManager().loadThread(discussion);
        }
        ApiResponse result = ApiResponse.ofStatus(status);
        if(result.isSuccess()) {
            sendState.postValue(DiscussionState.success());
            messages.postValue(getApplication().getString(R.string.cmt_edited));
            refreshItems();
            Analytics.logEventWithUser("comment_edit", LoginManager.getUserDisplayName());
            scheduleReset();
        }
        else {
            sendState.postValue(DiscussionState.fromResponse(result));
        }
    }
    
    /**
     * Runs on the executor from onInitialize. On success the rows are rebuilt from the loaded
     * posts. On failure the error goes to state and no rows are published.
     */
    private void loadDiscussion() {
        ApiResponse result = api.loadThread(discussion);
        if(result.isSuccess()) {
            buildItems();
            publishItems();
        }
        else {
            setState(DiscussionState.fromResponse(result));
        }
    }
    
    /**
     * Runs on the executor in two steps: it gets a token, then submits the report with it. A
     * failed token or a rejected report posts error -4, and any exception posts -2, both with the
     * same unavailable-forum text.
     */
    private void performReport(String email, String detail, int reasonCode, Post post) {
        try {
            final ApiResponse response = CncUtils.requestAccessToken(getAuthPartOne(), getAuthPartTwo(), getApplication());
            final String token = response.getMessage();
            if(response.isSuccess() && token != null) {
                final ApiResponse result = CncUtils.requestGuardTicket(buildReportJson(email, detail, reasonCode, post), token, getApplication());
                if(result.isSuccess()) {
                    sendState.postValue(DiscussionState.success());
                    messages.postValue(getApplication().getString(R.string.comment_reported_and_waiting_for_confirmation));
                    Analytics.logEventWithUser("comment_report", LoginManager.getUserDisplayName());
                    scheduleReset();
                    return;
                }
            }
            sendState.postValue(DiscussionState.error(-4, getApplication().getString(R.string.forum_is_unavailable_please_try_again_later)));
        }
        catch(Exception e) {
            sendState.postValue(DiscussionState.error(-2, getApplication().getString(R.string.forum_is_unavailable_please_try_again_later)));
        }
    }
    
    /**
     * Posting null returns sendState to its "nothing pending" value.
     */
    private void resetSendState() {
        sendState.postValue(null);
    }
    
    /**
     * The delay gives observers time to receive the success value before it is cleared.
     */
    private void scheduleReset() {
        handler.postDelayed(this::resetSendState, 300L);
    }
    
    /**
     * Builds the report body from the discussion id, the post's id, nick, message and status, the
     * article title and the reporter's input.
     */
    private JSONObject buildReportJson(String email, String detail, int reasonCode, Post post) throws JSONException {
        final String itemUrlBase = "https://www.newssite.example/diskuse/" + discussion.getId() + "/1";
        final JSONObject params = new JSONObject();
        params.put("token", "YOUR_CAPTCHA_TOKEN");
        params.put("itemWebsite", "newssite");
        params.put("itemUrlBase", itemUrlBase);
        // The item address is the base address plus an anchor on the post id.
        params.put("itemUrl", itemUrlBase + "#msg_" + post.id);
        params.put("itemId", "[www.newssite.example_articleForumPost]_" + post.id + "_" + discussion.getId());
        params.put("itemType", "articleForumPost");
        params.put("itemAuthorName", post.nick);
        params.put("itemTitle", articleTitle);
        params.put("itemContent", post.message);
        params.put("reportReason", reasonCode);
        params.put("reportReasonDetail", detail);
        params.put("reportReporterEmail", email);
        params.put("reportStatus", post.getMsgStatus());
        return params;
    }
    
    /**
     * The loading state is posted before the work is queued, so the sheet shows progress at once.
     */
    public void editComment(Post post, String message) {
        sendState.postValue(DiscussionState.loading());
        executor.execute(() -> performEdit(post, message));
    }
    
    public Discussion getDiscussion() {
        return discussion;
    }
    
    /**
     * The first discussion is kept for the life of the view model, while the title is replaced on
     * every call.
     */
    public void setup(Discussion discussion, String articleTitle) {
        if(this.discussion == null) {
            this.discussion = discussion;
        }
        this.articleTitle = articleTitle;
    }
    
    /**
     * Rebuilds every row from the current posts and posts the new list. Root posts get tag 1 when
     * a reply follows and 0 otherwise. Replies get 2 when another reply follows and 3 otherwise.
     * Example: root A, reply B, B's reply C, reply D, root E gives 1, 2, 2, 3, 0.
     */
    void buildItems() {
        final List<CommentListItem> items = new ArrayList<>();
        final ArrayList<Post> comments = discussion.getPosts();
        if(LoginManager.isLoggedIn()) {
            items.add(new CommentListItem(10, 0));
        }
        else {
            items.add(new CommentListItem(11, 0));
        }
        final int commentCount = comments.size();
        if(commentCount > 0) {
            for(int i = 0; i < commentCount; i++) {
                Post comment = comments.get(i);
                Post nextComment = null;
                if(i < commentCount - 1) {
                    nextComment = comments.get(i + 1);
                }
                int positionTag;
                if(comment.parentId == 0) {
                    positionTag = nextComment != null && nextComment.parentId != 0 ? 1 : 0;
                }
                else {
                    positionTag = nextComment != null && nextComment.parentId != 0 ? 2 : 3;
                }
                // For posts at level 0 or 1, marks each later post up to the next root with
                // whether a direct reply to this post still follows it. Root posts write the mark
                // to selected and level-1 posts write it to expanded.
                if(nextComment != null && comment.level < 2) {
                    // Becomes the index just before the next root, or the last index if no root
                    // follows. Example: for A above it is 3, which is D.
                    int nextParentIndex = 0;
                    for(int j = i + 1; j < commentCount; j++) {
                        if(comments.get(j).level == 0) {
                            // Next index is root comment.
                            nextParentIndex = j - 1;
                            break;
                        }
                        else {
                            // Next index is next child comment.
                            nextParentIndex = j;
                        }
                    }
                    // Mark the comments of this thread that are followed by another direct reply to the comment.
                    boolean hasNextChild = false;
                    // Walks backwards, so the mark turns true once a direct reply has been passed.
                    // Example: for A, D gets false, while C and B get true, and A itself gets
                    // true.
                    for(int j = nextParentIndex; j > i; j--) {
                        Post itemToCheck = comments.get(j);
                        if(comment.level == 0) {
                            itemToCheck.selected = hasNextChild;
                        }
                        if(comment.level == 1) {
                            itemToCheck.expanded = hasNextChild;
                        }
                        if(itemToCheck.parentId == comment.id) {
                            hasNextChild = true;
                        }
                    }
                    if(comment.level == 0) {
                        comment.selected = hasNextChild;
                    }
                    if(comment.level == 1) {
                        comment.expanded = hasNextChild;
                    }
                }
                items.add(new CommentListItem(9, positionTag, comment));
            }
        }
        else {
            // With no posts, a single text row follows the header.
            items.add(new CommentListItem(12));
        }
        this.items.postValue(items);
    }
    
    /**
     * The activity uses this to decide whether an error fills the screen or appears as a snackbar.
     */
    public boolean hasNoComments() {
        return discussion.getPosts().isEmpty();
    }
    
    void refreshItems() {
        buildItems();
        publishItems();
    }
    
    /**
     * Until rows exist the thread is loaded with the progress header; afterwards the rows are
     * rebuilt from the loaded posts, so a login change swaps the composer and the login card.
     */
    void reloadItems() {
        if(items.getValue() == null) {
            refreshComments(true);
        }
        else {
            refreshItems();
        }
    }
    
    /**
     * Shows the list (composer or login card first) in place of the error header.
     */
    void showComposer() {
        refreshItems();
    }
    
    /**
     * Swaps the header row in place when the login state no longer matches it, has row 0 rebound,
     * then reloads the comments. firstItem keeps the old row, so at most one of the two branches
     * runs.
     */
    void updateLoginState() {
        final List<CommentListItem> currentItems = (List<CommentListItem>) items.getValue();
        if(currentItems != null && !currentItems.isEmpty()) {
            final CommentListItem firstItem = currentItems.get(0);
            if(firstItem.key == 11 && LoginManager.isLoggedIn()) {
                currentItems.remove(0);
                currentItems.add(0, new CommentListItem(10, 0));
                itemChanges.postValue(new CommentListItem(9000, 0));
                refreshComments(false);
            }
            if(firstItem.key == 10 && !LoginManager.isLoggedIn()) {
                currentItems.remove(0);
                currentItems.add(0, new CommentListItem(11, 0));
                itemChanges.postValue(new CommentListItem(9000, 0));
                refreshComments(false);
            }
        }
    }
    
    public void reportComment(String email, String detail, int reason, Post post) {
        sendState.postValue(DiscussionState.loading());
        executor.execute(() -> performReport(email, detail, reason, post));
    }
    
    /**
     * The first load runs on executor. A failed load is reported through setState, and no items
     * are published.
     */
    @Override
    public void onInitialize() {
        super.onInitialize();
        executor.execute(this::loadDiscussion);
    }
}

/*
 * Shows one issue as a list with a header row and one row per article, and on wider layouts a side
 * panel with one article's text. The issue comes from the launching intent or saved state under
 * the key "iss". It is then swapped for the instance held by any running downloader, so download
 * callbacks and the screen share one object. Background tasks load the issue index, the detail
 * article or fresh file checks, and each reports back through a weak reference. The activity
 * listens for download events between onResume and onPause, and each resume sets the current issue
 * as the result for the caller.
 */
package cz.dornetix.reflex.ui.issue;

import base.BaseActivity;
import ui.cards.ArticleCardHolder;
import ui.cards.DownloadItemHolder;
import ui.cards.ViewHolderFactory;
import app.download.AccessUtils;
import app.download.Analytics;
import app.download.AppSettings;
import app.download.IssueDownloader;
import app.download.PageDownloader;
import app.download.AppConfig;
import app.data.DataManager;
import host.IntroHost;
import app.article.Article;
import app.article.Issue;
import app.cnc.BackgroundTask;
import app.cnc.ScreenUtils;
import views.ItemClickListener;
import widget.ProgressAnimation;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import cz.dornetix.reflex.App;
import cz.dornetix.reflex.R;
import cz.dornetix.reflex.ui.article.ArticleActivity;
import cz.dornetix.reflex.ui.purchase.PurchaseActivity;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Locale;

/**
 * Download events for the shown issue arrive through the Issue.DownloadListener callbacks below:
 * active state, progress, error codes and part changes.
 */
public class IssueActivity extends BaseActivity implements IntroHost, Issue.DownloadListener {

    private RecyclerView recyclerView;
    /**
     * The shown issue; after runningInstance it can be the same object a downloader is updating,
     * which is why progress read from it stays current.
     */
    private Issue issue;
    private IssueAdapter adapter;
    /**
     * Null when the layout has no detail panel, so each use checks for null first, including both
     * callers of updateDetailWidth.
     */
    private View detailPanel;
    private ProgressBar downloadProgress;
    private ProgressBar loadingBar;
    private View errorPanel;
    private TextView errorText;

    /**
     * Row 0 is the download header bound to the whole issue, and each later row is an article card
     * for one part.
     */
    private class IssueAdapter extends RecyclerView.Adapter implements ItemClickListener, DownloadItemHolder.DownloadActionListener {

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            // Any view type other than 50 or 1 falls through to ViewHolderFactory.
            if (viewType == 50) {
                return DownloadItemHolder.create(inflater, parent).setListener(this);
            } else if (viewType == 1) {
                return ArticleCardHolder.create(inflater, parent).setListener(this);
            }
            return ViewHolderFactory.createFor(parent);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            int viewType = getItemViewType(position);
            // The header takes position 0, so article rows are shifted by one: position 3 binds
            // part 2.
            if (viewType == 1) {
                ((ArticleCardHolder) holder).bind(issue.getPart(position - 1));
            } else if (viewType == 50) {
                ((DownloadItemHolder) holder).bind(issue);
            }
        }

        @Override
        public int getItemCount() {
            // Part count plus one header row, but zero when there are no parts, so the header is
            // hidden too: 4 parts give 5 rows, 0 parts give 0 rows.
            int count = issue.getPartCount();
            if (count > 0) {
                count++;
            }
            return count;
        }

        // Position 0 is the issue header (type 50), the following rows are articles (type 1)
        @Override
        public int getItemViewType(int position) {
            if (position == 0) {
                return 50;
            } else if (position < issue.getPartCount() + 1) {
                return 1;
            }
            return -1;
        }

        @Override
        public void onItemClick(Article page, ImageView icon) {
            // An article not found in the parts gives -1 and the click is ignored.
            int index = issue.getParts().indexOf(page);
            if (index >= 0) {
                openArticle(index);
            }
        }

        @Override
        public void onStartClicked(Issue issue) {
            // Access means premium status or access to this one issue; without it the click does
            // nothing.
            if (!AccessUtils.isPremium(IssueActivity.this) && !AppSettings.hasAccess(issue)) {
                return;
            }

            // The issue is marked active and the header redrawn before the downloader starts, so
            // the row shows the running state at once.
            issue.setActive(true, 0);
            notifyItemChanged(0);

            new IssueDownloader(issue).start(IssueActivity.this);
        }

        @Override
        public void onOpenClicked(Issue issue) {
            if (!AccessUtils.isPremium(IssueActivity.this) && !AppSettings.hasAccess(issue)) {
                return;
            }
            PrintActivity.launch(issue, IssueActivity.this);
        }

        @Override
        public void onDeleteClicked(Issue issue) {
            // Only the "a" subfolder of the issue directory is removed; the verified flag is then
            // recomputed from the files left, and the header redrawn.
            File issueDir = issue.getFile();
            File archive = new File(issueDir, "a");
            ScreenUtils.deleteDir(archive);
            issue.setVerified(DataManager.getIssueCache().verifyArticleFiles(issue));
            notifyItemChanged(0);
        }

        @Override
        public void onDownloadRequested(Issue issue) {
            PurchaseActivity.openScreen(IssueActivity.this);
        }
    }

    /**
     * Loads the issue index off the main thread; a result of 0 means success, and any other value
     * is an error code.
     */
    private static class IssueLoadTask extends BackgroundTask<Void, Void, Integer> {
        private final WeakReference<IssueActivity> ref;
        private final long startTime = System.currentTimeMillis();

        IssueLoadTask(IssueActivity context) {
            ref = new WeakReference<>(context);
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // Returns -1 when the activity is gone or no longer valid, which onPostExecute then
            // never reaches, because it checks validity again.
            IssueActivity context = ref.get();
            if (ScreenUtils.isActivityValid(context)) {
                return DataManager.getIssueCache().loadIssueIndex(context.issue);
            }
            return -1;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            IssueActivity context = ref.get();
            if (!ScreenUtils.isActivityValid(context)) {
                return;
            }
            // On success the list is shown and a download or article open is tried; otherwise the
            // error panel shows the code, and a dialog follows only when the code has message
            // text.
            if (result == 0) {
                context.showContent();
                context.tryDownload(context);
            } else {
                context.showError(result);
                String message = DataManager.getErrorMessage(result, context);
                if (!TextUtils.isEmpty(message)) {
                    AppSettings.showErrorMessage(result, message, context);
                }
            }
        }
    }

    /**
     * Run from the refresh button of the obsolete dialog: deletes the whole issue directory,
     * recomputes the ready and verified flags from what remains, then reloads the index.
     */
    private static class IssuePrepareTask extends BackgroundTask<Void, Void, Integer> {
        private final WeakReference<IssueActivity> ref;

        IssuePrepareTask(IssueActivity context) {
            ref = new WeakReference<>(context);
        }

        @Override
        protected Integer doInBackground(Void... params) {
            IssueActivity context = ref.get();
            if (ScreenUtils.isActivityValid(context)) {
                ScreenUtils.deleteDir(context.issue.getFile());
                context.issue.setReady(DataManager.getIssueCache().verifyIssueFiles(context.issue));
                context.issue.setVerified(DataManager.getIssueCache().verifyArticleFiles(context.issue));
                return 0;
            }
            return -1;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            IssueActivity activity = ref.get();
            if (ScreenUtils.isActivityValid(activity)) {
                activity.reloadIssue();
            }
        }
    }

    /**
     * Loads the article shown in the detail panel and fills author, title and HTML content on the
     * main thread.
     */
    private static class IssueInfoTask extends BackgroundTask<Void, Void, Integer> {
        private final WeakReference<IssueActivity> ref;

        IssueInfoTask(IssueActivity context) {
            ref = new WeakReference<>(context);
        }

        @Override
        protected Integer doInBackground(Void... params) {
            IssueActivity context = ref.get();
            if (ScreenUtils.isActivityValid(context)) {
                return DataManager.getIssueCache().loadIssueArticle(context.issue);
            }
            return -1;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            IssueActivity context = ref.get();
            if (!ScreenUtils.isActivityValid(context)) {
                return;
            }
            Article article = context.issue.getFinishedPart();
            // The panel is filled only when loading succeeded, the layout has a panel and the
            // issue has a finished part.
            if (result == 0 && context.detailPanel != null && article != null) {
                context.detailPanel.setVisibility(View.VISIBLE);
                ((TextView)context.findViewById(R.id.author)).setText(article.getAuthor());
                TextView header = context.findViewById(R.id.header);
                // The title is upper-cased with the device's default locale.
                header.setText(article.getTitle().toUpperCase(Locale.getDefault()));
                // Empty content clears the text view, so an earlier article's text does not stay
                // on screen.
                if (!TextUtils.isEmpty(article.getContent())) {
                    Spanned html = Html.fromHtml(article.getContent());
                    TextView content = context.findViewById(R.id.content);
                    content.setText(html);
                } else {
                    ((TextView) context.findViewById(R.id.content)).setText(null);
                }
            }
        }
    }

    /**
     * Request code 2001 is the one onActivityResult matches to read the returned issue.
     */
    public static void launchFromActivity(Issue iss, Activity activity) {
        if (AppSettings.canLaunch(activity)) {
            Intent intent = new Intent(activity, IssueActivity.class);
            intent.putExtra("iss", iss);
            activity.startActivityForResult(intent, 2001);
        }
    }

    /**
     * The fragment starts the activity, so the result is delivered to the fragment; the host
     * activity is checked first, since a detached fragment has none.
     */
    public static void launchFromFragment(Issue iss, Fragment fragment) {
        FragmentActivity activity = fragment.getActivity();
        if (ScreenUtils.isActivityValid(activity)) {
            if (AppSettings.canLaunch(activity)) {
                Intent intent = new Intent(activity, IssueActivity.class);
                intent.putExtra("iss", iss);
                fragment.startActivityForResult(intent, 2001);
            }
        }
    }

    /**
     * Acts only with access and at least one part. A ready issue whose local update is older than
     * the server's (say 100 against 120) prompts a refresh. A ready, up-to-date, complete issue
     * with offline allowed reopens the article at its stored state. An issue neither ready nor
     * running starts a PageDownloader.
     */
    private void tryDownload(Context context) {
        if (((AccessUtils.isPremium(context) || AppSettings.hasAccess(issue))) && issue.getPartCount() > 0) {
            if (issue.isReady()) {
                if (issue.getLocalUpdate() < issue.getLastUpdate()) {

                    AppSettings.showDialog(getString(R.string.message_obsolete),
                            getString(R.string.message_update),
                            getString(R.string.btn_refresh),
                            this::onRefreshClick,
                            getString(R.string.btn_ok),
                            null, this);
                } else if (AppConfig.isOfflineAllowed() && issue.isComplete()) {
                    openArticle(issue.getState());
                }
            } else if (!issue.isReady() && !issue.isRunning()) {
                new PageDownloader(issue).start(context);
            }
        }
    }

    /**
     * Does nothing without an issue; INVISIBLE keeps the detail panel's space in the layout while
     * the spinner shows.
     */
    public void reloadIssue() {
        if (issue != null) {
            loadingBar.setVisibility(View.VISIBLE);
            errorPanel.setVisibility(View.GONE);
            recyclerView.setVisibility(View.GONE);
            if (detailPanel != null) {
                detailPanel.setVisibility(View.INVISIBLE);
            }
            new IssueLoadTask(this).executeOnExecutor(BackgroundTask.EXECUTOR);
        }
    }

    /**
     * Row 0 exists only when the adapter has rows, so the header is redrawn only then.
     */
    private void refreshHeader() {
        if (adapter != null && adapter.getItemCount() > 0) {
            adapter.notifyItemChanged(0);
        }
    }

    private void updateDownloadState() {
        if (ScreenUtils.isActivityValid(this)) {
            if (issue.isRunning()) {
                downloadProgress.clearAnimation();
                // Progress is scaled by 100, the same scaling used in onProgress. For
                // example, 42 becomes 4200.
                downloadProgress.setProgress(issue.getProgress() * 100);
            } else {
                // When no download runs, the bar is hidden, not reset.
                downloadProgress.setVisibility(View.GONE);
            }
            refreshHeader();
        }
    }

    /**
     * On tablets in either orientation the panel gets the screen width less the nav and cover
     * panel widths, e.g. 1280 - 80 - 400 = 800 pixels, each dimension truncated to int; elsewhere
     * its width is 0.
     */
    private void updateDetailWidth() {
        if (ScreenUtils.isTabletLandscape(this)) {
            detailPanel.getLayoutParams().width = ScreenUtils.getScreenWidth(this) - (int) getResources().getDimension(R.dimen.nav_panel_width) - (int) getResources().getDimension(R.dimen.cover_panel_width);
        } else if (ScreenUtils.isTabletPortrait(this)) {
            detailPanel.getLayoutParams().width = ScreenUtils.getScreenWidth(this) - (int) getResources().getDimension(R.dimen.nav_panel_width) - (int) getResources().getDimension(R.dimen.cover_panel_width);
        } else {
            detailPanel.getLayoutParams().width = 0;
        }
    }

    @Override
    public void onPartChanged(Issue issue, Article page) {
        // A part with layout 2 triggers a reload of the detail panel's article.
        if (page.getLayout() == 2) {
            (new IssueInfoTask(this)).executeOnExecutor(BackgroundTask.EXECUTOR);
        }
    }

    /**
     * The top inset pads the top layout; the bottom inset pads the list so its last row clears the
     * system bar.
     */
    @Override public void applyWindowInsets(int insetTop, int insetBottom) {
        super.applyWindowInsets(insetTop, insetBottom);
        findViewById(R.id.topLayout).setPadding(0, insetTop, 0, 0);
        recyclerView.setPadding(0, 0, 0, insetBottom);
    }

    @Override
    public void onActiveChanged(Issue issue, boolean active) {
        // Any running animation is cancelled and the bar reset to 0; it stays visible only while
        // the download is active.
        downloadProgress.clearAnimation();
        downloadProgress.setProgress(0);
        downloadProgress.setVisibility(active ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onProgress(Issue issue, int percentComplete) {
        downloadProgress.clearAnimation();
        // The previous animation is cleared so two never run at once; the target is scaled by 100,
        // e.g. 75 percent animates to 7500.
        downloadProgress.startAnimation(new ProgressAnimation(downloadProgress, percentComplete * 100));
    }

    @Override    public void onErrorCode(Issue issue, int error) {
        updateDownloadState();
        refreshHeader();
        // Code 0 updates the screen but shows no message; other codes show a dialog whose title
        // carries the code, only when message text exists.
        if (error != 0) {
            String message = DataManager.getErrorMessage(error, this);
            if (!TextUtils.isEmpty(message)) {
                AppSettings.showMessage(getString(R.string.error_hint, error), message, this);
            }
        }
    }
    public void showContent() {
        recyclerView.setVisibility(View.VISIBLE);
        // A full refresh is needed because the row count can go from 0 to parts plus one after
        // loading.
        adapter.notifyDataSetChanged();
        loadingBar.setVisibility(View.GONE);
        errorPanel.setVisibility(View.GONE);
        refreshHeader();
        // The detail article is loaded whenever the layout has a panel to show it.
        if (detailPanel != null) {
            (new IssueInfoTask(this)).executeOnExecutor(BackgroundTask.EXECUTOR);
        }
    }

    public void showError(int error) {
        loadingBar.setVisibility(View.GONE);
        downloadProgress.setVisibility(View.GONE);
        errorPanel.setVisibility(View.VISIBLE);
        errorText.setText(getString(R.string.error_title, error));
        // The detail fields are cleared so no stale article stays next to the error.
        if (detailPanel != null) {
            ((TextView) findViewById(R.id.author)).setText(null);
            ((TextView) findViewById(R.id.header)).setText(null);
            ((TextView) findViewById(R.id.content)).setText(null);
        }
    }

    @Override
    public void onBackNavigation() {
        finish();
    }

    private void onRetryClick(View v) {
        reloadIssue();
    }

    private void onRefreshClick(View v) {
        (new IssuePrepareTask(this)).executeOnExecutor(BackgroundTask.EXECUTOR);
    }

    /**
     * Without access the purchase screen opens instead of the article.
     */
    public void openArticle(int position) {
        if (AccessUtils.isPremium(this) || AppSettings.hasAccess(issue)) {
            ArticleActivity.openIssue(position, issue, this);
        } else {
            PurchaseActivity.openScreen(this);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results for request 2001 that carry data are handled.
        if (requestCode == 2001 && data != null) {
            if (data.hasExtra("iss")) {
                issue = data.getParcelableExtra("iss");
                // As in onCreate, a running downloader's own instance replaces the parceled copy.
                issue = runningInstance(issue);
                updateDownloadState();
            }
            // The result code becomes the issue's state, which tryDownload later passes to
            // openArticle as an article position; the issue is also marked complete, even if no
            // issue came back.
            issue.setState(resultCode);
            issue.setComplete(true);
        }
    }

    /**
     * Looks up a page loader first, then an issue processor using the result of that lookup; when
     * both exist, the IssueDownloader's archive is returned.
     */
    private static Issue runningInstance(Issue issue) {
        PageDownloader pageDownloader = DataManager.getIssueCache().findLoader(issue);
        if (pageDownloader != null) {
            issue = pageDownloader.getArchive();
        }
        IssueDownloader issueDownloader = DataManager.getIssueCache().findProcessor(issue);
        if (issueDownloader != null) {
            issue = issueDownloader.getArchive();
        }
        return issue;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (detailPanel != null) {
            updateDetailWidth();
            if (adapter != null && adapter.getItemCount() > 0) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.issue_layout);
        // Small screens are locked to portrait.
        if (ScreenUtils.isSmallScreen(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        boolean restored = false;
        View insetView = findViewById(R.id.topLayout);

        recyclerView = findViewById(R.id.listView);
        setupInsetView(insetView);
        Toolbar toolbar = findViewById(R.id.toolBar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }
        // A saved instance state takes precedence over the intent extra.
        issue = getIntent().getParcelableExtra("iss");
        if (savedInstanceState != null) {
            restored = true;
            issue = savedInstanceState.getParcelable("iss");
        }
        if (issue != null) {
            issue = runningInstance(issue);
            errorPanel = findViewById(R.id.errorPanel);
            errorText = findViewById(R.id.errorText);
            detailPanel = findViewById(R.id.detailPanel);
            if (detailPanel != null) {
                updateDetailWidth();
                detailPanel.setVisibility(View.INVISIBLE);
            }
            errorPanel.setVisibility(View.GONE);
            TextView title = findViewById(R.id.backTitle);
            title.setText(getString(R.string.title_hint, issue.getHash(), issue.getNumber()));
            downloadProgress = findViewById(R.id.bar);
            loadingBar = findViewById(R.id.loadingBar);
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            adapter = new IssueAdapter();
            recyclerView.setAdapter(adapter);
            // Change animations are turned off, so the header row, redrawn on every download
            // update, refreshes in place without a cross-fade.
            if (recyclerView.getItemAnimator() != null) {
                ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
            }
            Button retry = errorPanel.findViewById(R.id.retryBtn);
            retry.setOnClickListener(v -> onRetryClick(v));
            updateDownloadState();
            // When parts are already known, the list shows at once and a download or article open
            // is tried only on a fresh start, not after recreation; otherwise the index is loaded
            // first, and its task calls tryDownload.
            if (issue.getPartCount() > 0) {
                showContent();
                if (!restored) {
                    tryDownload(this);
                }
            } else {
                (new IssueLoadTask(this)).executeOnExecutor(BackgroundTask.EXECUTOR);
            }
        } else {
            // Without an issue there is nothing to show, so the screen closes.
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        issue.setSecondaryListener(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (issue != null) {
            // Re-registers for download events and redraws the progress, which may have moved
            // while paused; the result intent hands the current issue back to the caller.
            issue.setSecondaryListener(this);
            updateDownloadState();
            Intent intent = new Intent();
            intent.putExtra("iss", issue);
            setResult(RESULT_OK, intent);
        }
        App.setCurrentActivityName(IssueActivity.class.getName());
        Analytics.logScreenView("Issue", this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under the same key that onCreate reads, so a recreated screen keeps this issue
        // instance's data.
        outState.putParcelable("iss", issue);
    }
}

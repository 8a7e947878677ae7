/*
 * Shows a horizontally scrolling list of issue cards sized to fill the screen, and routes each
 * card's actions to background tasks or other screens. The list comes from the "iss" extra or
 * saved state, each entry is swapped for an in-flight downloader's copy, and then it is either
 * loaded from the issue cache (when empty) or re-verified against files on disk. The static
 * BackgroundTask subclasses hold the activity only through a WeakReference and report back in
 * onPostExecute, through the adapter or notifyIssueChanged. The issues field is shared state: the
 * adapter reads it on every bind, and LoadIssuesTask and replaceIssue replace it whole, so each
 * replacement is followed by a full adapter refresh.
 */
package cz.dornetix.reflex.ui.issue;

import app.cnc.BackgroundTask;
import app.cnc.FragmentVisibility;
import app.cnc.ScreenUtils;
import app.article.Issue;
import app.data.DataManager;
import app.download.AccessUtils;
import app.download.AppSettings;
import app.download.Analytics;
import app.download.IssueDownloader;
import app.download.PageDownloader;
import base.BaseActivity;
import app.ui.binding.ListToolbarBinding;
import ui.common.ActionListener;
import ui.cards.DownloadHolder;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import cz.dornetix.reflex.App;
import cz.dornetix.reflex.R;
import cz.dornetix.reflex.TerminateActivity;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class IssueListActivity extends BaseActivity {

    private ListToolbarBinding binding;
    /**
     * Created with the activity; as an inner class it reads the current issues field on each call,
     * so reassigning that field is only seen after a notify call.
     */
    private final IssueAdapter adapter = new IssueAdapter();
    /**
     * Pixel size passed to every card bind; zero until updateCardSize first runs in onCreate.
     */
    private int cardHeight, cardWidth;
    private ArrayList<Issue> issues = new ArrayList<>();

    /**
     * Fills a task-owned list from the issue cache and swaps it into the activity afterwards, so
     * the list the adapter reads is not filled from the background thread.
     */
    private static class LoadIssuesTask extends BackgroundTask<Void, Void, Integer> {

        private final WeakReference<IssueListActivity> activityRef;
        private final ArrayList<Issue> loadedIssues = new ArrayList<>();

        LoadIssuesTask(IssueListActivity activity) {
            activityRef = new WeakReference<>(activity);
            // Runs on the caller's thread; onCreate hides the indicator before creating this task,
            // so the indicator stays visible until onPostExecute hides it.
            activity.binding.progressIndicator.setVisibility(View.VISIBLE);
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            IssueListActivity activity = activityRef.get();
            if (activity != null) {
                return DataManager.getIssueCache().loadSectionList(loadedIssues, true);
            }
            // When the activity has been collected, nothing is loaded and -1 is returned.
            return -1;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            IssueListActivity activity = activityRef.get();
            if (ScreenUtils.isActivityValid(activity)) {
                activity.binding.progressIndicator.setVisibility(View.GONE);
                // The loaded list replaces the field even when it is empty; the result code from
                // loadSectionList is not checked.
                activity.issues = loadedIssues;
                activity.adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Recomputes the ready and verified flags on the given issue objects in place, then redraws
     * every card from the same list.
     */
    private static class RefreshItemsTask extends BackgroundTask<Void, Void, Void> {

        private final WeakReference<IssueListActivity> activityRef;
        private final ArrayList<Issue> issues;

        RefreshItemsTask(IssueListActivity activity, ArrayList<Issue> issues) {
            activityRef = new WeakReference<>(activity);
            this.issues = issues;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            IssueListActivity activity = activityRef.get();
            if (activity != null) {
                for (Issue issue : issues) {
                    // Ready reflects the issue files and verified reflects the article files; both
                    // are rewritten for every issue on each pass.
                    issue.setReady(DataManager.getIssueCache().verifyIssueFiles(issue));
                    issue.setVerified(DataManager.getIssueCache().verifyArticleFiles(issue));
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            IssueListActivity activity = activityRef.get();
            if (activity != null) {
                activity.adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Always creates DownloadHolder cards and passes itself to each one as the ActionListener, so
     * card buttons call back into the methods below.
     */
    private class IssueAdapter extends RecyclerView.Adapter implements ActionListener {

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return DownloadHolder.create(LayoutInflater.from(parent.getContext()), parent);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            ((DownloadHolder) holder).bind(issues.get(position), cardWidth, cardHeight, this);
        }

        @Override
        public int getItemCount() {
            return issues.size();
        }

        /**
         * Builds a new list in the same order, substituting every entry whose key matches. For
         * example, keys [A, B, C] with an updated B give [A, B', C]. With no match, the contents
         * stay the same but the list is still replaced and fully redrawn.
         */
        void replaceIssue(Issue updatedIssue) {

            ArrayList<Issue> updatedIssues = new ArrayList<>();
            for (int i = 0; i < issues.size(); i++) {
                Issue current = issues.get(i);
                if (current.getKey().equals(updatedIssue.getKey())) {
                    updatedIssues.add(updatedIssue);
                } else {
                    updatedIssues.add(current);
                }
            }

            issues = updatedIssues;

            notifyDataSetChanged();
        }

        @Override
        public void onPrimaryAction(Issue issue) {
            if (issue.isStandard()) {
                new ResetIssueTask(IssueListActivity.this, issue).executeOnExecutor(BackgroundTask.executor);
            } else {
                new ClearCacheTask(IssueListActivity.this, issue).executeOnExecutor(BackgroundTask.executor);
            }
        }

        @Override
        public void onRequest(Issue issue) {
            // The issue argument is not used; the request only shows the terminate dialog when
            // needed.
            TerminateActivity.showTerminateDialogIfNeeded(IssueListActivity.this);
        }

        @Override
        public void onCancel(Issue issue) {
            // Cancelling resets the issue whether or not it is standard.
            new ResetIssueTask(IssueListActivity.this, issue).executeOnExecutor(BackgroundTask.executor);
        }

        @Override
        public void onOpen(Issue issue) {
            // For standard issues, a downloaded (verified) issue opens the print view and an
            // inactive one starts downloading. An active one that is not downloaded is ignored.
            // Non-standard issues open directly whatever their download state.
            if (AccessUtils.isArchived(IssueListActivity.this)) {
                if (issue.isStandard()) {
                    if (issue.isVerified()) {
                        PrintActivity.launch(issue, IssueListActivity.this);
                    } else if (!issue.isActive()) {
                        new IssueDownloader(issue).start(getApplicationContext());
                    }
                } else {
                    IssueActivity.launchFromActivity(issue, IssueListActivity.this);
                }
            } else {
                TerminateActivity.showTerminateDialogIfNeeded(IssueListActivity.this);
            }
        }

        @Override
        public void onPurchase(Issue issue) {
            // With archive access, standard issues start an IssueDownloader and others start
            // DownloadIssueTask. An issue that is already active or running is ignored, so a
            // repeated tap does not start a second download. Without access, only the terminate
            // dialog is shown.
            if (AccessUtils.isArchived(IssueListActivity.this)) {
                if (issue.isStandard()) {
                    if (!issue.isActive()) {
                        new IssueDownloader(issue).start(getApplicationContext());
                    }
                } else {
                    if (!issue.isRunning()) {
                        new DownloadIssueTask(IssueListActivity.this, issue).executeOnExecutor(BackgroundTask.executor);
                    }
                }
            } else {
                TerminateActivity.showTerminateDialogIfNeeded(IssueListActivity.this);
            }
        }
    }


    /**
     * Deletes whatever getFile returns and recomputes both flags, so the card reflects the
     * removal. It always returns -1, and that result is not used.
     */
    private static class ResetIssueTask extends BackgroundTask<Void, Void, Integer> {

        private final WeakReference<IssueListActivity> activityRef;
        private final Issue issue;

        ResetIssueTask(IssueListActivity activity, Issue issue) {
            activityRef = new WeakReference<>(activity);
            this.issue = issue;
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            IssueListActivity activity = activityRef.get();
            if (activity != null) {
                ScreenUtils.deleteFile(issue.getFile());
                issue.setReady(DataManager.getIssueCache().verifyIssueFiles(issue));
                issue.setVerified(DataManager.getIssueCache().verifyArticleFiles(issue));
            }
            return -1;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            IssueListActivity activity = activityRef.get();
            if (ScreenUtils.isActivityValid(activity)) {
                // Redraws only the card with this issue's key, not the whole list.
                activity.notifyIssueChanged(issue);
            }
        }
    }


    /**
     * Deletes only the entry named "a" inside the issue folder and rechecks the verified flag. The
     * ready flag keeps its earlier value.
     */
    private static class ClearCacheTask extends BackgroundTask<Void, Void, Integer> {

        private final WeakReference<IssueListActivity> activityRef;
        private final Issue issue;

        ClearCacheTask(IssueListActivity activity, Issue issue) {
            activityRef = new WeakReference<>(activity);
            this.issue = issue;
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            IssueListActivity activity = activityRef.get();
            if (activity != null) {
                File dataFolder = issue.getFile();
                File dataFile = new File(dataFolder, "a");
                ScreenUtils.deleteFile(dataFile);
                issue.setVerified(DataManager.getIssueCache().verifyArticleFiles(issue));
            }
            return -1;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            IssueListActivity activity = activityRef.get();
            if (ScreenUtils.isActivityValid(activity)) {
                activity.notifyIssueChanged(issue);
            }
        }
    }


    /**
     * First step of a non-standard download: loads the issue index in the background, then hands
     * off to PageDownloader on success.
     */
    private static class DownloadIssueTask extends BackgroundTask<Void, Void, Integer> {

        private final WeakReference<IssueListActivity> activityRef;
        private final Issue issue;

        DownloadIssueTask(IssueListActivity activity, Issue issue) {
            activityRef = new WeakReference<>(activity);
            this.issue = issue;
            // Marked running in the constructor, before the background work starts, so
            // onPurchase's isRunning check rejects further taps while the index loads.
            issue.setRunningOnMain(true, 0, activity);
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            IssueListActivity activity = activityRef.get();
            if (activity != null) {
                return DataManager.getIssueCache().loadIssueIndex(issue);
            }
            return -1;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            IssueListActivity activity = activityRef.get();
            if (ScreenUtils.isActivityValid(activity)) {
                // Zero means the index loaded: the issue stays marked running and PageDownloader
                // takes over. Any other code is treated as a failure.
                if (result == 0) {
                    new PageDownloader(issue).start(activity);
                } else {
                    // The running flag is cleared and the failure code stored before the row is
                    // redrawn, so the card stops showing progress.
                    issue.setRunningOnMain(false, result, activity);
                    activity.notifyIssueChanged(issue);
                    // When the activity is not visible, the generic failed-download text is used.
                    // When it is visible, -112 selects the terminated message and any other code
                    // is formatted into the failed-with-code text.
                    if (!FragmentVisibility.isVisible(activity)) {
                        AppSettings.showErrorMessage(result, activity.getString(R.string.dialog_failed_download), activity);
                    } else if (result == -112) {
                        AppSettings.showErrorMessage(result, activity.getString(R.string.dialog_terminated_message), activity);
                    } else {
                        String errorMessage = activity.getString(R.string.dialog_failed_download_with_code, result);
                        AppSettings.showErrorMessage(result, errorMessage, activity);
                    }
                }
            }
        }
    }

    /**
     * The available height is the screen minus the status bar, navigation bar, toolbar and d_40
     * margins. The available width is the screen minus twice d_20. For example, a 1080 px screen
     * with a 40 px d_20 leaves 1000 px of width.
     */
    private void updateCardSize() {
        int screenHeight = ScreenUtils.getScreenHeight(this);
        int statusBarHeight = ScreenUtils.getStatusBarHeight(this);
        int navigationBarHeight = AppSettings.getNavigationBarHeight(this);
        int toolbarHeight = (int) getResources().getDimension(R.dimen.toolbar_height);

        int calculatedCardHeight = screenHeight - statusBarHeight - navigationBarHeight - toolbarHeight;

        int screenWidth = ScreenUtils.getScreenWidth(this);
        float horizontalInset = getResources().getDimension(R.dimen.d_20);
        int calculatedWidth = screenWidth - (int) (horizontalInset * 2.0F);

        int topBottomMargins = (int) getResources().getDimension(R.dimen.d_40);
        calculatedCardHeight = calculatedCardHeight - topBottomMargins;

        // Cards keep a 600:802 ratio and are shrunk to fit the available width
        cardHeight = calculatedCardHeight;
        cardWidth = cardHeight * 600 / 802;

        // The width derived from the available height is capped by the available width, and the
        // height is then derived back from it. For example, 1604 px available gives 1604 and 1200;
        // with only 1000 px of width this becomes 1000 and 1336 (integer division truncates).
        if (cardWidth > calculatedWidth) {
            cardWidth = calculatedWidth;
            cardHeight = cardWidth * 802 / 600;
        }

        // Every card's size may have changed, so all cards are rebound.
        adapter.notifyDataSetChanged();
    }

    private void onMessageClick(View v) {
        TerminateActivity.showTerminateDialogIfNeeded(this);
    }

    /**
     * Scans from the end and redraws only the last card whose key matches; with no match nothing
     * is redrawn. The list entry itself is not replaced.
     */
    private void notifyIssueChanged(Issue updatedIssue) {
        for (int i = issues.size() - 1; i >= 0; i --) {
            Issue issue = issues.get(i);
            if (issue.getKey().equals(updatedIssue.getKey())) {
                adapter.notifyItemChanged(i);
                break;
            }
        }
    }

    private void setupFooterLink() {
        String text = getString(R.string.issue_list_footer_link);
        SpannableString spannableString = new SpannableString(text);
        // Start is the index after the last space, and only that final word is styled. "Read more
        // here" gives start 10, so "here" is underlined. With no space, lastIndexOf gives -1 and
        // start 0, and a leading space gives 1; neither passes the check, so no styling is
        // applied.
        int start = text.lastIndexOf(" ") + 1;
        if (start > 1) {
            spannableString.setSpan(new UnderlineSpan(), start, text.length(), 0);
            spannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(
                            this, R.color.body_color)),
                    start, text.length(), 0);
        }
        binding.titleView.setText(spannableString);
        // The whole title view is clickable, not only the styled word.
        binding.titleView.setOnClickListener(this::onMessageClick);
    }

    /**
     * Opens the list only when canOpenIssues allows it. The issues go under the "iss" key, the
     * same key used for saved state and for results.
     */
    public static void start(ArrayList<Issue> issues, Activity activity) {
        if (AppSettings.canOpenIssues(activity)) {
            Intent intent = new Intent(activity, IssueListActivity.class);
            intent.putExtra("iss", issues);
            activity.startActivity(intent);
        }
    }

    @Override
    protected void applyWindowInsets(int topInset, int bottomInset) {
        super.applyWindowInsets(topInset, bottomInset);

        // Only the top inset pads the root; the bottom inset becomes the list's bottom margin, so
        // cards are not drawn under the navigation bar.
        binding.getRoot().setPadding(0, topInset, 0, 0);

        ViewGroup.MarginLayoutParams recyclerParams = (ViewGroup.MarginLayoutParams)
                binding.recyclerView.getLayoutParams();
        recyclerParams.bottomMargin = bottomInset;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Acts only on request code 2001 with an "iss" extra. The returned issue is first swapped
        // for a page loader's copy, and that result is then looked up for a processor. So a
        // processor's copy wins when both exist before replaceIssue runs.
        if (requestCode == 2001
                && data != null && data.hasExtra("iss")) {
            Issue downloadedIssue = data.getParcelableExtra("iss");
            if (downloadedIssue != null) {
                PageDownloader pageDownloader = DataManager.getIssueCache().findLoader(downloadedIssue);
                if (pageDownloader != null) {
                    downloadedIssue = pageDownloader.getArchive();
                }
                IssueDownloader downloader = DataManager.getIssueCache().findProcessor(downloadedIssue);
                if (downloader != null) {
                    downloadedIssue = downloader.getArchive();
                }
                adapter.replaceIssue(downloadedIssue);
            }
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Card size depends on screen dimensions, so it is recomputed whenever the configuration
        // changes.
        updateCardSize();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ListToolbarBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        // Tablets are locked to portrait.
        if (ScreenUtils.isTablet(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        applyInsets(binding.getRoot());
        setSupportActionBar(binding.toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }

        ArrayList<Issue> passedIssues = null;
        // Saved state takes precedence over the intent, so a recreated activity keeps the list it
        // had rather than the one it was launched with.
        if (savedInstanceState != null) {
            passedIssues = savedInstanceState.getParcelableArrayList("iss");
        } else {
            Intent intent = getIntent();
            passedIssues = intent.getParcelableArrayListExtra("iss");
        }

        if (passedIssues != null) {
            for (Issue passedIssue : passedIssues) {
                // Keeps the passed order and count, but prefers an in-flight downloader's copy.
                // Every issue is checked for a page loader, and only standard issues are checked
                // for a processor.
                PageDownloader pageDownloader = DataManager.getIssueCache().findLoader(passedIssue);
                if (pageDownloader != null) {
                    issues.add(pageDownloader.getArchive());
                } else if (passedIssue.isStandard()) {
                    IssueDownloader issueDownloader = DataManager.getIssueCache().findProcessor(passedIssue);
                    if (issueDownloader != null) {
                        issues.add(issueDownloader.getArchive());
                    } else {
                        issues.add(passedIssue);
                    }
                } else {
                    issues.add(passedIssue);
                }
            }
        }

        LinearLayoutManager manager = new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false);
        binding.recyclerView.setLayoutManager(manager);
        // Disabling change animations makes notifyItemChanged redraw a card in place without a
        // cross-fade.
        if (binding.recyclerView.getItemAnimator() != null) {
            ((SimpleItemAnimator) binding.recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        }

        // Sizes are computed before the adapter is attached, so the first binds receive non-zero
        // card dimensions.
        updateCardSize();

        binding.recyclerView.setAdapter(adapter);
        // Hidden here; LoadIssuesTask shows it again only if a load is started below.
        binding.progressIndicator.setVisibility(View.GONE);

        setupFooterLink();

        // A missing or empty passed list triggers a full load from the cache; otherwise only the
        // flags of the passed issues are refreshed.
        if (issues.isEmpty()) {
            new LoadIssuesTask(this).executeOnExecutor(BackgroundTask.executor);
        } else {
            new RefreshItemsTask(this, issues).executeOnExecutor(BackgroundTask.executor);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        App.setCurrentActivityName(IssueListActivity.class.getName());
        Analytics.logScreenView("Issue List", this);
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the current list, including any replaced entries, so onCreate restores it instead
        // of reading the intent again.
        outState.putParcelableArrayList("iss", issues);
    }

}

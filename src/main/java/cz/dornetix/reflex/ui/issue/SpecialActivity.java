/*
 * Lists issues two to a row in a pull-to-refresh list and ties each row's actions to downloads,
 * file checks and in-app purchases. On a first start, onCreate runs LoadIssuesTask in the
 * background. The task fills a list from the DataManager issue cache, and finishLoading hands that
 * list to IssueAdapter. On recreation, onCreate rebuilds the rows from the saved "iss" list
 * instead. The activity is the ReceiptManager listener, and it shows or dismisses one shared
 * progress dialog as purchase and subscription status arrives. Both background tasks hold the
 * activity weakly and reach its fields through the static accessors.
 */
package cz.dornetix.reflex.ui.issue;

import app.cnc.BackgroundTask;
import app.cnc.FragmentVisibility;
import app.cnc.ScreenUtils;
import data.AppSettings;
import app.data.DataManager;
import app.download.Analytics;
import app.download.IssueDownloader;
import app.article.Article;
import app.article.Issue;
import app.billing.ReceiptManager;
import app.ui.binding.RefreshListBinding;
import base.BaseActivity;
import ui.cards.PairCardHolder;
import ui.cards.ViewHolderFactory;
import ui.common.ActionListener;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cz.dornetix.reflex.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Of the Issue.DownloadListener callbacks, only onErrorCode does any work. The ReceiptManager
 * listener is registered in onCreate and cleared in onDestroy.
 */
public class SpecialActivity extends BaseActivity implements Issue.DownloadListener, ReceiptManager.ReceiptListener {

    /**
     * Created with the activity; applyItems swaps in a whole new list, and onSaveInstanceState
     * saves that same list under "iss".
     */
    private final IssueAdapter adapter = new IssueAdapter();
    private RefreshListBinding binding;

    /**
     * Singleton obtained from ReceiptManager.getInstance; the purchase and restore actions in
     * IssueAdapter go through it.
     */
    private ReceiptManager repository;
    /**
     * Created once in onCreate and reused: shown for restores and successful subscription status,
     * dismissed on successful in-app status or in onDestroy.
     */
    private Dialog progressDialog;

    /**
     * Opens only when AppSettings.canOpen (app.download) allows it; otherwise the call does nothing.
     */
    public static void start(Activity parent) {
        if (app.download.AppSettings.canOpen(parent)) {
            parent.startActivity(new Intent(parent, SpecialActivity.class));
        }
    }

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        binding = RefreshListBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        setupSystemBars(binding.getRoot());
        repository = ReceiptManager.getInstance(this);
        // onDestroy sets the listener back to null, so receipt callbacks stop reaching this
        // activity once it is gone.
        repository.setListener(this);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }
        //pro tablety zastavime v portrait
        if (ScreenUtils.isTablet(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        progressDialog = app.download.AppSettings.createProgressDialog(this);

        binding.refreshLayout.setColorSchemeResources(R.color.primary);
        // Pull-to-refresh stays off until the first load finishes (finishLoading enables it) or a
        // saved list is restored.
        binding.refreshLayout.setEnabled(false);
        // Each pull starts a new LoadIssuesTask; finishLoading later calls setRefreshing(false) to
        // stop the spinner.
        binding.refreshLayout.setOnRefreshListener(this::loadIssues);
        binding.recyclerView.setLayoutManager(new LinearLayoutManager(this));
        binding.recyclerView.setAdapter(adapter);
        // On recreation the rows come from the saved "iss" list, not a new load. If findProcessor
        // returns a downloader for an issue, its archive is shown instead, so the row reflects
        // that downloader's state.
        if (b != null) {
            ArrayList<Issue> archives = b.getParcelableArrayList("iss");
            ArrayList<Issue> loaded = new ArrayList<>();
            if (archives != null) {
                for (Issue issue : archives) {
                    IssueDownloader downloader = DataManager.getIssueCache().findProcessor(issue);
                    if (downloader != null) {
                        loaded.add(downloader.getArchive());
                    } else {
                        loaded.add(issue);
                    }
                }
            }

            // An empty or missing saved list loads the issues again.
            if (!loaded.isEmpty()) {
                binding.progressIndicator.setVisibility(View.GONE);
                binding.refreshLayout.setEnabled(true);
                adapter.applyItems(loaded);
            } else {
                loadIssues();
            }
        } else {
            // Same load as loadIssues. The info dialog appears only while isInfoShown reports
            // false, and the flag is set right after showing it.
            new LoadIssuesTask(this, true).executeOnExecutor(BackgroundTask.EXECUTOR, new Void[0]);
            if (!AppSettings.isInfoShown()) {
                app.download.AppSettings.showDialog(getString(R.string.info), getString(R.string.info_archive), this);
                AppSettings.setInfoShown(true);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detach before the activity goes away so ReceiptManager no longer calls back into it.
        repository.setListener(null);
        // A dialog still showing when its activity is destroyed would leak its window, so it is
        // dismissed here.
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Passes includeAll as true, but the task constructor turns it off when the device is offline.
     */
    private void loadIssues() {
        new LoadIssuesTask(this, true).executeOnExecutor(BackgroundTask.EXECUTOR, new Void[0]);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Analytics.logScreenView("Special", this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Issue must be Parcelable for this call; onCreate reads the list back under the same
        // "iss" key.
        outState.putParcelableArrayList("iss", adapter.items);
    }

    @Override
    protected void applyTopInset(int top, int bottom) {
        // The root takes the top inset, and the list takes the bottom inset as padding, so its
        // last row can scroll clear of the bottom system bar.
        super.applyTopInset(top, bottom);
        binding.getRoot().setPadding(0, top, 0, 0);
        binding.recyclerView.setPadding(0, 0, 0, bottom);
    }

    @Override
    public void onErrorCode(Issue issue, int code) {
        // The secondary listener is cleared before reporting. Code 0 is a download that ended
        // well and shows no dialog.
        issue.setSecondaryListener(null);
        // A null message suppresses the dialog even for a non-zero code.
        String msg = DataManager.getErrorMessage(code, this);
        if (code != 0 && msg != null) {
            app.download.AppSettings.showError(code, msg, this);
        }
    }

    @Override
    public void onProgress(Issue issue, int value) {

    }

    @Override
    public void onPartChanged(Issue issue, Article article) {

    }

    @Override
    public void onActiveChanged(Issue issue, boolean active) {

    }

    /**
     * Single-use loader: loadedIssues only grows, and the same list object becomes the adapter's
     * items, so every load builds a new task.
     */
    private static class LoadIssuesTask extends BackgroundTask {

        private final WeakReference<SpecialActivity> activityRef;
        private final boolean includeAll;

        private final ArrayList<Issue> loadedIssues = new ArrayList<>();

        LoadIssuesTask(SpecialActivity activity, boolean includeAll) {
            super();
            this.activityRef = new WeakReference<>(activity);
            // includeAll is true only if the device is online when the task is constructed;
            // offline, only the cached list is read.
            this.includeAll = FragmentVisibility.isOnline(activity) && includeAll;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadIssuesInBackground((Void[]) params);
        }

        protected Integer loadIssuesInBackground(Void... params) {
            SpecialActivity activity = activityRef.get();
            // When the activity is gone, -2 is returned; finishLoading checks the same condition
            // and skips all UI work, so this value is never shown.
            if (!ScreenUtils.isActivityAlive(activity)) {
                return -2;
            }

            ArrayList<Issue> archives = new ArrayList<>();
            // Fills archives and returns an error code; any issues it did load are still shown,
            // and a non-zero code also raises an error dialog in finishLoading.
            int error = DataManager.getIssueCache().loadPaperSections(archives, includeAll);

            for (Issue issue : archives) {
                IssueDownloader downloader = DataManager.getIssueCache().findProcessor(issue);
                if (downloader != null) {
                    loadedIssues.add(downloader.getArchive());
                } else {
                    loadedIssues.add(issue);
                }
            }

            return error;
        }

        @Override
        protected void onPostExecute(Object error) {
            finishLoading((Integer) error);
        }

        protected void finishLoading(Integer error) {
            // The superclass step runs before the UI is touched.
            super.onPostExecute(error);
            SpecialActivity activity = activityRef.get();
            if (ScreenUtils.isActivityAlive(activity)) {
                getBinding(activity).progressIndicator.setVisibility(View.GONE);
                getBinding(activity).refreshLayout.setEnabled(true);
                getBinding(activity).refreshLayout.setRefreshing(false);
                getAdapter(activity).applyItems(loadedIssues);
                // The error dialog comes after the list is applied, so partial results stay
                // visible behind it.
                if (error != 0) {
                    app.download.AppSettings.showError(error, DataManager.getErrorMessage(error, activity), activity);
                }
            }
        }
    }

    /**
     * Deletes an issue's file and re-checks its files in the background. It then redraws the rows,
     * which works because the adapter holds this same Issue object with its updated flags.
     */
    private static class RefreshIssueTask extends BackgroundTask {

        private final Issue issue;
        private final WeakReference<SpecialActivity> activityRef;

        RefreshIssueTask(Issue issue, SpecialActivity activity) {
            super();
            this.activityRef = new WeakReference<>(activity);
            this.issue = issue;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return refreshInBackground((Void[]) params);
        }

        protected Integer refreshInBackground(Void... params) {
            SpecialActivity activity = activityRef.get();
            if (ScreenUtils.isActivityAlive(activity)) {
                // The deletion comes first so that both verify calls see the state after the file
                // is removed.
                ScreenUtils.deleteFile(issue.getFile());
                issue.setReady(DataManager.getIssueCache().verifyIssueFiles(issue));
                issue.setVerified(DataManager.getIssueCache().verifyArticleFiles(issue));
            }
            // Always null; finishRefresh only passes it on to the superclass.
            return null;
        }

        @Override
        protected void onPostExecute(Object error) {
            finishRefresh((Integer) error);
        }

        protected void finishRefresh(Integer error) {
            super.onPostExecute(error);
            SpecialActivity activity = activityRef.get();
            if (ScreenUtils.isActivityAlive(activity)) {
                getAdapter(activity).notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onInAppStatus(boolean success) {
        // Only a successful status closes the dialog, but the rows are redrawn in either case, so
        // purchase state changes show up.
        if (success) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onSubsStatus(boolean success) {
        // A successful subscription status opens the shared dialog unless it is already visible.
        if (success) {
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
        }
    }

    @Override
    public void onInAppReceipt(String id, String purchase) {
        AppSettings.storeReceipt(id, purchase);
    }

    /**
     * These four accessors let the static task classes and the adapter reach a given activity's
     * fields.
     */
    static RefreshListBinding getBinding(SpecialActivity activity) {
        return activity.binding;
    }

    static Dialog getProgressDialog(SpecialActivity activity) {
        return activity.progressDialog;
    }

    static ReceiptManager getRepository(SpecialActivity activity) {
        return activity.repository;
    }

    static IssueAdapter getAdapter(SpecialActivity activity) {
        return activity.adapter;
    }

    /**
     * Inner adapter, so it can reach SpecialActivity.this. PairCardHolder reports row actions back
     * to it through ActionListener.
     */
    private class IssueAdapter extends RecyclerView.Adapter implements ActionListener {

        private ArrayList<Issue> items = new ArrayList<>();

        private void applyItems(ArrayList<Issue> loadedIssues) {
            // Keeps the given list by reference rather than copying it.
            this.items = loadedIssues;
            notifyDataSetChanged();
        }

        // each row shows two issues side by side
        @Override
        public int getItemCount() {
            // Rows are items divided by two, rounded up: 5 issues give groups 2, and 4 < 5 adds
            // one row, for 3; 4 issues give 2 rows; an empty list gives 0.
            int groups = items.size() / 2;
            return groups * 2 < items.size() ? groups + 1 : groups;
        }

        @Override
        public int getItemViewType(int position) {
            // Every row reports type 50, the pair card.
            return 50;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            if (viewType == 50) {
                return PairCardHolder.create(inflater, parent).setListener(this);
            } else {
                return ViewHolderFactory.createFor(parent);
            }
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int pos) {
            if (getItemViewType(pos) == 50) {
                // Row pos shows issues 2·pos and 2·pos+1. With 5 issues, row 2 takes index 4 as
                // primary, and index 5 is out of range, so secondary is null.
                Issue primary = items.get(pos * 2);
                int secondaryPos = pos * 2 + 1;
                Issue secondary = secondaryPos < items.size() ? items.get(secondaryPos) : null;
                ((PairCardHolder) holder).bind(primary, secondary);
            }
        }

        @Override
        public void onCancel(Issue issue) {

        }

        @Override
        public void onOpen(Issue issue) {
            PrintActivity.launch(issue, SpecialActivity.this);
        }

        @Override
        public void onPrimaryAction(Issue issue) {
            // The primary action starts a RefreshIssueTask, which deletes and re-verifies the
            // issue's files.
            new RefreshIssueTask(issue, SpecialActivity.this).executeOnExecutor(BackgroundTask.EXECUTOR, new Void[0]);
        }

        @Override
        public void onPurchase(Issue issue) {
            // A download starts only for an inactive issue; the redraw lets the row show the new
            // state.
            if (!issue.isActive()) {
                new IssueDownloader(issue).start(SpecialActivity.this);
                notifyDataSetChanged();
            }
        }

        @Override
        public void onRequest(Issue issue) {
            // OK buys the issue by its cache name, Restore opens the progress dialog and restores
            // subscriptions, and Cancel just closes. Touches outside the dialog do not dismiss it.
            AlertDialog.Builder builder = new AlertDialog.Builder(SpecialActivity.this, R.style.RemoveDialogStyle);
            builder.setTitle(R.string.remove_confirm_title);
            builder.setMessage(getString(R.string.remove_confirm_message, issue.getHash(), issue.getNumber()));
            builder.setPositiveButton(R.string.ok, (dialog, which) -> onConfirmAction(issue, dialog, which));
            builder.setNeutralButton(R.string.restore, (dialog, which) -> onRestoreAction(dialog, which));
            builder.setNegativeButton(R.string.action_cancel, null);
            Dialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }

        private void onRestoreAction(DialogInterface dialog, int which) {
            // The progress dialog stays up until onInAppStatus reports success or the activity is
            // destroyed.
            getProgressDialog(SpecialActivity.this).show();
            getRepository(SpecialActivity.this).restoreSubscriptions();
        }

        private void onConfirmAction(Issue issue, DialogInterface dialog, int which) {
            getRepository(SpecialActivity.this).purchaseInApp(issue.getCacheName());
        }
    }

}

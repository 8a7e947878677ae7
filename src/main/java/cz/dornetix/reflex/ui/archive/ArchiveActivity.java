/*
 * Keeps one shared list of year rows that both the screen and its adapter read. The adapter shows
 * each row through YearHolder, and binding the last row schedules onEndReached. onEndReached
 * starts a LoadYearTask for the next older year. The task fetches in the background and returns
 * its code and issues to onYearLoaded, which merges them through addIssues. The loading and
 * complete flags decide whether another fetch may start, so at most one runs at a time and none
 * runs after the archive has ended.
 */
package cz.dornetix.reflex.ui.archive;

import app.article.Issue;
import app.article.IssueYear;
import app.cnc.BackgroundTask;
import app.cnc.ImageCache;
import app.cnc.ScreenUtils;
import app.data.DataManager;
import app.download.Analytics;
import app.download.AppSettings;
import app.ui.binding.RefreshListBinding;
import base.BaseActivity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cz.dornetix.reflex.App;
import cz.dornetix.reflex.R;
import cz.dornetix.reflex.ui.issue.IssueListActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/**
 * Issue archive by year: one row per year (an app.article.IssueYear whose order is the year),
 * newest first. The issues handed over by the caller give the first years; when the list is
 * scrolled to its end, the year before the oldest one is loaded (IssueCache.fetchIssueList), until
 * a year brings no issues. A year opens in the issue list, which checks access, downloads and
 * opens the issues.
 */
public class ArchiveActivity extends BaseActivity {

    /**
     * Set in onCreate before anything reads it; applyTopInset and the adapter's end trigger both
     * use it.
     */
    private RefreshListBinding binding;
    private final YearAdapter adapter = new YearAdapter();
    /**
     * Year rows in display order, newest year at index 0; the adapter reads this list directly.
     */
    private final ArrayList<IssueYear> years = new ArrayList<>();
    /**
     * True while a LoadYearTask runs, so repeated binds of the last row start no second fetch.
     */
    private boolean loading = false;
    /**
     * Set once a year comes back empty or with an error; no further year is then requested on this
     * screen.
     */
    private boolean complete = false;

    public static void launch(ArrayList<Issue> issues, Activity activity) {
        // When the check fails, nothing opens and the caller gets no signal.
        if (AppSettings.canOpenIssues(activity)) {
            Intent intent = new Intent(activity, ArchiveActivity.class);
            intent.putExtra("iss", issues);
            activity.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = RefreshListBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        setupSystemBars(binding.getRoot());
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.archive_title);
        setSupportActionBar(toolbar);
        setupActionBar(getSupportActionBar());

        // Pull-to-refresh is switched off; new years arrive only by scrolling to the end.
        binding.refreshLayout.setEnabled(false);
        binding.recyclerView.setLayoutManager(new LinearLayoutManager(this));
        binding.recyclerView.setAdapter(adapter);
        binding.progressIndicator.setVisibility(View.GONE);

        // Issues passed by launch seed the list; with none, the current calendar year is fetched
        // first.
        ArrayList<Issue> issues = getIntent().getParcelableArrayListExtra("iss");
        if (issues != null && !issues.isEmpty()) {
            addIssues(issues);
        } else {
            loadYear(Calendar.getInstance().get(Calendar.YEAR));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        App.setCurrentActivityName(ArchiveActivity.class.getName());
        Analytics.logScreenView("Archive", this);
    }

    @Override
    protected void applyTopInset(int top, int bottom) {
        super.applyTopInset(top, bottom);
        binding.getRoot().setPadding(0, top, 0, 0);
        binding.recyclerView.setPadding(0, 0, 0, bottom);
    }

    /** Groups the issues by year (Issue.getNumber holds the year) into the year rows. */
    private void addIssues(List<Issue> issues) {
        for (Issue issue : issues) {
            // A new row gets an empty item list, then receives the issue in the steps below like
            // any existing row.
            IssueYear year = findYear(issue.getNumber());
            if (year == null) {
                year = new IssueYear(issue.getNumber(), new ArrayList<>());
                years.add(year);
            }
            // The items are kept sorted by date, oldest first, as IssueYear sorts them.
            ArrayList<Issue> items = new ArrayList<>(year.getItems());
            items.add(issue);
            Collections.sort(items);
            year.setItems(items);
        }
        // Re-sorting after each batch keeps the newest year at the top even when a batch adds
        // several years.
        Collections.sort(years, Collections.reverseOrder());
        adapter.notifyDataSetChanged();
    }

    private IssueYear findYear(int year) {
        for (IssueYear section : years) {
            if (section.getOrder() == year)
                return section;
        }
        return null;
    }

    /**
     * The progress indicator stays visible until onYearLoaded hides it, whatever the result.
     */
    private void loadYear(int year) {
        loading = true;
        binding.progressIndicator.setVisibility(View.VISIBLE);
        new LoadYearTask(this, year).executeOnExecutor(BackgroundTask.EXECUTOR);
    }

    /** Called when the last row is shown: the year before the oldest one follows. */
    private void onEndReached() {
        if (!loading && !complete && !years.isEmpty()) {
            // The last row is the oldest year because of the reverse sort, so an oldest year N
            // requests N - 1.
            loadYear(years.get(years.size() - 1).getOrder() - 1);
        }
    }

    private void onYearLoaded(int result, ArrayList<Issue> issues) {
        loading = false;
        binding.progressIndicator.setVisibility(View.GONE);
        // A code of 0 means success, but an empty result still ends the archive through the else
        // branch.
        if (result == 0 && !issues.isEmpty()) {
            addIssues(issues);
        } else {
            // An empty year ends the archive; an error ends it too, with its message.
            complete = true;
            // getErrorMessage may return null, and then the archive ends without showing a
            // message.
            String message = result != 0 ? DataManager.getErrorMessage(result, this) : null;
            if (message != null) {
                AppSettings.showErrorMessage(result, message, this);
            }
        }
    }

    private void onYearClick(IssueYear year) {
        // The items are copied into a new list before they are passed to the issue list screen.
        IssueListActivity.start(new ArrayList<Issue>(year.getItems()), this);
    }

    private static class LoadYearTask extends BackgroundTask<Void, Void, Integer> {

        /**
         * Held weakly so a pending fetch does not keep a closed screen alive; a cleared or invalid
         * screen simply drops the result.
         */
        private final WeakReference<ArchiveActivity> activityRef;
        private final int year;
        /**
         * Filled by fetchIssueList during doInBackground and read only in onPostExecute, after the
         * fetch has returned.
         */
        private final ArrayList<Issue> issues = new ArrayList<>();

        LoadYearTask(ArchiveActivity activity, int year) {
            activityRef = new WeakReference<>(activity);
            this.year = year;
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            // Returns a status code and adds the year's issues to the list as a side effect.
            return DataManager.getIssueCache().fetchIssueList(issues, year);
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            ArchiveActivity activity = activityRef.get();
            if (ScreenUtils.isActivityValid(activity)) {
                activity.onYearLoaded(result, issues);
            }
        }
    }

    private class YearAdapter extends RecyclerView.Adapter<YearHolder> {

        @NonNull
        @Override
        public YearHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_archive_year, parent, false);
            return new YearHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull YearHolder holder, int position) {
            holder.bind(years.get(position));
            if (position == years.size() - 1) {
                // Posted rather than called, so the check and any new fetch run after the bind
                // pass instead of inside the RecyclerView layout.
                binding.recyclerView.post(ArchiveActivity.this::onEndReached);
            }
        }

        @Override
        public int getItemCount() {
            return years.size();
        }
    }

    private class YearHolder extends RecyclerView.ViewHolder {

        private final ImageView cover;
        private final TextView title;
        private final TextView count;
        private IssueYear year;

        YearHolder(View itemView) {
            super(itemView);
            cover = itemView.findViewById(R.id.archive_cover);
            title = itemView.findViewById(R.id.archive_year);
            count = itemView.findViewById(R.id.archive_count);
            // The listener reads the field set by bind, so a reused holder opens whichever year it
            // currently shows.
            itemView.setOnClickListener(v -> onYearClick(year));
        }

        void bind(IssueYear year) {
            this.year = year;
            title.setText(getString(R.string.archive_year, year.getOrder()));
            int issueCount = year.getItems().size();
            // The count is passed twice: once to pick the plural form and once as the format
            // argument.
            count.setText(getResources().getQuantityString(R.plurals.archive_issues, issueCount, issueCount));
            // The newest issue of the year gives the cover.
            Issue newest = (Issue) year.getItems().get(issueCount - 1);
            // Compact screens load the thumbnail instead of the full image.
            ImageCache.request(App.isCompactScreen() ? newest.getThumbnailUrl() : newest.getImageUrl()).into(cover);
        }
    }
}

/*
 * Drives the archive screen the way a caller does. Issues are loaded through the issue cache,
 * ArchiveActivity.launch records an intent on a bare host, and that intent builds the real
 * activity. The test polls until the progress indicator is no longer visible and 2023 shows. It
 * then compares the row texts and clicks the first year to check the issue list it opens.
 */
package cz.dornetix.reflex.ui.archive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import app.article.Issue;
import app.data.DataManager;
import cz.dornetix.reflex.R;
import cz.dornetix.reflex.ScreenHost;
import cz.dornetix.reflex.ui.issue.IssueListActivity;

/** The archive lists the issues by year and opens a year in the issue list. */
@RunWith(RobolectricTestRunner.class)
public class ArchiveActivityTest {

    @BeforeClass
    public static void startServer() throws Exception {
        // The server is started once before the class runs, since the issue cache loads from it.
        ScreenHost.startServer();
    }

    @Test
    public void issuesAreListedByYear() {
        ArrayList<Issue> issues = new ArrayList<>();
        DataManager.getIssueCache().loadSectionList(issues, true);
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        ArchiveActivity.launch(issues, caller);
        Intent intent = shadowOf(caller).getNextStartedActivity();
        ArchiveActivity activity = Robolectric.buildActivity(ArchiveActivity.class, intent).setup().get();
        RecyclerView list = activity.findViewById(R.id.recyclerView);

        // 2024 and 2023 come with the issues; the year before (2022) has none, which ends the list
        assertTrue(ScreenHost.runUntil(() -> activity.findViewById(R.id.progressIndicator).getVisibility() != 0
                && ScreenHost.texts(list).contains("2023")));
        List<String> texts = ScreenHost.texts(list);
        assertEquals(List.of("2024", "2 issues", "2023", "1 issue"), texts);

        // Position 0 is the 2024 row, so the opened issue list must carry that year's two issues
        // under the "iss" extra.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent year = shadowOf(activity).getNextStartedActivity();
        assertEquals(IssueListActivity.class.getName(), year.getComponent().getClassName());
        assertEquals(2, year.getParcelableArrayListExtra("iss").size());
    }
}

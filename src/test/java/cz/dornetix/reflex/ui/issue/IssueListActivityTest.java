/*
 * Robolectric tests for the issue list screen, served by the ScreenHost server. One test lets the
 * screen load on its own and checks its three issues. The other hands a preloaded list in through
 * the "iss" extra, taps the first issue and checks that a dialog appears while no activity starts
 * and the issue does not become active.
 */
package cz.dornetix.reflex.ui.issue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

import app.article.Issue;
import app.data.DataManager;
import cz.dornetix.reflex.R;
import cz.dornetix.reflex.ScreenHost;

/** The issue list shows the server's issues; without access an issue does not open or download. */
@RunWith(RobolectricTestRunner.class)
public class IssueListActivityTest {

    @BeforeClass
    public static void startServer() throws Exception {
        ScreenHost.startServer();
    }

    @Test
    public void listShowsTheServersIssues() {
        IssueListActivity activity = Robolectric.buildActivity(IssueListActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recyclerView);

        // Waits for one issue's title to render before counting, since the adapter fills only
        // after the server answers.
        assertTrue(ScreenHost.runUntil(() -> ScreenHost.texts(list).contains("Issue 03/2024")));
        assertEquals(3, list.getAdapter().getItemCount());
    }

    @Test
    public void openingAnIssueWithoutAccessShowsTheNoticeInsteadOfTheIssue() {
        ArrayList<Issue> issues = new ArrayList<>();
        // loadSectionList returns 0 on success; the list loaded here is handed in as the extra
        // instead of leaving the screen to fetch it.
        assertEquals(0, DataManager.getIssueCache().loadSectionList(issues, true));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), IssueListActivity.class).putExtra("iss", issues);
        Activity activity = Robolectric.buildActivity(IssueListActivity.class, intent).setup().get();
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // A view holder for position 0 exists only after layout, so the click waits for it.
        assertTrue(ScreenHost.runUntil(() -> list.findViewHolderForAdapterPosition(0) != null));

        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.item_content).performClick();
        // Lets the tasks started by the tap end before the dialog and the started activities are
        // checked.
        assertTrue(ScreenHost.runUntilTasksEnd());

        assertNotNull(ShadowDialog.getLatestDialog());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // isActive staying false for the first issue is the check that the tap did not start its
        // download.
        assertFalse(issues.get(0).isActive());
    }
}

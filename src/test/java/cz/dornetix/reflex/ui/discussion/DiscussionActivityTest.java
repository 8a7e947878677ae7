/*
 * Runs DiscussionActivity against a ContentServer started on a free port for each test, with its
 * URL published under the HttpClientProvider.CONTENT_SERVER system property. Setup opens thread
 * 9001, waits for three rows and signs in. It then waits until row 0 is bound as a
 * CommentInputHolder with key 10 and the view model's state is EmptyState. Teardown signs out,
 * clears the property and stops the server. The tests post, like, edit and report comments through
 * the real views and sheets, reading rows through the view model's items and the discussion's
 * posts.
 */
package cz.dornetix.reflex.ui.discussion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import app.article.CommentListItem;
import app.article.Discussion;
import app.article.Post;
import app.cnc.HttpClientProvider;
import app.data.DataManager;

import contentserver.ContentServer;

import cz.dornetix.login.TestSignIn;
import cz.dornetix.reflex.R;
import cz.dornetix.reflex.ScreenHost;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import state.DiscussionState;

/** Discussions against the content server: thread 9001 holds 900101 (plus 4) and its reply 900102. */
@RunWith(RobolectricTestRunner.class)
public class DiscussionActivityTest {
    private ContentServer server;
    private DiscussionActivity activity;
    private DiscussionViewModel viewModel;
    private RecyclerView list;

    @Before
    public void openSignedIn() throws Exception {
        // Port 0 lets the system pick a free port, so the URL is read from the server after start.
        server = ContentServer.start(0);
        System.setProperty(HttpClientProvider.CONTENT_SERVER, server.url());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DiscussionActivity.class)
                .putExtra("disid", 9001).putExtra("artttl", "Bridge");
        activity = Robolectric.buildActivity(DiscussionActivity.class, intent).setup().get();
        // The activity is the owner, so this returns the activity's own view model instance, not a
        // new one.
        viewModel = new ViewModelProvider(activity).get(DiscussionViewModel.class);
        list = activity.findViewById(R.id.itemsRecycler);
        waitFor(() -> list.getAdapter().getItemCount() == 3);
        TestSignIn.signIn(activity);
        // Signing in swaps in the composer and reloads the thread; the reload ends in the idle state.
        waitFor(() -> rowType(0) == 10 && list.findViewHolderForAdapterPosition(0) instanceof ui.cards.CommentInputHolder
                && viewModel.state.getValue() instanceof DiscussionState.EmptyState);
    }

    @After
    public void stopServer() throws Exception {
        TestSignIn.signOut(activity);
        // Clearing the property keeps this server's address from reaching later tests that read
        // the same key.
        System.clearProperty(HttpClientProvider.CONTENT_SERVER);
        server.stop();
    }

    @Test
    public void postedCommentAppearsInTheThread() throws Exception {
        android.view.View composer = list.findViewHolderForAdapterPosition(0).itemView;
        ((EditText) composer.findViewById(R.id.input)).setText("Trams first, please");
        // Clicking negativeButton sends the composer text, as the following wait for a fourth row
        // shows.
        composer.findViewById(R.id.negativeButton).performClick();

        // The own post shows as published: its text, not the held notice.
        waitFor(() -> {
            // The new post is the last row; scrolling there on each poll makes the list bind it so
            // position 3 has a holder.
            list.scrollToPosition(list.getAdapter().getItemCount() - 1);
            return list.getAdapter().getItemCount() == 4 && list.findViewHolderForAdapterPosition(3) != null;
        });
        android.view.View own = list.findViewHolderForAdapterPosition(3).itemView;
        assertEquals("Trams first, please", shownText(own, R.id.title));
        assertFalse(own.findViewById(R.id.label5).isShown());
    }

    @Test
    public void publishedCommentShowsTextAndActionsAndASecondLikeTakesTheFirstBack() throws Exception {
        waitFor(() -> list.findViewHolderForAdapterPosition(1) != null);
        android.view.View row = list.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("Finally a bridge for bicycles.", shownText(row, R.id.title));
        assertTrue(row.findViewById(R.id.materialButton).isShown() && row.findViewById(R.id.imageButton1).isShown());
        ImageButton like = row.findViewById(R.id.imageButton2);
        assertTrue(like.isShown());
        like.performClick();
        // The count rises to 5 at once and the button is disabled until the request returns; after
        // it is enabled again the count is still 5, so the answer did not roll the like back.
        assertEquals("5", shownText(row, R.id.label4));
        assertFalse(like.isEnabled());
        waitFor(like::isEnabled);
        assertEquals("5", shownText(row, R.id.label4));

        // A second tap withdraws the like: once the request ends, the shown count is back at 4.
        like.performClick();
        waitFor(like::isEnabled);
        assertEquals("4", shownText(row, R.id.label4));
        // The server holds the count as it began.
        Discussion stored = new Discussion(9001);
        // A fresh Discussion loaded through the forum manager bypasses the view model's copy, so
        // the assertion reads what the server returns.
        DataManager.getForumManager().loadThread(stored);
        assertEquals(4, stored.findPost(900101).plus);
    }

    @Test
    public void editRefusesShortTextAndSavesTheLongerOne() throws Exception {
        Post reply = viewModel.getDiscussion().findPost(900102);
        CommentEditFragment sheet = CommentEditFragment.newInstance(reply);
        sheet.show(activity.getSupportFragmentManager(), "fr_cmet");
        // Advances the main looper by 100 ms so the sheet's show transaction and view creation
        // run.
        idle(100);
        assertTrue(sheet.isAdded());
        EditText input = sheet.getView().findViewById(R.id.editText);
        Button save = sheet.getView().findViewById(R.id.dialogOkButton);

        input.setText("123456789");
        // Nine characters keep save disabled and the 13 characters of "Buses too, 10" enable it,
        // so the minimum length lies between the two.
        assertFalse(save.isEnabled());
        input.setText("Buses too, 10");
        assertTrue(save.isEnabled());
        save.performClick();

        waitFor(() -> !sheet.isAdded());
        viewModel.getDiscussion().getPosts().clear();
        // The edited text is read from the list rows, with trim dropping any surrounding
        // whitespace of the stored message.
        assertEquals("Buses too, 10", findRowPost(900102).message.trim());

        // A later sheet starts with the last send state; for a short comment saving stays off.
        android.view.View composer = list.findViewHolderForAdapterPosition(0).itemView;
        ((EditText) composer.findViewById(R.id.input)).setText("Agreed.");
        composer.findViewById(R.id.negativeButton).performClick();
        // postWith searches the discussion's posts by message text, as the test has no id for the
        // new post.
        waitFor(() -> postWith("Agreed.") != null);
        CommentEditFragment again = CommentEditFragment.newInstance(postWith("Agreed."));
        again.show(activity.getSupportFragmentManager(), "fr_cmet");
        idle(100);
        // The second sheet's save starts disabled because "Agreed." has only 7 characters, below
        // the length the first sheet accepted.
        assertFalse(again.getView().findViewById(R.id.dialogOkButton).isEnabled());
    }

    @Test
    public void reportNeedsReasonConsentAndTenCharacters() throws Exception {
        CommentReportFragment sheet = CommentReportFragment.newInstance(viewModel.getDiscussion().findPost(900101));
        sheet.show(activity.getSupportFragmentManager(), "fr_cmrp");
        idle(100);
        EditText detail = sheet.getView().findViewById(R.id.inputValue);
        Button send = sheet.getView().findViewById(R.id.dialogOkButton);
        detail.setText("Spam link");
        ((CheckBox) sheet.getView().findViewById(R.id.showAllWorkplacesCheckbox)).setChecked(true);
        // Nine characters of detail and a checked consent box still leave send disabled, since no
        // reason has been picked yet.
        assertFalse(send.isEnabled());

        // The 600 ms advance runs main-looper work scheduled up to then, before the chip is
        // clicked.
        idle(600);
        sheet.getView().findViewById(R.id.filterTypeChip).performClick();
        AlertDialog reasons = (AlertDialog) ShadowDialog.getLatestDialog();
        // Picking item 1 of the reasons dialog is not enough with a 9-character detail; "Spam link
        // again" has 15 characters and enables send once reason and consent are set.
        shadowOf(reasons.getListView()).performItemClick(1);
        assertFalse(send.isEnabled());
        detail.setText("Spam link again");
        assertTrue(send.isEnabled());

        idle(600);
        send.performClick();
        // The wait ends when the sheet is no longer added after the send click.
        waitFor(() -> !sheet.isAdded());
    }

    private static String shownText(android.view.View row, int id) {
        TextView view = row.findViewById(id);
        // Asserting isShown first makes a hidden view fail the test instead of returning its stale
        // text.
        assertTrue(view.isShown());
        return view.getText().toString().trim();
    }

    private List<CommentListItem> items() {
        // Unchecked cast: the items hold CommentListItem rows, each with a key used as its row
        // type and a payload.
        return (List<CommentListItem>) viewModel.items.getValue();
    }

    private int rowType(int position) {
        // Returns -1 while the items are not loaded or are shorter than position, so waits can
        // poll it before loading ends.
        return items() == null || items().size() <= position ? -1 : items().get(position).key;
    }

    private Post findRowPost(int id) {
        for (CommentListItem item : items()) {
            // Rows whose payload is not a Post are skipped; the method returns null when no row
            // holds that id.
            if (item.payload instanceof Post && ((Post) item.payload).id == id) {
                return (Post) item.payload;
            }
        }
        return null;
    }

    private Post postWith(String text) {
        for (Object post : viewModel.getDiscussion().getPosts()) {
            // Substring match, so the first post whose message contains the text is returned, or
            // null if none does.
            if (((Post) post).message.contains(text)) {
                return (Post) post;
            }
        }
        return null;
    }

    private static void idle(long millis) {
        // Moves the main looper's clock forward by the given time, running the tasks that fall due
        // within it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void waitFor(BooleanSupplier condition) {
        // Fails the test when runUntil returns false.
        assertTrue(ScreenHost.runUntil(condition));
    }
}

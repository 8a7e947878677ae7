package app.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.article.Article;
import app.article.Discussion;
import app.article.Issue;
import app.article.IssueLoader;
import app.article.Post;
import app.article.Section;
import app.cnc.HttpClientProvider;
import contentserver.ContentServer;

/** The data layer fetches over HTTP from the content server stand-in, pointed at by the host setting. */
@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {

    private static ContentServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = ContentServer.start(0);
        System.setProperty(HttpClientProvider.CONTENT_SERVER, server.url());
    }

    @AfterClass
    public static void stopServer() {
        System.clearProperty(HttpClientProvider.CONTENT_SERVER);
        server.stop();
    }

    @Before
    public void init() {
        DataManager.init(RuntimeEnvironment.getApplication());
    }

    @Test
    public void homeLayoutAndCategoryPagesFollowThePageParameter() {
        DataManager data = DataManager.getInstance();
        assertEquals(0, data.refreshLayout(true));
        IssueLoader layout = data.getLayoutCache();
        assertEquals(3, layout.getArticles().size());
        Section home = layout.findCategory(10);
        assertEquals("Home news", home.getName());

        ArrayList<Article> first = new ArrayList<>();
        ArrayList<Article> second = new ArrayList<>();
        assertEquals(0, data.loadCategory(home, true, first).getStatusCode());
        assertEquals(0, data.loadCategoryPage(home, second, 1).getStatusCode());
        assertEquals(3, first.size());
        assertEquals(104, second.get(0).getArticleId());
        assertEquals(404, data.loadCategoryPage(new Section(99, "None", false), second, 0).getStatusCode());
    }

    @Test
    public void articleSummaryAndBodyAreLoaded() {
        Article article = new Article(101, "", "", "", "", "", "", 0, 0, "");
        assertEquals(0, DataManager.getArticleStore().loadArticle(article, true));
        assertEquals("New bridge opens over the river", article.getTitle());
        assertTrue(article.getContent().contains("It carries trams"));
    }

    @Test
    public void issueListsComeFromTheServer() {
        ArrayList<Issue> year = new ArrayList<>();
        assertEquals(0, DataManager.getSettings().fetchIssueList(year, 2024));
        assertEquals("2024-03", year.get(0).getKey());
        assertEquals(2, year.size());
        ArrayList<Issue> latest = new ArrayList<>();
        assertEquals(0, DataManager.getSettings().loadSectionList(latest, true));
        assertEquals(3, latest.size());
    }

    @Test
    public void commentIsStoredAndServedBackAndShortOnesAreRefused() {
        ForumManager forum = DataManager.getForumManager();
        Discussion thread = new Discussion(9002);
        assertEquals(0, forum.loadThread(thread).getStatusCode());
        int before = thread.getPosts().size();

        assertEquals(0, forum.addComment(9002, 0, "A first comment"));
        assertEquals(-106, forum.addComment(9002, 0, "A"));
        forum.loadThread(thread);
        assertEquals(before + 1, thread.getPosts().size());
        assertEquals("A first comment", ((Post) thread.getPosts().get(before)).message.trim());
        assertEquals(404, forum.loadThread(new Discussion(1)).getStatusCode());
    }
}

/*
 * Builds the article list from the intent, either a list of articles or an issue's parts, and
 * shows it in a ViewPager. Each page is an ArticlePageView that the adapter creates and destroys
 * as the pager asks. The activity keeps the built pages in a shared list and finds a page by
 * article identity whenever it must mark it visible, pass a scroll offset, or pause, resume or
 * release it. currentPosition is the single record of the selected page. selectPage updates it,
 * onSaveInstanceState saves it, and the menu and most page callbacks read their current article
 * through it. All pages share one FullscreenChromeClient, which lets a full-screen video take the
 * back action first.
 */
package cz.dornetix.reflex.ui.article;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import app.article.Article;
import app.article.Feed;
import app.article.ArticleBlock;
import app.article.ArticleSource;
import app.article.Gallery;
import app.article.Issue;
import data.AppSettings;
import app.data.DataManager;
import app.download.AccessUtils;
import app.download.Analytics;

import base.BaseActivity;
import controller.FullscreenChromeClient;

import cz.dornetix.login.LoginManager;
import cz.dornetix.reflex.App;
import cz.dornetix.reflex.R;
import cz.dornetix.reflex.ui.discussion.DiscussionActivity;
import cz.dornetix.reflex.ui.feed.FeedActivity;
import cz.dornetix.reflex.ui.gallery.PhotoGalleryActivity;
import cz.dornetix.reflex.ui.purchase.PurchaseActivity;
import cz.dornetix.reflex.ui.video.VideoPlayerActivity;
import cz.dornetix.reflex.ui.video.YouTubeActivity;

/**
 * The article reader: a pager of ArticlePageView pages over a list of articles or the parts of an
 * issue. It answers the pages' callbacks (links, related articles, discussion, video, feed,
 * gallery, purchase and login) and the article menu (subscribe, sign in, text size, save).
 */
public class ArticleActivity extends BaseActivity implements ArticlePageView.ArticleListener,
        ArticleLock.PurchaseListener, ArticleMenu.MenuListener {

    /**
     * The three keys are used for both intent extras and saved state; EXTRA_POSITION appears in
     * both.
     */
    private static final String EXTRA_ARTICLES = "arts";
    private static final String EXTRA_ISSUE = "iss";
    private static final String EXTRA_POSITION = "pos";
    /** Text sizes are indexes 0 to 4 (ArticlePageView.FONT_SIZES). */
    private static final int TEXT_SIZE_COUNT = 5;

    private ArrayList<Article> articles;
    private ViewPager pager;
    private ArticleMenu articleMenu;
    private FullscreenChromeClient chromeClient;
    /**
     * Holds only the pages the pager currently has built: instantiateItem adds to it and
     * destroyItem removes from it.
     */
    private final ArrayList<ArticlePageView> pages = new ArrayList<>();
    /**
     * Starts at -1 so the first selectPage call never matches it and always marks a page visible.
     */
    private int currentPosition = -1;

    public static void openArticle(Article article, Activity activity) {
        ArrayList<Article> articles = new ArrayList<>();
        articles.add(article);
        openArticleAt(0, articles, activity);
    }

    public static void openArticleAt(int position, List<Article> articles, Activity activity) {
        // Invalid input is ignored without any feedback to the caller.
        if (activity == null || articles == null || articles.isEmpty()) {
            return;
        }
        Intent intent = new Intent(activity, ArticleActivity.class);
        intent.putParcelableArrayListExtra(EXTRA_ARTICLES, new ArrayList<>(articles));
        intent.putExtra(EXTRA_POSITION, position);
        activity.startActivity(intent);
    }

    public static void openIssue(int position, Issue issue, Activity activity) {
        if (activity == null || issue == null) {
            return;
        }
        Intent intent = new Intent(activity, ArticleActivity.class);
        intent.putExtra(EXTRA_ISSUE, issue);
        intent.putExtra(EXTRA_POSITION, position);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent intent = getIntent();
        articles = intent.getParcelableArrayListExtra(EXTRA_ARTICLES);
        final Issue issue = intent.getParcelableExtra(EXTRA_ISSUE);
        // An explicit article list takes priority; the issue's parts are used only when no list
        // was passed.
        if (articles == null && issue != null) {
            articles = new ArrayList<>(issue.getParts());
        }
        if (articles == null || articles.isEmpty()) {
            finish();
            return;
        }
        int position = intent.getIntExtra(EXTRA_POSITION, 0);
        // A position saved in state wins over the one in the intent, so recreation returns to the
        // page the reader was on.
        if (savedInstanceState != null) {
            position = savedInstanceState.getInt(EXTRA_POSITION, position);
        }
        // Clamping maps a stale or saved -1 to 0 and a too-large value to the last page, e.g. 7
        // with 3 articles gives 2.
        position = Math.max(0, Math.min(position, articles.size() - 1));

        setContentView(R.layout.activity_article);
        final Toolbar toolbar = findViewById(R.id.article_toolbar);
        setSupportActionBar(toolbar);
        setupToolbar(getSupportActionBar());
        // The toolbar takes the top inset as its padding.
        setupToolbar(toolbar);

        // All pages share this client, which also registers a system back callback with this
        // activity.
        chromeClient = FullscreenChromeClient.create(findViewById(R.id.article_fullscreen), findViewById(R.id.article_content), this);

        articleMenu = findViewById(R.id.article_menu);
        articleMenu.initViews();
        articleMenu.setListener(this);
        // The menu starts with the stored text size, the same value the pages read.
        articleMenu.setFontSize(AppSettings.getTextSize());

        pager = findViewById(R.id.article_pager);
        pager.setAdapter(new ArticlePagerAdapter());
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // The left page gets the offset from 0 to 1, and the page to its right gets that
                // value minus 1, e.g. 0.25 gives 0.25 and -0.75.
                final ArticlePageView page = findPage(position);
                if (page != null) {
                    page.setScrollOffsetX(positionOffset);
                }
                final ArticlePageView next = findPage(position + 1);
                if (next != null) {
                    next.setScrollOffsetX(positionOffset - 1);
                }
            }

            @Override
            public void onPageSelected(int position) {
                selectPage(position);
            }
        });
        // Without smooth scrolling, the pager may report no selection for the item it already
        // shows, such as position 0, so selectPage is called directly. A repeated call from
        // onPageSelected returns early.
        pager.setCurrentItem(position, false);
        selectPage(position);
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves -1 if no page was ever selected; onCreate then clamps it back to 0.
        outState.putInt(EXTRA_POSITION, currentPosition);
    }

    @Override
    protected void onResume() {
        super.onResume();
        App.setCurrentActivityName(ArticleActivity.class.getName());
        // Only the built pages are resumed; pages built later are created fresh by the adapter.
        for (ArticlePageView page : pages) {
            page.resume();
        }
        // Refreshes the saved marker in case the store changed while another screen was in front.
        updateMenu();
        Analytics.logScreen("Article", this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        for (ArticlePageView page : pages) {
            page.pause();
        }
    }

    @Override
    protected void onDestroy() {
        // Pages are released before super.onDestroy and the list is cleared, so nothing touches
        // them afterwards.
        for (ArticlePageView page : pages) {
            page.release();
        }
        pages.clear();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.article, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.article_menu_open) {
            if (articleMenu.isMenuShown()) {
                articleMenu.hideMenu();
            } else {
                // The saved state is refreshed before the menu is shown, so the menu reflects the
                // current article.
                updateMenu();
                articleMenu.showMenu();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onNavigateBack() {
        // A full-screen video is closed first; only when none is showing does back leave the
        // screen.
        if (!chromeClient.handleBack()) {
            super.onNavigateBack();
        }
    }

    /** The page at the given pager position, if it is currently built. */
    private ArticlePageView findPage(int position) {
        if (position < 0 || position >= articles.size()) {
            return null;
        }
        for (ArticlePageView page : pages) {
            // Matching uses reference identity, so it relies on each page holding the same object
            // that the list holds.
            if (page.getArticle() == articles.get(position)) {
                return page;
            }
        }
        return null;
    }

    private Article currentArticle() {
        return currentPosition >= 0 && currentPosition < articles.size() ? articles.get(currentPosition) : null;
    }

    /** Only the selected page counts as visible (it logs the article opening). */
    private void selectPage(int position) {
        if (position == currentPosition) {
            return;
        }
        final ArticlePageView previous = findPage(currentPosition);
        if (previous != null) {
            previous.setVisible(false);
        }
        currentPosition = position;
        final ArticlePageView page = findPage(position);
        // The page may not be built yet; in that case instantiateItem marks it visible when it
        // compares its position with currentPosition.
        if (page != null) {
            page.setVisible(true);
        }
        updateMenu();
    }

    private void updateMenu() {
        final Article article = currentArticle();
        if (articleMenu != null && article != null) {
            articleMenu.setArticleSaved(DataManager.getArticleStore().isCached(article));
        }
    }

    private void openLink(String url) {
        // A link that parses to a positive article id is checked before any of the prefixes below.
        final int articleId = app.download.AppSettings.parseArticleId(url);
        if (articleId > 0) {
            openArticle(new Article(articleId), this);
        } else if (url.startsWith("cnc-article:")) {
            // The prefix "cnc-article:" is 12 characters long, so the text after it becomes the
            // article key.
            openArticle(new Article(url.substring(12)), this);
        } else if (url.startsWith("cnc-video:")) {
            // After the 10-character "cnc-video:" prefix, the rest of the link is used to look up
            // a section of the current article.
            final ArticleSource section = currentArticle().findSectionByKey(url.substring(10));
            if (section != null) {
                onSourceTagClick(section);
            }
        } else if (url.startsWith("youtube:")) {
            // The 8-character "youtube:" prefix is removed, and the rest is handed to the YouTube
            // screen.
            YouTubeActivity.start(url.substring(8), this);
        } else if (!app.download.AppSettings.openInternalLink(url, this)) {
            app.download.AppSettings.openExternalLink(url, this);
        }
    }

    // region ArticlePageView.ArticleListener

    @Override
    public void onLinkOpen(String url) {
        openLink(url);
    }

    @Override
    public void onRelatedArticleClick(ArrayList<Article> related, int index) {
        openArticleAt(index, related, this);
    }

    @Override
    public boolean onUrlClick(String url) {
        openLink(url);
        // Returning true reports the click as handled by the app.
        return true;
    }

    @Override
    public void onBlockAction(ArticleBlock block) {
        // The block is wrapped in a new ArticleSource with id 0, and its live flag is passed
        // separately.
        VideoPlayerActivity.startPlayer(new ArticleSource(0, block.getTitle(), block.getImage(), block.getUrl()), block.isLive(), null, this);
    }

    @Override
    public void onReaction(Article article, boolean fromHeader) {
        DiscussionActivity.start(article.getTitle(), article.getDiscussionId(), this);
    }

    /** Paid videos need a subscription; without one the purchase screen opens instead. */
    @Override
    public void onSourceTagClick(ArticleSource section) {
        if (section.isPaid() && !AccessUtils.hasSubscription(this)) {
            // Free videos, and paid ones for subscribers, play directly.
            PurchaseActivity.openScreen(this);
        } else {
            VideoPlayerActivity.start(section, this);
        }
    }

    @Override
    public void onSourceInfoClick(Feed.Source source) {
        FeedActivity.start(source, this);
    }

    @Override
    public void onGalleryImageClick(Gallery gallery, int index) {
        final Article article = currentArticle();
        // The gallery gets the current article's id text, or null when no article is selected.
        PhotoGalleryActivity.openWithArticle(gallery, index, article != null ? article.getIdText() : null, this);
    }

    // endregion

    // region ArticleLock.PurchaseListener

    @Override
    public void onPurchase() {
        PurchaseActivity.openScreen(this);
    }

    @Override
    public void onLogin() {
        LoginManager.startLogin(this);
    }

    // endregion

    // region ArticleMenu.MenuListener: subscribe, sign in, text size, save

    @Override
    public void onSubscribeClick() {
        articleMenu.hideMenu();
        PurchaseActivity.openScreen(this);
    }

    @Override
    public void onSignInClick() {
        articleMenu.hideMenu();
        LoginManager.startLogin(this);
    }

    /** Steps the text size through its five sizes, from the largest back to the smallest. */
    @Override
    public void onTextSizeClick() {
        // Wraps with modulo 5, e.g. size 4 becomes 0 and size 2 becomes 3.
        final int size = (AppSettings.getTextSize() + 1) % TEXT_SIZE_COUNT;
        AppSettings.setTextSize(size);
        articleMenu.setFontSize(size);
        // Only built pages are updated here; later pages take the size when they are created.
        for (ArticlePageView page : pages) {
            page.setTextSize(size);
        }
    }

    /** Saving keeps the loaded article for offline reading; saving again removes it. */
    @Override
    public void onSaveClick() {
        final Article article = currentArticle();
        if (article == null) {
            return;
        }
        if (DataManager.getArticleStore().isCached(article)) {
            DataManager.getArticleStore().promoteToCache(article);
        } else {
            DataManager.getArticleStore().moveToOfflineStorage(article);
        }
        // The menu's saved marker is re-read from the store after the change.
        updateMenu();
    }

    // endregion

    private class ArticlePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return articles.size();
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            final ArticlePageView page = (ArticlePageView) LayoutInflater.from(container.getContext())
                    .inflate(R.layout.view_article_page, container, false);
            page.init(chromeClient, ArticleActivity.this, ArticleActivity.this);
            page.setArticle(articles.get(position));
            container.addView(page);
            pages.add(page);
            // A page built after selectPage already chose its position still becomes visible here.
            if (position == currentPosition) {
                page.setVisible(true);
            }
            return page;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            final ArticlePageView page = (ArticlePageView) object;
            // The page is hidden and released before it leaves the list, so findPage no longer
            // returns a released page.
            page.setVisible(false);
            page.release();
            pages.remove(page);
            container.removeView(page);
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            // Each page view is also the key object that instantiateItem returns.
            return view == object;
        }
    }
}

/*
 * Shows one article as a vertically scrolling list: a header with title, image, authors and
 * badges, a body row holding a WebView, optional lock or login box, source feed, ads and
 * related-article cards. setArticle fills the header and, for layout 64 or position 3, starts
 * LoadArticleTask; its onPreExecute collapses the list to header, body and margin behind a
 * spinner, and its onPostExecute refills the header and loads generated HTML. Once the page has
 * finished and the WebView has drawn with a height, updateLoadingState clears contentLoaded and
 * rebuilds the full list. The contentLoaded, articleReady and visible flags are shared by the
 * adapter, the web client, the draw listener and analytics, while ReadTracker logs scroll depth
 * against the stored body row. init must run before setArticle, and release tears down the task,
 * ads and WebView.
 */
package cz.dornetix.reflex.ui.article;

import app.cnc.BackgroundTask;
import app.cnc.ImageCache;
import app.cnc.ScreenUtils;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.provider.Settings;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import ads.nativeview.NativeAdMobView;

import app.article.Article;
import app.article.ArticleBlock;
import app.article.ArticleSource;
import app.article.CommentListItem;
import app.article.Feed;
import app.article.Gallery;

import data.AppSettings;
import app.data.DataManager;

import app.download.AccessUtils;
import app.download.AppConfig;
import app.download.Analytics;

import cz.dornetix.ads.DefaultAdListener;
import helpers.DividerDecoration;
import views.ItemClickListener;
import ads.nativeview.NativeAdFactory;

import com.google.android.gms.ads.AdSize;

import cz.dornetix.ads.AdMobView;
import cz.dornetix.login.LoginManager;
import cz.dornetix.reflex.App;
import cz.dornetix.reflex.R;
import cz.dornetix.reflex.ui.feed.FeedView;
import cz.dornetix.reflex.ui.gallery.PhotoGalleryView;
import cz.dornetix.webview.VideoWebView;

import cz.dornetix.ads.AdParams;

import io.onthe.media.sdk.IoSdkStandartEvents;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import ui.cards.DualLayoutCardHolder;
import ui.cards.DualRowHolder;
import ui.cards.ViewHolderFactory;

/**
 * Receives lock-visibility callbacks from ArticleLock and source clicks from FeedView, through the
 * no-argument onLockShown and onSourceClick below.
 */
public class ArticlePageView extends FrameLayout implements ArticleLock.LockListener, FeedView.OnSourceClickListener {

    /**
     * Callbacks supplied to init; release clears the reference, so every call site checks it for
     * null first.
     */
    public interface ArticleListener {

        void onLinkOpen(String url);

        void onRelatedArticleClick(ArrayList<Article> articles, int index);

        /**
         * The result passes straight out of shouldOverrideUrlLoading, so true stops the WebView
         * from loading the URL itself.
         */
        boolean onUrlClick(String url);

        void onBlockAction(ArticleBlock articleBlock);

        /**
         * fromHeader is true for the comment-count button in the header and false for the button
         * under the body.
         */
        void onReaction(Article article, boolean fromHeader);

        void onSourceTagClick(ArticleSource section);

        void onSourceInfoClick(Feed.Source tag);

        void onGalleryImageClick(Gallery gallery, int index);

    }

    private ArticleListener listener;
    /**
     * One banner per entry of AD_UNIT_PATHS, built in init; the adapter picks one by view type
     * minus TYPE_AD, so TYPE_AD gets the first and TYPE_AD2 the second.
     */
    private ArrayList<AdMobView> adViews;
    /**
     * Native ad for the TYPE_AD_SMALL row after the related articles; onPostExecute asks it to
     * load after each article load.
     */
    private NativeAdMobView repeaterAd;
    private ArticleLock articleLock;
    private VideoWebView webView;
    /**
     * Non-null while a load runs; refreshArticle uses this to refuse overlapping loads, and
     * onPostExecute clears it.
     */
    private LoadArticleTask loadTask;
    private Article article;
    /**
     * Taken from the article in populateViews; TYPE_CARD rows store an index into this list.
     */
    private ArrayList<Article> relatedArticles;

    private RecyclerView recyclerView;
    private ArticleAdapter adapter;
    private SwipeRefreshLayout refreshLayout;
    private LinearLayoutManager layoutManager;
    /**
     * Inflated once in init and handed to the adapter as-is, so the same view instance is the
     * header row each time the list is rebuilt.
     */
    private View headerView;
    /**
     * Body row: holds the progress bar and the container with the WebView, switched between in
     * onPreExecute and updateLoadingState.
     */
    private View loadingView;
    /**
     * Created in init only when the user is not logged in; without it a TYPE_LOCK_LOGIN row falls
     * back to ViewHolderFactory.createFor.
     */
    private View loginBox_;
    private TextView titleTextView;
    private TextView subtitleTextView;
    private TextView dateTextView;
    private TextView authorsTextView;
    /**
     * addCommentTextView sits under the body and commentsTextView in the header; both lead to
     * sendReaction.
     */
    private Button addCommentTextView, commentsTextView;
    private View imageContainer;
    private ImageView titleImageView;
    private ImageView wallpaperImageView;
    private TextView summaryTextView;
    private View badgeView, lockView;
    private View relatedContainer;
    private TextView relatedTitleView;
    private View relatedHeader;
    private PhotoGalleryView galleryView;
    private View shareButton;
    private ProgressBar loadingBar;
    private FrameLayout contentContainer;
    /**
     * Extra body content shown only while a premium article is locked; stays null if inflating the
     * body layouts threw.
     */
    private View webOptionalView;
    private FeedView feedView;

    /**
     * Each path yields one AdMobView in init, in this order.
     */
    private static final String[] AD_UNIT_PATHS = {"/0000000000/placeholder/mobile_rectangle_2/article", "/0000000000/placeholder/under_article/article"};
    /**
     * The first size is also set as the default size of every banner.
     */
    private static final AdSize[] AD_SIZES = {AdParams.RECTANGLE, AdParams.LARGE_BANNER, AdParams.BANNER};

    /**
     * Set by setVisible; article_open is logged only while this is true.
     */
    private boolean visible = false;
    /**
     * True from LoadArticleTask.onPreExecute until updateLoadingState runs after the body has
     * rendered; while true, buildItems keeps only header, body and margin rows, and the draw
     * listener and onPageFinished treat a render as pending.
     */
    private boolean contentLoaded = false;
    /**
     * Set when a load finishes with non-null content and reset by setArticle; needed for the open
     * event and for showing the body comment button in populateViews.
     */
    private boolean articleReady = false;
    /**
     * Limits article_open to once per visible period; cleared when the page becomes invisible.
     */
    private boolean openTracked = false;
    /**
     * Limits the premium-lock event to once per rendered body; cleared in updateLoadingState.
     */
    private boolean lockTracked = false;
    private final ReadTracker readTracker = new ReadTracker();
    /**
     * Kept so release can unregister it; onPageFinished also uses its presence to leave the final
     * step to the next draw.
     */
    private ViewTreeObserver.OnDrawListener drawListener;

    // text size
    private static final float[] FONT_SIZES = { 0.7f, 0.85f, 1f, 1.15f, 1.3f };
    /**
     * System font scale read in init; stays 1 if the read throws, and multiplies the WebView zoom
     * in setTextSize.
     */
    private float deviceFontSize = 1;

    /**
     * Only calls super; init must follow inflation and come before setArticle, since it creates
     * every child view reference and the adapter.
     */
    public ArticlePageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Wires views, WebView, ads and scroll listeners; meant to run once per view, because each
     * call adds further decorations and scroll and draw listeners.
     */
    public void init(WebChromeClient webChromeClient, ArticleListener listener, ArticleLock.PurchaseListener purchaseListener) {
        this.listener = listener;
        final Context context = getContext();

        layoutManager = new LinearLayoutManager(context);
        recyclerView = findViewById(R.id.article_list);
        recyclerView.setLayoutManager(layoutManager);
        // Header, loading, lock, ad and margin rows report false here; every other type defers to
        // DividerDecoration's own rule.
        recyclerView.addItemDecoration(new DividerDecoration(recyclerView.getContext()) {
            @Override
            public boolean isFullSpan(int position) {
                final int type = adapter.getItemViewType(position);
                if (type == ArticleAdapter.TYPE_HEADER || type == ArticleAdapter.TYPE_LOADING
                        || type == ArticleAdapter.TYPE_LOCK || type == ArticleAdapter.TYPE_AD
                        || type == ArticleAdapter.TYPE_AD_SMALL || type == ArticleAdapter.TYPE_MARGIN) {
                    return false;
                } else {
                    return super.isFullSpan(position);
                }
            }
        });
        adapter = new ArticleAdapter();

        refreshLayout = findViewById(R.id.srl);
        refreshLayout.setColorSchemeResources(R.color.color_a1);
        // Pull-to-refresh stays off until updateLoadingState enables it for layout 64 articles; a
        // pull starts a forced reload.
        refreshLayout.setEnabled(false);
        refreshLayout.setOnRefreshListener(this::refreshArticle);

        headerView = LayoutInflater.from(context).inflate(R.layout.view_article_header, this, false);
        titleTextView = headerView.findViewById(R.id.articleTitle);
        dateTextView = headerView.findViewById(R.id.articleDate);
        commentsTextView = headerView.findViewById(R.id.buttonAddComment);
        authorsTextView = headerView.findViewById(R.id.articleAuthors);
        subtitleTextView = headerView.findViewById(R.id.articleSubtitle);
        summaryTextView = headerView.findViewById(R.id.articleSummary);
        imageContainer = headerView.findViewById(R.id.ImageContainer);
        titleImageView = headerView.findViewById(R.id.articleImages1);
        wallpaperImageView = headerView.findViewById(R.id.articleImages_wallpaper);
        badgeView = headerView.findViewById(R.id.badgePhotogallery);
        lockView = headerView.findViewById(R.id.badgeLock);
        galleryView = headerView.findViewById(R.id.galerManager);
        shareButton = headerView.findViewById(R.id.articleShare);
        relatedContainer = headerView.findViewById(R.id.sponsor_ad);
        relatedTitleView = headerView.findViewById(R.id.related_title);
        relatedHeader = relatedContainer.findViewById(R.id.related_header);
        // The related header is stretched to its container's height; its clicks go through
        // onCardClick to the topic's source info.
        relatedHeader.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
        relatedHeader.setOnClickListener(this::onCardClick);

        loadingView = LayoutInflater.from(context).inflate(R.layout.view_article_content, this, false);
        loadingBar = loadingView.findViewById(R.id.progressBar);
        contentContainer = loadingView.findViewById(R.id.content_container);
        addCommentTextView = loadingView.findViewById(R.id.buttonAddComment);
        // Hidden until updateLoadingState or populateViews find a discussion and no lock.
        addCommentTextView.setVisibility(View.GONE);
        commentsTextView.setOnClickListener(this::onCommentCountClick);
        addCommentTextView.setOnClickListener(this::onDiscussionButtonClick);

        // The lock view exists only if there was no subscription when init ran; without it a
        // TYPE_LOCK row falls back to ViewHolderFactory.createFor.
        if (!AccessUtils.hasSubscription(getContext())) {
            articleLock = (ArticleLock) LayoutInflater
                    .from(context)
                    .inflate(R.layout.view_locked_article, this, false);
            articleLock.loadLockContent();
            articleLock.setPurchaseListener(purchaseListener);
            articleLock.setLockListener(this);
        }

        if (!LoginManager.isLoggedIn()) {
            loginBox_ = LayoutInflater.from(context).inflate(R.layout.view_login_box_article, this, false);
            Button loginButton = loginBox_.findViewById(R.id.button);
            loginButton.setOnClickListener(v -> {
                if (purchaseListener != null) {
                    purchaseListener.onLogin();
                }
            });

            // Title, text and button text are each replaced from the JSON config when their key is
            // present; a missing key keeps the layout's text, and a config that fails to parse
            // throws before any text is set, leaving all three unchanged.
            try {
                org.json.JSONObject obj = new org.json.JSONObject(AppConfig.getLoginBoxConfig());
                TextView title = loginBox_.findViewById(R.id.title);
                title.setText(obj.optString("title", title.getText().toString()));

                TextView text = loginBox_.findViewById(R.id.text);
                text.setText(obj.optString("text", text.getText().toString()));

                loginButton.setText(obj.optString("button", loginButton.getText().toString()));
            } catch (Exception e) {}
        }

        // Sizes the header image before the parallax listener starts moving it.
        updateImageHeight(context);
        if (AppSettings.isParallaxEnabled()) {
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    // The image container moves down by half the list's scroll offset, so 600 px
                    // scrolled places it at y = 300 and it trails the content.
                    imageContainer.setY(recyclerView.computeVerticalScrollOffset() / 2f);
                }
            });
        }
        // The method reference resolves to the View overload, so an image tap goes to openSource,
        // not to the topic info.
        imageContainer.setOnClickListener(this::onSourceClick);
        galleryView.bindViews();
        galleryView.setListener(this::openGalleryImage);

        // A missing or unreadable setting leaves deviceFontSize at 1.
        try {
            deviceFontSize = Settings.System.getFloat(context.getContentResolver(), Settings.System.FONT_SCALE);
        } catch (Exception e) {}
        // Copy of the resource configuration taken before the WebView layout is inflated and
        // written back at the end of init, so a configuration change made while the WebView is
        // created does not remain.
        Configuration currentConfiguration = new Configuration(getContext().getResources().getConfiguration());
        // If inflating the body layouts throws, an error layout takes their place, webView stays
        // null, and loadHtml then goes straight to updateLoadingState.
        try {
            View.inflate(context, R.layout.view_body_compat_m, contentContainer);
            webView = contentContainer.findViewById(R.id.webVideoPlayer);
            View.inflate(context, R.layout.view_optional_content, contentContainer);
            webOptionalView = contentContainer.findViewById(R.id.optional);
            webOptionalView.setVisibility(View.GONE);
        } catch (Exception e) {
            View.inflate(context, R.layout.view_error_content, contentContainer);
        }
        if (webView != null) {
            webView.getSettings().setAllowFileAccess(true);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setDomStorageEnabled(true);
            webView.setWebChromeClient(webChromeClient);
            webView.setWebViewClient(new ArticleWebClient());
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            // The WebView never takes focus and consumes long presses, so no text selection or
            // context menu appears.
            webView.setFocusable(false);
            webView.setFocusableInTouchMode(false);
            webView.setLongClickable(false);
            webView.setVerticalScrollBarEnabled(false);
            webView.setOnLongClickListener(view -> true);
            webView.setBackgroundColor(ContextCompat.getColor(context, R.color.article_background));
            // Every draw of the view tree calls refreshIfReady, which completes a pending load
            // once the rendered page has a height.
            drawListener = ArticlePageView.this::refreshIfReady;
            webView.getViewTreeObserver().addOnDrawListener(drawListener);
        }

        feedView = FeedView.create(context, this);
        feedView.setListener(this);
        // Applies the saved text size now that the WebView and header views exist.
        setTextSize(AppSettings.getTextSize());

        // Banners are built once; release destroys them and nulls the list.
        if (adViews == null) {
            adViews = new ArrayList<>();
            for (String path : AD_UNIT_PATHS) {
                AdMobView adView = new AdMobView.Builder(getContext()).setAdUnitId(path)
                        .setAdSizes(AD_SIZES).setDefaultAdSize(AD_SIZES[0]).setBackgroundColorRes(R.color.article_ad_background).setLabelColor(R.color.ad_label)
                        .setCustomParams(AdParams.customParams(path))
                        .setListener(new DefaultAdListener())
                        .build();
                adViews.add(adView);
            }
            // The first banner, used above the body for premium articles, has its margin removed.
            adViews.get(0).setMargin(0);
        }

        if (repeaterAd == null) {
            final String repeaterPath = "/0000000000/placeholder/mobile_rectangle_repeater/article";
            repeaterAd = NativeAdFactory.create(repeaterPath, this, context);
        }

        getContext().getResources().updateConfiguration(currentConfiguration, null);
        // Adds the scroll-depth listener; it does nothing until buildItems stores the body
        // position.
        readTracker.attachScrollListener();
    }

    private void onCommentCountClick(View view) {
        sendReaction(true);
    }

    private void onDiscussionButtonClick(View view) {
        sendReaction(false);
    }

    /**
     * Does nothing without a listener or a discussion; article must already be set.
     */
    public void sendReaction(boolean fromHeader) {
        if (listener != null && article.hasDiscussion()) {
            listener.onReaction(article, fromHeader);
        }
    }

    /**
     * Used by the related header; it goes to the topic info instead of openSource.
     */
    private void onCardClick(View view) {
        onSourceClick();
    }

    /**
     * Last step of a load, run once the page has rendered or at once when there is no WebView. The
     * tracker is reset before buildItems so that buildItems can store the new body position, and
     * clearing contentLoaded first is what brings back the full set of rows.
     */
    private void updateLoadingState() {
        readTracker.resetState();
        this.contentLoaded = false;
        this.lockTracked = false;
        adapter.buildItems();

        refreshLayout.setEnabled(article.getLayout() == 64);

        // Swaps the spinner for the rendered body.
        loadingBar.setVisibility(GONE);
        contentContainer.setVisibility(VISIBLE);

        // Authors hidden in onPreExecute come back only when the article has an author.
        if (!TextUtils.isEmpty(article.getAuthor())) {
            authorsTextView.setVisibility(View.VISIBLE);
        }

        // For layout 64, a subscription lock on an exclusive article or a login lock hides the
        // body comment button and shows the optional view only for premium articles; without a
        // lock the button shows the comment count when there is a discussion.
        if (article.getLayout() == 64) {
            final boolean isSubscriptionLock = article.isExclusive() && !AccessUtils.hasSubscription(getContext());
            final boolean isLock = article.hasLoginLock() && !LoginManager.isLoggedIn();
            if (isSubscriptionLock || isLock) {
                addCommentTextView.setVisibility(GONE);
                if (webOptionalView != null) {
                    if (article.isPremium()) {
                        webOptionalView.setVisibility(View.VISIBLE);
                    } else {
                        webOptionalView.setVisibility(View.GONE);
                    }
                }
            } else {
                if (article.hasDiscussion()) {
                    addCommentTextView.setVisibility(VISIBLE);
                    addCommentTextView.setText(getResources().getString(R.string.reaction_button_count, article.getCommentCount()));
                } else {
                    addCommentTextView.setVisibility(GONE);
                }

                if (webOptionalView != null) {
                    webOptionalView.setVisibility(View.GONE);
                }
            }
        }
    }

    private void onSourceClick(View view) {
        openSource();
    }

    /**
     * Runs on every draw but acts only while a render is pending, the body is visible and the
     * WebView has a height; because updateLoadingState clears contentLoaded, it acts once per
     * load.
     */
    private void refreshIfReady() {
        if (webView != null && contentLoaded && contentContainer.getVisibility() == VISIBLE && webView.getHeight() > 0) {
            updateLoadingState();
        }
    }

    /**
     * Precedence: attachment block, then source URL, then default section, and otherwise the first
     * gallery image.
     */
    private void openSource() {
        final String link = article.getSourceUrl();
        final ArticleSource defaultSection = article.findDefaultSection();
        if (article.getAttachment() != null) {
            if (listener != null) {
                listener.onBlockAction(article.getAttachment());
            }
        } else if (!TextUtils.isEmpty(link)) {
            if (listener != null) {
                listener.onLinkOpen(link);
            }
        } else if (defaultSection != null) {
            if (listener != null) {
                listener.onSourceTagClick(defaultSection);
            }
        } else {
            // Last fallback; openGalleryImage does nothing when the article has no poll.
            openGalleryImage(0);
        }
    }

    /**
     * Logs article_open once content is ready and the page is visible, whichever happens last;
     * openTracked holds it to once until setVisible(false).
     */
    private void trackArticleOpen() {
        if (!articleReady || !visible || openTracked) {
            return;
        }
        openTracked = true;
        android.os.Bundle props = Analytics.articleParams(article);
        final String author = article.getAuthor();
        if (author != null) {
            // Several authors are joined with a pipe, so A, B becomes A|B.
            props.putString("article_author", author.replace(", ", "|"));
        }
        Analytics.logEvent("article_open", props);
    }

    /**
     * Opens the article's poll gallery at the index; nothing happens if there is no poll or no
     * listener.
     */
    public void openGalleryImage(int position) {
        final Gallery gallery = article.getPoll();
        if (listener != null && gallery != null) {
            listener.onGalleryImageClick(gallery, position);
        }
    }

    /**
     * No-op when the lock view was never created.
     */
    public void refreshLock() {
        if (articleLock != null) {
            articleLock.updateLoginState();
        }
    }

    public void pause() {
        if (webView != null) {
            webView.onPause();
        }
        if (adViews != null) {
            for (AdMobView adView : adViews) {
                adView.onPause();
            }
        }
    }

    /**
     * Order: resume the WebView, hide login-locked embeds if now logged in, resume ads, then
     * update the lock and reload if access has changed since the article was loaded.
     */
    public void resume() {
        if (webView != null) {
            webView.onResume();
            hideLockedEmbeds();
        }
        if (adViews != null) {
            for (AdMobView adView : adViews) {
                adView.onResume();
            }
        }
        refreshLock();
        refreshIfUnlocked();
    }

    /**
     * Clears the listener first so late callbacks are dropped; cancelling the task makes
     * onPostExecute return early.
     */
    public void release() {
        this.listener = null;
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        loadTask = null;
        if (adViews != null) {
            for (AdMobView adView : adViews) {
                adView.onDestroy();
            }
        }
        adViews = null;
        if (repeaterAd != null) {
            repeaterAd.onDestroy();
        }
        repeaterAd = null;
        // The draw listener is removed while the WebView's tree observer is still reachable,
        // before destroy.
        if (drawListener != null && webView != null) {
            webView.getViewTreeObserver().removeOnDrawListener(drawListener);
        }
        drawListener = null;
        if (webView != null) {
            // Detaches the WebView, stops loading, blanks the document with a script URL, then
            // destroys it; nulling webView makes pause, resume and setTextSize skip it afterwards.
            contentContainer.removeAllViews();
            webView.stopLoading();
            webView.loadUrl("javascript:document.open();document.close();");
            webView.destroy();
        }
        webView = null;
    }

    /**
     * Resets articleReady, clears the gallery and fills the header from what the article already
     * holds. Only layout 64 or position 3 starts a background load; other articles keep the
     * gallery hidden and the adapter's rows are not rebuilt here.
     */
    public void setArticle(Article article) {
        this.article = article;
        this.articleReady = false;
        galleryView.setPhotoGallery(null);
        populateViews();
        recyclerView.setAdapter(adapter);
        if (article.getLayout() == 64 || article.getPosition() == 3) {
            loadTask = new LoadArticleTask(this, false);
            loadTask.executeOnExecutor(BackgroundTask.DEFAULT_EXECUTOR);
        } else {
            galleryView.setVisibility(GONE);
        }
    }

    /**
     * Shifts the header image sideways by half the screen width times fraction, so a 1080 px
     * screen and 0.5 give x = 270.
     */
    public void setScrollOffsetX(float fraction) {
        imageContainer.setX(ScreenUtils.getScreenWidth(getContext()) / 2f * fraction);
    }

    /**
     * size indexes FONT_SIZES, 0 to 4; any other value throws. The WebView zoom multiplies the
     * resource base, the multiplier and the system font scale, truncated: base 100, index 2 and
     * scale 1.2 give 120. Header texts get the multiplier over their dimension resources, set in
     * pixels.
     */
    public void setTextSize(int size) {
        final float multiplier = FONT_SIZES[size];
        if (webView != null) {
            int webSize = getResources().getInteger(R.integer.webViewFontSize);
            webView.getSettings()
                    .setTextZoom((int)(webSize * multiplier * deviceFontSize));
        }
        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.articleTitleSize) * multiplier);
        subtitleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.articleSubtitleSize) * multiplier);
        dateTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.article_lead_text_size) * multiplier);
        authorsTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.articleAuthorsSize) * multiplier);
        requestLayout();
    }

    /**
     * The article store builds the HTML, loaded with a fixed base URL so relative references
     * resolve against it; onPageFinished carries the load on.
     */
    private void loadHtml() {
        if (webView != null) {
            final String data = DataManager.getArticleStore().buildHtml(article, getContext());
            webView.loadDataWithBaseURL("https://www.magazine.example/", data, "text/html", "utf-8", null);
        } else {
            updateLoadingState();
        }
    }

    /**
     * Starts a forced reload unless one is running; otherwise it only stops the pull-to-refresh
     * spinner.
     */
    public void refreshArticle() {
        if (loadTask == null) {
            loadTask = new LoadArticleTask(this, true);
            loadTask.executeOnExecutor(BackgroundTask.DEFAULT_EXECUTOR);
        } else {
            refreshLayout.setRefreshing(false);
        }
    }

    /**
     * Called by FeedView and the related header; opens info for the article's topic when both the
     * topic and a listener exist.
     */
    @Override
    public void onSourceClick() {
        final Feed.Source tag = article.getTopic();
        if (listener != null && tag != null) {
            listener.onSourceInfoClick(tag);
        }
    }

    /**
     * lockTracked is reset by updateLoadingState, so this logs once per rendered body.
     */
    @Override
    public void onLockShown() {
        if (!lockTracked) {
            lockTracked = true;
            Analytics.logEvent("scrollTo_article_premium_lock", Analytics.articleParams(article));
        }
    }

    /**
     * Reloads when access no longer matches what was loaded. For exclusive articles that is when
     * isFlagged and the subscription disagree: flagged without a subscription, or unflagged with
     * one. A login-locked article reloads whenever the user is logged in, so each resume reloads
     * it.
     */
    public void refreshIfUnlocked() {
        if (article == null) {
            return;
        }
        boolean needsRefresh = false;
        if (article.isExclusive()) {
            boolean subscribed = AccessUtils.hasSubscription(getContext());
            needsRefresh = (!article.isFlagged() && subscribed) || (article.isFlagged() && !subscribed);
        }
        if (article.hasLoginLock() && LoginManager.isLoggedIn()) {
            needsRefresh = true;
        }
        if (needsRefresh) {
            refreshArticle();
        }
    }

    /**
     * Hiding resets openTracked, so each return to visibility with content ready logs a new
     * article_open.
     */
    public void setVisible(boolean visible) {
        this.visible = visible;
        if (!visible) {
            openTracked = false;
        }
        trackArticleOpen();
    }

    /**
     * Height is 292/562 of the width, using 70% of the screen width on wide screens: 1080 px gives
     * 1080 * 292 / 562 = 561, or 392 when wide.
     */
    public void updateImageHeight(Context context) {
        int h = ScreenUtils.getScreenWidth(context);
        if (ScreenUtils.isWideScreen(context)) {
            h = (int) (ScreenUtils.getScreenWidth(context) * 0.7);
        }
        imageContainer.getLayoutParams().height = h * 292 / 562;
    }

    public Article getArticle() {
        return article;
    }

    /**
     * Runs only for logged-in users with a WebView; the script hides each element of class
     * embed-lock and lets embed-hidden-login elements take their natural height.
     */
    public void hideLockedEmbeds() {
        if (!LoginManager.isLoggedIn() || webView == null)
            return;

        String js =
                        "    var e1 = document.getElementsByClassName('embed-lock');\n" +
                        "    for(i = 0; i < e1.length; i++) {\n" +
                        "        e1[i].style.display = 'none';\n" +
                        "    }" +
                        "    var e2 = document.getElementsByClassName('embed-hidden-login');\n" +
                        "        for(i = 0; i < e2.length; i++) {\n" +
                        "    e2[i].style.height = 'auto';\n" +
                        "    }\n";
        webView.evaluateJavascript(js, null);
    }

    /**
     * Rows come from buildItems; header, body, lock, login box, feed and ad rows wrap long-lived
     * views owned by the page, while card holders are inflated per row.
     */
    private class ArticleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ItemClickListener {

        /**
         * Types 100 to 102 form the range bound and created as AdMobView rows; TYPE_AD_SMALL, 103,
         * lies outside it and uses the native repeater ad.
         */
        static final int TYPE_CARD = 1, TYPE_PAIR_CARD = 2, TYPE_HEADER = 20, TYPE_LOADING = 21,
            TYPE_LOCK = 22, TYPE_LOCK_LOGIN = 23,
            TYPE_MARGIN = 1000, TYPE_AD = 100, TYPE_AD2 = 101, TYPE_AD_SMALL = 103, TYPE_LAST_AD = 102, TYPE_FEED = 30;

        /**
         * Replaced whole by buildItems, never edited in place.
         */
        private ArrayList<CommentListItem> items = new ArrayList<>();

        /**
         * While contentLoaded is true only header, body and margin rows appear; otherwise optional
         * rows follow in a fixed order. Example: ads on, a premium, unhighlighted, unlocked
         * article with no feed source and three related articles on a single-column screen gives
         * header 0, TYPE_AD 1, body 2, TYPE_AD2 3, cards 4 to 6, TYPE_AD_SMALL 7, margin 8, and
         * the tracker stores 2.
         */
        private void buildItems() {
            final ArrayList<CommentListItem> newItems = new ArrayList<>();
            newItems.add(new CommentListItem(TYPE_HEADER));
            // Ads appear only for layout 64 articles and when AccessUtils allows them.
            final boolean adsEnabled = article.getLayout() == 64 && AccessUtils.showAds(getContext());
            final boolean highlighted = (article != null ? article.isHighlighted() : false);
            if (adsEnabled && !contentLoaded && article != null && article.isPremium()) {
                newItems.add(new CommentListItem(TYPE_AD));
            }
            final CommentListItem bodyItem = new CommentListItem(TYPE_LOADING);
            newItems.add(bodyItem);
            if (!contentLoaded && article != null) {
                // A subscription lock takes precedence over a login lock, so at most one lock row
                // is added.
                if (article.isExclusive() && !AccessUtils.hasSubscription(getContext())) {
                    newItems.add(new CommentListItem(TYPE_LOCK));
                } else if (article.hasLoginLock() && !LoginManager.isLoggedIn()) {
                    newItems.add(new CommentListItem(TYPE_LOCK_LOGIN));
                }
            }

            if (!contentLoaded && feedView != null && feedView.hasSource()) {
                newItems.add(new CommentListItem(TYPE_FEED));
            }
            if (adsEnabled && !contentLoaded && !highlighted) {
                newItems.add(new CommentListItem(TYPE_AD2));
            }

            if (!contentLoaded && relatedArticles != null && !relatedArticles.isEmpty()) {
                // Single-column screens get one card per related article; wider screens show only
                // the first two as one pair row, and no card with just one.
                if (ScreenUtils.isSingleColumn(getContext())) {
                    for (int i = 0; i < relatedArticles.size(); i++) {
                        newItems.add(new CommentListItem(TYPE_CARD, i));
                    }
                } else if (relatedArticles.size() >= 2) {
                    final Article[] articles = {relatedArticles.get(0), relatedArticles.get(1)};
                    newItems.add(new CommentListItem(TYPE_PAIR_CARD, articles));
                }

                if (!relatedArticles.isEmpty() && adsEnabled && !contentLoaded) {
                    newItems.add(new CommentListItem(TYPE_AD_SMALL));
                }
            }

            newItems.add(new CommentListItem(TYPE_MARGIN));
            if (!contentLoaded) {
                // The body row's index is stored only when building the full list.
                readTracker.storePosition(newItems.indexOf(bodyItem));
            }

            items = newItems;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public int getItemViewType(int position) {
            final CommentListItem item = items.get(position);
            return item.key;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Header, body and lock rows need no binding, since the page fills their views itself;
            // ad rows start loading on bind and the feed refreshes if stale.
            int viewType = getItemViewType(position);
            if (viewType == TYPE_CARD) {
                if (relatedArticles != null) {
                    // The row's value is an index into relatedArticles.
                    final Article article = relatedArticles.get(items.get(position).value);
                    final DualLayoutCardHolder cardHolder = (DualLayoutCardHolder) holder;
                    cardHolder.bindItem(article);
                }
            } else if (viewType == TYPE_PAIR_CARD) {
                final DualRowHolder cardHolder = (DualRowHolder) holder;
                // payload holds the two articles set in buildItems.
                final Article[] tuple = (Article[]) items.get(position).payload;
                cardHolder.bind(tuple[0], tuple[1]);
            } else if (viewType >= TYPE_AD && viewType <= TYPE_LAST_AD) {
                AdMobView adView = (AdMobView) ((ViewHolderFactory) holder).getView();
                adView.loadAd();
            } else if (viewType == TYPE_FEED) {
                if (feedView != null) {
                    feedView.refreshIfStale();
                }
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            // A row whose view does not exist, such as a lock without its view or a feed without
            // FeedView, falls through to ViewHolderFactory.createFor.
            if (viewType == TYPE_HEADER) {
                return ViewHolderFactory.wrap(headerView);
            } else if (viewType == TYPE_LOADING) {
                return ViewHolderFactory.wrap(loadingView);
            } else if (viewType == TYPE_LOCK && articleLock != null) {
                return ViewHolderFactory.wrap(articleLock);
            } else if (viewType == TYPE_LOCK_LOGIN && loginBox_ != null) {
                return ViewHolderFactory.wrap(loginBox_);
            } else if (viewType == TYPE_CARD) {
                return DualLayoutCardHolder.create(inflater, parent).setListener(this);
            } else if (viewType == TYPE_PAIR_CARD) {
                return DualRowHolder.create(inflater, parent).setListener(this);
            } else if (viewType == TYPE_AD_SMALL && repeaterAd != null) {
                return ViewHolderFactory.wrap(repeaterAd);
            } else if (viewType >= TYPE_AD && viewType <= TYPE_LAST_AD && adViews != null) {
                // TYPE_AD maps to the first banner and TYPE_AD2 to the second.
                return ViewHolderFactory.wrap(adViews.get(viewType - TYPE_AD));
            } else if (viewType == TYPE_MARGIN) {
                // Bottom spacer as tall as the device width plus one line-height dimension.
                return ViewHolderFactory.createForHeight(parent, App.getDeviceWidth() + (int)getResources().getDimension(R.dimen.songs_line_height));
            } else if (viewType == TYPE_FEED && feedView != null) {
                return ViewHolderFactory.wrap(feedView);
            } else {
                return ViewHolderFactory.createFor(parent);
            }
        }

        @Override
        public void onItemClick(Article article, ImageView imageView) {
            if (listener != null && relatedArticles != null) {
                final int i = relatedArticles.indexOf(article);
                if (i >= 0) {
                    listener.onRelatedArticleClick(relatedArticles, i);
                }
            }
        }
    }

    /**
     * Holds the page and the application context weakly so a running load does not keep a released
     * page in memory; each callback checks the references first.
     */
    private static class LoadArticleTask extends BackgroundTask<Void, Void, Integer> {

        private final WeakReference<ArticlePageView> viewRef;
        private final WeakReference<Context> contextRef;
        private final boolean forceRefresh;

        LoadArticleTask(ArticlePageView view, boolean forceRefresh) {
            this.viewRef = new WeakReference<>(view);
            this.contextRef = new WeakReference<>(view.getContext().getApplicationContext());
            this.forceRefresh = forceRefresh;
        }

        /**
         * Layout 64 articles load through the article store with forceRefresh; others load content
         * from the issue cache. The code goes to DataManager.getErrorMessage, and is -1 when the
         * page or context is gone.
         */
        @Override
        protected Integer doInBackground(Void... params) {
            final Context context = contextRef.get();
            final ArticlePageView view = viewRef.get();
            if (context == null || view == null) return -1;
            if (view.getArticle().getLayout() == 64) {
                return DataManager.getArticleStore().loadArticle(view.getArticle(), forceRefresh);
            } else {
                return DataManager.getIssueCache().loadArticleContent(view.getArticle());
            }
        }

        /**
         * Marks a render as pending and collapses the list to header, body and margin before
         * showing the spinner over the body.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            final ArticlePageView view = viewRef.get();
            if (view == null) return;
            view.contentLoaded = true;
            view.adapter.buildItems();
            view.loadingBar.setVisibility(View.VISIBLE);
            view.contentContainer.setVisibility(View.GONE);

            // Authors stay visible only if an earlier populateViews already set text.
            if (view.authorsTextView.length() == 0) {
                view.authorsTextView.setVisibility(View.GONE);
            }
            view.addCommentTextView.setVisibility(View.GONE);

            if (view.webOptionalView != null) {
                view.webOptionalView.setVisibility(View.GONE);
            }
        }

        /**
         * Clearing loadTask allows the next refreshArticle; populateViews shows the loaded data
         * and loadHtml starts rendering, whose completion leads to updateLoadingState.
         */
        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            if (isCancelled()) return;
            final ArticlePageView view = viewRef.get();
            if (view == null) return;
            // articleReady depends on content being present, not on the result code.
            if (view.getArticle().getContent() != null) {
                view.articleReady = true;
            }
            view.refreshLayout.setRefreshing(false);
            view.loadTask = null;
            view.populateViews();
            view.loadHtml();
            if (view.repeaterAd != null) {
                view.repeaterAd.loadAd();
            }

            DataManager.getErrorMessage(result, view.getContext());
        }
    }

    /**
     * Fills the header from the article and refreshes relatedArticles; called before the load and
     * again after it.
     */
    private void populateViews() {
        titleTextView.setText(article.getTitle());
        subtitleTextView.setText(article.getPerex());
        final String author = article.getAuthor();
        if (!TextUtils.isEmpty(author)) {
            // Each author is underlined separately, so A, B becomes <u>A</u>, <u>B</u> before HTML
            // parsing.
            final String[] authors = author.split(", ");
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < authors.length; i++) {
                if (i > 0) {
                    builder.append(", ");
                }
                builder.append("<u>");
                builder.append(authors[i].trim());
                builder.append("</u>");
            }
            authorsTextView.setText(Html.fromHtml(builder.toString(), Html.FROM_HTML_MODE_LEGACY));
        }
        if (article.getLayout() == 64) {
            dateTextView.setText(article.getDate());
            // Layout 64 prefers the detail image in the wallpaper view and falls back to the list
            // image in the title view; with neither, the image area is hidden.
            if (!TextUtils.isEmpty(article.getDetailImageUrl())) {
                imageContainer.setVisibility(View.VISIBLE);
                ImageCache.request(article.getDetailImageUrl()).into(wallpaperImageView);
            } else if (!TextUtils.isEmpty(article.getImageUrl())) {
                imageContainer.setVisibility(View.VISIBLE);
                ImageCache.request(article.getImageUrl()).into(titleImageView);
            } else {
                imageContainer.setVisibility(View.GONE);
            }
            if (article.hasDiscussion()) {
                commentsTextView.setVisibility(View.VISIBLE);
                commentsTextView.setText(Integer.toString(article.getCommentCount()));
                // Shown here only when content is ready and no render is pending; during a load
                // updateLoadingState decides instead.
                if (!contentLoaded && articleReady) {
                    addCommentTextView.setVisibility(VISIBLE);
                    addCommentTextView.setText(getResources().getString(R.string.reaction_button_count, article.getCommentCount()));
                } else {
                    addCommentTextView.setVisibility(GONE);
                }
            } else {
                commentsTextView.setVisibility(View.INVISIBLE);
                addCommentTextView.setVisibility(GONE);
            }
        } else {
            // Other layouts show no date or comment buttons and use the article's bitmap, if any,
            // as the wallpaper.
            dateTextView.setVisibility(View.GONE);
            if (TextUtils.isEmpty(article.getImageUrl())) {
                imageContainer.setVisibility(View.GONE);
            } else {
                final Bitmap image = article.getImage();
                if (image != null) {
                    wallpaperImageView.setImageBitmap(image);
                    titleImageView.setImageBitmap(null);
                }
            }
            commentsTextView.setVisibility(View.INVISIBLE);
            addCommentTextView.setVisibility(GONE);
        }
        // Restricted articles show the poll in the gallery, hiding share while an exclusive
        // article is locked; without a poll, a positive like count sets the gallery state.
        if (article.isRestricted()) {
            final boolean isLockedByExclusive = article.isExclusive() && !AccessUtils.hasSubscription(getContext());
            if (article.getPoll() != null) {
                galleryView.setPhotoGallery(article.getPoll());
                galleryView.setVisibility(VISIBLE);
                shareButton.setVisibility(isLockedByExclusive ? GONE : VISIBLE);
            } else if (article.getLikeCount() > 0) {
                galleryView.setGalleryState(article.getLikeCount(), 0);
                galleryView.setVisibility(VISIBLE);
            }
        } else {
            galleryView.setVisibility(GONE);
            shareButton.setVisibility(GONE);
        }
        // Runs after the restricted branch, so a source always makes the share button visible and
        // relabels it for showing the source.
        if (article.hasSource()) {
            badgeView.setVisibility(VISIBLE);
            shareButton.setContentDescription(getContext().getString(R.string.article_text_show_source));
            shareButton.setVisibility(VISIBLE);
        } else {
            badgeView.setVisibility(GONE);
            shareButton.setContentDescription(getContext().getString(R.string.article_text_share));
        }
        // The lock badge shows for exclusive articles or when the default section is paid.
        final ArticleSource section = article.findDefaultSection();
        if (section != null) {
            lockView.setVisibility(section.isPaid() || article.isExclusive() ? VISIBLE : GONE);
        } else {
            lockView.setVisibility(article.isExclusive() ? VISIBLE : GONE);
        }
        summaryTextView.setText(article.getCategory());
        if (!TextUtils.isEmpty(article.getCategory())) {
            summaryTextView.setVisibility(VISIBLE);
        } else {
            summaryTextView.setVisibility(GONE);
        }
        relatedArticles = this.article.getRelatedArticles();
        // Sponsored articles show the related block titled with the topic, and the topic also
        // feeds FeedView's source info.
        if (article.isSponsored()) {
            relatedContainer.setVisibility(VISIBLE);
            final Feed.Source topic = article.getTopic();
            if (topic != null) {
                relatedTitleView.setText(topic.getTitle());
                feedView.setSourceInfo(topic);
                relatedHeader.setContentDescription(getContext().getString(R.string.article_text_donate_description, topic.getTitle()));
            } else {
                relatedTitleView.setText(null);
            }
        } else {
            relatedContainer.setVisibility(GONE);
        }
        // trackArticleOpen needs articleReady, so the call before a load logs nothing and the call
        // after a successful load can log.
        trackArticleOpen();
    }

    private class ArticleWebClient extends WebViewClient {

        /**
         * Finishes outside a pending render are ignored. With a draw listener the body is only
         * made visible and refreshIfReady completes on the next draw with a real height; without
         * one, updateLoadingState runs at once.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            if (contentLoaded) {
                if (drawListener != null) {
                    contentContainer.setVisibility(VISIBLE);
                } else {
                    updateLoadingState();
                }
            }
            super.onPageFinished(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        /**
         * Every navigation goes to the listener; the WebView loads the URL itself only when the
         * listener is missing or returns false.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            final String url = request.getUrl().toString();
            return listener != null && listener.onUrlClick(url);
        }
    }

    // Reports how far a premium article body has been scrolled through
    private class ReadTracker {

        /**
         * Percentages of the body row's height scrolled past.
         */
        private static final float TOP_THRESHOLD = 25f;
        private static final float MIDDLE_THRESHOLD = 50f;
        private static final float BOTTOM_THRESHOLD = 75f;
        private static final float FINISHED_THRESHOLD = 95f;

        /**
         * Adapter position of the body row; -1 until buildItems stores it, which matches no row.
         */
        private int position = -1;
        /**
         * Body row y when first seen; 0 means not captured, so a row first seen at exactly y 0 is
         * captured again on later scrolls.
         */
        private float startY;
        private boolean topReached;
        private boolean middleReached;
        private boolean bottomReached;
        private boolean finishedReached;

        /**
         * Called from updateLoadingState before the list is rebuilt, so each new body render is
         * tracked from scratch.
         */
        private void resetState() {
            this.position = -1;
            this.startY = 0;
            this.topReached = false;
            this.middleReached = false;
            this.bottomReached = false;
            this.finishedReached = false;
        }

        private void storePosition(int position) {
            this.position = position;
        }

        /**
         * Events fire only for premium articles whose body row is attached. Progress is the
         * distance the row moved up since first seen, as a percent of its height: start 800, now
         * -400, height 1600 gives 75, the bottom event. Only the highest unreached threshold is
         * logged per scroll, so a jump from 10 to 80 logs bottom but not top or middle, and each
         * event fires once until resetState.
         */
        private void attachScrollListener() {
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    final View itemView = layoutManager.findViewByPosition(position);
                    if (itemView != null && article.isPremium()) {
                        final float newY = itemView.getY();
                        if (startY == 0) {
                            startY = newY;
                        }
                        float change = startY - newY;
                        float percent = change * 100 / itemView.getHeight();
                        if (percent >= FINISHED_THRESHOLD) {
                            if (!finishedReached) {
                                finishedReached = true;
                                // Finishing logs the read event plus a separate finished call.
                                Analytics.trackReadEvent(article, IoSdkStandartEvents.READ_FINISHED_EVENT);
                                Analytics.trackReadFinished(article);
                            }
                        } else if (percent >= BOTTOM_THRESHOLD) {
                            if (!bottomReached) {
                                bottomReached = true;
                                Analytics.trackReadEvent(article, IoSdkStandartEvents.READ_BOTTOM_EVENT);
                            }
                        } else if (percent >= MIDDLE_THRESHOLD) {
                            if (!middleReached) {
                                middleReached = true;
                                Analytics.trackReadEvent(article, IoSdkStandartEvents.READ_MIDDLE_EVENT);
                            }
                        } else if (percent >= TOP_THRESHOLD) {
                            if (!topReached) {
                                topReached = true;
                                Analytics.trackReadEvent(article, IoSdkStandartEvents.READ_TOP_EVENT);
                            }
                        }
                    }
                }
            });
        }
    }
}

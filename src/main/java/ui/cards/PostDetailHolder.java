/*
 * Binds one feed post (Feed.Comment) into a list row: category label and icon, badges, gallery
 * images, video attachments, a relative timestamp and an HTML body rendered in a WebView. The
 * WebView is stored on the post, not on the holder, so it outlives recycling; bind creates it once
 * per post, and attachWebView and detachWebView move it between containers and resume or pause it.
 * PostPageClient finds its way back to the holder through the post's weak holder reference. When a
 * page finishes it marks the post loaded and calls onPostBound, and link taps go to openUrl
 * instead of loading inside the view. cachePreview keeps a downscaled snapshot in the memory image
 * cache under a per-post key, and showCachedPreview shows that snapshot over the web container.
 */
package ui.cards;

import app.ui.ViewHighlighter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import app.article.ArticleSource;
import app.article.Feed;
import app.article.Gallery;
import app.article.Picture;
import app.download.AppSettings;
import base.BaseViewHolder;
import app.ui.binding.PostAttachmentBinding;
import app.ui.binding.PostDetailBinding;
import app.ui.binding.PostImageBinding;
import app.cnc.ImageCache;
import app.cnc.ScreenUtils;

import cz.dornetix.reflex.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

@SuppressWarnings("ConstantConditions")
public class PostDetailHolder extends BaseViewHolder<PostDetailBinding> {

    /**
     * Receives image, attachment, link and bound-post events; while it is null, links open through
     * AppSettings.openUrl and the other events are dropped.
     */
    private PostDetailListener listener;
    /**
     * Post currently shown by this holder, null until the first bind. hideProgress and
     * attachPendingWebView compare against it so that late callbacks for a post this holder no
     * longer shows are ignored. resumeContent, pauseContent and updateTimestamp do nothing while
     * it is null.
     */
    private Feed.Comment comment;
    /**
     * Read only inside createWebView, so setChromeClient affects only web views created after it
     * is called; without it each view gets a plain WebChromeClient.
     */
    private WebChromeClient chromeClient;

    private PostDetailHolder(PostDetailBinding binding) {
        super(binding);
    }

    public static PostDetailHolder create(LayoutInflater inflater, ViewGroup parent) {
        return new PostDetailHolder(PostDetailBinding.inflate(inflater, parent, false));
    }

    /**
     * Capture the current state of a view into a bitmap.
     */
    private static Bitmap captureBitmap(View view) {
        // measure view
        int width = view.getWidth();
        int height = view.getHeight();
        // A view that has not been laid out yet has zero size, and Bitmap.createBitmap rejects
        // zero dimensions, so such a view yields null instead of a bitmap.
        if (width <= 0 || height <= 0) {
            return null;
        }

        // prepare target bitmap
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);

        // draw view on the bitmap using canvas
        Canvas canvas = new Canvas(bitmap);
        // Draws the view's current content into the RGB_565 bitmap created above, which uses two
        // bytes per pixel and has no alpha channel.
        view.draw(canvas);

        return bitmap;
    }

    /**
     * Create the web view for the post content
     */
    @SuppressLint({"SetJavaScriptEnabled", "ClickableViewAccessibility"})
    private WebView createWebView(Context context) {
        // Any exception while creating or configuring the view is swallowed and null is returned;
        // bind then stores null on the post, and later attach and detach calls do nothing for it.
        try {
            WebView webView = new WebView(context);
            // The view fills the container width and its height follows the content.
            webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            WebSettings settings = webView.getSettings();

            settings.setAllowFileAccess(true);
            settings.setJavaScriptEnabled(true);
            settings.setDomStorageEnabled(true);

            webView.setWebChromeClient(chromeClient != null ? chromeClient : new WebChromeClient());
            // PostPageClient tracks page start and finish for the post stored in the view's tag,
            // and takes over link navigation.
            webView.setWebViewClient(new PostPageClient());

            // Compatibility mode lets the https base page load some insecure subresources instead
            // of blocking them all.
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

            // With no focus and a consumed long press (the listener returns true), the embedded
            // page behaves like a static part of the row, and no text selection starts.
            webView.setFocusable(false);
            webView.setFocusableInTouchMode(false);
            webView.setLongClickable(false);
            webView.setHorizontalScrollBarEnabled(false);
            webView.setVerticalScrollBarEnabled(false);
            webView.setOnLongClickListener(v -> true);

            webView.setBackgroundColor(ContextCompat.getColor(context, R.color.default_background));

            return webView;
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Attach the pending web view.
     *
     * @param comment Post that's attaching
     */
    private void attachWebView(@NonNull Feed.Comment comment) {
        // The view belongs to the post, so after recycling it may still be inside another holder's
        // container.
        WebView webView = comment.webView;
        if (webView != null) {
            // A view that already has a different parent must be removed from it first, because
            // addView throws IllegalStateException for a child that still has a parent.
            if (!binding.webContainer.equals(webView.getParent())) {
                ViewParent oldParent = webView.getParent();
                if (oldParent instanceof ViewGroup) {
                    ((ViewGroup) oldParent).removeView(webView);
                }
            }
            // The container is cleared first so that it holds only this post's view. If the view
            // is already in this container, nothing is added again.
            if (webView.getParent() == null) {
                binding.webContainer.removeAllViews();
                binding.webContainer.addView(webView);
            }

            webView.onResume();
        }
    }

    /**
     * Detach the web view, but keep it loaded
     *
     * @param comment Post that's detaching
     */
    private void detachWebView(@NonNull Feed.Comment comment) {
        // Only unparents and pauses the view; it stays referenced by the post, so the next
        // attachWebView reuses the loaded page instead of reloading it.
        WebView webView = comment.webView;
        if (webView != null) {
            ViewParent oldParent = webView.getParent();
            if (oldParent instanceof ViewGroup) {
                ((ViewGroup) oldParent).removeView(webView);
            }

            webView.onPause();
        }
    }

    /**
     * Handle gallery image click
     */
    @SuppressWarnings("all")
    private void onImageClicked(Gallery gallery, int position, Feed.Comment comment, View v) {
        if (listener != null) {
            listener.onImageClicked(gallery, position, comment);
        }
    }

    /**
     * Handle video thumb click
     */
    @SuppressWarnings("all")
    private void onAttachmentClicked(@NonNull ArticleSource source, Feed.Comment comment, View v) {
        if (listener != null) {
            listener.onAttachmentClicked(source, comment);
        }
    }

    /**
     * Hide the progress bar when the web view is loaded
     */
    private void hideProgress(@NonNull Feed.Comment comment) {
        // The reveal callback may arrive after this holder has been rebound to another post; the
        // check keeps it from hiding that post's progress bar or preview.
        if (comment.equals(this.comment)) {
            binding.progress.setVisibility(View.GONE);
            binding.previewImage.setVisibility(View.GONE);
        }
    }

    /**
     * Handle the finished page load of the post
     *
     * @param comment Post that's attaching
     */
    private void onPostBound(@NonNull Feed.Comment comment) {
        // Reached from PostPageClient on the main thread. The view is attached only if this holder
        // still shows the post, but the listener is notified either way.
        attachPendingWebView(comment);
        if (listener != null) {
            listener.onPostBound(comment, this);
        }
    }

    /**
     * Open the given link
     */
    private void openUrl(String link, @NonNull Feed.Comment comment) {
        // Without a listener the link opens through AppSettings in this holder's context.
        if (listener != null) {
            listener.onUrlClicked(link, comment);
        } else {
            AppSettings.openUrl(link, getContext());
        }
    }

    /**
     * Bind the gallery item
     */
    private void bindImages(@NonNull Feed.Comment post) {
        // inflater for items
        LayoutInflater inflater = LayoutInflater.from(getContext());

        // default width for item bind
        int margin = (int) (getContext().getResources().getDimension(R.dimen.comment_margin) * 2);
        // Items span the content width minus the margin on both sides; for example, a 1080 px
        // content width with a 16 px margin gives 1080 - 32 = 1048 px.
        final int itemWidth = ScreenUtils.getContentWidth(getContext()) - margin;

        // go through the gallery items
        binding.galleryContainer.removeAllViews();
        // Clearing first keeps a rebind from appending a second set of images.
        Gallery gallery = post.image;
        // A null or empty gallery hides the container and adds no rows.
        if (gallery == null || gallery.getItemCount() <= 0) {
            binding.galleryContainer.setVisibility(View.GONE);
            return;
        }

        // go through the gallery items
        binding.galleryContainer.setVisibility(View.VISIBLE);
        for (int i = 0; i < gallery.getItemCount(); i++) {
            final int position = i;
            // Null pictures are skipped, but position remains the gallery index, so a click
            // reports the index within the gallery, not within the container.
            final Picture picture = gallery.getItem(i);

            if (picture != null) {
                final PostImageBinding binding = PostImageBinding.inflate(inflater, this.binding.galleryContainer, false);
                // With known dimensions the height follows the picture's aspect ratio; an 800×600
                // picture at a width of 1048 gives a scale of 0.75 and a height of 786.
                if (picture.getWidth() > 0 && picture.getHeight() > 0) {
                    // calculate height according to properties
                    float scale = (float) picture.getHeight() / picture.getWidth();
                    binding.container.getLayoutParams().height = (int) (itemWidth * scale);

                    // load the image
                    ImageCache.request(picture.getName()).into(binding.image);

                } else {
                    // use default scale, then use the actual image size once it's loaded
                    binding.container.getLayoutParams().height = (int) (itemWidth * 0.59F);
                    // When the size is unknown, the row starts at a 0.59 ratio (1048 → 618) and is
                    // resized from the loaded bitmap. requestLayout is needed because the layout
                    // params change after layout has already run. On failure the placeholder
                    // height stays.
                    ImageCache.request(picture.getName()).setCallback(new ImageCache.Listener() {
                        @Override
                        public void onLoaded(Bitmap bitmap, ImageView image) {
                            float scale = (float) bitmap.getHeight() / bitmap.getWidth();
                            binding.container.getLayoutParams().height = (int) (itemWidth * scale);
                            binding.container.requestLayout();
                        }

                        @Override
                        public void onFailed(ImageView image) {
                        }
                    }).into(binding.image);
                }
                // Each row is freshly inflated, so the caption keeps its layout default when there
                // is no label, and a generic accessibility text describes the image instead.
                if (!TextUtils.isEmpty(picture.getLabel())) {
                    binding.caption.setVisibility(View.VISIBLE);
                    binding.caption.setText(picture.getLabel());
                    binding.container.setContentDescription(picture.getLabel());
                } else {
                    binding.container.setContentDescription(getResources().getString(R.string.accessibility_image_action));
                }
                binding.container.setOnClickListener(v -> PostDetailHolder.this.onImageClicked(gallery, position, post, v));
                this.binding.galleryContainer.addView(binding.getRoot());
            }
        }
    }

    /**
     * Bind the video items
     */
    private void bindAttachments(@NonNull Feed.Comment post) {
        // inflater for items
        LayoutInflater inflater = LayoutInflater.from(getContext());

        // default width for item bind
        int margin = (int) (getContext().getResources().getDimension(R.dimen.comment_margin) * 2);
        final int itemWidth = ScreenUtils.getContentWidth(getContext()) - margin;

        // go through the attachment items
        binding.attachmentContainer.removeAllViews();
        ArrayList<ArticleSource> videos = post.videos;
        if (videos == null || videos.isEmpty()) {
            binding.attachmentContainer.setVisibility(View.GONE);
            return;
        }

        // go through the video items
        binding.attachmentContainer.setVisibility(View.VISIBLE);
        for (int i = 0; i < post.videos.size(); i++) {
            final ArticleSource source = videos.get(i);

            // prepare the item and bind data
            //noinspection ConstantConditions
            final PostAttachmentBinding binding = PostAttachmentBinding.inflate(inflater, this.binding.attachmentContainer, false);
            // The label becomes visible only when the source has text; the paid badge is shown or
            // hidden on every row.
            if (!TextUtils.isEmpty(source.getText())) {
                // set media caption
                binding.label.setVisibility(View.VISIBLE);
                binding.label.setText(source.getText());
            }
            binding.paidBadge.getRoot().setVisibility(source.isPaid() ? View.VISIBLE : View.GONE);

            // calculate height according to properties
            float scale = 0.59F;
            // Video thumbnails always use a 0.59 ratio; a width of 1048 gives a height of 618.
            binding.container.getLayoutParams().height = (int) (itemWidth * scale);

            // prepare listener
            binding.container.setOnClickListener(v -> PostDetailHolder.this.onAttachmentClicked(source, post, v));

            // load the image
            ImageCache.request(source.getImage()).into(binding.image);

            // add video item to the list
            this.binding.attachmentContainer.addView(binding.getRoot());
        }
    }

    /**
     * Attach the pending web view and hide progress properly
     *
     * @param comment Post that's attaching
     */
    private void attachPendingWebView(@NonNull Feed.Comment comment) {
        // Stale posts are ignored. hideProgress is handed to ViewHighlighter.reveal as a callback
        // and hides the progress bar and preview image only if this holder still shows the post.
        if (comment.equals(this.comment)) {
            attachWebView(comment);
            ViewHighlighter.reveal(binding.webContainer, () -> hideProgress(comment));
        }
    }

    /**
     * Show cached image
     */
    private void showCachedPreview() {
        // Only posts whose page has finished are shown here; unloaded posts keep the progress bar
        // until PostPageClient reports them through onPostBound.
        if (comment.loaded) {
            attachWebView(comment);
            binding.webContainer.setVisibility(View.VISIBLE);
            binding.progress.setVisibility(View.GONE);
            if (comment.webView != null) {
                comment.webView.onPause();
                comment.webView.onResume();
            }

            // Same key that cachePreview writes, so a snapshot taken before the holder was paused
            // is shown over the reattached page.
            final String key = "Feed.Post:" + comment.id;
            final Bitmap bmp = ImageCache.getInstance().getFromMemory(key);
            if (bmp != null) {
                binding.previewImage.setImageBitmap(bmp);
                binding.previewImage.setVisibility(View.VISIBLE);
                binding.previewImage.requestLayout();
            }
        }
    }

    /**
     * Resume paused content
     */
    public void resumeContent() {
        // Restores a paused row: reattaches the post's view, refreshes the relative time and shows
        // any cached snapshot.
        if (comment != null) {
            attachWebView(comment);
            updateTimestamp();
            showCachedPreview();
        }
    }

    /**
     * Pause content
     */
    public void pauseContent() {
        if (comment != null) {
            detachWebView(comment);
        }
    }

    /**
     * Create preview of the web page
     */
    public void cachePreview() {
        // Needs a bound post. Nothing is captured until the page is loaded, because an unloaded
        // page would cache an empty snapshot.
        WebView webView = comment.webView;
        if (webView != null && comment.loaded) {
            Bitmap screen = captureBitmap(webView);
            if (screen != null && screen.getWidth() > 0 && screen.getHeight() > 0) {
                // resize the screen preview
                float scale = 1f / getResources().getDisplayMetrics().density;
                int w = (int) (scale * screen.getWidth());
                int h = (int) (scale * screen.getHeight());
                // Very small captures can round to zero, for example a width of 2 at density 3
                // gives 0, and createScaledBitmap rejects that.
                if (w > 0 && h > 0) {
                    Bitmap snapshot = Bitmap.createScaledBitmap(screen, w, h, true);
                    final String key = "Feed.Post:" + comment.id;
                    ImageCache.getInstance().putInMemory(key, snapshot);
                }
            }
        }
    }

    /**
     * Apply adaptive horizontal margin to each view holder in detail view
     *
     * @param margin Margin width in pixels, 0 for none
     */
    public void setHorizontalMargin(int margin) {

        // Update margins
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) itemView.getLayoutParams();
        // The cast throws if the parent's layout params are not margin params. Only the fields are
        // set, so the change appears on the item's next layout pass.
        params.leftMargin = margin;
        params.rightMargin = margin;
    }

    /**
     * @param listener Where click events are bound
     */
    public PostDetailHolder setListener(PostDetailListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Bind the view with post data
     */
    public void bind(@NonNull Feed.Comment post, @NonNull Feed feed) {
        // bind the view data
        if (!post.equals(comment)) {
            // Rebinding the post already shown skips this whole block and only refreshes the
            // timestamp and cached preview below.
            comment = post;

            // bind the post images
            comment.holder = new WeakReference<>(this);
            // The weak holder reference set just above lets PostPageClient reach this holder
            // without the post keeping a recycled holder alive.
            bindAttachments(post);
            bindImages(post);

            // bind the category filter
            final Feed.Category category = feed.findFilter(post.commentator);
            if (category != null) {
                // bind the category image
                binding.categoryLabel.setVisibility(View.VISIBLE);
                binding.categoryContainer.setVisibility(View.VISIBLE);
                binding.categoryLabel.setText(category.getName());
                ImageCache.request(category.getIcon()).into(binding.categoryIcon);
            } else {
                // no category filter available
                binding.categoryLabel.setVisibility(View.GONE);
                binding.categoryContainer.setVisibility(View.GONE);
                binding.categoryLabel.setText(null);
                binding.categoryIcon.setImageBitmap(null);
            }

            // bind the information icons
            if (post.isImportant()) {
                binding.importantBadge.setVisibility(View.VISIBLE);
            } else {
                binding.importantBadge.setVisibility(View.GONE);
            }
            if (post.isCzech()) {
                binding.czechBadge.setVisibility(View.VISIBLE);
            } else {
                binding.czechBadge.setVisibility(View.GONE);
            }

            // context for the web view
            final Context context = getContext();

            // create the base web view and apply image if available
            binding.webContainer.clearAnimation();
            // INVISIBLE rather than GONE keeps the container in the layout while it stays hidden
            // until showCachedPreview or the reveal shows it again.
            binding.webContainer.setVisibility(View.INVISIBLE);
            binding.previewImage.setImageBitmap(null);
            binding.previewImage.setVisibility(View.GONE);
            // The page is built and loaded once per post; a post that already has a view reuses it
            // through showCachedPreview or onPostBound.
            if (post.webView == null) {
                WebView webView = createWebView(context);
                if (webView != null) {
                    // The base URL gives relative links in the generated HTML a host to resolve
                    // against, and the tag lets PostPageClient find the post from the view.
                    webView.loadDataWithBaseURL("https://www.news.example/", Feed.buildHtml(post, context), "text/html", "utf-8", null);
                    webView.setTag(post);
                }
                // A null view from a failed createWebView is stored too, and loaded is reset so
                // the post waits for a fresh onPageFinished.
                post.webView = webView;
                post.loaded = false;

                // show progress bar
                binding.progress.setVisibility(View.VISIBLE);
            }
        }

        // bind internal data
        updateTimestamp();
        // Runs for both new and repeated binds, so the time text stays current each time the row
        // is shown.
        showCachedPreview();
    }

    /**
     * Bind Chrome client
     */
    public PostDetailHolder setChromeClient(WebChromeClient client) {
        // Affects only web views created after this call; views already stored on posts keep their
        // client.
        this.chromeClient = client;
        return this;
    }

    /**
     * Update the relative timestamp
     */
    public void updateTimestamp() {
        // Resolution is one minute, so five minutes ago reads as a relative span; older times can
        // fall back to a numeric date because of FORMAT_NUMERIC_DATE.
        if (comment != null) {

            // start updating the time
            CharSequence relativeTime = DateUtils.getRelativeTimeSpanString(
                    comment.time, System.currentTimeMillis(),
                    DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_NUMERIC_DATE);

            // apply text to the item
            binding.timestampText.setText(relativeTime);
        }
    }

    /**
     * Interface to report clicks on links or pictures
     */
    public interface PostDetailListener {

        // listen to gallery image clicks
        void onImageClicked(Gallery gallery, int position, Feed.Comment comment);

        // follow link
        void onUrlClicked(String link, @NonNull Feed.Comment comment);

        // a web view was attached to the post
        void onPostBound(@NonNull Feed.Comment comment, @NonNull PostDetailHolder holder);

        // an attachment was clicked
        void onAttachmentClicked(@NonNull ArticleSource source, Feed.Comment comment);

    }

    /**
     * Page view client used to attach the web view to the rendered page.
     */
    private static class PostPageClient extends WebViewClient {

        @Override
        public void onPageFinished(final WebView view, final String url) {
            super.onPageFinished(view, url);

            // Posted to the view's message queue so the post is marked loaded and the holder is
            // called after the current callback returns, on the main thread.
            view.post(() -> {
                Feed.Comment comment = (Feed.Comment) view.getTag();
                if (comment != null) {
                    comment.loaded = true;
                    if (comment.holder != null) {
                        // The holder may already be collected, in which case only the loaded flag
                        // changes; onPostBound itself still checks whether the holder shows this
                        // post.
                        PostDetailHolder holder = (PostDetailHolder) comment.holder.get();
                        if (holder != null) {
                            holder.onPostBound(comment);
                        }
                    }
                }
            });
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // A new page load clears the flag, so showCachedPreview does not treat a page that is
            // still loading as ready.
            Feed.Comment comment = (Feed.Comment) view.getTag();
            if (comment != null) {
                comment.loaded = false;
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Feed.Comment comment = (Feed.Comment) view.getTag();
            if (comment != null && comment.holder != null) {
                PostDetailHolder holder = (PostDetailHolder) comment.holder.get();
                if (holder != null) {
                    holder.openUrl(request.getUrl().toString(), comment);
                }
            }
            // Returning true cancels navigation inside the view for every link; the link reaches
            // openUrl only while a holder is still reachable, otherwise it is dropped.
            return true;
        }
    }

}

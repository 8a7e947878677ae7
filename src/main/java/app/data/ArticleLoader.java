/*
 * Fetches an article's summary JSON and body HTML, saves the merged article to a file in the app
 * cache directory, and tracks that file with a `Record` in `CacheManager`. Later, it reads the
 * article back and turns placeholders in its HTML into rendered cards. `loadArticle` compares the
 * cached record with the article and with the user's premium access, then reuses, deletes or
 * re-downloads it through `downloadArticle`. It can also move the file to offline storage before
 * reading it. `buildHtml` rewrites the article content in a fixed order, each step writing back
 * through `setContent`, and wraps the result in a page. That page's stylesheet is built once on a
 * background thread from the constructor and published through the volatile `css` field.
 */
package app.data;

import cz.dornetix.reflex.R;

import app.article.Article;
import app.article.ArticleBlock;
import app.article.ArticleSource;
import app.article.Feed;
import app.article.Gallery;
import app.article.Record;

import app.cnc.ApiResponse;
import app.cnc.CncUtils;
import app.cnc.ApiRequest;
import app.cnc.FragmentVisibility;
import app.cnc.ScreenUtils;

import app.download.AccessUtils;
import app.download.Analytics;
import app.download.AppSettings;

import app.util.ResourceUtils;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import cz.dornetix.login.LoginManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no per-article state. Each call works on the `Article` it is given, and the shared state
 * is the record store and the stylesheet string.
 */
public class ArticleLoader {

    /**
     * Record store for downloaded article files. Every lookup, save, delete and purge in this
     * class goes through it.
     */
    private final CacheManager cache;
    private final Context appContext;

    /**
     * Written once by the background task in `buildCss`. It is volatile so that `buildHtml` on
     * another thread sees the finished string. A page built before that task ends uses the initial
     * value.
     */
    private volatile String css = "";

    /**
     * Captures the article id inside an HTML comment placeholder, up to the first '>'.
     * `replaceRelatedArticles` swaps each match for a card.
     */
    private static final Pattern ARTICLE_PATTERN = Pattern.compile("<!--cnc-article:([^>]+)-->");
    /**
     * Same shape as the article placeholder. `replaceVideos` swaps each captured id for a video
     * card.
     */
    private static final Pattern VIDEO_PATTERN = Pattern.compile("<!--cnc-video:([^>]+)-->");
    /**
     * Matches from "<iframe" lazily to the first "</iframe>" or "/>", without running past a
     * closing tag. Without DOTALL, '.' stops at line breaks, so an iframe split across lines is
     * not matched and stays as it is.
     */
    private static final Pattern IFRAME_PATTERN = Pattern.compile("<iframe(?:(?!</iframe>).)*?(?:</iframe>|/>)");
    /**
     * Group 1 is src. Groups 2 and 3 are filled only when width and then height directly follow
     * src, separated by whitespace and in that order. Otherwise they are null, and `replaceIframe`
     * treats them as absent.
     */
    private static final Pattern IFRAME_SRC_PATTERN = Pattern.compile("src=\"([^\"]*)\"(?:\\s+width=\"([^\"]*)\")?(?:\\s+height=\"([^\"]*)\")?");

    public ArticleLoader(Context context) {
        // The application context is used by `loadArticle`, the file moves and the stylesheet
        // build, so they do not depend on the caller's context.
        this.appContext = context.getApplicationContext();
        this.cache = new CacheManager(context);
        // Starts the stylesheet build as soon as the loader exists, so it is usually ready before
        // the first `buildHtml`.
        initCss();
    }

    /** The gallery of an article summary's "gallery" pictures, or null when it has none. */
    public static Gallery readGallery(JSONArray gallery, int id, String title, int position) throws JSONException {
        // Null and empty arrays both give null, so callers attach nothing for them.
        if (gallery == null || gallery.length() == 0) {
            return null;
        }
        // The gallery is sized from the array length before items are added. `getJSONObject`
        // throws `JSONException` for a non-object element, which propagates to the caller. Missing
        // keys become empty strings through `optString`.
        Gallery model = new Gallery(id, title, gallery.length(), position);
        for (int i = 0; i < gallery.length(); i++) {
            JSONObject obj = gallery.getJSONObject(i);
            String thumb = obj.optString("thumb");
            String image = obj.optString("image");
            String desc = obj.optString("desc");
            model.addItem(thumb, image, desc);
        }
        return model;
    }

    /**
     * Returns 0 on success, -3 when offline, -4 when the summary is not a JSON object, and the
     * HTTP status code when the body request fails. It returns -101 when saving fails and -2 for
     * any exception. Summary fields are written to the article before the body is fetched, so a
     * failed body fetch leaves them changed but nothing saved.
     */
    private int downloadArticle(Article article, boolean force, Context context) {

        long startTime = System.currentTimeMillis();

        try {

            String summaryUrl = "https://www.magazine.example/app_export/difflayout/mobilapp2/clanek/" + article.getArticleId();
            String contentUrl = "https://www.magazine.example/app_export/difflayout/mobilapp2body/clanek/" + article.getArticleId();

            // Adds the same query to both requests. `loadArticle` uses this only on its second
            // attempt for a premium article.
            if (force) {
                summaryUrl += "?__log";
                contentUrl += "?__log";
            }

            // The connectivity check comes before any request, so offline calls touch neither the
            // article nor the cache.
            if (!FragmentVisibility.isOnline(context))
                return -3;

            JSONObject root = ApiRequest.request(summaryUrl)
                    .withHeaders(CncUtils.getAuthHeaders(context))
                    .fetchJsonObject().getJsonObject();

            if (root == null)
                return -4;

            // Each of these keeps the article's current value when the key is absent. `lock_text`,
            // `forum` and `forumCount` instead fall back to the opt defaults of an empty string
            // and 0.
            article.setTitle(root.optString("title", article.getTitle()));
            article.setPerex(root.optString("perex", article.getPerex()));
            article.setDate(root.optString("date", article.getDate()));
            article.setCategory(root.optString("catname", article.getCategory()));
            article.setAuthor(root.optString("author", article.getAuthor()));
            article.setFlags(root.optInt("flag", article.getFlags()));
            article.setLockText(root.optString("lock_text"));
            article.setDiscussionId(root.optInt("forum"));
            article.setCommentCount(root.optInt("forumCount"));

            // Only an unset detail image is filled. The summary's "image" is preferred, and the
            // list image URL is the fallback.
            if (TextUtils.isEmpty(article.getDetailImageUrl())) {
                String image = root.optString("image");
                if (!TextUtils.isEmpty(image))
                    article.setDetailImageUrl(image);
                else
                    article.setDetailImageUrl(article.getImageUrl());
            }

            article.setSectionKey(root.optString("topvideo"));
            article.setSourceUrl(root.optString("topvideo_url"));
            Gallery model = readGallery(root.optJSONArray("gallery"), article.getArticleId(), article.getTitle(), 0);

            // `readGallery` returns null for a missing or empty "gallery", and then nothing is
            // attached.
            if (model != null) {
                article.attachPoll(model);
            }

            JSONArray video = root.optJSONArray("video");

            // An absent "video" array leaves the article's existing sections. A present one
            // replaces them, skipping entries that `fromJson` rejects. These sections decide below
            // which ids are merged.
            if (video != null) {
                ArrayList<ArticleSource> sections = new ArrayList<>();
                for (int i = 0; i < video.length(); i++) {
                    JSONObject src = video.getJSONObject(i);
                    ArticleSource section = ArticleSource.fromJson(src);
                    if (section != null)
                        sections.add(section);
                }
                article.setSections(sections);
            }

            JSONArray related = root.optJSONArray("related");
            // "related" replaces the list only when non-empty, while "linked" replaces its list
            // whenever present, even as an empty array.
            if (related != null && related.length() > 0) {
                ArrayList<Article> mapped = new ArrayList<>();
                for (int i = 0; i < related.length(); i++) {
                    Article item = Article.fromJson(related.getJSONObject(i));
                    if (item != null)
                        mapped.add(item);
                }
                article.setRelatedArticles(mapped);
            }

            JSONArray linked = root.optJSONArray("linked");

            if (linked != null) {
                ArrayList<Article> relatedList = new ArrayList<>();
                for (int i = 0; i < linked.length(); i++) {
                    Article item = Article.fromJson(linked.getJSONObject(i));
                    if (item != null)
                        relatedList.add(item);
                }
                article.setRelated(relatedList);
            }

            // Both objects are passed as read, possibly null, since `optJSONObject` returns null
            // for a missing key.
            JSONObject topicObject = root.optJSONObject("online");
            article.setTopic(Feed.Source.parse(topicObject));
            JSONObject lockObject = root.optJSONObject("live_stream");
            article.setAttachment(ArticleBlock.fromJson(lockObject));

            long ramMilis = System.currentTimeMillis();

            ApiResponse response = ApiRequest.request(contentUrl)
                    .withHeaders(CncUtils.getAuthHeaders(context))
                    .fetchString();

            // The status code is returned as is, so a caller can receive a positive number as well
            // as the negative codes.
            if (response.isFailure())
                return response.getStatusCode();

            String content = response.getStringData();
            if (content == null)
                content = "";

            // The lock marker is checked on the raw body, before `replaceIframes` rewrites it.
            boolean locked = content.contains("<!--cnc-lock-->");
            // Iframes are rewritten here, so the saved file already holds the resized iframes and
            // YouTube cards. The other placeholders stay in the file until `buildHtml`.
            content = replaceIframes(content, context);
            article.setContent(content);

            // Collects the ids of paid sections that have no videos into a comma list with a
            // trailing comma. For example, paid sections 12 and 34 without videos give "12,34,".
            StringBuilder builder = new StringBuilder();

            ArrayList<ArticleSource> sections = article.getSections();
            if (sections != null) {
                for (ArticleSource section : sections) {
                    if (section.isPaid() && !section.hasVideos()) {
                        String id = section.getIdText();
                        builder.append(id);
                        builder.append(",");
                    }
                }
            }

            String ids = builder.toString();

            // The merge request runs only when there are such ids and the user has premium access.
            // A null JSON response skips the merge without failing the download.
            if (!TextUtils.isEmpty(ids) && AccessUtils.hasPremiumAccess(context)) {

                String mergeUrl = "https://www.magazine.example/embed/0/getVideoUrl?format=json&ids=" + ids;

                JSONObject jobj = ApiRequest.request(mergeUrl)
                        .withHeaders(CncUtils.getAuthHeaders(context))
                        .fetchJsonObject().getJsonObject();

                if (jobj != null)
                    Article.applySectionJson(article, jobj);
            }

            // The file is named by the article id text. It is written while the content is still
            // set, because the content is dropped right after.
            File output = new File(context.getCacheDir(), article.getIdText());
            if (!Article.saveToFile(article, output))
                return -101;

            // The body is cleared from the in-memory article once it is on disk. `loadArticle`
            // reads it back from the file.
            article.setContent(null);

            // True only for an exclusive article whose body had no lock marker. It is stored in
            // the record together with the file path, the current time and the article's
            // timestamp.
            boolean paywall = article.isExclusive() && !locked;

            Record record = new Record(article.getIdText(), output.toString(),
                    System.currentTimeMillis(), article.getTimestamp(),
                    paywall);

            cache.save(record);

            return 0;

        } catch (Exception error) {

            // Any exception, including a `JSONException` from a malformed array element, ends in
            // -2.
            return -2;
        }
    }

    /**
     * Resource and display values are read on the calling thread, and only the string work runs on
     * the executor.
     */
    private void initCss() {

        final long regularStart = System.currentTimeMillis();

        float columnWidth = getContentWidth(appContext);
        float titleSize = ScreenUtils.isTablet(appContext) ? 13.5f : 15.0f;
        float metaSize = ScreenUtils.isTablet(appContext) ? 11.0f : 13.0f;

        // One line is added to the resource value before it fills the "[lines]" placeholder.
        int optMaxLines = appContext.getResources().getInteger(R.integer.embed_related_title_lines);
        int existMaxLines = optMaxLines + 1;

        float radiusPx = appContext.getResources().getDimension(R.dimen.widget_corner_radius);
        float density = appContext.getResources().getDisplayMetrics().density;
        // Converts the corner radius from pixels to whole dp by truncation. For example, 24 px at
        // density 3 gives 8.
        int radiusDp = (int) (radiusPx / density);

        // A single-thread executor is created per loader and shut down right after the task is
        // submitted. Shutdown lets the submitted task finish but accepts no more.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            buildCss(columnWidth, titleSize, metaSize, existMaxLines, radiusDp, regularStart);
        });
        executor.shutdown();
    }

    /**
     * On a null raw resource, `css` keeps its previous value.
     */
    private void buildCss(float contentWidth, float relatedTitleSize,
                          float relatedCategorySize, int maxLines, int radius, long mills) {

        // Matches the 13 dp inset used in `getContentWidth` and the margin in `buildRelatedCard`.
        final int RELATED_MARGIN = 13;

        // Get CSS file content
        String rawCss = ResourceUtils.loadRawString(appContext, R.raw.style);

        if (rawCss != null) {

            String minifiedCss = rawCss
                    .replaceAll("/\\*[\\s\\S]*?\\*/", "")
                    .replaceAll("\\s*([:;{}])\\s*", "$1");

            // Fills the bracketed placeholders in the stylesheet with the measured values. Floats
            // print in `Float.toString` form, such as "333.0".
            minifiedCss = minifiedCss
                    .replace("[width]", Float.toString(contentWidth))
                    .replace("[margin]", Integer.toString(RELATED_MARGIN))
                    .replace("[related_t_size]", Float.toString(relatedTitleSize))
                    .replace("[related_c_size]", Float.toString(relatedCategorySize))
                    .replace("[lines]", Integer.toString(maxLines))
                    .replace("[radius]", Integer.toString(radius));

            css = minifiedCss;
        }
    }

    // region Lock

    private void applyLockOverlay(Article article, Context context) {

        // Empty or null content is left untouched.
        String input = article.getContent();
        if (TextUtils.isEmpty(input))
            return;

        // The overlay covers a box 0.65 times the content width high. For example, a width of 334
        // gives 217.1. `buildHtml` clips logged-out "embed-hidden-login" blocks to the same
        // height.
        float ratio = 0.65f;
        float width = getContentWidth(context);
        float height = width * ratio;

        String title = context.getString(R.string.embed_lock_title);
        String label = context.getString(R.string.embed_lock_info);

        String overlay1 = "<div class=\"embed-lock\" style=\"position:absolute;z-index:1;width:" + width + ";height:" + height + ";" +
                "background: linear-gradient(180deg, rgba(0,0,0,0.3) 0%, rgba(0,0,0,0.90) 36%, rgba(0,0,0,1) 100%);\">" +
                "<div class=\"embed-lock-container\" style=\"margin: 0;padding: 0;width:100%;" +
                "position:absolute;top:53%;left: 50%;transform: translate(-50%, -50%);\"><div style=\"text-align:center;color:white\">" +
                "<p><h3 style=\"color:white;line-height:1.6\">" + title + "</h3></p>" +
                "<a href=\"https://www.magazine.example/prihlaseni\" class=\"embed-lock-button\">" + label + "</a></div></div></div>";

        // Both wall markers become "embed-hidden-login" with the overlay as their first child.
        // `String.replace` changes every occurrence, not just the first.
        input = input
                .replace("<div class=\"embed-hidden-login\">", "<div class=\"embed-hidden-login\">" + overlay1)
                .replace("<div class=\"html-box-reg-wall-1\">", "<div class=\"embed-hidden-login\">" + overlay1);

        String overlay2 = "<div class=\"embed-lock\" style=\"position:absolute;z-index:1;width:100%;height:100%\">" +
                "<div style=\"position:absolute;z-index:1;width:" + width + ";height:180px;" +
                "background: linear-gradient(180deg, rgba(0,0,0,1) 0%, rgba(0,0,0,0.90) 40%, rgba(0,0,0,0) 100%);\">" +
                "<div class=\"embed-lock-container\"><div style=\"text-align:center;color:white;margin-top:32px\">" +
                "<p><h3 style=\"color:white;line-height:1.6\">" + title + "</h3></p>" +
                "<a href=\"https://www.magazine.example/prihlaseni\" class=\"embed-lock-button\">" + label + "</a></div></div></div></div>";

        // This wall gets its own class, which the `buildHtml` clipping rule does not target. Its
        // relative position lets the absolute overlay fill it with a 180px fading banner at the
        // top.
        input = input
                .replace("<div class=\"html-box-reg-wall-2\">",
                        "<div class=\"embed-hidden-login-2\" style=\"position:relative\">" + overlay2);

        // Overlay without the title, only the login button centred in a box of the same size as
        // the first overlay.
        String overlay3 = "<div class=\"embed-lock\" style=\"position:absolute;z-index:1;width:" + width + ";height:" + height + ";\">" +
                "<div class=\"embed-lock-container\" style=\"margin: 0;padding: 0;width:100%;" +
                "position:absolute;top:50%;left: 50%;transform: translate(-50%, -50%);\"><div style=\"text-align:center;color:white\">" +
                "<a href=\"https://www.magazine.example/prihlaseni\" class=\"embed-lock-button\">" + label + "</a></div></div></div>";

        input = input
                .replace("<div class=\"html-box-reg-wall-3\">",
                        "<div class=\"embed-hidden-login\">" + overlay3);

        // Update article content
        article.setContent(input);
    }

    // endregion

    // region Helpers

    private float getContentWidth(Context context) {
        // Screen width in dp, minus the 13 dp insets on both sides and the divider width in dp.
        // For example, 1080 px at density 3 with a 3 px divider gives 360 − 26 − 1 = 333.
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        float insetDp = 13 + 13;
        float dividerDp = context.getResources().getDimension(R.dimen.divider_size) / metrics.density;
        return (metrics.widthPixels / metrics.density) - insetDp - dividerDp;
    }

    private String resolveColor(int colorRes, Context context) {
        // `buildHtml` puts '#' in front of each value, so the helper's result is used as bare hex
        // digits.
        return DataManager.getColorHex(colorRes, context);
    }

    // endregion

    // region Related placeholder

    private String buildRelatedCard(Article content, String articleId, Context context) {

        // A missing related article yields a plain link paragraph instead of a card.
        Article related = content.findRelatedById(articleId);

        if (related == null)
            return "<p><a href=\"https://www.magazine.example/clanek/" + articleId + "\">Odkaz na článek</a></p>";

        // A phone fits just over three cards per row, a tablet two.
        float columns = ScreenUtils.isTablet(context) ? 2.0f : 3.025f;
        float margin = 13;
        float spacing = 6.5f;
        float parentWidth = getContentWidth(context);

        // Card width truncates to an int and height follows a 270:170 shape with integer division.
        // For example, width 333 on a phone gives (333 − 6.5) / 3.025 = 107.9 → 107 and 107 × 170
        // / 270 = 67, so the text block gets 333 − 107 − 13 = 213.
        int cardWidth = (int) ((parentWidth - spacing) / columns);
        int cardHeight = cardWidth * 170 / 270;
        String text = Float.toString(cardHeight);

        float textWidth = parentWidth - cardWidth - margin;
        float margin2 = spacing;

        // The tapped link uses the "cnc-article:" scheme with the placeholder's id. Sizes are
        // written as bracketed tokens and filled in at the end.
        String html = "<div class=\"div-article\"><a href=\"cnc-article:" + articleId +
                "\" style=\"display:block;text-decoration:none;\">" +
                "<div class=\"related-article\" style=\"display:block;width:100%;" +
                "padding-top:[margin_2];padding-bottom:[margin_2];min-height:[image_h];\">" +

                "<div class=\"cardview\" style=\"position:relative;width:[image_w];" +
                "height:[image_h];max-height:[image_h]\">" +

                "<div class=\"placeholder\" style=\"position:relative;" +
                "width:[image_w];height:[image_h];max-height:[image_h]\">" +

                "<img src=\"" + related.getImageUrl() + "\" width=\"[image_w]\" height=\"[image_h]\" " +
                "style=\"top:0;left:0;object-fit:cover;overflow:hidden;" +
                "min-height:[image_h];max-height:[image_h]\" onerror=\"this.style.visibility='hidden'\"/>";

        // Only exclusive related articles get the premium tag over the image.
        if (related.isExclusive())
            html += "<div class=\"premium-tag\" style=\"position:absolute;z-index:1;" +
                    "top:0;left:0;\">" + context.getResources().getString(R.string.premium_tag) + "</div>";

        // The title block is moved up by the image height and right by the card width plus margin,
        // so it sits beside the image rather than below it.
        html += "</div></div>" +

                "<div class=\"related-title\" style=\"position:relative;top:-[image_h];" +
                "left:" + (cardWidth + margin) + ";width:" + (textWidth) + ";margin-bottom:-[image_h];\">" +

                "<div class=\"related-category\" style=\"left:0;margin-bottom:2px\">" + related.getCategory() + "</div>" +
                related.getTitle() + "</div>" +

                "</div></a></div>";

        // Card sizes print as floats of whole numbers, so 107 appears as "107.0".
        html = html
                .replace("[image_w]", Float.toString(cardWidth))
                .replace("[image_h]", text)
                .replace("[margin_2]", Float.toString(margin2));

        // Return HTML
        return html;
    }

    // endregion

    // region Video placeholder

    private String buildVideoCard(Article content, String videoId, Context context) {

        // An unknown video key yields an empty string, which removes the placeholder from the
        // page.
        ArticleSource section = content.findSectionByKey(videoId);
        if (section == null)
            return "";

        float width = getContentWidth(context);
        // Keeps a 620:400 frame. For example, a width of 333 gives a height of about 214.8.
        float height = 400.0f * width / 620.0f;
        float fixedSize = 5800;
        // Centres the 58-unit play icon in percent. 5800 / size is the icon's share of that side
        // in percent, and half of the rest is the offset. For example, a width of 333 gives (100 −
        // 17.4) / 2 ≈ 41.3%, and a height of 214.8 gives (100 − 27) / 2 = 36.5%.
        float offsetX = (100 - (fixedSize / width)) / 2f;
        float offsetY = (100 - (fixedSize / height)) / 2f;

        boolean missingTitle = TextUtils.isEmpty(section.getTitle());

        // With a title, the card uses the "related-placeholder" colour and shows the title below
        // the image. Without one, it uses "placeholder" and a localized play text as the link
        // title.
        String imageClass = !missingTitle
                ? "related-placeholder"
                : "placeholder";

        String imageDescription = !missingTitle
                ? section.getTitle()
                : context.getString(R.string.action_video_play);

        String html = "<div class=\"cardview\"><a href=\"cnc-video:" + videoId + "\" " +
                "style=\"position:relative;display:block\" title=\"" + imageDescription + "\">" +
                "<div class=\"" + imageClass + "\" style=\"width:100%;height:" + height + "px\">" +
                "<img src=\"" + section.getImage() + "\" style=\"position:relative;z-index:1;" +
                "width:100%!important;height:" + height + "!important;object-fit:cover\" " +
                "onerror=\"this.style.visibility='hidden'\"/>";

        // Paid sections get the premium tag in the image's top-left corner.
        if (section.isPaid())
            html += "<div class=\"premium-tag\" style=\"position:absolute;z-index:1;" +
                    "top:0;left:0;\">" + context.getResources().getString(R.string.premium_tag) + "</div>";

        html += "<img src=\"file:///android_asset/play.png\" style=\"position:absolute;z-index:2;" +
                "left:" + offsetX + "%;top:" + offsetY + "%;width:58;height:58\"/>" +
                "</div></a>";

        if (!missingTitle)
            html += "<div class=\"description\">" + section.getTitle() + "</div>";

        html += "</div>";

        return html;
    }

    // endregion

    // region Iframe

    private String replaceIframe(String iframe, Context context) {

        float width = getContentWidth(context);
        // The placeholder box is 16:9. The icon offsets use the same centring formula as the video
        // card, with 6100 for the 61-wide icon and 4300 for the 43-high icon.
        float height = 180.0f * width / 320.0f;
        float fixedSize = 6100;
        float offsetX = (100 - (fixedSize / width)) / 2f;
        fixedSize = 4300f;
        float offsetY = (100 - (fixedSize / height)) / 2f;

        // Only the first src match counts. An iframe with no `src="..."` is returned unchanged.
        Matcher matcher = IFRAME_SRC_PATTERN.matcher(iframe);

        if (matcher.find()) {

            String source = matcher.group(1);
            String sourceWidth = matcher.group(2);
            String sourceHeight = matcher.group(3);

            // For a YouTube embed, the 11 characters after "embed/" are taken as the video id, and
            // shorter remainders are kept whole. The whole iframe is then replaced by a thumbnail
            // card whose link uses the "youtube:" scheme.
            if (source != null && source.contains("www.youtube.com/embed/")) {

                String idFrament = "www.youtube.com/embed/";
                int startIndex = source.indexOf(idFrament) + idFrament.length();
                String id = source.substring(startIndex);

                if (id.length() > 11)
                    id = id.substring(0, 11);

                String html = "<p><div class=\"cardview\" style=\"width:" + width + "px;\">" +
                        "<a href=\"youtube:" + id + "\" style=\"position:relative;display:block\"><div class=\"placeholder\" " +
                        "style=\"width:100%;height:" + height + "px\"><img src=\"https://img.youtube.com/vi/" + id + "/mqdefault.jpg\" " +
                        "style=\"position:relative;z-index:1;width:100%!important;height:" + height + "!important\" " +
                        "onerror=\"this.style.visibility='hidden'\"/><img src=\"file:///android_asset/play_yt.png\" " +
                        "width=\"61\" style=\"position:absolute;z-index:2;left:" + offsetX + "%;top:" + offsetY +  "%;height:43;\"/>" +
                        "</div></a></div><p>";

                return html;

            } else {

                // The width is clamped to the content width. A non-numeric value such as "100%",
                // or zero or less, falls back to the content width. `parsedWidth` keeps the
                // original value for scaling the height.
                float contentWidth = width;
                float contentHeight = 0;
                float parsedWidth = 0;

                if (sourceWidth != null) {
                    try {
                        contentWidth = Integer.parseInt(sourceWidth);
                        parsedWidth = contentWidth;

                        if (contentWidth > width)
                            contentWidth = width;

                    } catch (NumberFormatException ignored) {
                        contentWidth = width;
                    }
                }

                if (contentWidth <= 0)
                    contentWidth = width;

                // A positive source height is scaled by contentWidth / source width, keeping the
                // aspect ratio, e.g. 720x480 at width 360 gives width 360 and height 240; without a
                // positive source width it is kept. Without a usable height only the width
                // attribute is rewritten.
                if (sourceHeight != null) {
                    try {
                        contentHeight = Integer.parseInt(sourceHeight);
                        if (contentHeight > 0 && parsedWidth > 0)
                            contentHeight = contentHeight * contentWidth / parsedWidth;
                    } catch (NumberFormatException ignored) {
                        contentHeight = 0;
                    }
                }

                // The rewritten sizes print as floats, for example "360.0". `replaceAll` changes
                // every matching attribute text in the tag.
                if (contentHeight > 0) {
                    iframe = iframe.replaceAll("width=\"[^\"]*\"", "width=\"" + contentWidth + "\"")
                            .replaceAll("height=\"[^\"]*\"", "height=\"" + contentHeight + "\"");

                } else
                    iframe = iframe.replaceAll("width=\"[^\"]*\"", "width=\"" + contentWidth + "\"");
            }
        }

        return iframe;
    }

    // endregion

    // region Others

    private void replaceVideos(Article article, Context context) {

        String input = article.getContent();
        if (TextUtils.isEmpty(input))
            return;

        // `quoteReplacement` keeps '$' and '\' in the generated HTML from being read as group
        // references by `appendReplacement`.
        Matcher matcher = VIDEO_PATTERN.matcher(input);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            String id = matcher.group(1);
            String html = buildVideoCard(article, id, context);
            matcher.appendReplacement(result, Matcher.quoteReplacement(html));
        }
        matcher.appendTail(result);

        // Update article content
        article.setContent(result.toString());
    }

    /**
     * Null in gives null out, and a light theme returns the input unchanged.
     */
    public static String enableDarkTwitter(String input, Context context) {

        if (input == null)
            return null;

        if (!AppSettings.isDarkTheme(context))
            return input;

        // Each opening of a tweet blockquote gets a dark theme attribute appended. The matched
        // text has no '$' or '\', so it is passed unquoted.
        Matcher matcher = Pattern.compile("<blockquote class=\"twitter-tweet\"").matcher(input);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            String match = matcher.group(0);
            matcher.appendReplacement(result, match + " data-theme=\"dark\"");
        }
        matcher.appendTail(result);
        return result.toString();
    }

    /**
     * Called once per download, before the article is saved, so it runs on the raw body rather
     * than at render time.
     */
    private String replaceIframes(String input, Context context) {

        Matcher matcher = IFRAME_PATTERN.matcher(input);
        StringBuffer result = new StringBuffer();

        while (matcher.find()) {
            String iframe = matcher.group(0);
            if (iframe != null) {
                String replace = replaceIframe(iframe, context);
                matcher.appendReplacement(result, Matcher.quoteReplacement(replace));
            }
        }

        matcher.appendTail(result);
        return result.toString();
    }

    private void replaceRelatedArticles(Article article, Context context) {

        String updated = article.getContent();
        if (TextUtils.isEmpty(updated))
            return;

        Matcher matcher = ARTICLE_PATTERN.matcher(updated);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            String id = matcher.group(1);
            String html = buildRelatedCard(article, id, context);
            matcher.appendReplacement(result, Matcher.quoteReplacement(html));
        }
        matcher.appendTail(result);

        // Update article content
        article.setContent(result.toString());
    }

    // endregion

    // region Cache management

    public void clearCache() {
        // Only expired records are purged, through `CacheManager`.
        cache.purgeExpired();
    }

    // endregion

    // region Public Interface

    public String buildHtml(Article article, Context context) {

        // Replace related articles placeholder
        replaceRelatedArticles(article, context);

        // Replace videos placeholder
        replaceVideos(article, context);

        // Articles are under lock
        applyLockOverlay(article, context);

        // Dark theme for Twitter embeds
        String updated = enableDarkTwitter(article.getContent(), context);

        // Get colors
        String bg = resolveColor(R.color.content_background, context);
        // Each colour is resolved on every call, so a theme change shows up in the next page
        // built.
        String header = resolveColor(R.color.colorHeader, context);
        String text = resolveColor(R.color.colorText, context);
        String link = resolveColor(R.color.colorLink, context);
        String imagePlaceholder = resolveColor(R.color.colorPlaceholder, context);
        // Uses the same colour resource as the plain image placeholder.
        String relatedPlaceholder = resolveColor(R.color.colorPlaceholder, context);
        String metaText = resolveColor(R.color.relatedCategory, context);
        String metaBack = resolveColor(R.color.relatedDescription, context);
        String saleTag = resolveColor(R.color.colorSaleTag, context);
        // Two hex digits are appended to the accent colour for the tap highlight.
        String ripple = resolveColor(R.color.colorAccent, context) + "48";

        // Fallback text when there is no content
        if (updated == null) {
            article.setPremium(article.isExclusive());
            updated = context.getString(R.string.embed_content_invalid);
        } else {
            article.setPremium(true);
        }

        // Inline styles
        String html = "<html><head><style type=\"text/css\">" + css +
                "* {-webkit-tap-highlight-color:#" + ripple + "}" +            // Tap color
                "a {color:#" + link + "}" +                                    // Link color
                "body {color:#" + text + "}" +                                 // Text color
                "h1, h2, h3, h4, h5 {color:#" + header + "}" +                 // Header color
                ".related-title {color:#" + header + "}" +                     // Related title / description
                ".related-category {color:#" + link + "}" +                    // Related category / description
                ".premium-tag {background-color:#" + saleTag + ";}" +          // Premium tag
                ".placeholder {background-color:#" + imagePlaceholder + ";}" + // Plain placeholder
                ".related-placeholder {background-color:#" + relatedPlaceholder + ";}" +
                ".description {color:#" + metaText + ";background-color:#" + metaBack + "}" +
                ".embed-lock-button { background-color:#" + link + "}" +        // Login button
                "html {background-color:#" + bg + "}"; // HTML color

        // Logged-in users see no lock overlays. Logged-out users see "embed-hidden-login" blocks
        // clipped to 0.65 times the content width, the same height as the overlay.
        if (LoginManager.isLoggedIn())
            html += ".embed-lock {display:none}";
        else
            html += ".embed-hidden-login {height:" + getContentWidth(context) * 0.65f + ";overflow:hidden;}";

        html += "</style></head><body>" + updated + "</body></html>";

        // Return HTML
        return html;
    }

    /**
     * Appends to the caller's list and does not clear it first.
     */
    public void loadCachedArticles(List<Article> list) {

        long mills = System.currentTimeMillis();
        List<Record> records = cache.listActive();

        for (int i = 0; i < records.size(); i++) {
            Record record = records.get(i);
            // Only synced records are listed.
            if (!record.isSynced())
                continue;

            // Create object from the cached summary
            Article object = new Article(Integer.decode(record.getLabel()));
            object.setTimestamp(record.getCreatedAt());
            // The article is built from the saved file, with its timestamp taken from the record's
            // creation time.
            Article.loadSummary(object, new File(record.getPath()));

            // Falls back to the detail image so list rows have a picture.
            if (TextUtils.isEmpty(object.getImageUrl()))
                object.setImageUrl(object.getDetailImageUrl());

            list.add(object);
        }
    }

    /**
     * Returns 0 when the article content is ready. It returns -3 when a refresh is needed while
     * offline, -102 when the record is lost after the move, -2 when the file cannot be read, or a
     * code from `downloadArticle`.
     */
    public int loadArticle(Article article, boolean force) {

        // Setup model "premium" property
        article.setPremium(false);

        // If we have some content
        if (article.getContent() != null && !force)
            return 0;

        Record record = cache.loadFor(article);
        // Taken from the record before any delete, so a synced article that is re-downloaded here
        // is still moved to offline storage below.
        boolean isOffline = record != null && record.isSynced();
        boolean hasNewerVersion = false;

        if (record != null) {

            // Checks cache article version
            Date cacheStamp = new Date(record.getCreatedAt());
            Date localdate = new Date(article.getTimestamp());
            // The article is newer when its timestamp is after the record's creation time. For
            // example, an article stamped 1000 ms after the record was written counts as newer.
            hasNewerVersion = localdate.after(cacheStamp);

            // Force refresh for exclusive article
            if (article.isExclusive()) {

                // A cached exclusive article is refetched whenever the user's premium access no
                // longer matches the record's enabled flag, in either direction.
                if (!record.isEnabled() && AccessUtils.hasPremiumAccess(appContext))
                    force = true;

                if (record.isEnabled() && !AccessUtils.hasPremiumAccess(appContext))
                    force = true;
            }

            // Updates if we don't have source file
            File source = new File(record.getPath());
            // A record whose file is gone is downloaded again.
            if (!source.exists())
                force = true;
        }

        // There is a new version available - delete old one
        if (hasNewerVersion && FragmentVisibility.isOnline(appContext)) {
            cache.delete(record);
            record = null;
        }

        // Download a new version
        if (force) {

            // No-network
            if (!FragmentVisibility.isOnline(appContext))
                return -3;

            // And remove old one
            if (record != null) {
                cache.delete(record);
                record = null;
            }

        }

        if (record == null) {

            // Always downloads with force false first. The record is then reloaded, because
            // `downloadArticle` reports success only by saving one.
            int code = downloadArticle(article, false, appContext);

            record = cache.loadFor(article);
            if (record == null)
                return code;

            // Premium article cached without full content: report and download again
            if (article.isExclusive() && AccessUtils.hasPremiumAccess(appContext) && !record.isEnabled()) {

                Bundle bundle = Analytics.buildParams(article);
                bundle.putString("error_type", "1");
                Analytics.logEvent("article_dataError", bundle);

                try {

                    // The exception is thrown and caught so that the report carries a stack trace.
                    throw new RuntimeException("Article lock error: " + article.getArticleId());

                } catch (Exception error) {

                    // Create report
                    FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
                    crashlytics.recordException(error);
                }

                int forceCode = downloadArticle(article, true, appContext);

                record = cache.loadFor(article);
                if (record == null)
                    return forceCode;
            }
        }

        // Move to offline storage
        if (isOffline) {

            // Move file
            moveToOfflineStorage(article);

            record = cache.loadFor(article);
            if (record == null)
                return -102;
        }

        // Finally load object from the source
        if (Article.loadFromFile(article, new File(record.getPath()))) {
            boolean paywall = article.isExclusive() && AccessUtils.hasPremiumAccess(appContext);
            article.setFlagged(paywall);
            article.setLocked(ScreenUtils.hasLockedContent(article.getContent()));
            return 0;
        }

        return -2;
    }

    public boolean isCached(Article article) {
        // Only a record marked synced counts as cached.
        Record record = cache.loadFor(article);
        return record != null && record.isSynced();
    }

    /**
     * Moves the article's file back into the cache directory under the record's name. A failed
     * rename leaves the record unchanged, and all exceptions are swallowed.
     */
    public void promoteToCache(Article article) {

        Record record = cache.loadFor(article);
        if (record == null)
            return;

        try {

            // Target file in the cache folder
            File file = new File(appContext.getCacheDir(), record.getName());

            // Move to cache folder
            File oldFile = new File(record.getPath());
            boolean moved = oldFile.renameTo(file);
            if (moved) {
                // Update record
                record.setPath(file.toString());
                record.setUpdatedAt(System.currentTimeMillis());
                cache.save(record);
            }

        } catch (Exception ignored) {
        }
    }

    /**
     * Returns false when there is no record, the directory cannot be created, the rename fails or
     * an exception occurs. The record is saved only after a successful rename.
     */
    public boolean moveToOfflineStorage(Article article) {

        Record record = cache.loadFor(article);
        if (record == null)
            return false;

        // `mkdir` creates a single level, so it relies on the app files directory already
        // existing.
        File dir = new File(appContext.getFilesDir(), "sav");

        if (!dir.exists()) {
            if (!dir.mkdir())
                return false;
        }

        try {

            // Move file
            File file = new File(dir, record.getName());
            File oldFile = new File(record.getPath());
            if (oldFile.renameTo(file)) {

                // Update record
                record.setPath(file.getAbsolutePath());
                // The update time is set to 1, unlike `promoteToCache`, which stores the current
                // time.
                record.setUpdatedAt(1L);
                cache.save(record);

            } else
                return false;

        } catch (Exception ignored) {
            return false;
        }

        return true;
    }

    // endregion
}

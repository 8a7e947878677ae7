/*
 * Holds the data for an article's detail view: id, title, font size, comments, related items and
 * category filters. It also holds the nested value types Source, Category and Tag and the mutable
 * Comment, each parsed from a JSONObject, with any parse failure turned into null. A Feed starts
 * from create or fromSource with font size 1 and empty lists, and the setters then fill it. It
 * crosses process or state boundaries through writeToParcel and the Parcel constructor, which must
 * keep the same field order. buildHtml renders one comment as a standalone styled page, and the
 * filter queries scan the filters list of Category objects by filter flag or id.
 */
package app.article;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.WebView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

import app.data.ArticleLoader;
import app.data.DataManager;

import cz.dornetix.reflex.R;

/**
 * Parcelable article detail; only id, title, fontSize and comments are parcelled, and related and
 * filters come back empty.
 */
public class Feed implements Parcelable {
    /**
     * The Parcelable machinery finds this through the public static field named CREATOR;
     * createFromParcel hands the parcel to the protected constructor, where the read order is
     * kept.
     */
    public static final Creator<Feed> CREATOR = new Creator() {
        public Feed createFromParcel(Parcel parcel) {
            return new Feed(parcel);
        }

        public Feed[] newArray(int size) {
            return new Feed[size];
        }
    };
    private final int id;
    /**
     * Starts at 1 in both constructors; the Parcel constructor then replaces it with the parcelled
     * value.
     */
    private int fontSize;
    /**
     * Raw lists: the filter queries cast each filters element to Category and writeToParcel casts
     * each comments element to Comment, so any other element type fails with ClassCastException
     * when those run.
     */
    private ArrayList related;
    private ArrayList comments;
    private ArrayList filters;
    private String title;

    /**
     * Both factories end here; the title is stored as passed, so fromSource keeps whatever the
     * Source holds, while create has already swapped a null for "".
     */
    private Feed(int id, String title) {
        this.fontSize = 1;
        this.filters = new ArrayList();
        this.related = new ArrayList();
        this.comments = new ArrayList();
        this.id = id;
        this.title = title;
    }

    /**
     * Read order mirrors writeToParcel; each comment is rebuilt from id, time and html only, so
     * its other fields reset to defaults.
     */
    protected Feed(Parcel parcel) {
        // This constructor does not chain to the other one, so it sets the same defaults itself
        // before reading.
        this.fontSize = 1;
        this.filters = new ArrayList();
        this.related = new ArrayList();
        this.comments = new ArrayList();
        // id, title and fontSize must be read in the order writeToParcel wrote them, or each read
        // takes the value from the wrong slot.
        this.id = parcel.readInt();
        this.title = parcel.readString();
        this.fontSize = parcel.readInt();
        ArrayList list = new ArrayList();
        // The count written before the comments tells how many id/time/html triples follow.
        int count = parcel.readInt();

        // Each pass consumes one int, one long and one String; for a count of 2 that is six reads,
        // matching the two triples writeToParcel wrote.
        for(int index = 0; index < count; ++index) {
            // A fresh Comment keeps its defaults: loaded false, updated 0, commentator 0, and null
            // flags, image, videos, webView and holder.
            Comment comment = new Comment();
            comment.id = parcel.readInt();
            comment.time = parcel.readLong();
            comment.html = parcel.readString();
            list.add(comment);
        }

        this.comments = list;
    }

    public static Feed create(int id, String title) {
        // A null title is stored as an empty string so getTitle does not return null for created
        // articles.
        return new Feed(id, title == null ? "" : title);
    }

    /**
     * Reads the Source's fields through its package-level accessors; the result has font size 1
     * and empty lists, like a created Feed.
     */
    public static Feed fromSource(Source source) {
        return new Feed(Source.idOf(source), Source.titleOf(source));
    }

    /**
     * Wraps the comment html in a full page whose colours come from app color resources as hex
     * strings.
     */
    public static String buildHtml(Comment comment, Context context) {
        // The comment html first goes through ArticleLoader.enableDarkTwitter with the context,
        // and only its result becomes the page body.
        String body = ArticleLoader.enableDarkTwitter(comment.html, context);
        // Each colour is looked up from its resource and spliced after a '#' in the CSS below, so
        // the helper's output is used as bare hex digits.
        String background = DataManager.getColorHex(R.color.feed_background, context);
        String text = DataManager.getColorHex(R.color.feed_text, context);
        String link = DataManager.getColorHex(R.color.feed_link, context);
        String highlight = DataManager.getColorHex(R.color.feed_highlight, context);
        // The "48" appended to the highlight colour makes it an eight digit hex colour with an
        // alpha byte.
        return "<html><head><style type=\"text/css\">* {-webkit-tap-highlight-color:#" + highlight + "48" + "}" + "a {" + "color:#" + link + "}" + "body {" + "margin:0" + "}" + "body {" + "margin:0;" + "font-family:'sans-serif';" + "font-size:12pt;" + "line-height:160%;" + "word-wrap:break-word;" + "color:#" + text + ";" + "}" + "p {" + "margin-bottom:0em" + "}" + "html {" + "background-color:#" + background + "}" + "</style></head><body>" + body + "</body></html>";
    }

    /**
     * Stops at the first Category whose filter flag is set; an empty list gives false.
     */
    public boolean hasActiveFilter() {
        Iterator iterator = this.filters.iterator();

        while(iterator.hasNext()) {
            Category category = (Category)iterator.next();
            if (Category.isFilter(category)) {
                return true;
            }
        }

        return false;
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Linear search returning the first filter with this id, or null when none matches.
     */
    public Category findFilter(int id) {
        Iterator iterator = this.filters.iterator();

        Category category;
        // The hasNext test comes before each fetch, so an empty list returns null at once.
        // Example: filters with ids 3 and 7, and id 7: the first pass fetches 3, the test 3 != 7
        // loops again, the second pass fetches 7, the test fails and that Category is returned.
        do {
            if (!iterator.hasNext()) {
                return null;
            }

            category = (Category)iterator.next();
        } while(Category.idOf(category) != id);

        return category;
    }

    /**
     * Builds a new list on each call, keeping the flagged categories in their original order; the
     * Category objects themselves are shared with the filters list.
     */
    public ArrayList getActiveFilters() {
        ArrayList list = new ArrayList();
        Iterator iterator = this.filters.iterator();

        while(iterator.hasNext()) {
            Category category = (Category)iterator.next();
            if (Category.isFilter(category)) {
                list.add(category);
            }
        }

        return list;
    }

    /**
     * Returns the stored list itself, so changes made through it show in this Feed; getComments
     * and the setters likewise pass list references without copying.
     */
    public ArrayList getRelated() {
        return this.related;
    }

    public int getId() {
        return this.id;
    }

    public int getFontSize() {
        return this.fontSize;
    }

    public ArrayList getComments() {
        return this.comments;
    }

    public String getTitle() {
        return this.title;
    }

    /**
     * Reflects whatever list setComments last stored, or the empty list from construction.
     */
    public boolean isCommentsEmpty() {
        return this.comments.isEmpty();
    }

    /**
     * The filter queries iterate this list, so it must not be null when they are called.
     */
    public void setFilters(ArrayList filters) {
        this.filters = filters;
    }

    public void setRelated(ArrayList related) {
        this.related = related;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    public void setComments(ArrayList comments) {
        this.comments = comments;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * flags is not consulted; the write order is id, title, fontSize, the comment count, then each
     * comment's id, time and html.
     */
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(this.id);
        parcel.writeString(this.title);
        parcel.writeInt(this.fontSize);
        // The size is written first so the reader knows how many comment triples to consume.
        parcel.writeInt(this.comments.size());
        Iterator iterator = this.comments.iterator();

        while(iterator.hasNext()) {
            Comment comment = (Comment)iterator.next();
            parcel.writeInt(comment.id);
            parcel.writeLong(comment.time);
            parcel.writeString(comment.html);
        }

    }

    /**
     * Value type: equality and hash use both id and title.
     */
    public static final class Source extends RecordBase {
        private final int id;
        private final String title;

        public Source(int id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * instanceof also rejects null, so equals(null) is false; the title is compared
         * null-safely.
         */
        private boolean isEqual(Object other) {
            if (other instanceof Source) {
                Source source = (Source)other;
                if (this.id == source.id && Objects.equals(this.title, source.title)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * The order id, title matches the labels "i;x" that toString passes, one label per value.
         */
        private Object[] fieldValues() {
            return new Object[]{this.id, this.title};
        }

        /**
         * Package-level accessors used by Feed.fromSource; a null source throws
         * NullPointerException.
         */
        static int idOf(Source source) {
            return source.id;
        }

        static String titleOf(Source source) {
            return source.title;
        }

        /**
         * Returns null for null input or when id or title is missing.
         */
        public static Source parse(JSONObject json) {
            if (json == null) {
                return null;
            } else {
                try {
                    // getInt and getString throw JSONException when the value cannot be converted
                    // as well as when it is absent; the catch returns null for that and for any
                    // other exception.
                    int id = json.getInt("id");
                    String title = json.getString("title");
                    return new Source(id, title);
                } catch (Exception e) {
                    return null;
                }
            }
        }

        public final boolean equals(Object other) {
            return this.isEqual(other);
        }

        public int getId() {
            return this.id;
        }

        public String getTitle() {
            return this.title;
        }

        /**
         * Hashes the same two fields that equals compares, so equal Sources give equal hashes.
         */
        public final int hashCode() {
            return IntObjectHash.hash(this.id, this.title);
        }

        public final String toString() {
            return ToStringHelper.buildString(this.fieldValues(), Source.class, "i;x");
        }
    }

    /**
     * Value type; equality covers id, name, icon and the filter flag, and hashCode uses the same
     * four fields.
     */
    public static final class Category extends RecordBase {
        private final int id;
        private final String icon;
        private final String name;
        private final boolean filter;

        public Category(int id, String name, String icon, boolean filter) {
            this.id = id;
            this.name = name;
            this.icon = icon;
            this.filter = filter;
        }

        /**
         * Compares the filter flag and id first, then name and icon through Objects.equals, so
         * null names or null icons match each other.
         */
        private boolean isEqual(Object other) {
            if (other instanceof Category) {
                Category category = (Category)other;
                if (this.filter == category.filter && this.id == category.id && Objects.equals(this.name, category.name) && Objects.equals(this.icon, category.icon)) {
                    return true;
                }
            }
            return false;
        }

        private Object[] fieldValues() {
            return new Object[]{this.id, this.name, this.icon, this.filter};
        }

        /**
         * Package-level accessors used by Feed's filter queries; neither checks for null.
         */
        static boolean isFilter(Category category) {
            return category.filter;
        }

        static int idOf(Category category) {
            return category.id;
        }

        public static Category parse(JSONObject json) {
            if (json == null) {
                return null;
            } else {
                try {
                    // id, name and icon are required: if any one is missing, parse returns null.
                    int id = json.getInt("id");
                    String name = json.getString("name");
                    String icon = json.getString("icon");
                    // A missing filter key makes the category a non-filter rather than failing the
                    // parse.
                    boolean filter = json.optBoolean("filter");
                    // The constructor takes name before icon, the reverse of the field
                    // declarations, so the argument order matters here.
                    return new Category(id, name, icon, filter);
                } catch (Exception e) {
                    return null;
                }
            }
        }

        public final boolean equals(Object other) {
            return this.isEqual(other);
        }

        public int getId() {
            return this.id;
        }

        public String getIcon() {
            return this.icon;
        }

        public String getName() {
            return this.name;
        }

        public final int hashCode() {
            return QuadHash.hash(this.filter, this.id, this.name, this.icon);
        }

        /**
         * The labels "i;x;y;z" follow the fieldValues order: id, name, icon, filter.
         */
        public final String toString() {
            return ToStringHelper.buildString(this.fieldValues(), Category.class, "i;x;y;z");
        }
    }

    /**
     * Value type compared by both string fields.
     */
    public static final class Tag extends RecordBase {
        private final String id;
        private final String text;

        public Tag(String id, String text) {
            this.id = id;
            this.text = text;
        }

        /**
         * Both strings compare through Objects.equals, so two Tags with null ids and equal texts
         * are equal.
         */
        private boolean isEqual(Object other) {
            if (other instanceof Tag) {
                Tag tag = (Tag)other;
                if (Objects.equals(this.id, tag.id) && Objects.equals(this.text, tag.text)) {
                    return true;
                }
            }
            return false;
        }

        private Object[] fieldValues() {
            return new Object[]{this.id, this.text};
        }

        /**
         * Both id and text must be present; a missing one makes getString throw and parse return
         * null.
         */
        public static Tag parse(JSONObject json) {
            if (json == null) {
                return null;
            } else {
                try {
                    String id = json.getString("id");
                    String text = json.getString("text");
                    return new Tag(id, text);
                } catch (Exception e) {
                    return null;
                }
            }
        }

        public String getId() {
            return this.id;
        }

        public String getText() {
            return this.text;
        }

        public final boolean equals(Object other) {
            return this.isEqual(other);
        }

        public final int hashCode() {
            return PairHash.hash(this.id, this.text);
        }

        public final String toString() {
            return ToStringHelper.buildString(this.fieldValues(), Tag.class, "i;x");
        }
    }

    /**
     * Mutable comment record; only id, time and html survive parcelling.
     */
    public static class Comment {
        public int id;
        /**
         * In milliseconds once parse has scaled the server value; parcelling keeps it unchanged.
         */
        public long time;
        /**
         * Also in milliseconds, or 0 when the JSON has no updated value.
         */
        public long updated;
        public String html;
        /**
         * Null unless the JSON carries a flag array; isCzech and isImportant read it.
         */
        public String[] flags;
        /**
         * Set only when the JSON has an image array; otherwise null.
         */
        public Gallery image;
        /**
         * Holds ArticleSource entries, and only when the JSON has a video array; otherwise null.
         */
        public ArrayList videos;
        /**
         * parse never sets webView or holder; they stay null until other code assigns them.
         */
        public WebView webView;
        public WeakReference holder;
        public int commentator;
        public boolean loaded = false;

        /**
         * The title is used only to name the image gallery. Any exception from a required key, a
         * flag entry, the gallery fill or a non-object video entry yields null for the whole
         * comment.
         */
        public static Comment parse(JSONObject json, String title) {
            if (json == null) {
                return null;
            } else {
                try {
                    Comment comment = new Comment();
                    comment.id = json.getInt("id");
                    comment.html = json.getString("html");
                    // Server times are in seconds and stored in milliseconds, so 1700 becomes
                    // 1700000.
                    comment.time = json.getLong("time") * 1000L;
                    // A missing updated value gives 0, which stays 0 after scaling.
                    comment.updated = json.optLong("updated") * 1000L;
                    comment.commentator = json.optInt("commentator");
                    // optJSONArray gives null when the key is missing or its value is not an
                    // array, and flags then stays null.
                    JSONArray flagArray = json.optJSONArray("flag");
                    if (flagArray != null) {
                        String[] flagList = new String[flagArray.length()];

                        for(int index = 0; index < flagArray.length(); ++index) {
                            flagList[index] = flagArray.getString(index);
                        }

                        comment.flags = flagList;
                    }

                    // mediaArray is reused: first for the image array, then reassigned to the
                    // video array below.
                    JSONArray mediaArray = json.optJSONArray("image");
                    if (mediaArray != null) {
                        // Gallery title combines the article title and comment id, for example
                        // "Online: X, Post: 5".
                        Gallery gallery = new Gallery(-1, "Online: " + title + ", Post: " + comment.id, mediaArray.length(), 0);
                        // The gallery is filled from the same array whose length was passed to its
                        // constructor.
                        gallery.addItemsFromJson(mediaArray);
                        comment.image = gallery;
                    }

                    mediaArray = json.optJSONArray("video");
                    if (mediaArray != null) {
                        ArrayList videoList = new ArrayList();

                        for(int index = 0; index < mediaArray.length(); ++index) {
                            // Video entries that fail to parse are skipped instead of failing the
                            // whole comment.
                            ArticleSource video = ArticleSource.fromJson(mediaArray.getJSONObject(index));
                            // Only a null from ArticleSource.fromJson is skipped; an entry that is
                            // not a JSON object makes getJSONObject throw, and the outer catch
                            // turns that into a null comment.
                            if (video != null) {
                                videoList.add(video);
                            }
                        }

                        comment.videos = videoList;
                    }

                    return comment;
                } catch (Exception e) {
                    return null;
                }
            }
        }

        /**
         * Exact, case-sensitive match; a comment with no flag array has no flags.
         */
        private boolean hasFlag(String flag) {
            String[] flagList = this.flags;
            if (flagList != null) {
                for (String value : flagList) {
                    if (value.equals(flag)) {
                        return true;
                    }
                }
            }

            return false;
        }

        /**
         * Example: flags ["cz", "important"] make both isCzech and isImportant true; ["CZ"] makes
         * isCzech false.
         */
        public boolean isCzech() {
            return this.hasFlag("cz");
        }

        public boolean isImportant() {
            return this.hasFlag("important");
        }
    }
}

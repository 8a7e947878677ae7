/*
 * Immutable teaser record holding an id, title, image, url and live flag, normally built by
 * fromJson, which yields null unless the JSON object carries a non-empty id and a non-empty url.
 * equals compares all five fields, and hashCode mixes the same five through HashUtils, so equal
 * blocks hash alike. toString passes the fields as an array to ToStringHelper.
 */
package app.article;

import android.text.TextUtils;

import java.util.Objects;

import org.json.JSONObject;

public final class ArticleBlock extends RecordBase {
    private final String id;
    private final String title;
    private final String image;
    private final String url;
    private final boolean live;


    public ArticleBlock(String id, String title, String image, String url, boolean live) {
        super();
        this.id = id;
        this.title = title;
        this.image = image;
        this.url = url;
        this.live = live;
    }

    /**
     * Returns false for null and for any object that is not an ArticleBlock; strings are compared
     * with Objects.equals, so two null titles count as equal.
     */
    private boolean equalsFields(Object other) {
        if( other instanceof ArticleBlock ) {
            ArticleBlock block = (ArticleBlock) other;
            if( this.live == block.live && Objects.equals(this.id, block.id) && Objects.equals(this.title, block.title)
                    && Objects.equals(this.image, block.image) && Objects.equals(this.url, block.url) ) {
                return true;
            }
        }
        return false;
    }

    private Object[] fieldValues() {
        return new Object[]{this.id, this.title, this.image, this.url, this.live};
    }

    /**
     * A missing id makes getString throw, which is swallowed and gives null, as does a null json.
     * Absent title, img and url become empty strings, and live defaults to false. Example:
     * {"id":"7","title":"T"} parses, but its url is "" so the result is null.
     */
    public static ArticleBlock fromJson(JSONObject json) {
        if( json != null ) {
            try {
                String id_ = json.getString("id");
                String title_ = json.optString("title");
                String image_ = json.optString("img");
                String url_ = json.optString("url");
                boolean live_ = json.optBoolean("live");
                if( !TextUtils.isEmpty(id_) ) {
                    if( !TextUtils.isEmpty(url_) ) {
                        return new ArticleBlock(id_, title_, image_, url_, live_);
                    }
                }
            } catch( Exception _ex ) {
            }
        }
        return null;
    }

    public String getId() {
        return this.id;
    }

    public String getImage() {
        return this.image;
    }

    @Override
    public final boolean equals(Object other) {
        return equalsFields(other);
    }

    public boolean isLive() {
        return this.live;
    }

    public String getTitle() {
        return this.title;
    }

    public String getUrl() {
        return this.url;
    }

    @Override
    public final int hashCode() {
        // The field order differs from equalsFields, but the field set is the same, which keeps
        // hashCode consistent with equals.
        return HashUtils.hashFields(this.live, this.id, this.title, this.image, this.url);
    }

    @Override
    public final String toString() {
        return ToStringHelper.buildString(fieldValues(), ArticleBlock.class, "i;x;y;z;A");
    }
}

/*
 * Describes an article's video source: a numeric id, image, title and text, a flags word whose
 * lowest bit marks paid content, and a list of VideoFile quality/url pairs. Instances come from
 * JSON via fromJson, and loadFromJson refreshes their videos and flags. They also travel through a
 * compact binary form, where writeTo and readFrom must stay in step, or through a Parcel, where
 * writeToParcel and the Parcel constructor must match. The videos list and flags are the only
 * mutable state.
 */
package app.article;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import cz.dornetix.videoplayer.VideoFile;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

public class ArticleSource implements Parcelable {
    public static final int[] QUALITIES = new int[]{0, 360, 480, 720, 1080};
    public static final Parcelable.Creator<ArticleSource> CREATOR = new Parcelable.Creator<ArticleSource>() {
        public ArticleSource createFromParcel(Parcel source) {
            return new ArticleSource(source);
        }

        public ArticleSource[] newArray(int size) {
            return new ArticleSource[size];
        }
    };
    private final int id;
    private final String text;
    private final String title;
    private final String image;
    private int flags;
    /**
     * Raw list of VideoFile; both url constructors fill it with one entry at quality 1.
     */
    private ArrayList videos;

    /**
     * Leaves id at 0 and the strings empty; note that the six-argument constructor takes image
     * before title.
     */
    public ArticleSource(String url) {
        this(0, "", "", "", 0, singleVideoList(url));
    }

    /**
     * Flags are not assigned here, so they stay 0 and isPaid is false.
     */
    public ArticleSource(int id, String title, String image, String url) {
        this.id = id;
        this.title = title;
        this.image = image;
        this.text = "";
        this.videos = singleVideoList(url);
    }

    public ArticleSource(int id, String image, String title, String text, int flags, ArrayList videos) {
        this.id = id;
        this.image = image;
        this.title = title;
        this.text = text;
        this.flags = flags;
        this.videos = videos;
    }

    /**
     * Reads in exactly the order writeToParcel writes: id, title, image, text, flags, video count,
     * then one quality and url per video.
     */
    protected ArticleSource(Parcel in) {
        this.id = in.readInt();
        this.title = in.readString();
        this.image = in.readString();
        this.text = in.readString();
        this.flags = in.readInt();
        int count = in.readInt();
        this.videos = new ArrayList();
        for( int i = 0; i < count; i++ ) {
            int quality = in.readInt();
            String url = in.readString();
            this.videos.add(new VideoFile(quality, url));
        }
    }

    private static ArrayList singleVideoList(String url) {
        ArrayList videos = new ArrayList();
        videos.add(new VideoFile(1, url));
        return videos;
    }

    /**
     * id and img are required: getInt or getString throw when they are missing, and any exception,
     * including one from a null json, yields null. A non-empty url gives one quality-1 video, but
     * a urls object, when present, replaces it even if it parses to an empty list. Example:
     * {"id":5,"img":"a","url":"u","urls":{}} ends with no videos and, since flag bit 1 is clear,
     * returns null; the same input with "flag":1 returns a source with an empty list.
     */
    public static ArticleSource fromJson(JSONObject json) {
        try {
            int id = json.getInt("id");
            String image = json.getString("img");
            String title = json.optString("title");
            String text = json.optString("text");
            int flags = json.optInt("flag");
            String url = json.optString("url");
            ArrayList videos = null;
            if( !TextUtils.isEmpty(url) ) {
                videos = new ArrayList();
                videos.add(new VideoFile(1, url));
            }
            ArrayList vurls = parseUrls(json);
            if( vurls != null ) {
                videos = vurls;
            }
            if( videos == null || videos.isEmpty() ) {
                if( (flags & 1) == 0 ) {
                    return null;
                }
                // A fresh empty list keeps videos non-null for hasVideos and for both writers.
                videos = new ArrayList();
            }
            return new ArticleSource(id, image, title, text, flags, videos);
        } catch( Exception _ex ) {
            return null;
        }
    }

    /**
     * Returns null only when there is no urls object. Each key is a quality, with a trailing p
     * dropped before Integer.decode, so "720p" becomes 720. An entry that throws, such as a key
     * that does not decode, is skipped on its own and the others are kept.
     */
    private static ArrayList parseUrls(JSONObject json) {
        JSONObject urls = json.optJSONObject("urls");
        if( urls != null ) {
            ArrayList videos = new ArrayList();
            Iterator<String> keys = urls.keys();
            while( keys.hasNext() ) {
                try {
                    String key = (String) keys.next();
                    String url = urls.getString(key);
                    if( key.endsWith("p") ) {
                        key = key.substring(0, key.length() - 1);
                    }
                    Integer quality = Integer.decode(key);
                    videos.add(new VideoFile(quality, url));
                } catch( Exception _ex ) {
                }
            }
            return videos;
        }
        return null;
    }

    /**
     * Mirrors writeTo field by field. The id comes back as text and is parsed, flags and the video
     * count are unsigned bytes from 0 to 255, and each quality is an unsigned short from 0 to
     * 65535. Any read or parse failure, such as a truncated stream, returns null.
     */
    public static ArticleSource readFrom(DataInputStream dis) {
        try {
            String id = dis.readUTF();
            String image = dis.readUTF();
            String title = dis.readUTF();
            String text = dis.readUTF();
            int flags = dis.readUnsignedByte();
            ArrayList videos = new ArrayList();
            int count = dis.readUnsignedByte();
            for( int i = 0; i < count; i++ ) {
                int quality = dis.readUnsignedShort();
                String url = dis.readUTF();
                videos.add(new VideoFile(quality, url));
            }
            return new ArticleSource(Integer.parseInt(id), image, title, text, flags, videos);
        } catch( Exception ex ) {
            return null;
        }
    }

    /**
     * Overwrites an existing source. Its videos become the parsed urls, or an empty list when json
     * has no urls object, and its flags become exactly 1 or 0 from "paid", which drops any other
     * bits.
     */
    public static void loadFromJson(ArticleSource source, JSONObject json) {
        ArrayList vurls = parseUrls(json);
        if( vurls == null ) {
            vurls = new ArrayList();
        }
        source.setVideos(vurls);
        source.setFlags(json.optBoolean("paid") ? 1 : 0);
    }

    /**
     * writeByte and writeShort keep only the low 8 and 16 bits of flags, the video count and each
     * quality, matching the ranges readFrom reads back. A null string makes writeUTF throw, which
     * turns into false; output already written stays in the stream.
     */
    public static boolean writeTo(ArticleSource source, DataOutputStream dos) {
        try {
            dos.writeUTF(source.getIdText());
            dos.writeUTF(source.getImage());
            dos.writeUTF(source.getTitle());
            dos.writeUTF(source.getText());
            dos.writeByte(source.getFlags());
            ArrayList videos = source.getVideos();
            dos.writeByte(videos.size());
            for( VideoFile f : (ArrayList<VideoFile>) videos ) {
                dos.writeShort(f.getQuality());
                dos.writeUTF(f.getUrl());
            }
            return true;
        } catch( Exception ex ) {
            return false;
        }
    }

    public ArrayList getVideos() {
        return this.videos;
    }

    public int getFlags() {
        return this.flags;
    }


    public int describeContents() {
        return 0;
    }

    public int getId() {
        return this.id;
    }

    public String getIdText() {
        return Integer.toString(this.id);
    }

    public String getImage() {
        return this.image;
    }

    public String getText() {
        return this.text;
    }

    public String getTitle() {
        return this.title;
    }

    public boolean hasVideos() {
        return !this.videos.isEmpty();
    }

    /**
     * Tests only the lowest bit: flags 3 is paid, flags 2 is not.
     */
    public boolean isPaid() {
        return (this.flags & 1) != 0;
    }

    public void setVideos(ArrayList videos) {
        this.videos = videos;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    /**
     * The flags parameter is the Parcelable write flag and is unrelated to this.flags.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.title);
        dest.writeString(this.image);
        dest.writeString(this.text);
        dest.writeInt(this.flags);
        dest.writeInt(this.videos.size());
        for( VideoFile f : (ArrayList<VideoFile>) this.videos ) {
            dest.writeInt(f.getQuality());
            dest.writeString(f.getUrl());
        }
    }
}

/*
 * A named, optionally hidden category holding an articles list, a featured list and a rank, and it
 * can be passed through an Android Parcel. createAll builds a marker section with id -2, which
 * isAll recognises.
 */
package app.article;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Objects;

public class Section implements Parcelable {
    public static final Creator<Section> CREATOR = new Creator() {
        public Section createFromParcel(Parcel parcel) {
            return new Section(parcel);
        }

        public Section[] newArray(int size) {
            return new Section[size];
        }
    };
    /**
     * The setters replace these lists by reference rather than copying them.
     */
    private ArrayList articles;
    private ArrayList featured;
    private String name;
    private boolean hidden;
    private final int id;
    /**
     * Defaults to 0 and changes only through setRank.
     */
    private int rank;

    public Section(int id, String name, boolean hidden) {
        this.articles = new ArrayList();
        this.featured = new ArrayList();
        this.name = name;
        this.id = id;
        this.hidden = hidden;
    }

    /**
     * Reads in writeToParcel order. requireNonNull throws if a typed list comes back null, and the
     * two lists created first are always replaced.
     */
    protected Section(Parcel parcel) {
        this.articles = new ArrayList();
        this.featured = new ArrayList();
        this.name = parcel.readString();
        this.id = parcel.readInt();
        this.hidden = parcel.readByte() != 0;
        this.articles = Objects.requireNonNull(parcel.createTypedArrayList(Article.CREATOR));
        this.featured = Objects.requireNonNull(parcel.createTypedArrayList(Article.CREATOR));
        this.rank = parcel.readInt();
    }

    /**
     * Created hidden, so countVisible and getVisibleCategory skip it if it is ever placed among
     * the categories.
     */
    public static Section createAll() {
        return new Section(-2, "", true);
    }

    public int describeContents() {
        return 0;
    }

    public ArrayList getArticles() {
        return this.articles;
    }

    public ArrayList getFeatured() {
        return this.featured;
    }

    public int getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    public int getRank() {
        return this.rank;
    }

    public boolean isAll() {
        return this.id == -2;
    }

    public boolean isHidden() {
        return this.hidden;
    }

    public void setArticles(ArrayList articles) {
        this.articles = articles;
    }

    public void setFeatured(ArrayList featured) {
        this.featured = featured;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(this.name);
        parcel.writeInt(this.id);
        // Stored as one byte, 1 or 0, and read back as any non-zero value meaning hidden.
        parcel.writeByte((byte)(this.hidden ? 1 : 0));
        parcel.writeTypedList(this.articles);
        parcel.writeTypedList(this.featured);
        parcel.writeInt(this.rank);
    }
}

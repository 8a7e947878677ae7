/*
 * Describes an image by name, url, label and pixel size, and can be passed through an Android
 * Parcel. The decoded bitmap is held only in memory.
 */
package app.article;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

public class Picture implements Parcelable {
    /**
     * Rebuilds each Picture through the protected Parcel constructor.
     */
    public static final Creator<Picture> CREATOR = new Creator() {
        public Picture createFromParcel(Parcel parcel) {
            return new Picture(parcel);
        }

        public Picture[] newArray(int size) {
            return new Picture[size];
        }
    };
    private final int height;
    private final int width;
    private final String url;
    private final String label;
    private final String name;
    /**
     * Not written to the parcel, so a copy read back has a null bitmap until setBitmap is called.
     */
    private Bitmap bitmap;

    public Picture(String name, String url, String label, int width, int height) {
        this.name = name;
        this.url = url;
        this.label = label;
        this.width = width;
        this.height = height;
    }

    /**
     * Must read in exactly the order writeToParcel writes: name, url, label, width, height;
     * changing one side alone scrambles the fields.
     */
    protected Picture(Parcel parcel) {
        this.name = parcel.readString();
        this.url = parcel.readString();
        this.label = parcel.readString();
        this.width = parcel.readInt();
        this.height = parcel.readInt();
    }

    public int describeContents() {
        return 0;
    }

    public Bitmap getBitmap() {
        return this.bitmap;
    }

    public int getHeight() {
        return this.height;
    }

    public String getUrl() {
        return this.url;
    }

    public String getLabel() {
        return this.label;
    }

    public String getName() {
        return this.name;
    }

    public int getWidth() {
        return this.width;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /**
     * The bitmap is left out; only the five descriptive fields are written.
     */
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(this.name);
        parcel.writeString(this.url);
        parcel.writeString(this.label);
        parcel.writeInt(this.width);
        parcel.writeInt(this.height);
    }
}

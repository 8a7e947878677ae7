/*
 * Pairs a quality number with a stream URL so the pair can be put into an Intent or Bundle through
 * Parcelable. writeToParcel writes the int and then the string, and the parcel constructor reads
 * them back in that order.
 */
package cz.dornetix.videoplayer;

import android.os.Parcel;
import android.os.Parcelable;

public class VideoFile implements Parcelable {

    private final int quality;
    private final String url;

    public VideoFile(int quality, String url) {
        this.quality = quality;
        this.url = url;
    }

    /**
     * Must read fields in exactly the order writeToParcel writes them. Swapping them would read
     * the URL bytes as the quality.
     */
    protected VideoFile(Parcel in) {
        quality = in.readInt();
        url = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(quality);
        parcel.writeString(url);
    }

    public int getQuality() {
        return quality;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Android uses this CREATOR field to rebuild instances, and arrays of them, from a parcel.
     */
    public static final Creator<VideoFile> CREATOR = new Creator<VideoFile>() {
        @Override
        public VideoFile createFromParcel(Parcel in) {
            return new VideoFile(in);
        }

        @Override
        public VideoFile[] newArray(int size) {
            return new VideoFile[size];
        }
    };
}

/*
 * Holds a photo gallery: an id, a name, a declared count, a pin position, an optional file and
 * label, and a list of Picture items filled one by one or from a JSON array. The list is kept
 * apart from count, so getCount and getItemCount can differ. writeToParcel and the private Parcel
 * constructor share one field order, with the file sent as its absolute path or as null. copy
 * keeps id, name, count and position but starts with no items, file or label.
 */
package app.article;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Gallery implements Parcelable {
    public static final Parcelable.Creator<Gallery> CREATOR = new Parcelable.Creator<Gallery>() {
        public Gallery createFromParcel(Parcel in) {
            return new Gallery(in);
        }

        public Gallery[] newArray(int size) {
            return new Gallery[size];
        }
    };
    private final int id;
    private final String name;
    private final ArrayList items = new ArrayList();
    private int count;
    private File file;
    private String label;
    /**
     * A position above 0 marks the gallery as pinned; the file constructor leaves it at 0.
     */
    private int position = 0;

    public Gallery(int id, String name, int count, int position) {
        this.id = id;
        this.name = name;
        this.count = count;
        this.position = position;
    }

    public Gallery(int id, String name, File file, int count) {
        this.id = id;
        this.name = name;
        this.file = file;
        this.count = count;
    }

    private Gallery(Parcel in) {
        this.id = in.readInt();
        this.name = in.readString();
        this.count = in.readInt();
        this.position = in.readInt();
        // Appends into the final items list; the order of reads must match writeToParcel.
        in.readTypedList(this.items, Picture.CREATOR);
        this.label = in.readString();
        String file_path = in.readString();
        // Both a null and an empty path leave file null, matching the null written when there is
        // no file.
        if( !TextUtils.isEmpty(file_path) ) {
            this.file = new File(file_path);
        }
    }

    /**
     * Width and height are stored as 0.
     */
    public void addItem(String thumb, String img, String label) {
        addEntry(new Picture(thumb, img, label, 0, 0));
    }

    public void addSizedItem(String thumb, String img, String label, int width, int height) {
        addEntry(new Picture(thumb, img, label, width, height));
    }

    public void addEntry(Picture item) {
        this.items.add(item);
    }

    /**
     * @noinspection UnusedReturnValue
     */
    public int addItemsFromJson(JSONArray json) throws JSONException {
        // Every element must be an object, or getJSONObject throws JSONException, and the items
        // added before it stay in place. Missing fields become empty strings or 0. Returns how
        // many items were added, or 0 for a null array.
        if( json != null ) {
            int count = 0;
            for( int i = 0; i < json.length(); i++ ) {
                JSONObject item = json.getJSONObject(i);
                addSizedItem(item.optString("thumb"), item.optString("img"), item.optString("text"), item.optInt("w"), item.optInt("h"));
                count++;
            }

            return count;
        }
        return 0;
    }


    public int describeContents() {
        return 0;
    }

    public File getFile() {
        return this.file;
    }

    public int getId() {
        return this.id;
    }

    public String getIdText() {
        return Integer.toString(this.id);
    }

    /**
     * An index outside 0 to size minus 1 gives null instead of throwing.
     */
    public Picture getItem(int index) {
        if( index >= 0 && index < this.items.size() ) {
            return (Picture) this.items.get(index);
        }
        return null;
    }

    /**
     * Returns the live list, so changes to it change the gallery.
     */
    public ArrayList getItems() {
        return this.items;
    }

    public int getItemCount() {
        return this.items.size();
    }

    public int getPosition() {
        return this.position;
    }

    public int getCount() {
        return this.count;
    }

    public String getName() {
        return this.name;
    }

    public boolean isPinned() {
        return this.position > 0;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public Gallery copy() {
        return new Gallery(this.id, this.name, this.count, this.position);
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(this.id);
        out.writeString(this.name);
        out.writeInt(this.count);
        out.writeInt(this.position);
        out.writeTypedList(this.items);
        out.writeString(this.label);
        if( this.file != null ) {
            out.writeString(this.file.getAbsolutePath());
        } else {
            out.writeString(null);
        }
    }

    /**
     * Paginated galleries are shown page by page without ads (PhotoGalleryActivity); no gallery
     * source of the app marks one, so every gallery runs as an endless photo pager.
     */
    public boolean isPaginated() {
        return false;
    }

    /**
     * Paywall text of a gallery behind a paywall (no login prompt is shown then); no gallery
     * source of the app gives one.
     */
    public String getPaywall() {
        return null;
    }
}

/*
 * Banner is an immutable, parcelable value holding a label, a width, a height, an image url and a
 * note. Equality compares all five fields, hashCode combines them through HashUtil, and toString
 * formats them through ToStringHelper. CREATOR and writeToParcel move the fields through a Parcel
 * in one fixed order.
 */
package app.article;

import android.os.Parcel;
import android.os.Parcelable;


import java.util.Objects;

public final class Banner extends RecordBase implements Parcelable {
  private final String label;

  private final int width;

  private final int height;

  private final String imageUrl;

  private final String note;

  public Banner(String label, int width, int height, String imageUrl, String note) {
    this.label = label;
    this.width = width;
    this.height = height;
    this.imageUrl = imageUrl;
    this.note = note;
  }

  private Banner(Parcel source) {
    // Reads label, width, height, imageUrl, note in the same order as writeToParcel; arguments are
    // evaluated left to right.
    this(source.readString(), source.readInt(), source.readInt(), source.readString(), source.readString());
  }

  public String getLabel() {
    return label;
  }

  public int getWidth() {
    return width;
  }

  public String getImageUrl() {
    return imageUrl;
  }

  public int getHeight() {
    return height;
  }

  public String getNote() {
    return note;
  }

  /**
   * instanceof rejects null and every other type. Banner is final, so no subclass can make
   * equality asymmetric. Strings are compared with Objects.equals, so two null labels count as
   * equal.
   */
  private boolean equalsFields(Object obj) {
    boolean fieldsAreEqual = false;
    if (obj instanceof Banner) {
      Banner that = (Banner) obj;
      fieldsAreEqual = width == that.width
        && height == that.height
        && Objects.equals(label, that.label)
        && Objects.equals(imageUrl, that.imageUrl)
        && Objects.equals(note, that.note);
    }
    return fieldsAreEqual;
  }

  /**
   * The order must match the name list passed to buildString in toString, because values and names
   * are paired by index.
   */
  private Object[] fieldValues() {
    return new Object[] {label, width, height, imageUrl, note};
  }

  public int describeContents() {
    return 0;
  }

  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(label);
    dest.writeInt(width);
    dest.writeInt(height);
    dest.writeString(imageUrl);
    dest.writeString(note);
  }

  @Override
  public final boolean equals(Object obj) {
    return equalsFields(obj);
  }

  @Override
  public final int hashCode() {
    // Width acts as the seed and height as the int term, so equal banners always hash equally.
    return HashUtil.hash(width, height, label, imageUrl, note);
  }

  @Override
  public final String toString() {
    // Each ';'-separated name is paired by position with fieldValues. A banner labelled "Top", 300
    // wide and 250 high prints as "Banner[i=Top, x=300, y=250, z=…, A=…]", with the url and note
    // as the last two values.
    return ToStringHelper.buildString(fieldValues(), Banner.class, "i;x;y;z;A");
  }

  public static final Creator<Banner> CREATOR = new Creator<Banner>() {
    @Override
    public Banner createFromParcel(Parcel source) {
      return new Banner(source);
    }

    @Override
    public Banner[] newArray(int size) {
      return new Banner[size];
    }
  };
}

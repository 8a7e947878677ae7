package app.article;

import android.os.Parcel;
import android.os.Parcelable;


import java.util.Objects;

/**
 * Immutable value type; equality, hash and parcel order all cover the same five fields.
 */
public final class Voucher extends RecordBase implements Parcelable {
  private final String label;

  private final int score;

  private final int rank;

  private final String kind;

  private final String note;

  public Voucher(String label, int score, int rank, String kind, String note) {
    this.label = label;
    this.score = score;
    this.rank = rank;
    this.kind = kind;
    this.note = note;
  }

  private Voucher(Parcel source) {
    // Reads label, score, rank, kind, note in the same order as writeToParcel; arguments are
    // evaluated left to right.
    this(source.readString(), source.readInt(), source.readInt(), source.readString(), source.readString());
  }

  public String getLabel() {
    return label;
  }

  public int getScore() {
    return score;
  }

  public String getKind() {
    return kind;
  }

  public int getRank() {
    return rank;
  }

  public String getNote() {
    return note;
  }

  private boolean equalsFields(Object obj) {
    boolean fieldsAreEqual = false;
    if (obj instanceof Voucher) {
      Voucher that = (Voucher) obj;
      // Fields that may be null compare through Objects.equals, so two null labels are equal.
      fieldsAreEqual = score == that.score
        && rank == that.rank
        && Objects.equals(label, that.label)
        && Objects.equals(kind, that.kind)
        && Objects.equals(note, that.note);
    }
    return fieldsAreEqual;
  }

  private Object[] fieldValues() {
    return new Object[] {label, score, rank, kind, note};
  }

  public int describeContents() {
    return 0;
  }

  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(label);
    dest.writeInt(score);
    dest.writeInt(rank);
    dest.writeString(kind);
    dest.writeString(note);
  }

  @Override
  public final boolean equals(Object obj) {
    return equalsFields(obj);
  }

  @Override
  public final int hashCode() {
    // Score acts as the seed and rank as the int term, so equal vouchers always hash equally.
    return HashUtil.hash(score, rank, label, kind, note);
  }

  @Override
  public final String toString() {
    // The labels are printed as given, in fieldValues order; five names for five values.
    return ToStringHelper.buildString(fieldValues(), Voucher.class, "i;x;y;z;A");
  }

  public static final Creator<Voucher> CREATOR = new Creator<Voucher>() {
    @Override
    public Voucher createFromParcel(Parcel source) {
      return new Voucher(source);
    }

    @Override
    public Voucher[] newArray(int size) {
      return new Voucher[size];
    }
  };
}

/*
 * Groups Issue items under one year with an order number and a visibility flag that starts true,
 * and sorts the items on construction. Years compare only by order. The Parcel form writes order,
 * then items, then visible as a byte of 1 or 0.
 */
package app.article;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class IssueYear implements Parcelable, Comparable {
    public static final Parcelable.Creator<IssueYear> CREATOR = new Parcelable.Creator<IssueYear>() {
        public IssueYear createFromParcel(Parcel source) {
            return new IssueYear(source);
        }

        public IssueYear[] newArray(int size) {
            return new IssueYear[size];
        }
    };
    private final int order;
    private List items;
    private boolean visible = true;

    /**
     * Sorts the caller's list in place and keeps that same list, so the Issue items must be
     * mutually comparable; setItems stores its list without sorting.
     */
    public IssueYear(int order, ArrayList items) {
        this.order = order;
        this.items = items;
        Collections.sort(items);
    }

    private IssueYear(Parcel source) {
        this.order = source.readInt();
        this.items = source.createTypedArrayList(Issue.CREATOR);
        // Any byte other than 1 reads as not visible.
        this.visible = source.readByte() == 1;
    }

    public int getOrder() {
        return this.order;
    }

    /**
     * A non-IssueYear argument throws ClassCastException. Only order is compared, so equal orders
     * compare as equal.
     */
    public int compareTo(Object another) {
        return compareByOrder((IssueYear) another);
    }

    public int compareByOrder(IssueYear other) {
        return Integer.compare(this.order, other.getOrder());
    }


    public int describeContents() {
        return 0;
    }

    public List getItems() {
        return this.items;
    }

    public boolean isVisible() {
        return this.visible;
    }

    public void setItems(List items) {
        this.items = items;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.order);
        dest.writeTypedList(this.items);
        dest.writeByte(this.visible ? (byte) 1 : (byte) 0);
    }
}

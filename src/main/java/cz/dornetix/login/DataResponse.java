/*
 * Holds an HTTP status code, an optional message and a response body, with no setters. It can be
 * passed between Android components as a Parcelable.
 */
package cz.dornetix.login;

import android.os.Parcel;
import android.os.Parcelable;

class DataResponse implements Parcelable {
    private int code;
    private String data;
    private String message;

    public static DataResponse create(int code, String message, String data) {
        return new DataResponse(code, message, data);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public DataResponse(int code, String message, String data) {
        this.code = code;
        this.message = message;
        this.data = data;
    }

    /**
     * Reads fields in the same order writeToParcel writes them: code, message, data. If one order
     * changes without the other, the fields get mixed up.
     */
    private DataResponse(Parcel parcel) {
        this.code = parcel.readInt();
        this.message = parcel.readString();
        this.data = parcel.readString();
    }

    public String toString() {
        return "DataResponse [" + this.code + ": " + this.message + "], data: " + this.data;
    }

    public String getData() {
        return this.data;
    }

    /**
     * Write order must match the parcel constructor.
     */
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(this.code);
        parcel.writeString(this.message);
        parcel.writeString(this.data);
    }

    public static final Creator<DataResponse> CREATOR = new Creator<DataResponse>() {
        public DataResponse createFromParcel(Parcel parcel) {
            return new DataResponse(parcel);
        }

        public DataResponse[] newArray(int size) {
            return new DataResponse[size];
        }
    };
}

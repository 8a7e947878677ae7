/*
 * Profile of the signed-in user: subject and email are fixed, while names, locale and picture can
 * be refreshed, and the full name is derived from the names. It is stored as a versioned binary
 * record that is gzipped, Base64-encoded and passed through AppUtils' keyed encoding; deserialize
 * reverses those steps. It can also be built from user-info JSON and passed as a Parcelable. It
 * also carries the latest status that CNCLogin stamps on it.
 */
package cz.dornetix.login;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Objects;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONObject;

public class UserInfo implements Parcelable {

    private final String email;

    private final String subject;

    private String givenName;

    private String familyName;

    private String fullName;

    private String locale;

    private String picture;

    /**
     * Neither serialized nor parceled, so every restored or unparceled copy starts as None.
     */
    private LoginManager.UserStatus state = LoginManager.UserStatus.None;

    private UserInfo(String subject, String email, String givenName,
                     String familyName, String locale, String picture) {
        this.subject = subject;
        this.email = email;
        this.givenName = givenName;
        this.familyName = familyName;
        this.locale = locale;
        this.picture = picture;
        buildFullName();
    }

    /**
     * Given "Anna" and "Smith" the result is "Anna Smith"; given only "Anna" it is "Anna " trimmed
     * to "Anna"; given neither it is null.
     */
    private void buildFullName() {
        String name = "";
        if (!TextUtils.isEmpty(givenName)) {
            name += givenName + " ";
        }
        if (!TextUtils.isEmpty(familyName)) {
            name += familyName;
        }
        fullName = TextUtils.isEmpty(name) ? null : name.trim();
    }

    /**
     * Reads fields in the exact order serialize writes them, reading the version byte and ignoring
     * it. A null input, any decoding error, or an empty subject or email yields null.
     */
    protected static UserInfo deserialize(String encoded) {
        UserInfo ui = null;
        if (encoded != null) {
            try {
                byte[] decodedBytes = Base64.decode(AppUtils.decodeXorBase64(encoded, KeyProvider.getKey()), Base64.DEFAULT);
                DataInputStream in = new DataInputStream(new GZIPInputStream(new ByteArrayInputStream(decodedBytes)));
                in.readUnsignedByte(); // Version
                String subject = in.readUTF();
                String email = in.readUTF();
                String givenName = AppUtils.readNullableString(in);
                String familyName = AppUtils.readNullableString(in);
                String locale = AppUtils.readNullableString(in);
                String picture = AppUtils.readNullableString(in);
                if (!TextUtils.isEmpty(subject) && !TextUtils.isEmpty(email)) {
                    ui = new UserInfo(subject, email, givenName, familyName, locale, picture);
                }
                in.close();
            } catch (Exception e) {
                // Ignore
            }
        }
        return ui;
    }

    /**
     * "sub" and "email" are required, and a missing one makes getString throw and this return
     * null. Locale is never taken from JSON.
     */
    protected static UserInfo fromJson(JSONObject json) {
        try {
            String subject = json.getString("sub");
            String email = json.getString("email");

            String givenName = AppUtils.optString(json, "given_name");
            String familyName = AppUtils.optString(json, "family_name");
            String picture = AppUtils.optString(json, "picture");
            return new UserInfo(subject, email, givenName, familyName, null, picture);
        } catch (Exception e) {
            return null;
        }
    }

    protected void setState(LoginManager.UserStatus state) {
        this.state = state;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @SuppressWarnings("unused")
    public static final Parcelable.Creator<UserInfo> CREATOR = new Parcelable.Creator<UserInfo>() {
        public UserInfo createFromParcel(Parcel in) {
            return new UserInfo(in);
        }

        public UserInfo[] newArray(int size) {
            return new UserInfo[size];
        }
    };

    /**
     * Must read in the same order writeToParcel writes; requireNonNull throws if subject or email
     * is missing.
     */
    protected UserInfo(Parcel in) {
        subject = Objects.requireNonNull(in.readString());
        email = Objects.requireNonNull(in.readString());
        givenName = in.readString();
        familyName = in.readString();
        locale = in.readString();
        picture = in.readString();
        buildFullName();
    }

    /**
     * Writes version 0, subject and email, then the four optional strings. Any failure, such as a
     * string too long for writeUTF, returns null, which saveUser stores as removal.
     */
    protected String serialize() {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(new GZIPOutputStream(out));
            dos.writeByte(0); // Version
            dos.writeUTF(subject);
            dos.writeUTF(email);
            AppUtils.writeNullableString(givenName, dos);
            AppUtils.writeNullableString(familyName, dos);
            AppUtils.writeNullableString(locale, dos);
            AppUtils.writeNullableString(picture, dos);
            dos.flush();
            // Closing finishes the GZIP stream and writes its trailer, which must happen before
            // out.toByteArray is read.
            dos.close();
            return AppUtils.encodeXorBase64(Base64.encodeToString(out.toByteArray(), Base64.DEFAULT), KeyProvider.getKey());
        } catch (Exception e) {
            // Ignore
        }
        return null;
    }

    /**
     * Replaces every optional field from the JSON, clearing absent ones, and always clears locale.
     * Subject and email stay as they were.
     */
    protected void updateFrom(JSONObject json) {
        try {
            givenName = AppUtils.optString(json, "given_name");
            familyName = AppUtils.optString(json, "family_name");
            picture = AppUtils.optString(json, "picture");
            locale = null;
            buildFullName();
        } catch (Exception e) {
            // Ignore
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(subject);
        dest.writeString(email);
        dest.writeString(givenName);
        dest.writeString(familyName);
        dest.writeString(locale);
        dest.writeString(picture);
    }

    public String getPicture() {
        return picture;
    }

    public String getEmail() {
        return email;
    }

    public String getGivenName() {
        return givenName;
    }

    public String getSubject() {
        return subject;
    }

    public String getFamilyName() {
        return familyName;
    }

    public String getFullName() {
        return fullName;
    }

    public String getLocale() {
        return locale;
    }

    @Override
    public String toString() {
        return super.toString();
    }
}

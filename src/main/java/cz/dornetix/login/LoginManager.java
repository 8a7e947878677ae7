package cz.dornetix.login;

import android.app.Activity;
import android.app.Application;

import java.util.Locale;

/**
 * Static entry points over the LoginClient singleton.
 */
public abstract class LoginManager {

    public enum UserStatus {
        None,
        Login,
        Logout,
        Validated,
        UserInfo
    }

    public interface StatusListener
    {
        void onResult(UserInfo userInfo, UserStatus status);
    }

    public static UserInfo getUser() {

        return LoginClient.getInstance().getUserInfo();
    }

    public static String getUserId() {

        UserInfo user = getUser();
        return user == null ? null : user.getId();
    }

    public static String getUserDisplayName() {

        UserInfo user = getUser();
        return user == null ? null : user.getName();
    }

    /**
     * Returns null with no user. A name adds its first letter only if it has at least two
     * characters: "Anna"/"Bell" gives "AB", "A"/"Bell" gives "B", and it may return "".
     */
    public static String getUserInitials() {

        UserInfo user = getUser();
        if (user != null) {

            StringBuilder builder = new StringBuilder();
            String firstName = user.getGivenName();
            String lastName = user.getFamilyName();
            if (firstName != null && firstName.length() > 1) {

                builder.append(firstName.charAt(0));
            }
            if (lastName != null && lastName.length() > 1) {

                builder.append(lastName.charAt(0));
            }
            return builder.toString().toUpperCase(Locale.ROOT);
        }
        return null;
    }

    public static String getUserPicture() {

        UserInfo user = getUser();
        return user == null ? null : user.getPicture();
    }

    public static void init(Application application, boolean promptLogin) {

        LoginClient.init(application, null, promptLogin);
    }

    /**
     * Logged in means LoginClient currently holds user info.
     */
    public static boolean isLoggedIn() {

        return LoginClient.getInstance().getUserInfo() != null;
    }

    public static void startLogin(Activity activity) {

        LoginClient.login(activity);
    }

    public static void startLogout(Activity activity) {

        LoginClient.logout(activity);
    }

    public static void registerCallback(StatusListener listener) {

        LoginClient.getInstance().setListener(listener);
    }
}

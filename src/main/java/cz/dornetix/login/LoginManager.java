/*
 * Each accessor reads the user that CNCLogin currently holds and returns null when there is none.
 * The remaining methods pass configuration, login, logout and the status listener straight on to
 * CNCLogin.
 */
package cz.dornetix.login;

import android.app.Activity;
import android.app.Application;

import java.util.Locale;

/**
 * Static entry points over the CNCLogin singleton.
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
        void onStatusChanged(UserInfo userInfo, UserStatus status);
    }

    public static UserInfo getUser() {

        return CNCLogin.getInstance().getUserInfo();
    }

    public static String getUserId() {

        UserInfo user = getUser();
        return user == null ? null : user.getSubject();
    }

    public static String getUserDisplayName() {

        UserInfo user = getUser();
        return user == null ? null : user.getFullName();
    }

    /**
     * Builds up to two initials and skips any name shorter than two characters. Given name "ab"
     * and family name "cd" give "AC", while "a" and "cd" give "C". A user with neither name
     * qualifying gets an empty string; null means there is no user at all.
     */
    public static String getPrefix() {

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

    public static String getEmail() {

        UserInfo user = getUser();
        return user == null ? null : user.getEmail();
    }

    public static String getUserPicture() {

        UserInfo user = getUser();
        return user == null ? null : user.getPicture();
    }

    public static void configure(Application application, boolean enableDebugLog) {

        CNCLogin.init(application, null, enableDebugLog);
    }

    /**
     * Logged in means CNCLogin currently holds user info.
     */
    public static boolean isLoggedIn() {

        return CNCLogin.getInstance().getUserInfo() != null;
    }

    public static void startLogin(Activity activity) {

        CNCLogin.login(activity);
    }

    public static void startLogout(Activity activity) {

        CNCLogin.logout(activity);
    }

    public static void attach(StatusListener listener) {

        CNCLogin.getInstance().setListener(listener);
    }
}

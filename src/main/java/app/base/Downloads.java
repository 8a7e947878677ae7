package app.base;

import android.content.Context;

import app.cnc.ApiResponse;
import cz.dornetix.reflex.R;

/**
 * Base of DataManager: the texts for the status codes every request shares (-2 request failed,
 * -3 no network, -4 unreadable data, anything else the server's answer code).
 */
public abstract class Downloads {

    protected Downloads(Context context) {
    }

    public static String getErrorMessage(int status, Context context) {
        switch (status) {
            case ApiResponse.HTTP_CALL_FAILED:
                return context.getString(R.string.data_error_request);
            case -3:
                return context.getString(R.string.data_error_offline);
            case -4:
                return context.getString(R.string.error_invalid_data);
            default:
                return context.getString(R.string.data_error_server, status);
        }
    }
}

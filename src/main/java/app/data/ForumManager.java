/*
 * Sends forum actions (posting, editing and rating comments) and loads whole threads through
 * authenticated JSON requests, turning each reply into a status code. The write actions go through
 * sendRequest, which reads the JSON "status" and "description" fields; loadThread applies the same
 * checks but fills the Discussion on success.
 */
package app.data;

import android.content.Context;

import app.article.Discussion;

import app.cnc.ApiResponse;
import app.cnc.CncUtils;
import app.cnc.ApiRequest;

import java.net.URLEncoder;

import org.json.JSONObject;

public class ForumManager {

    private final Context context;

    public ForumManager(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Returns 0 when status is "success"; -106 or -107 for the two known descriptions, matched
     * ignoring case; -100 for any other description; -102 for a missing body; -4 on exception; and
     * the transport status when the request itself failed.
     */
    private int sendRequest(String path) {
        final ApiResponse result = ApiRequest.request(path)
                .withHeaders(CncUtils.getAuthHeaders(context))
                .fetchJsonObject();

        if (result.isSuccess()) {
            try {
                final JSONObject json = result.getJsonObject();
                if (json != null) {
                    if (json.optString("status").equals("success")) {
                        return 0;
                    }
                    final String message = json.optString("description");
                    if (message.equalsIgnoreCase("Message too short.")) {
                        return -106;
                    } else if (message.equalsIgnoreCase("Message is already reported.")) {
                        return -107;
                    }
                    return -100;
                }
                return -102;
            } catch (Exception e) {
                return -4;
            }
        }
        return result.getStatusCode();
    }

    /**
     * The content is URL-encoded as UTF-8 and sent with a fixed subject; a reply above 0 makes the
     * post an answer to that comment. Encoding or other exceptions give -2.
     */
    public int addComment(int thread, int reply, String content) {
        try {
            String path = "https://www.magazine.example/app_export/forum/addcomment/1/" + thread +
                    "?subject=Re:---&text=" + URLEncoder.encode(content, "utf-8");
            if (reply > 0)
                path += "&parentID=" + reply;

            return sendRequest(path);
        } catch (Exception e) {
            return -2;
        }
    }

    public int editComment(int thread, int comment, String content) {
        try {
            String path = "https://www.magazine.example/app_export/forum/editcomment/1/" + thread +
                    "?idMessage=" + comment +
                    "&subject=Re:---&text=" + URLEncoder.encode(content, "utf-8");

            return sendRequest(path);
        } catch (Exception e) {
            return -2;
        }
    }

    /**
     * Every part of this path is an int, so nothing needs encoding.
     */
    public int rateComment(int thread, int comment, int rate) {
        return sendRequest("https://www.magazine.example/app_export/forum/setrating/1/" + thread +
                "?idMessage=" + comment + "&vote=" + rate);
    }

    /**
     * Returns status 0 after discussion.loadFromJson has run, otherwise the same failure codes as
     * sendRequest, wrapped in an ApiResponse.
     */
    public ApiResponse loadThread(Discussion discussion) {
        final ApiResponse result = ApiRequest.request("https://www.magazine.example/app_export/forum/showthread/1/" + discussion.getId())
                .withHeaders(CncUtils.getAuthHeaders(context))
                .fetchJsonObject();

        if (result.isSuccess()) {
            try {
                final JSONObject json = result.getJsonObject();
                if (json != null) {
                    if (json.optString("status").equals("success")) {
                        discussion.loadFromJson(json);
                        return ApiResponse.ofStatus(0);
                    }
                    return ApiResponse.ofStatus(-100);
                }
                return ApiResponse.ofStatus(-102);
            } catch (Exception e) {
                return ApiResponse.ofStatus(-4);
            }
        }
        return result;
    }
}

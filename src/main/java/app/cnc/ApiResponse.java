/*
 * Holds the outcome of an HTTP call as a status code, an optional message and an untyped payload.
 * The factory methods fill whichever parts a caller has, and each typed getter returns the payload
 * only when it is of that class.
 */
package app.cnc;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Generic response class for API operations.
 * Contains a status code, an optional message and an optional payload.
 */
public class ApiResponse {

    /**
     * Negative, so it cannot collide with a real HTTP status; isSuccess treats it as a failure.
     */
    public static final int HTTP_CALL_FAILED = -2;
    private int statusCode;
    private String message;
    private Object payload;

    public ApiResponse(int statusCode, String message, Object payload) {
        this.statusCode = statusCode;
        this.message = message;
        this.payload = payload;
    }

    public static ApiResponse ofStatus(int status) {
        return new ApiResponse(status, null, null);
    }

    public static ApiResponse ofMessage(int status, String message) {
        return new ApiResponse(status, message, null);
    }

    public static ApiResponse ofData(int status, String message, Object data) {
        return new ApiResponse(status, message, data);
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    public byte[] getBytes() {
        // Returns null both when there is no payload and when it has another type, so callers
        // cannot tell these cases apart.
        return payload != null && payload instanceof byte[] ? (byte[]) payload : null;
    }

    public JSONArray getJsonArray() {
        return payload != null && payload instanceof JSONArray ? (JSONArray) payload : null;
    }

    public JSONObject getJsonObject() {
        return payload != null && payload instanceof JSONObject ? (JSONObject) payload : null;
    }

    public String getMessage() {
        return this.message;
    }

    public int getStatusCode() {
        return this.statusCode;
    }

    public String getStringData() {
        return payload != null && payload instanceof String ? (String) payload : null;
    }

    public boolean isSuccess() {
        // Status 0 also counts as success: 204 and 0 pass, while 300 and -2 fail.
        return (this.statusCode >= 200 && this.statusCode < 300) || this.statusCode == 0;
    }

    @Override
    public String toString() {
        // Successful responses print without their status code and message.
        if (isSuccess()) {
            return "DataResponse [SUCCESS], data: " + payload;
        }
        return "DataResponse [" + statusCode + ": " + message + "], data: " + payload;
    }
}

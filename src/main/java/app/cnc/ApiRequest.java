/*
 * Performs one-shot HTTP GETs and local file reads, and wraps each outcome in an ApiResponse
 * holding a status code, an optional message and a payload. Callers start from request(url) or
 * localFile(file), may add headers, then call one fetch, download or read method. That builder
 * passes itself to a private static worker here, which sends the call through the shared
 * HttpClientProvider client. init must run first, because every network worker checks appContext
 * and throws without it. Status 0 means success, a positive value is the HTTP code of a failed
 * reply, and -2, -3 and -4 come from an exception, a failed network check and a JSON parse failure
 * of a fetched body.
 */
package app.cnc;

import android.app.Application;
import android.content.Context;

import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ApiRequest {

    /**
     * Set by init. It is only tested for presence and passed to the network check, and being
     * static, one init serves every request.
     */
    private static Context appContext;


    static ApiResponse fetchBytes(Request request) {
        return requestBytes(request);
    }

    static ApiResponse downloadFile(Request request) {
        return writeResponseToFile(request);
    }

    static ApiResponse readFile(LocalFileRequest request) {
        return loadLocalFile(request);
    }

    static ApiResponse fetchJsonArray(Request request) {
        return requestJsonArray(request);
    }

    static ApiResponse fetchJsonObject( Request request) {
        return requestJsonObject(request);
    }

    static ApiResponse fetchString(Request request) {
        return requestString(request);
    }

    /**
     * Each worker calls this before its try block, so a missing init reaches the caller as an
     * exception rather than as a status code.
     */
    protected static void checkInitialized() {
        if (!isInitialized()) {
            throw new NullPointerException("ApiRequest not initialized, make sure to call ApiRequest.init first!");
        }
    }

    public static Request request(String url) {
        return new Request(url);
    }

    /**
     * Reads the whole body into memory and closes the response before returning. On an HTTP error
     * the payload is the URL string, not bytes, so callers must check the status before casting
     * the data.
     */
    private static ApiResponse requestBytes(Request request) {
        checkInitialized();
        // When the check fails, no request is built and status -3 comes back with no payload.
        if (!FragmentVisibility.isNetworkAvailable(appContext)) {
            return ApiResponse.ofStatus(-3);
        }
        try {
            final long start = System.currentTimeMillis();
            // buildRequest merges the provider's global headers with these, drops entries with a
            // null key or value, and builds a GET because there is no body. The shared client
            // applies the content.server host rewrite and the 10 s connect and 30 s read timeouts.
            final okhttp3.Request okReq = HttpClientProvider.getInstance().buildRequest(Request.getUrl(request), Request.getHeaders(request));
            final Response response = HttpClientProvider.getInstance().execute(okReq);
            final ResponseBody body = response.body();
            if (response.isSuccessful() && body != null) {
                final byte[] bytes = body.bytes();
                response.close();
                return ApiResponse.ofData(0, null, bytes);
            } else {
                response.close();
                // The status code can still be read after close. For example, a 404 reply returns
                // status 404 with the URL as data.
                return ApiResponse.ofData(response.code(), null, Request.getUrl(request));
            }
        } catch (Exception e) {
            // Any exception, including a timeout or an I/O failure inside execute, becomes -2 with
            // the exception's message.
            return ApiResponse.ofData(-2, e.getLocalizedMessage(), Request.getUrl(request));
        }
    }

    /**
     * Streams the body to the request's file in chunks, so large downloads are never held in
     * memory whole. On success it returns 0 with no payload.
     */
    private static ApiResponse writeResponseToFile(Request request) {
        checkInitialized();
        if (!FragmentVisibility.isNetworkAvailable(appContext)) {
            return ApiResponse.ofStatus(-3);
        }
        try {
            final long start = System.currentTimeMillis();
            final okhttp3.Request okReq = HttpClientProvider.getInstance().buildRequest(Request.getUrl(request), Request.getHeaders(request));
            final Response response = HttpClientProvider.getInstance().execute(okReq);
            final ResponseBody body = response.body();
            if (response.isSuccessful() && body != null) {
                InputStream inputStream = body.byteStream();
                OutputStream outputStream;
                // With the gzip flag set, the plain HTTP body is compressed as it is written. The
                // file on disk is then gzip data, which localFile can read back because it always
                // opens files as gzipped.
                if (Request.isGzip(request)) {
                    outputStream = new GZIPOutputStream(Files.newOutputStream(Request.getFile(request).toPath()));
                } else {
                    outputStream = Files.newOutputStream(Request.getFile(request).toPath());
                }
                byte[] buffer = new byte[65536]; // 64KB 缓冲区
                int bytesRead;
                // A failed read or write closes both streams and deletes the partial file.
                try (response; outputStream) {
                    while ((bytesRead = inputStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, bytesRead); // 将缓冲区数据直接写入 OutputStream
                    }
                    outputStream.flush();
                } catch (Exception e) {
                    Request.getFile(request).delete();
                    // Rethrowing lets the outer catch turn the failure into -2 with the URL.
                    throw e;
                }

                return ApiResponse.ofStatus(0);
            } else {
                response.close();
                return ApiResponse.ofData(response.code(), null, Request.getUrl(request));
            }
        } catch (Exception e) {
            return ApiResponse.ofData(-2, e.getLocalizedMessage(), Request.getUrl(request));
        }
    }

    /**
     * Neither calls checkInitialized nor checks the network, so it works before init. Any failure,
     * such as a bad gzip header or invalid JSON, yields -2 through ofMessage, with no URL
     * attached.
     */
    private static ApiResponse loadLocalFile(LocalFileRequest request) {
        try {
            final long start = System.currentTimeMillis();
            final InputStream inputStream;
            if (LocalFileRequest.isGzipped(request)) {
                inputStream = new GZIPInputStream(Files.newInputStream(LocalFileRequest.getFile(request).toPath()));
            } else {
                inputStream = Files.newInputStream(LocalFileRequest.getFile(request).toPath());
            }
            final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[65536]; // 64KB 缓冲区
            int bytesRead;
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead); // 将缓冲区数据直接写入 OutputStream
            }
            outputStream.flush();
            // Closing a ByteArrayOutputStream leaves its buffer intact, so toByteArray still
            // returns the full content afterwards.
            outputStream.close();
            inputStream.close();
            final byte[] bytes = outputStream.toByteArray();
            // The format flags are checked in a fixed order: string, then JSON object, then JSON
            // array. If none is set the raw bytes are returned. readAsJsonArray clears the object
            // flag, so each read on the same request gets its own format.
            if (LocalFileRequest.isString(request)) {
                // Bytes that are not valid UTF-8 are replaced rather than raising an error.
                return ApiResponse.ofData(0, null, new String(bytes, StandardCharsets.UTF_8));
            } else if (LocalFileRequest.isJsonObject(request)) {
                final String body = new String(bytes, StandardCharsets.UTF_8);
                return ApiResponse.ofData(0, null, new JSONObject(body));
            } else if (LocalFileRequest.isJsonArray(request)) {
                final String body = new String(bytes, StandardCharsets.UTF_8);
                return ApiResponse.ofData(0, null, new JSONArray(body));
            } else {
                return ApiResponse.ofData(0, null, bytes);
            }
        } catch (Exception e) {
            return ApiResponse.ofMessage(-2, e.getLocalizedMessage());
        }
    }

    /**
     * Same flow as requestBytes, but the body is read as a string and parsed as a JSON array. A
     * body like {"a":1} fails here and returns -4.
     */
    private static ApiResponse requestJsonArray(Request request) {
        checkInitialized();
        if (!FragmentVisibility.isNetworkAvailable(appContext)) {
            return ApiResponse.ofStatus(-3);
        }
        try {
            final long start = System.currentTimeMillis();
            final okhttp3.Request okReq = HttpClientProvider.getInstance().buildRequest(Request.getUrl(request), Request.getHeaders(request));
            final Response response = HttpClientProvider.getInstance().execute(okReq);
            final ResponseBody body = response.body();
            if (response.isSuccessful() && body != null) {
                final String bodyStr = body.string();
                response.close();

                return ApiResponse.ofData(0, null, new JSONArray(bodyStr));
            } else {
                response.close();
                return ApiResponse.ofData(response.code(), null, Request.getUrl(request));
            }
        } catch (JSONException e) {
            return ApiResponse.ofData(-4, e.getLocalizedMessage(), Request.getUrl(request));
        } catch (Exception e) {
            return ApiResponse.ofData(-2, e.getLocalizedMessage(), Request.getUrl(request));
        }
    }

    /**
     * Same as requestJsonArray but parses a JSONObject, so a body of [] yields -4.
     */
    private static ApiResponse requestJsonObject(Request request) {
        checkInitialized();
        if (!FragmentVisibility.isNetworkAvailable(appContext)) {
            return ApiResponse.ofStatus(-3);
        }
        try {
            final long start = System.currentTimeMillis();
            final okhttp3.Request okReq = HttpClientProvider.getInstance().buildRequest(Request.getUrl(request), Request.getHeaders(request));
            final Response response = HttpClientProvider.getInstance().execute(okReq);
            final ResponseBody body = response.body();
            if (response.isSuccessful() && body != null) {
                final String bodyStr = body.string();
                response.close();

                return ApiResponse.ofData(0, null, new JSONObject(bodyStr));
            } else {
                response.close();
                return ApiResponse.ofData(response.code(), null, Request.getUrl(request));
            }
        } catch (JSONException e) {
            return ApiResponse.ofData(-4, e.getLocalizedMessage(), Request.getUrl(request));
        } catch (Exception e) {
            return ApiResponse.ofData(-2, e.getLocalizedMessage(), Request.getUrl(request));
        }
    }

    /**
     * There is no parse step, so only an HTTP code, 0, -3 or -2 can come back.
     */
    private static ApiResponse requestString(Request request) {
        checkInitialized();
        if (!FragmentVisibility.isNetworkAvailable(appContext)) {
            return ApiResponse.ofStatus(-3);
        }
        try {
            final long start = System.currentTimeMillis();
            final okhttp3.Request okReq = HttpClientProvider.getInstance().buildRequest(Request.getUrl(request), Request.getHeaders(request));
            final Response response = HttpClientProvider.getInstance().execute(okReq);
            final ResponseBody body = response.body();
            if (response.isSuccessful() && body != null) {
                final String bodyStr = body.string();
                response.close();

                return ApiResponse.ofData(0, null, bodyStr);
            } else {
                response.close();
                return ApiResponse.ofData(response.code(), null, Request.getUrl(request));
            }
        } catch (Exception e) {
            return ApiResponse.ofData(-2, e.getLocalizedMessage(), Request.getUrl(request));
        }
    }

    /**
     * Keeps the application context, not the Application itself. Calling it again replaces the
     * stored context.
     */
    public static void init(Application application) {
        appContext = application.getApplicationContext();
    }

    protected static boolean isInitialized() {
        return appContext != null;
    }

    /**
     * A single-use builder for one URL. Headers are optional and stay null until withHeaders is
     * called.
     */
    public static class Request {

        private File file;
        /**
         * A raw Map handed unchecked to buildRequest's Map<String, String>. A non-String key or
         * value fails with ClassCastException while headers are merged, inside the worker's try,
         * and is reported as -2.
         */
        private Map headers;
        private boolean gzip = false;
        private final String url;

        /**
         * The URL is not validated here. A malformed one only surfaces when a fetch builds the
         * OkHttp request, and it comes back as status -2.
         */
        public Request(String url) {
            this.url = url;
        }

        static File getFile(Request request) {
            return request.file;
        }

        static Map getHeaders(Request request) {
            return request.headers;
        }

        static String getUrl(Request request){
            return request.url;
        }

        static boolean isGzip(Request request) {
            return request.gzip;
        }

        public ApiResponse fetchBytes() {
            return ApiRequest.fetchBytes(this);
        }

        public ApiResponse fetchJsonArray() {
            return ApiRequest.fetchJsonArray(this);
        }

        public ApiResponse fetchJsonObject() {
            return ApiRequest.fetchJsonObject(this);
        }

        public ApiResponse fetchString() {
            return ApiRequest.fetchString(this);
        }

        /**
         * Only the file is set, and gzip keeps its earlier value. After downloadGzipFile, a later
         * downloadFile on the same object still compresses.
         */
        public ApiResponse downloadFile(File file) {
            this.file = file;
            return ApiRequest.downloadFile(this);
        }

        public ApiResponse downloadGzipFile(File file) {
            this.file = file;
            this.gzip = true;
            return ApiRequest.downloadFile(this);
        }

        /**
         * Returns this so calls can be chained, e.g. request(url).withHeaders(map).fetchString().
         */
        public Request withHeaders(Map headers) {
            this.headers = headers;
            return this;
        }

    }


    /**
     * Always marks the file as gzipped, so it must hold gzip data such as a file written by
     * downloadGzipFile. A plain file fails with -2.
     */
    public static LocalFileRequest localFile(File file) {
        return new LocalFileRequest(file, true);
    }

    public static class LocalFileRequest {

        private final File file;
        private final boolean gzipped;
        private boolean asString = false;
        private boolean asJsonObject = false;
        private boolean asJsonArray = false;

        public LocalFileRequest(File file, boolean gzipped) {
            this.file = file;
            this.gzipped = gzipped;
        }

        static File getFile(LocalFileRequest request) {
            return request.file;
        }

        static boolean isJsonArray(LocalFileRequest request) {
            return request.asJsonArray;
        }

        static boolean isJsonObject(LocalFileRequest request) {
            return request.asJsonObject;
        }

        static boolean isString(LocalFileRequest request) {
            return request.asString;
        }

        static boolean isGzipped(LocalFileRequest request) {
            return request.gzipped;
        }

        /**
         * readFile tests the object flag before the array flag. Without clearing it, a request
         * already read as an object would be parsed as an object again.
         */
        public ApiResponse readAsJsonArray() {
            this.asJsonObject = false;
            this.asJsonArray = true;
            return ApiRequest.readFile(this);
        }

        /**
         * The array flag is left as it is, but the object flag is tested first, so the result is
         * still a JSONObject.
         */
        public ApiResponse readAsJsonObject() {
            this.asJsonObject = true;
            return ApiRequest.readFile(this);
        }

    }
}

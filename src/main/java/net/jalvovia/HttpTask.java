/*
 * Runs one HTTP request synchronously through HttpURLConnection. A subclass fills the protected
 * fields, then send checks the network, builds an HttpResult that prepareResult may adjust, and
 * writes a body for POST. It then hands the open connection to readResponse and always
 * disconnects. IO failures become an error result rather than an exception. cancel may run on
 * another thread: it sets a volatile flag that suppresses the callback and disconnects the
 * connection that send stored, so a blocked connect, write or read fails.
 */
package net.jalvovia;

import android.content.Context;

import ads.library.util.CommonUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * One HTTP request. Subclasses set the fields and read the response.
 */
public abstract class HttpTask {
    public enum HttpMethod {
        GET, POST
    }

    public interface Callback {
        void onResult(HttpResult result);
    }

    protected Context context;
    protected Callback callback;
    protected String url;
    /**
     * Must be set before send, which calls method.name() outside the caught exceptions.
     */
    protected HttpMethod method;
    /**
     * Only one payload is sent, in the order jsonBody, formBody, body; the other two are ignored.
     */
    protected String body;
    protected String formBody;
    protected JSONObject jsonBody;
    /**
     * Milliseconds passed straight to HttpURLConnection, where 0, the field default, means wait
     * without limit.
     */
    protected int connectTimeout;
    protected int readTimeout;

    /**
     * Set by send as soon as the connection opens, so that cancel on another thread can disconnect
     * it mid-request.
     */
    private volatile HttpURLConnection connection;
    private volatile boolean cancelled;

    protected HttpTask(Context context) {
        this.context = context;
    }

    /**
     * Must fill result, including result.success, because send reads success right after this
     * returns to set the reason.
     */
    public abstract void readResponse(HttpURLConnection conn, HttpResult result, String url) throws IOException;

    /**
     * Called before the connection opens, so it sees the result with only the URL given to its
     * constructor.
     */
    public abstract void prepareResult(HttpResult result);

    /**
     * Runs the request on the calling thread and gives the result to the callback, unless the task
     * was cancelled. Returns false only when the request could not be made, with no network; a URL
     * that cannot be opened gives an error result.
     */
    public static boolean send(HttpTask task) {
        if (!CommonUtils.isNetworkAvailable(task.context)) {
            return false;
        }
        HttpResult result = new HttpResult(task.url);
        task.prepareResult(result);
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(task.url).openConnection();
            // Stored before any blocking call, so that cancel can also interrupt the connect and
            // the write.
            task.connection = conn;
            conn.setConnectTimeout(task.connectTimeout);
            conn.setReadTimeout(task.readTimeout);
            conn.setRequestMethod(task.method.name());
            // For example, with jsonBody {"a":1} and body "x", {"a":1} is sent as
            // application/json.
            String payload = task.jsonBody != null ? task.jsonBody.toString() : task.formBody != null ? task.formBody : task.body;
            // GET never sends a body, even when a payload is set.
            if (task.method == HttpMethod.POST && payload != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", task.jsonBody != null ? "application/json; charset=UTF-8"
                        : task.formBody != null ? "application/x-www-form-urlencoded" : "text/plain; charset=UTF-8");
                OutputStream os = conn.getOutputStream();
                try {
                    os.write(payload.getBytes(StandardCharsets.UTF_8));
                } finally {
                    CommonUtils.close(os);
                }
            }
            task.readResponse(conn, result, task.url);
            // A server answer with a non-success status gets, for example, "status 404" as its
            // reason; error is not set here, so callers can tell an answer from a failed request.
            if (!result.success) {
                result.reason = "status " + result.statusCode;
            }
        } catch (IOException | ClassCastException e) {
            result.error = true;
            result.reason = e.toString();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        // A cancelled task still runs to the end and still returns true; only the callback is
        // skipped.
        if (!task.cancelled && task.callback != null) {
            task.callback.onResult(result);
        }
        return true;
    }

    public void cancel() {
        cancelled = true;
        // Read once into a local, so the null check and the disconnect use the same connection
        // even if send replaces it meanwhile.
        HttpURLConnection conn = connection;
        if (conn != null) {
            conn.disconnect();
        }
    }
}

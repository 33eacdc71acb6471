package net.jalvovia;

/**
 * The outcome of one HttpTask: what the request filled in, or why it failed.
 */
public class HttpResult {
    String url;
    int statusCode;
    boolean success;
    boolean error;
    String reason;
    String body;
    String filePath;

    HttpResult(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public boolean isSuccess() {
        return success;
    }

    public boolean hasError() {
        return error;
    }

    public String getReason() {
        return reason;
    }

    public String getBody() {
        return body;
    }
}

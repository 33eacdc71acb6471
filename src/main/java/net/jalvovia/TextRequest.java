/*
 * Reads a response as text for HttpTask, with constructors for a request without a body, with a
 * raw string body and with a JSON body. readResponse collects the whole body into result.body, and
 * execute passes the request to send.
 */
package net.jalvovia;

import android.content.Context;

import ads.library.util.CommonUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;

import org.json.JSONObject;

/**
 * 텍스트를 다루는 요청
 */
public class TextRequest extends HttpTask {

    /**
     * get 요청
     */
    public TextRequest(Context context, Callback callback, String url, HttpMethod method, int connectTimeout, int readTimeout) {
        super(context);

        this.callback = callback;
        this.url = url;
        this.method = method;
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
    }

    /**
     * 문자열 파라미터 POST 요청
     */
    public TextRequest(Context context, Callback callback, String url, HttpMethod method, String body, int connectTimeout, int readTimeout) {
        super(context);

        this.callback = callback;
        this.url = url;
        this.method = method;

        this.body = body;
        // Only one of body, formBody and jsonBody is set; the other two are cleared.
        this.formBody = null;
        this.jsonBody = null;
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
    }

    /**
     * json 요청
     */
    public TextRequest(Context context, Callback callback, String url, HttpMethod method, JSONObject jsonBody) {
        super(context);
        this.callback = callback;
        this.url = url;
        this.method = method;

        this.formBody = null;
        this.body = null;
        this.jsonBody = jsonBody;

        // JSON requests get fixed 60,000 ms timeouts instead of values from the caller.
        this.connectTimeout = 60000;
        this.readTimeout = 60000;
    }

    @Override
    public void readResponse(HttpURLConnection conn, HttpResult result, String url) throws IOException {
        BufferedReader reader = null;
        try {
            // The body is decoded as UTF-8 whatever charset the server declares; for error
            // statuses getInputStream throws an IOException, which reaches the caller.
            reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
            StringBuilder builder = new StringBuilder();
            String line;
            // readLine strips line breaks and they are not added back, so "a\nb" becomes "ab".
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
            result.body = builder.toString();
            result.statusCode = conn.getResponseCode();

            // Only status 200 counts as success; other 2xx codes such as 204 leave success unset.
            if (result.statusCode == HttpURLConnection.HTTP_OK) {
                result.success = true;
            }
        } finally {
            CommonUtils.close(reader);
        }
    }

    @Override
    public void prepareResult(HttpResult result) {

    }

    public boolean execute() {
        return send(this);
    }

}

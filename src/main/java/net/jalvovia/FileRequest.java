/*
 * Downloads a response body into a file for HttpTask. The stream is written to filePath plus
 * ".tmp" and renamed to filePath once it ends, so the final name is written only by that rename.
 * execute hands the request to send, and prepareResult copies the path into the result.
 */
package net.jalvovia;

import android.content.Context;

import ads.library.util.CommonUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * 파일을 다루는 요청
 */
public class FileRequest extends HttpTask {
    private String filePath;

    public FileRequest(final Context context, final Callback callback, String url, String filePath) {
        super(context);
        this.method = HttpMethod.GET;
        this.callback = callback;
        this.url = url;
        this.filePath = filePath;
        // Connect and read timeouts are 3,600,000 ms, one hour each.
        this.connectTimeout = 3600000;
        this.readTimeout = 3600000;
    }

    @Override
    public void readResponse(HttpURLConnection conn, HttpResult result, String url) throws IOException {
        FileOutputStream fos = null;
        InputStream is = null;
        try {
            is = conn.getInputStream();
            if (is != null) {
                File tmp = new File(this.filePath + ".tmp");
                fos = new FileOutputStream(tmp);
                while (true) {
                    byte[] buffer = new byte[1024];
                    int bytesRead = is.read(buffer);
                    // read returns -1 at the end of the stream.
                    if (bytesRead <= 0) {
                        break;
                    }
                    fos.write(buffer, 0, bytesRead);
                }
                fos.flush();
                // The status code and success are set only if the rename succeeds; a failed rename
                // leaves the data in the .tmp file.
                boolean fileRenamed = tmp.renameTo(new File(this.filePath));
                if (fileRenamed) {
                    result.statusCode = conn.getResponseCode();
                    if (result.statusCode == HttpURLConnection.HTTP_OK) {
                        result.success = true;
                    }
                }
            }
        } finally {
            CommonUtils.close(fos);
            CommonUtils.close(is);
        }
    }

    @Override
    public void prepareResult(HttpResult result) {
        result.filePath = filePath;
    }

    public boolean execute() {
        return send(this);
    }

}

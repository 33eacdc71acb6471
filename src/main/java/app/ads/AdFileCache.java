/*
 * Singleton that maps a placement id and a movie URL to a file in the "ads" folder of the app's
 * cache directory. isCached only checks that the file exists; download fetches it with a
 * FileRequest when it is missing.
 */
package app.ads;

import app.ads.error.AdError;

import net.jalvovia.FileRequest;
import net.jalvovia.HttpResult;
import net.jalvovia.HttpTask;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Keeps each placement's movie in the app's cache directory.
 */
public class AdFileCache {
    private static final AdFileCache instance = new AdFileCache();

    private AdFileCache() { }

    public static AdFileCache getInstance() {
        return instance;
    }

    public boolean isCached(String url, String placementId) {
        return getFile(url, placementId).exists();
    }

    /**
     * Returns the cached file, fetching it first on the calling thread when it is missing.
     */
    public File download(String url, String placementId) throws AdError {
        File file = getFile(url, placementId);
        if (file.exists()) {
            return file;
        }
        file.getParentFile().mkdirs();
        // A one-element array lets the callback hand back the result. Success is judged by whether
        // the file exists once execute returns; the result only supplies the failure reason.
        final HttpResult[] result = new HttpResult[1];
        FileRequest request = new FileRequest(AdManager.getContext(), new HttpTask.Callback() {
            @Override
            public void onResult(HttpResult r) {
                result[0] = r;
            }
        }, url, file.getPath());
        request.execute();
        if (!file.exists()) {
            String reason = result[0] == null ? "request could not be made" : result[0].getReason();
            throw new AdError(AdError.FILE_NOT_CACHED, "movie download failed: " + reason);
        }
        return file;
    }

    private File getFile(String url, String placementId) {
        // A name-based UUID of the placement id and URL joined by a newline: the same pair always
        // gives the same name, and two placements sharing a URL get separate files.
        String name = UUID.nameUUIDFromBytes((placementId + "\n" + url).getBytes(StandardCharsets.UTF_8)).toString();
        return new File(new File(AdManager.getContext().getCacheDir(), "ads"), name);
    }
}

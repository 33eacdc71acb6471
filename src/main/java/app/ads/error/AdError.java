package app.ads.error;

/**
 * Why an ad could not be loaded or played: a code and a message.
 */
public class AdError extends Exception {
    public static final int DEFAULT_ERROR = 1;
    public static final int FILE_NOT_CACHED = 2;
    public static final int USER_CLOSED = 3;

    private final int code;

    public AdError(int code) {
        this(code, code == FILE_NOT_CACHED ? "movie file is not cached"
                : code == USER_CLOSED ? "closed by the user" : "ad error");
    }

    public AdError(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}

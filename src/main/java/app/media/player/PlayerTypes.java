/*
 * Click and failure kinds: FILE_ERROR for a setup failure, MEDIA_ERROR during playback.
 */
package app.media.player;

public class PlayerTypes {

    public enum ClickEvent {
        CLICKABLE_EVENT
    }

    public enum PlayerErrorType {
        FILE_ERROR,
        MEDIA_ERROR
    }
}

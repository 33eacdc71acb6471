/*
 * Events MoviePlayerView reports: playback steps, each tick's total and position in ms, failures
 * with kind and message, clicks, and closing.
 */
package app.media.player;

public interface MoviePlayerListener {

    void onStart();

    void onResume();

    void onReplay();

    void onPause();

    void onPrepared();

    void onSkip();

    void onSoundChange(boolean muted);

    void onChangedPlayTime(int total, int pos);

    void onFailure(PlayerTypes.PlayerErrorType errorType, String errorMessage);

    void onFinish(boolean error);

    void onClicked(PlayerTypes.ClickEvent event);

    void onClose(boolean clicked);
}

/*
 * Plays one movie file in a SurfaceView with MediaPlayer, overlays Skip, Mute, Close and Replay
 * buttons, and reports each change to one MoviePlayerListener. Preparation starts asynchronously
 * in the constructor, and play() may come earlier because the request is remembered and carried
 * out in onMediaPrepared. While playing, a main-thread tick reports position and decides whether
 * Skip shows; completion, skip, error, pause and release stop it. After the end or a skip, Close
 * and Replay show and resume() refuses until replay restarts from 0. After release(), play, pause,
 * resume and replay do nothing.
 */
package app.media.player;

import java.io.File;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

/**
 * The one player view: plays the cached movie with Android's MediaPlayer, with controls built in
 * code (skip, mute, and after the end close and replay), and reports each event to its listener.
 */
public class MoviePlayerView extends FrameLayout {

    /**
     * Skip can appear up to one interval after skipOffsetMs is reached, and progress arrives about
     * five times a second.
     */
    private static final int TICK_INTERVAL_MS = 200;

    private final MoviePlayerListener listener;
    private final boolean skippable;
    private final int skipOffsetMs;
    /**
     * Bound to the main looper, so ticks and the posted file error run on the UI thread, where the
     * buttons may be changed.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final SurfaceView surfaceView;
    private final Button skipButton;
    private final Button muteButton;
    private final Button closeButton;
    private final Button replayButton;
    /**
     * Set to null by release(); each method that uses it checks for null first.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Milliseconds to seek to on the first play only; 0 starts from the beginning.
     */
    private int startPlayPosition;
    private boolean prepared;
    /**
     * Set by play() even before preparation, so onMediaPrepared knows to start at once.
     */
    private boolean playRequested;
    /**
     * Once true, play() does nothing, and resume() is the way back after a pause.
     */
    private boolean started;
    private boolean playing;
    /**
     * True after completion or a skip; it blocks resume() and keeps Skip hidden until replay
     * clears it.
     */
    private boolean ended;
    private boolean muted;

    private final Runnable tick = this::onTick;

    public MoviePlayerView(Context context, File movie, boolean skippable, int skipOffsetMs,
            MoviePlayerListener listener) {
        super(context);
        this.listener = listener;
        this.skippable = skippable;
        this.skipOffsetMs = skipOffsetMs;

        surfaceView = new SurfaceView(context);
        surfaceView.setOnClickListener(v -> listener.onClicked(PlayerTypes.ClickEvent.CLICKABLE_EVENT));
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // The display can only be attached once a surface exists, so it is set here when
                // the holder reports creation.
                if (mediaPlayer != null) {
                    mediaPlayer.setDisplay(holder);
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) { }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) { }
        });
        addView(surfaceView);
        setVideoSize(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // Only Mute starts visible. Skip appears from the tick, Close and Replay from
        // setEnded(true). Skip and Close share a corner, but setEnded always hides Skip.
        skipButton = addButton("Skip", Gravity.TOP | Gravity.END, false, v -> skip());
        muteButton = addButton("Mute", Gravity.BOTTOM | Gravity.START, true, v -> toggleMute());
        closeButton = addButton("Close", Gravity.TOP | Gravity.END, false, v -> listener.onClose(true));
        replayButton = addButton("Replay", Gravity.CENTER, false, v -> replay());

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(mp -> onMediaPrepared());
        mediaPlayer.setOnCompletionListener(mp -> onMediaCompleted());
        mediaPlayer.setOnErrorListener((mp, what, extra) -> onMediaError(what, extra));
        try {
            mediaPlayer.setDataSource(movie.getPath());
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            // String.valueOf turns a null message into the text null. The post makes the listener
            // hear the failure after the constructor returns.
            String message = String.valueOf(e.getMessage());
            handler.post(() -> listener.onFailure(PlayerTypes.PlayerErrorType.FILE_ERROR, message));
        }
    }

    public void play() {
        playRequested = true;
        // An early return keeps playRequested set, so an unprepared view still plays once
        // preparation completes.
        if (!prepared || started || mediaPlayer == null) {
            return;
        }
        // The seek happens only for a saved position, e.g. 12000 starts at 12 s.
        if (startPlayPosition > 0) {
            mediaPlayer.seekTo(startPlayPosition);
        }
        mediaPlayer.start();
        started = true;
        playing = true;
        listener.onStart();
        startTicking();
    }

    public void pause() {
        if (!playing || mediaPlayer == null) {
            return;
        }
        mediaPlayer.pause();
        playing = false;
        stopTicking();
        listener.onPause();
    }

    public void resume() {
        // Refused before the first start, while already playing, or after the end or a skip;
        // replay is the only restart after the end.
        if (!started || playing || ended || mediaPlayer == null) {
            return;
        }
        mediaPlayer.start();
        playing = true;
        startTicking();
        listener.onResume();
    }

    public int getPlayTime() {
        // Gives 0 before preparation and after release instead of asking the player.
        return prepared && mediaPlayer != null ? mediaPlayer.getCurrentPosition() : 0;
    }

    public void setStartPlayPosition(int ms) {
        startPlayPosition = ms;
    }

    /**
     * Sizes both the view and its surface; setVideoSize alone changes only the surface, centred in
     * the view.
     */
    public void resize(int width, int height) {
        setLayoutParams(new FrameLayout.LayoutParams(width, height));
        setVideoSize(width, height);
    }

    public void setVideoSize(int width, int height) {
        surfaceView.setLayoutParams(new FrameLayout.LayoutParams(width, height, Gravity.CENTER));
    }

    public void release() {
        stopTicking();
        playing = false;
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    private void onMediaPrepared() {
        prepared = true;
        listener.onPrepared();
        // Carries out a play() that arrived before preparation finished.
        if (playRequested) {
            play();
        }
    }

    private void onMediaCompleted() {
        stopTicking();
        playing = false;
        // Reporting the duration as both total and position gives the listener a final full-length
        // update, since the last tick may have been up to 200 ms short.
        int duration = mediaPlayer != null ? mediaPlayer.getDuration() : 0;
        listener.onChangedPlayTime(duration, duration);
        setEnded(true);
        listener.onFinish(false);
    }

    private boolean onMediaError(int what, int extra) {
        stopTicking();
        playing = false;
        listener.onFailure(PlayerTypes.PlayerErrorType.MEDIA_ERROR, "what=" + what + ", extra=" + extra);
        // Returning true marks the error handled, so MediaPlayer does not also call the completion
        // listener. The listener then hears onFailure but no onFinish.
        return true;
    }

    private void skip() {
        if (playing && mediaPlayer != null) {
            // Pauses rather than stops, so replay can seek and start the same player again.
            mediaPlayer.pause();
        }
        playing = false;
        stopTicking();
        setEnded(true);
        listener.onSkip();
    }

    private void toggleMute() {
        muted = !muted;
        // Volume is 0 or 1 on both channels; the muted flag changes only here, so it persists
        // through replay.
        float volume = muted ? 0f : 1f;
        if (mediaPlayer != null) {
            mediaPlayer.setVolume(volume, volume);
        }
        muteButton.setText(muted ? "Unmute" : "Mute");
        listener.onSoundChange(muted);
    }

    private void replay() {
        if (mediaPlayer == null) {
            return;
        }
        // Close and Replay are hidden first, then the movie seeks to 0, so it restarts from the
        // top whether it ended or was skipped.
        setEnded(false);
        mediaPlayer.seekTo(0);
        mediaPlayer.start();
        playing = true;
        startTicking();
        listener.onReplay();
    }

    private void setEnded(boolean ended) {
        this.ended = ended;
        // Skip is hidden in both cases; after replay, the tick shows it again once the position
        // passes skipOffsetMs.
        skipButton.setVisibility(View.GONE);
        closeButton.setVisibility(ended ? View.VISIBLE : View.GONE);
        replayButton.setVisibility(ended ? View.VISIBLE : View.GONE);
    }

    private void onTick() {
        if (!playing || mediaPlayer == null) {
            return;
        }
        int position = mediaPlayer.getCurrentPosition();
        listener.onChangedPlayTime(mediaPlayer.getDuration(), position);
        // For example, with skippable true and an offset of 5000, Skip is hidden at 4800 and shown
        // from 5000; an unskippable ad never shows it.
        boolean showSkip = skippable && !ended && position >= skipOffsetMs;
        skipButton.setVisibility(showSkip ? View.VISIBLE : View.GONE);
        handler.postDelayed(tick, TICK_INTERVAL_MS);
    }

    private void startTicking() {
        // Removing first keeps a single tick chain, so repeated play, resume or replay calls do
        // not speed up ticking.
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    private void stopTicking() {
        handler.removeCallbacks(tick);
    }

    private Button addButton(String text, int gravity, boolean visible, View.OnClickListener onClick) {
        Button button = new Button(getContext());
        button.setText(text);
        button.setVisibility(visible ? View.VISIBLE : View.GONE);
        button.setOnClickListener(onClick);
        // FrameLayout draws later children above earlier ones, so the buttons sit over the surface
        // added before them.
        addView(button, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, gravity));
        return button;
    }
}

package ad.view;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;

import app.ads.AdFileCache;
import app.ads.error.AdError;
import app.ads.model.AdInfo;
import app.media.player.MoviePlayerListener;
import app.media.player.MoviePlayerView;
import app.media.player.PlayerTypes.PlayerErrorType;

import java.io.File;
import java.util.List;

/**
 * What the inline and overlay ad views share: the config, the cached movie and its player.
 */
public class BaseAdView extends FrameLayout {
	protected Activity activity;
	protected AdConfig adConfig;
	protected List<AdInfo.TrackingEvent> adEvents;
	protected boolean skipped;
	protected File file;
	protected MoviePlayerView playerView;
	protected MoviePlayerListener moviePlayerListener;
	private boolean recovered;

	public BaseAdView(Context context) {
		super(context);
	}

	protected boolean isPlayerReady() {
		return playerView != null;
	}

	/**
	 * Creates the player for the movie file, with the ad's skip config, and puts it in this view:
	 * at the ad's size, or filling an overlay, whose window the view itself sizes.
	 */
	protected void setMoviePlayerListener(MoviePlayerListener listener) {
		moviePlayerListener = listener;
		AdInfo.SkipConfig skip = adConfig.getAd().getSkipConfig();
		playerView = new MoviePlayerView(getContext(), file, skip.isEnabled(), skip.getOffset(), listener);
		boolean overlay = adConfig.isOverlay();
		addView(playerView, new LayoutParams(overlay ? LayoutParams.MATCH_PARENT : adConfig.getWidth(),
			overlay ? LayoutParams.MATCH_PARENT : adConfig.getHeight(), Gravity.CENTER));
	}

	protected File getMovieFile() throws AdError {
		String url = adConfig.getAd().getMovieUrl();
		if (!AdFileCache.getInstance().isCached(url, adConfig.getAdId())) {
			throw new AdError(AdError.FILE_NOT_CACHED);
		}
		return AdFileCache.getInstance().download(url, adConfig.getAdId());
	}

	protected AdError createError(PlayerErrorType errorType, String errorMessage) {
		return new AdError(AdError.DEFAULT_ERROR, errorType + ": " + errorMessage);
	}

	/**
	 * A player failure is recovered once: a new player goes on from where the failed one stopped.
	 */
	protected boolean tryRecover(AdError error) {
		if (recovered || !isPlayerReady() || error.getCode() != AdError.DEFAULT_ERROR) {
			return false;
		}
		recovered = true;
		int position = playerView.getPlayTime();
		releasePlayer();
		setMoviePlayerListener(moviePlayerListener);
		playerView.setStartPlayPosition(position);
		playerView.play();
		return true;
	}

	public void release() {
		releasePlayer();
	}

	private void releasePlayer() {
		if (playerView != null) {
			playerView.release();
			removeView(playerView);
			playerView = null;
		}
	}
}

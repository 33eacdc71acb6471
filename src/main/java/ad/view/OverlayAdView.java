/*
 * Plays a cached movie ad, optionally as an overlay added to the activity's WindowManager, and
 * keeps its playback state in step with the shared SugarAdManager. The constructor restores the
 * view status and skipped flag from the manager, and onPrepared later seeks to the saved play
 * position. It also resolves the movie file and installs a player listener. Callers then use
 * prepareAd to check the file cache, startAd to size the view by orientation and play, pause and
 * resume, and one of the close paths. Each player callback logs, updates viewStatus (saved to the
 * manager with the play time), and reports an event only when tryReportEvent allows it. Closing
 * and unrecovered errors end in completeAd, which removes the window, delivers any reward and
 * tells the PlaybackListener.
 */
package ad.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.FrameLayout;

import app.ads.AdManager;
import app.ads.SugarAdManager;
import app.ads.AdEventSender.AdEvent;
import app.ads.SugarAdManager.SugarAdListener;
import app.ads.AdFileCache;
import app.ads.error.AdError;
import app.ads.listener.AdCallback;
import app.ads.log.AdLogger;
import app.media.player.MoviePlayerListener;
import app.media.player.PlayerTypes.ClickEvent;
import app.media.player.PlayerTypes.PlayerErrorType;
import ads.library.util.CommonUtils;

import com.glossomads.sdk.HorizontalPosition;
import com.glossomads.sdk.RewardInfo;
import com.glossomads.sdk.VerticalPosition;

import java.util.ArrayList;

public class OverlayAdView extends BaseAdView {
	private PlaybackListener viewListener;
	private WindowManager windowManager;
	private boolean attached;
	private int orientation = Configuration.ORIENTATION_PORTRAIT;
	private boolean started;
	private boolean finished;
	private AdEvent viewStatus = AdEvent.AD_NONE;
	private boolean closed;

	public OverlayAdView(Activity activity, AdConfig adConfig) {
		// The superclass gets the application context, while the activity is kept separately for
		// resources and the window service.
		super(activity.getApplicationContext());
		this.activity = activity;
		this.adConfig = adConfig;
		started = false;
		finished = false;
		// Registers the lazily created listener so close requests reach closeAfterFinish; release
		// removes the same instance.
		SugarAdManager.addListener(getSugarAdListener());
		orientation = this.activity.getResources().getConfiguration().orientation;
		adEvents = new ArrayList<>(this.adConfig.getAd().getTrackingEvents());
		// Status and skipped come from the manager, which saveStatus keeps current, so a new view
		// continues where an earlier one stopped.
		viewStatus = SugarAdManager.getInstance().getViewStatus();
		skipped = SugarAdManager.getInstance().isSkipped();
		try {
			// If the file cannot be resolved, the error goes through handleError and construction
			// stops before the player listener and window manager are set.
			file = getMovieFile();
		} catch (AdError error) {
			handleError(error);
			return;
		}
		setMoviePlayerListener(getMoviePlayerViewListener());
		if (this.adConfig.isOverlay()) {
			windowManager = (WindowManager) this.activity.getSystemService(Context.WINDOW_SERVICE);
			setSystemUiVisibility(SYSTEM_UI_FLAG_FULLSCREEN);
			setClickable(false);
		}
	}

	private void reportStatus(AdEvent adState) {
		SugarAdManager.reportEvent(adState);
	}

	/**
	 * The status is always stored locally but saved to the manager, with the current play time and
	 * skipped flag, only when the player is ready and saving is requested.
	 */
	private void updateStatus(AdEvent adState, boolean reportStatus) {
		viewStatus = adState;
		if (isPlayerReady()) {
			if (reportStatus) {
				SugarAdManager.getInstance().saveStatus(viewStatus, playerView.getPlayTime(), skipped);
			}
		}
	}

	/**
	 * True only when not skipped, when the current viewStatus equals the event, and when the
	 * manager permits it. This is why callers set viewStatus to the event first: onResume sets
	 * AD_RESUME, checks, then moves to AD_PLAYBACK. onStart relies on AD_START set earlier by
	 * startAd or onReplay.
	 */
	private boolean tryReportEvent(AdEvent adState, String extra) {
		boolean canReport = false;
		if (!skipped) {
			if (viewStatus == adState) {
				canReport = SugarAdManager.getInstance().canReport(adState, extra);
			}
		}
		return canReport;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// A back press after the finish closes an overlay ad, and the key is still dispatched
		// normally.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && finished) {
			if (adConfig.isOverlay()) {
				closeAfterFinish();
			}
		}
		return super.dispatchKeyEvent(event);
	}

	private MoviePlayerListener getMoviePlayerViewListener() {
		if (null == moviePlayerListener) {
			moviePlayerListener = new MoviePlayerListener() {

				@Override
				public void onStart() {
					AdLogger.logStart(adConfig.getAdId(), adConfig.getAd().getCreativeId());
					if (tryReportEvent(AdEvent.AD_START, null)) {
						reportStatus(AdEvent.AD_START);
					}
					setViewStatus(AdEvent.AD_PLAYBACK);
					SugarAdManager.notifyState(AdEvent.AD_START);
				}

				@Override
				public void onResume() {
					AdLogger.logResume(adConfig.getAdId(), adConfig.getAd().getCreativeId());
					setViewStatus(AdEvent.AD_RESUME);
					if (tryReportEvent(AdEvent.AD_RESUME, null)) {
						reportStatus(AdEvent.AD_RESUME);
					}
					setViewStatus(AdEvent.AD_PLAYBACK);
					SugarAdManager.notifyState(AdEvent.AD_RESUME);
				}

				@Override
				public void onReplay() {
					AdLogger.logReplay(adConfig.getAdId(), adConfig.getAd().getCreativeId());
					// Resetting to AD_START and setting skipped makes tryReportEvent refuse every
					// later report.
					setViewStatus(AdEvent.AD_START);
					skipped = true;
				}

				@Override
				public void onPause() {
					AdLogger.logPause(adConfig.getAdId(), adConfig.getAd().getCreativeId());
					setViewStatus(AdEvent.AD_PAUSE);
					if (tryReportEvent(AdEvent.AD_PAUSE, null)) {
						reportStatus(AdEvent.AD_PAUSE);
					}
					SugarAdManager.notifyState(AdEvent.AD_PAUSE);
				}

				@Override
				public void onPrepared() {
					if (isPlayerReady()) {
						// Seeks to the position saved in the manager so playback resumes rather
						// than restarting.
						playerView.setStartPlayPosition(SugarAdManager.getInstance().getPlayPosition());
					}
				}

				@Override
				public void onSkip() {
					AdLogger.logSkip(adConfig.getAdId(), adConfig.getAd().getCreativeId());
					// The first skip marks the config skipped, which makes completeAd deliver a
					// false reward. skipped itself is set only after the check so the skip can
					// still be reported.
					if (!skipped) {
						adConfig.setSkipped(true);
					}
					setViewStatus(AdEvent.AD_SKIP);
					if (tryReportEvent(AdEvent.AD_SKIP, null)) {
						SugarAdManager.reportEventWithTime(AdEvent.AD_SKIP, playerView.getPlayTime());
					}
					skipped = true;
					SugarAdManager.notifyState(AdEvent.AD_SKIP);
				}
				
				@Override
				public void onSoundChange(boolean muted) {
					SugarAdManager.notifySoundChange(muted);
				}

				@Override
				public void onChangedPlayTime(int total, int pos) {
					// Point events need a non-empty point URL on the ad. The head entry is removed
					// only when the manager permits it and its offset is reached, so a refused
					// entry blocks all later ones.
					if (!skipped && adEvents.size() > 0
						&& CommonUtils.isNotEmpty(adConfig.getAd().getPointUrl())) {
						if (SugarAdManager.getInstance().canReport(AdEvent.AD_POINT, adEvents.get(0).getUrl())
							&& adEvents.get(0).getOffset() <= pos) {
							if (adEvents.get(0).getOffset() >= 0 && null != adEvents.get(0).getUrl()) {
								SugarAdManager.reportPoint(adEvents.get(0).getUrl());
							}
							adEvents.remove(0);
						}
					}
				}

				@Override
				public void onFailure(PlayerErrorType errorType, String errorMessage) {
					setViewStatus(AdEvent.AD_ERROR);
					handleError(createError(errorType, errorMessage));
				}

				@Override
				public void onFinish(boolean error) {
					AdLogger.logFinish(adConfig.getAdId(), adConfig.getAd().getCreativeId());
					// The finish status is set without saving, then checked, then saved. finished
					// is set last, which enables the back-key close.
					updateStatus(AdEvent.AD_FINISH, false);
					if (tryReportEvent(AdEvent.AD_FINISH, null)) {
						reportStatus(AdEvent.AD_FINISH);
					}
					setViewStatus(AdEvent.AD_FINISH);
					SugarAdManager.notifyState(AdEvent.AD_FINISH);
					finished = true;
				}

				@Override
				public void onClicked(ClickEvent event) {
					if (ClickEvent.CLICKABLE_EVENT == event) {
						setViewStatus(AdEvent.AD_CLICK);
						AdLogger.logClick(adConfig.getAdId(), adConfig.getAd().getCreativeId());
						SugarAdManager.reportEventWithTime(AdEvent.AD_CLICK, playerView.getPlayTime());
						SugarAdManager.notifyState(AdEvent.AD_CLICK);
					}
				}

				@Override
				public void onClose(boolean clicked) {
					// closed blocks a later closeAd, and the clicked flag becomes the completed
					// flag that decides the reward.
					closed = true;
					adConfig.setCompleted(clicked);
					SugarAdManager.notifyState(AdEvent.AD_CLOSE);
					completeAd();
				}

			};
		}
		return moviePlayerListener;
	}

	private void updateWindowLayout() {
		if (null == adConfig) {
			return;
		}
		if (!adConfig.isOverlay()) {
			return;
		}

		// Only overlay views go into a window; the first call adds the view and later calls update
		// its layout. FLAG_NOT_TOUCH_MODAL lets touches outside the ad reach the windows behind.
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams(adConfig.getWidth(), adConfig.getHeight(), 0, 0,
			WindowManager.LayoutParams.TYPE_APPLICATION,
			WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
			PixelFormat.TRANSLUCENT);
		lp.gravity = adConfig.getGravity();
		if (!attached) {
			attached = true;
			windowManager.addView(this, lp);
		} else {
			windowManager.updateViewLayout(this, lp);
		}
	}

	private void completeAd() {
		removeFromWindow();
		// A reward is sent only when the ad enables rewards and AdManager has a callback; a
		// skipped ad always reports false, otherwise the completed flag is used.
		if (null != adConfig && adConfig.getAd().isRewardEnabled()) {
			RewardInfo info = null;
			if (adConfig.isSkipped()) {
				info = new RewardInfo(false, adConfig.getAdId());
			} else {
				info = new RewardInfo(adConfig.isCompleted(), adConfig.getAdId());
			}

			if (AdManager.getInstance().hasCallback()) {
				AdManager.getInstance().getCallback().onGlossomAdsAdReward(info);
			}
		}
		if (null != viewListener) {
			viewListener.onAdCompleted();
		}
	}

	private void setViewStatus(AdEvent status) {
		updateStatus(status, true);
	}

	/**
	 * Portrait maps TOP to top, MIDDLE to center and anything else to bottom; landscape maps
	 * RIGHT, MIDDLE and others to right, center and left. For an overlay in portrait, width 1080
	 * gives height 607 (1080 × 9/16 = 607.5, truncated). playerView must already exist.
	 */
	public void applyOrientation(int orientation) {
		this.orientation = orientation;
		boolean isPortrait = this.orientation == Configuration.ORIENTATION_PORTRAIT;
		int width = adConfig.getWidth(), height = adConfig.getHeight();
		int gravity = Gravity.CENTER;
		if (isPortrait) {
			if (adConfig.getPortraitPosition() == VerticalPosition.TOP) {
				gravity = Gravity.TOP;
			} else if (adConfig.getPortraitPosition() != VerticalPosition.MIDDLE) {
				gravity = Gravity.BOTTOM;
			}
			if (adConfig.isOverlay()) {
				height = (int) (width * (9f / 16f));
			}
		} else {
			if (adConfig.getLandscapePosition() == HorizontalPosition.RIGHT) {
				gravity = Gravity.RIGHT;
			} else if (adConfig.getLandscapePosition() != HorizontalPosition.MIDDLE) {
				gravity = Gravity.LEFT;
			}
			if (adConfig.isOverlay()) {
				// Forces a 16:9 box, e.g. height 360 gives width 640.
				width = (int) (height * (16f / 9f));
			}

		}
		adConfig.setWidth(width);
		adConfig.setHeight(height);
		adConfig.setGravity(gravity);
		setLayoutParams(new FrameLayout.LayoutParams(adConfig.getWidth(), adConfig.getHeight(), adConfig.getGravity()));
		playerView.setVideoSize(adConfig.getWidth(), adConfig.getHeight());
		updateWindowLayout();
	}

	public void closeAd(boolean backPressed) {
		if (closed) {
			return;
		}

		if (null == adConfig) {
			return;
		}

		if (!backPressed) {
			return;
		}

		// Only a back press closes here, and only once; an unfinished ad gets a false finish
		// callback before closing with USER_CLOSED.
		adConfig.setCompleted(finished);
		adConfig.setError(new AdError(AdError.USER_CLOSED));

		AdCallback eventCallback = SugarAdManager.getCallback();
		if (null != eventCallback) {
			String adId = adConfig.getAdId();
			if (!finished) {
				eventCallback.onGlossomAdsVideoFinish(adId, false);
			}
		}
		SugarAdManager.notifyState(AdEvent.AD_CLOSE);
		completeAd();
	}

	@Override
	public void release() {
		// The window is removed while windowManager is still set, before it is cleared and the
		// superclass releases.
		removeFromWindow();
		SugarAdManager.removeListener(getSugarAdListener());
		windowManager = null;
		viewListener = null;
		super.release();
	}

	private SugarAdListener sugarAdListener;
	private SugarAdListener getSugarAdListener() {
		if (null == sugarAdListener) {
			sugarAdListener = new SugarAdListener() {
				@Override
				public void onCloseRequested() {
					closeAfterFinish();
				}
			};
		}
		return sugarAdListener;
	}

	public void handleError(AdError error) {
		if (null != adConfig) {
			if (null == error) {
				error = new AdError(AdError.DEFAULT_ERROR);
			}
			AdLogger.logError(adConfig.getAdId(), adConfig.getAd().getCreativeId(), error.getCode(), error.getMessage());
		}
		// Only when recovery fails is the ad marked incomplete, the error stored and AD_ERROR sent
		// before completing.
		if (!tryRecover(error)) {
			adConfig.setCompleted(false);
			if (null != error) {
				adConfig.setError(error);
			}
			SugarAdManager.notifyState(AdEvent.AD_ERROR);
			completeAd();
		}
	}

	public void setSugarAdViewListener(PlaybackListener viewListener) {
		this.viewListener = viewListener;
	}

	public void prepareAd() {
		if (null == activity) {
			return;
		}
		// Playback requires the movie to be in the file cache; otherwise it fails with
		// FILE_NOT_CACHED.
		boolean isAvailable = AdFileCache.getInstance().isCached(adConfig.getAd().getMovieUrl(), adConfig.getAdId());
		if (!isAvailable) {
			handleError(new AdError(AdError.FILE_NOT_CACHED));
			return;
		}
		if (null != viewListener) {
			viewListener.onPrepared();
		}
	}

	public void startAd() {
		// Runs once. The impression is logged only when the manager says playback has not started,
		// which avoids a second impression for a restored ad.
		if (started) {
			return;
		}
		if (!SugarAdManager.getInstance().isStarted()) {
			AdLogger.logImpression(adConfig.getAd().getCampaignId(), adConfig.getAdId(),
				adConfig.getAd().getCreativeId());
		}
		started = true;
		applyOrientation(orientation);
		updateStatus(AdEvent.AD_START, false);
		if (isPlayerReady()) {
			playerView.play();
		}
	}

	public void pauseAd() {
		if (isPlayerReady()) {
			playerView.pause();
		}
	}

	public void resumeAd() {
		// Calls made before startAd are ignored.
		if (!started) {
			return;
		}

		if (isPlayerReady()) {
			playerView.resume();
		}
	}

	public void removeFromWindow() {
		// The attached flag keeps the view from being removed from the window twice.
		if (attached) {
			attached = false;
			windowManager.removeViewImmediate(this);
		}
	}

	public void forceClose() {
		// Closes unconditionally, passing whether playback finished as the completed flag.
		closed = true;
		adConfig.setCompleted(finished);
		SugarAdManager.notifyState(AdEvent.AD_CLOSE);
		completeAd();
	}

	public void closeAfterFinish() {
		// Acts only for a started overlay. While the manager still allows a finish report and play
		// time is positive, that time is reported as a skip before closing.
		if (adConfig.isOverlay() && started) {
			if (SugarAdManager.getInstance().canReport(AdEvent.AD_FINISH, null)) {
				if (isPlayerReady()) {
					int ptime = playerView.getPlayTime();
					if (ptime > 0) {
						SugarAdManager.reportEventWithTime(AdEvent.AD_SKIP, ptime);
					}
				}
			}
			SugarAdManager.notifyState(AdEvent.AD_CLOSE);
			completeAd();
		}
	}

	/**
	 * onPrepared follows a successful cache check in prepareAd, and onAdCompleted is called at the
	 * end of completeAd.
	 */
	public interface PlaybackListener {
		public void onPrepared();

		public void onAdCompleted();
	}

}

/*
 * Plays a cached movie ad inline inside a black FrameLayout container, sized from the ad config.
 * Any zero or negative dimension falls back to 160 by 90 dp. load stores the config, copies its
 * tracking events, sizes the view and installs a player listener that is built once, and
 * startPlayback then plays if the player is ready. The listener logs and sends start, pause,
 * resume, skip, finish, click and played-point events, and forwards start, finish and unrecovered
 * player errors to an optional native listener. A skipped flag, set on skip or replay, suppresses
 * later start, finish and point events.
 */
package ad.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import app.ads.AdEventSender;
import app.ads.AdManager;
import app.ads.error.AdError;
import app.ads.listener.AdEventListener;
import app.ads.listener.AdListener;
import app.ads.log.AdLogger;
import app.media.player.MoviePlayerListener;
import app.media.player.PlayerTypes.ClickEvent;
import app.media.player.PlayerTypes.PlayerErrorType;
import ads.library.util.CommonUtils;

import com.glossomads.sdk.SdkError;

import java.io.File;
import java.util.ArrayList;

public class InlineAdView extends BaseAdView {
	private AdEventListener adListener;
	private FrameLayout container;
	private int width;
	private int height;
	private String adId;
	protected AdListener nativeAdListener;
	/**
	 * constructor
	 * 
	 * @param context
	 *            context
	 * @param width
	 *            width
	 * @param height
	 *            height
	 */
	protected InlineAdView(Context context, int width, int height) {
		super(context);
		// initView has to run first: it sets activity, which computeSize reads for the dp
		// conversion, and it creates container, which applySize sizes.
		initView(context);
		computeSize(width, height);
		applySize(this.width, this.height);
	}

	private void initView(Context context) {
	    // The context is cast to Activity, so any other Context type throws ClassCastException
	    // here.
	    this.activity = (Activity) context;
		container = new FrameLayout(this.activity);
		container.setBackgroundColor(Color.BLACK);
		this.addView(container);
	}

	private void notifyError(SdkError.Code error) {
		if(nativeAdListener != null&&error != null){
			nativeAdListener.onGlossomAdsError(error);
		}
	}

	private void applySize(int width, int height) {
		// Layout params are null until the view has a parent, and then only the container is
		// sized; otherwise the existing params are changed in place.
		ViewGroup.LayoutParams lParam = this.getLayoutParams();
		if (null != lParam) {
			lParam.width = width;
			lParam.height = height;
		}
		container.setLayoutParams(new FrameLayout.LayoutParams(width, height, Gravity.CENTER));
	}

	private MoviePlayerListener getMoviePlayerViewListener() {
		// Built once and reused, so repeated attachListener calls install the same instance.
		if (null == moviePlayerListener) {
			moviePlayerListener = new MoviePlayerListener() {

				@Override
				public void onStart() {
					if (skipped)
						return;
					AdLogger.logStart(adConfig.getAdId(), adConfig
						.getAd().getCreativeId());
					AdEventSender.sendEvent(adConfig.getAd(), AdEventSender.AdEvent.AD_START);
					if(nativeAdListener != null){
						nativeAdListener.onGlossomAdsVideoStart(adId);
					}
				}

				@Override
				public void onResume() {
					AdLogger.logResume(adConfig.getAdId(), adConfig
						.getAd().getCreativeId());
					AdEventSender.sendEvent(adConfig.getAd(), AdEventSender.AdEvent.AD_RESUME);
				}

				@Override
				public void onReplay() {
					AdLogger.logReplay(adConfig.getAdId(), adConfig
						.getAd().getCreativeId());
					// Marking a replay as skipped stops the second play-through from resending
					// start, finish and point events.
					skipped = true;
				}

				@Override
				public void onSkip() {
					AdLogger.logSkip(adConfig.getAdId(), adConfig
						.getAd().getCreativeId());
					AdEventSender.sendEventWithTime(adConfig.getAd(), AdEventSender.AdEvent.AD_SKIP,
						playerView.getPlayTime());
					skipped = true;
				}

				@Override
				public void onPause() {
					AdLogger.logPause(adConfig.getAdId(), adConfig
						.getAd().getCreativeId());
					AdEventSender.sendEvent(adConfig.getAd(), AdEventSender.AdEvent.AD_PAUSE);
				}

				@Override
				public void onPrepared() {
				}
				
				@Override
				public void onSoundChange(boolean muted) {
				}

				@Override
				public void onChangedPlayTime(int total, int pos) {
					// Only the head of the list is checked, and at most one event fires per
					// progress callback, so events must be in offset order. For offsets 5000 and
					// 10000, pos 6000 sends and removes the first, and the second waits until pos
					// reaches 10000. A negative offset or null URL entry is dropped without
					// sending.
					if (!skipped && adEvents.size() > 0
						&& adEvents.get(0).getOffset() <= pos) {
					    if (adEvents.get(0).getOffset() >= 0 && null != adEvents.get(0).getUrl()) {
							AdEventSender.sendPlayedPoint(adConfig.getAd(), adEvents.get(0).getUrl());
						}
						adEvents.remove(0);
					}
				}

				@Override
				public void onFailure(PlayerErrorType errorType, String errorMessage) {
					// createError may return null; the default error replaces it only when
					// adConfig exists, for logging.
					AdError error = createError(errorType, errorMessage);
					if (null != adConfig) {
						if (null == error) {
							error = new AdError(AdError.DEFAULT_ERROR);
						}
						AdLogger.logError(adConfig.getAdId(), adConfig.getAd().getCreativeId(), error.getCode(), error.getMessage());
					}
					// Only an error that tryRecover cannot handle reaches the native listener, as
					// VIDEO_PLAYER_ERROR.
					if (!tryRecover(error)) {
						notifyError(SdkError.Code.VIDEO_PLAYER_ERROR);
					}
				}

				@Override
				public void onFinish(boolean error) {
					if (skipped)
						return;
					AdLogger.logFinish(adConfig.getAdId(), adConfig
						.getAd().getCreativeId());
					AdEventSender.sendEvent(adConfig.getAd(), AdEventSender.AdEvent.AD_FINISH);
					if(nativeAdListener != null){
					    nativeAdListener.onGlossomAdsVideoFinish(adId);
					}
				}

				@Override
				public void onClicked(ClickEvent event) {
					if (ClickEvent.CLICKABLE_EVENT == event) {
						AdLogger.logClick(adConfig.getAdId(), adConfig.getAd().getCreativeId());
						AdEventSender.sendEventWithTime(adConfig.getAd(), AdEventSender.AdEvent.AD_CLICK, playerView.getPlayTime());
					}
				}

				@Override
				public void onClose(boolean clicked) {
				}
				
			};
		}
		return moviePlayerListener;
	}

	protected void resize(int width, int height) {
		// Non-positive sizes are ignored rather than defaulted, and nothing changes until the
		// player is ready; the config is updated so it matches the applied size.
		if (width > 0 && height > 0) {
			if (isPlayerReady()) {
				computeSize(width, height);
				adConfig.setWidth(this.width);
				adConfig.setHeight(this.height);
				applySize(this.width, this.height);
				playerView.resize(this.width, this.height);
			}
		}
	}
	
	public void load(String adId, AdConfig adConfig, File movieFile) {
		this.adConfig = adConfig;
		this.adId = this.adConfig.getAdId();
		// The copy matters because onChangedPlayTime removes entries as they fire, which leaves
		// the ad's own list intact.
		this.adEvents = new ArrayList<>(this.adConfig.getAd().getTrackingEvents());
		this.file = movieFile;
		computeSize(adConfig.getWidth(), adConfig.getHeight());
		applySize(width, height);
		// Writes back the resolved size, so a config width of 0 becomes the 160 dp default in
		// pixels.
		this.adConfig.setWidth(width);
		this.adConfig.setHeight(height);
		attachListener();
	}

	protected void computeSize(int width, int height) {
		this.width = width <= 0 ? (int) CommonUtils.dpToPx(activity, 160) : width;
		this.height = height <= 0 ? (int) CommonUtils.dpToPx(activity, 90) : height;
	}

	protected void releaseView() {
		// After this, container is null, so the view must not be resized or reloaded.
		super.release();
		if (null != adListener) {
			AdManager.getInstance().removeEventListener(adListener);
			adListener = null;
		}
		container = null;
	}

	public void attachListener() {
		setMoviePlayerListener(getMoviePlayerViewListener());
	}

	protected void startPlayback() {
		// When the player is not ready, the native listener gets VIDEO_PLAYER_ERROR instead of
		// playback starting.
		if (isPlayerReady()) {
			playerView.play();
		} else {
			notifyError(SdkError.Code.VIDEO_PLAYER_ERROR);
		}
	}
	
	public void setGlossomAdsNativeAdListener(AdListener listener){
		this.nativeAdListener = listener;
	}

}

/*
 * Mutable record of one ad show. The placement id, its AdInfo, the overlay flag and the portrait
 * and landscape positions are fixed at construction, while size, gravity and the outcome fields
 * can be changed later.
 */
package ad.view;

import android.view.Gravity;
import android.view.ViewGroup;

import app.ads.error.AdError;
import app.ads.model.AdInfo;

import com.glossomads.sdk.HorizontalPosition;
import com.glossomads.sdk.VerticalPosition;

/**
 * How one ad is shown: its placement and info, overlay or not, its positions, size and gravity,
 * and how the show ended.
 */
public class AdConfig {
	private final String adId;
	private final AdInfo ad;
	private final boolean overlay;
	private final VerticalPosition portraitPosition;
	private final HorizontalPosition landscapePosition;
	/**
	 * MATCH_PARENT by default; BaseAdView uses width and height only for non-overlay ads, since an
	 * overlay player always fills its view.
	 */
	private int width = ViewGroup.LayoutParams.MATCH_PARENT;
	private int height = ViewGroup.LayoutParams.MATCH_PARENT;
	private int gravity = Gravity.CENTER;
	/**
	 * Outcome fields: false, false and null until the show sets them.
	 */
	private boolean skipped;
	private boolean completed;
	private AdError error;

	/**
	 * An inline ad at the middle in both orientations: not an overlay, with middle vertical and
	 * horizontal positions.
	 */
	public AdConfig(String adId, AdInfo ad) {
		this(adId, ad, false, VerticalPosition.MIDDLE, HorizontalPosition.MIDDLE);
	}

	public AdConfig(String adId, AdInfo ad, boolean overlay, VerticalPosition portraitPosition, HorizontalPosition landscapePosition) {
		this.adId = adId;
		this.ad = ad;
		this.overlay = overlay;
		this.portraitPosition = portraitPosition;
		this.landscapePosition = landscapePosition;
	}

	public String getAdId() {
		return adId;
	}

	public AdInfo getAd() {
		return ad;
	}

	public boolean isOverlay() {
		return overlay;
	}

	public VerticalPosition getPortraitPosition() {
		return portraitPosition;
	}

	public HorizontalPosition getLandscapePosition() {
		return landscapePosition;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public int getGravity() {
		return gravity;
	}

	public void setGravity(int gravity) {
		this.gravity = gravity;
	}

	public boolean isSkipped() {
		return skipped;
	}

	public void setSkipped(boolean skipped) {
		this.skipped = skipped;
	}

	public boolean isCompleted() {
		return completed;
	}

	public void setCompleted(boolean completed) {
		this.completed = completed;
	}

	public void setError(AdError error) {
		this.error = error;
	}
}

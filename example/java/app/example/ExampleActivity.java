/*
 * Drives a demo of the ad SDK: onCreate stores the server address from the launching intent in the
 * "ads.server" system property, registers this activity with AdManager and inits it with four
 * placement ids. Load results are counted in ready; after the fourth, showNext takes placements
 * from the head of toShow, so each video close starts the next ad. The last one, feed_1, becomes a
 * FeedAd that adds its view to the layout and plays inline. The done flag is the end signal that
 * ExampleLauncher polls.
 */
package app.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;

import app.ads.AdManager;
import app.ads.FeedAdLoader;
import app.ads.listener.AdEventListener;
import app.ads.listener.AdListener;
import app.ads.listener.BillboardOptions;
import app.ads.listener.GlobalAdCallback;

import com.glossomads.sdk.AdLoadInfo;
import com.glossomads.sdk.RewardInfo;
import com.glossomads.sdk.SdkError;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * An example app's activity: starts the SDK with the ad server's placements and, once they are
 * ready, shows the reward ad, an interstitial, the billboard and a feed ad, one after another,
 * printing every callback.
 */
public class ExampleActivity extends Activity implements AdEventListener, GlobalAdCallback, BillboardOptions {
    /**
     * Placement ids that have reported a load result, success and failure alike.
     */
    private final List<String> ready = new ArrayList<>();
    /**
     * Show-order queue: showNext removes the head, so reward_1 goes first and feed_1 last.
     */
    private final List<String> toShow = new ArrayList<>(Arrays.asList("reward_1", "inter_1", "billboard_1", "feed_1"));
    private LinearLayout layout;
    private FeedAd feedAd;
    /**
     * Package-private so ExampleLauncher can read it; the feed ad sets it on error or on finish,
     * which ends the launcher's polling loop.
     */
    boolean done;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        layout = new LinearLayout(this);
        setContentView(layout);
        // The intent must carry this extra, since System.setProperty throws a NullPointerException
        // for a null value.
        System.setProperty("ads.server", getIntent().getStringExtra("ads.server"));
        AdManager.getInstance().addEventListener(this);
        AdManager.getInstance().setCallback(this);
        AdManager.getInstance().init(this, "app_name:Example", "example-app", toShow.toArray(new String[0]));
    }

    @Override
    public void onLoadResult(String placementId, boolean loaded) {
        print("load result " + placementId + ": " + (loaded ? "ready" : "failed"));
        ready.add(placementId);
        // Counts results rather than successes, so a failed placement still lets the sequence
        // start.
        if (ready.size() == 4) {
            showNext();
        }
    }

    private void showNext() {
        String id = toShow.remove(0);
        print("show " + id);
        if (id.equals("reward_1")) {
            AdManager.getInstance().showReward(id, this);
        } else if (id.equals("inter_1")) {
            AdManager.getInstance().showInterstitial(id, this);
        } else if (id.equals("billboard_1")) {
            AdManager.getInstance().showBillboard(id, this);
        } else {
            feedAd = new FeedAd(id);
        }
    }

    @Override
    public void onGlossomAdsAdReward(RewardInfo info) {
        print("reward " + info.getPlacementId() + ": completed " + info.isCompleted());
    }

    @Override
    public void onGlossomAdsVideoStart(String placementId) {
        print("video start " + placementId);
    }

    @Override
    public void onGlossomAdsVideoFinish(String placementId, boolean completed) {
        print("video finish " + placementId + ": completed " + completed);
    }

    @Override
    public void onGlossomAdsVideoClose(String placementId) {
        print("video close " + placementId);
        // A closed video starts the next placement in toShow.
        showNext();
    }

    static void print(String line) {
        System.out.println("[example] " + line);
    }

    /**
     * The feed ad: requested, then put into the layout and played.
     */
    private class FeedAd extends FeedAdLoader implements AdListener {
        FeedAd(String placementId) {
            super(ExampleActivity.this, placementId);
            // The listener is set before requestAd so the load result reaches this object.
            setListener(this);
            requestAd();
        }

        @Override
        public void onGlossomAdsLoadFinish(AdLoadInfo info) {
            print("feed loaded " + info.getPlacementId() + " (advertiser " + info.getAdvertiserId() + ")");
            // The view is sized 180 by 320 before getAdView adds it to the activity's layout and
            // showAd plays it.
            loadAdView(180, 320);
            layout.addView(getAdView());
            showAd();
        }

        @Override
        public void onGlossomAdsError(SdkError.Code error) {
            print("feed error " + error);
            done = true;
        }

        @Override
        public void onGlossomAdsVideoStart(String placementId) {
            print("feed video start " + placementId);
        }

        @Override
        public void onGlossomAdsVideoFinish(String placementId) {
            print("feed video finish " + placementId);
            release();
            done = true;
        }
    }
}

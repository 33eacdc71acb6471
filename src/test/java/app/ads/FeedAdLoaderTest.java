/*
 * Robolectric tests of FeedAdLoader, reached through a subclass as an app would. The first test
 * loads, sizes, plays, resizes and releases an ad view, checking the tracking hits and callbacks.
 * The second checks which error codes the listener gets and when: for no network at request time,
 * a placement that is not ready after retrying, a placement of another type, and showing without a
 * view.
 */
package app.ads;

import static app.ads.SdkTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import app.media.player.MoviePlayerView;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowConnectivityManager;

@RunWith(RobolectricTestRunner.class)
public class FeedAdLoaderTest {
    private final Recorder recorder = new Recorder();

    /** An app reaches the loader's protected members through a subclass. */
    static class Loader extends FeedAdLoader {
        /**
         * setListener is reached only from inside a subclass, hence its call here.
         */
        Loader(Activity activity, String id, Recorder listener) {
            super(activity, id);
            setListener(listener);
        }
    }

    @Before
    public void setUp() throws Exception {
        reset();
    }

    @Test
    public void feedAdLoadsPlaysResizesAndReleases() throws Exception {
        Activity activity = initSdk(recorder, "feed_1");
        LinearLayout layout = new LinearLayout(activity);
        activity.setContentView(layout);
        Loader loader = new Loader(activity, "feed_1", recorder);
        // The ad is already loaded by initSdk, and the test expects the loaded callback right
        // away, with no waiting.
        loader.requestAd();
        assertEquals(List.of("load feed_1 true", "loaded app1 feed_1 adv-feed"), recorder.events);

        // The test expects loadAdView(200, 300) to give a 300-wide, 200-high view, and
        // setAdSize(120, 160) a 160 by 120 one.
        loader.loadAdView(200, 300);
        ViewGroup view = (ViewGroup) loader.getAdView();
        layout.addView(view);
        assertSize(view, 300, 200);

        loader.showAd();
        play(MOVIE_MS + 500);
        for (String hit : new String[] {"/track/start?ad=feed_1", "/track/point?ad=feed_1&point=25",
            "/track/point?ad=feed_1&point=50", "/track/point?ad=feed_1&point=75", "/track/finish?ad=feed_1"}) {
            waitForHit(hit);
        }
        // Items 2 and 3 come after the two load callbacks from initSdk and loadAd.
        assertEquals(List.of("start feed_1", "finish feed_1"), recorder.events.subList(2, 4));

        loader.setAdSize(120, 160);
        assertSize(view, 160, 120);

        assertTrue(hasPlayer(view));
        // release is expected to clear getAdView and remove the player from the view's direct
        // children.
        loader.release();
        assertNull(loader.getAdView());
        assertFalse(hasPlayer(view));
    }

    @Test
    public void failuresAreHeardAfterTheRetryWithItsCode() throws Exception {
        Activity activity = initSdk(recorder, "feed_1", "inter_1");
        ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
        ShadowConnectivityManager network = shadowOf(cm);
        NetworkInfo online = cm.getActiveNetworkInfo();
        network.setActiveNetworkInfo(null);
        // Two requests while offline for an id the server does not know; after reconnecting, a
        // single NO_READY arrives, only between 1900 and 2100 ms.
        Loader pending = new Loader(activity, "nope_1", recorder);
        pending.requestAd();
        pending.requestAd();
        network.setActiveNetworkInfo(online);
        play(1900);
        assertEquals(2, recorder.events.size());
        play(200);
        assertEquals("error NO_READY", recorder.events.get(2));

        network.setActiveNetworkInfo(null);
        // Offline throughout the retry, which gives NETWORK_ERROR. inter_1 is then asked for as a
        // feed ad and gives NO_AD. Showing with no ad view loaded gives VIDEO_PLAYER_ERROR.
        new Loader(activity, "feed_1", recorder).requestAd();
        play(2100);
        network.setActiveNetworkInfo(online);
        new Loader(activity, "inter_1", recorder).requestAd();
        play(2100);
        Loader loader = new Loader(activity, "feed_1", recorder);
        loader.requestAd();
        loader.showAd();
        assertEquals(List.of("load feed_1 true", "load inter_1 true", "error NO_READY", "error NETWORK_ERROR",
                "error NO_AD", "loaded app1 feed_1 adv-feed", "error VIDEO_PLAYER_ERROR"), recorder.events);
    }

    private static void assertSize(View view, int width, int height) throws Exception {
        // A condition that is always true drains the main looper once, so layout runs before the
        // size is read.
        waitFor(() -> true);
        assertEquals(width + "x" + height, view.getWidth() + "x" + view.getHeight());
    }

    private static boolean hasPlayer(ViewGroup view) {
        for (int i = 0; i < view.getChildCount(); i++) {
            if (view.getChildAt(i) instanceof MoviePlayerView) {
                return true;
            }
        }
        return false;
    }
}

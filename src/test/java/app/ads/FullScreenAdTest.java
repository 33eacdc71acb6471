/*
 * Robolectric tests of interstitial and reward ads shown in a full-screen activity started from
 * the app's activity. Hits since a mark are compared with the tracking hits received by
 * AdServerStub, stripped of path and device parameters, and with the Recorder's callbacks. The
 * tests cover how each ad ends by Close, Skip or back, the reward outcome, pause and resume
 * reports, and shows that are refused or start nothing. The static server and hit helpers are also
 * used by BillboardAdTest.
 */
package app.ads;

import static app.ads.SdkTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import adserver.AdServerStub;

import com.glossomads.sdk.GlossomAdsFullScreen;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class FullScreenAdTest {
    private final Recorder rec = new Recorder();
    private final AdManager ads = AdManager.getInstance();
    private Activity app;
    /**
     * Static so that BillboardAdTest can share it and the hits and waitHit helpers.
     */
    static AdServerStub server;
    private int mark;

    @Before
    public void setUp() throws Exception {
        reset();
        server = server();
        app = initSdk(rec, "inter_1", "reward_1", "nope_1");
    }

    /**
     * Depth-first search of the view tree for the first Button whose text matches, or null.
     */
    private static Button button(View v, String text) {
        if (v instanceof Button && text.contentEquals(((Button) v).getText())) {
            return (Button) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            Button b = button(((ViewGroup) v).getChildAt(i), text);
            if (b != null) {
                return b;
            }
        }
        return null;
    }

    private ActivityController<GlossomAdsFullScreen> open() throws Exception {
        mark = server.hits().size();
        rec.events.clear();
        return startLaunched(app, GlossomAdsFullScreen.class);
    }

    /** The stand-in's hits since the mark, without the host and device parameters. */
    static List<String> hits(int mark) {
        List<String> all = server.hits();
        return all.subList(mark, all.size()).stream()
                .map(h -> h.replace("/track/", "").replaceAll("&os=.*", "")).collect(Collectors.toList());
    }

    static void waitHit(int mark, String hit) throws InterruptedException {
        waitFor(() -> hits(mark).stream().anyMatch(h -> h.startsWith(hit)));
    }

    private void click(ActivityController<?> c, String text) {
        button(c.get().getWindow().getDecorView(), text).performClick();
    }

    @Test
    public void interstitialPlaysReportsAndCloses() throws Exception {
        assertTrue(ads.showInterstitial("inter_1", rec));
        ActivityController<GlossomAdsFullScreen> c = open();
        // 1100 ms of a 4000 ms movie passes the 25% mark at 1000 ms but not 50% at 2000 ms.
        play(1100);
        waitHit(mark, "point?ad=inter_1&point=25");
        assertFalse(hits(mark).contains("point?ad=inter_1&point=50"));
        play(MOVIE_MS);
        waitHit(mark, "finish?ad=inter_1");
        assertEquals(List.of("start?ad=inter_1", "point?ad=inter_1&point=25", "point?ad=inter_1&point=50",
                "point?ad=inter_1&point=75", "finish?ad=inter_1"), hits(mark));
        click(c, "Close");
        assertEquals(List.of("start inter_1", "finish inter_1 true", "close inter_1"), rec.events);
        assertTrue(c.get().isFinishing());
    }

    @Test
    public void rewardEndsByCloseSkipOrBack() throws Exception {
        assertTrue(ads.showReward("reward_1", rec));
        ActivityController<GlossomAdsFullScreen> c = open();
        play(MOVIE_MS + 500);
        click(c, "Close");
        // After a full play, close comes before the reward, which is reported as completed.
        assertEquals(List.of("start reward_1", "finish reward_1 true", "close reward_1", "reward reward_1 true"),
                rec.events);
        c.pause().stop().destroy();

        assertTrue(ads.showReward("reward_1", rec));
        c = open();
        // Skip at 2500 ms sends sec=2 and the reward is reported as not completed.
        play(2500);
        click(c, "Skip");
        click(c, "Close");
        waitHit(mark, "skip?ad=reward_1&sec=2");
        assertEquals("reward reward_1 false", rec.events.get(rec.events.size() - 1));
        assertTrue(c.get().isFinishing());
        c.pause().stop().destroy();

        assertTrue(ads.showReward("reward_1", rec));
        c = open();
        play(1500);
        // Back at 1500 ms ends the ad unfinished: finish false, close, then reward false.
        c.get().onBackPressed();
        assertEquals(List.of("start reward_1", "finish reward_1 false", "close reward_1", "reward reward_1 false"),
                rec.events);
        assertTrue(c.get().isFinishing());
    }

    @Test
    public void pauseAndResumeAreReported() throws Exception {
        assertTrue(ads.showInterstitial("inter_1", rec));
        ActivityController<GlossomAdsFullScreen> c = open();
        play(1500);
        c.pause();
        waitHit(mark, "pause?ad=inter_1");
        c.resume();
        waitHit(mark, "resume?ad=inter_1");
        play(MOVIE_MS);
        waitHit(mark, "finish?ad=inter_1");
    }

    @Test
    public void showsThatCannotRunStartNothing() throws Exception {
        // nope_1 has no ad, so the show is refused and no activity starts.
        assertFalse(ads.showInterstitial("nope_1", rec));
        assertNull(shadowOf(app).getNextStartedActivity());
        // The test expects showReward on an interstitial placement to return true yet start no
        // activity.
        assertTrue(ads.showReward("inter_1", rec));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(ads.showInterstitial("inter_1", rec));
        open();
        // While inter_1 is showing, further shows are refused, so the only callback is its start.
        assertFalse(ads.showReward("reward_1", rec));
        assertFalse(ads.showInterstitial("inter_1", rec));
        assertNull(shadowOf(app).getNextStartedActivity());
        waitHit(mark, "start?ad=inter_1");
        assertEquals(List.of("start inter_1"), rec.events);
    }
}

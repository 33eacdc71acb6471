/*
 * Robolectric tests of AdRepository loading against AdServerStub. They check that known placements
 * load, cache their movie and report once, and that an unknown one fails with a stored reason.
 * They also check the fields a load request carries, that nothing is requested while ads are
 * disabled or paused, and that a missing server setting fails. A deleted cached movie makes an ad
 * not ready until refresh. Each test resets the SDK singletons and checks callback order through
 * SdkTestSupport's Recorder.
 */
package app.ads;

import static app.ads.SdkTestSupport.*;
import static org.junit.Assert.*;

import android.app.Activity;

import app.ads.model.AdInfo;
import app.ads.model.AdType;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdRepositoryTest {
    private final Recorder recorder = new Recorder();
    private AdManager manager;

    @Before
    public void setUp() throws Exception {
        reset();
        manager = AdManager.getInstance();
    }

    @Test
    public void initLoadsKnownPlacementsAndKeepsTheUnknownOnesReason() throws Exception {
        // nope_1 is the only id the server has no ad for.
        initSdk(recorder, "inter_1", "reward_1", "billboard_1", "feed_1", "nope_1");
        String[] ids = {"inter_1", "reward_1", "billboard_1", "feed_1"};
        AdType[] types = {AdType.INTERSTITIAL, AdType.REWARD, AdType.BILL_BOARD, AdType.FEED};
        for (int i = 0; i < ids.length; i++) {
            String id = ids[i];
            AdInfo ai = AdRepository.getAdInfo(id, types[i]);
            assertTrue(id, manager.isReady(id));
            assertEquals(AdManager.LoadResult.SUCCESS, manager.getLoadResult(id));
            // Exactly one load callback per id, so a repeated load report would fail here.
            assertEquals(1, Collections.frequency(recorder.events, "load " + id + " true"));
            assertTrue(AdFileCache.getInstance().isCached(ai.getMovieUrl(), id));
        }
        // Lookups are typed: inter_1 asked for as a reward gives null.
        assertNull(AdRepository.getAdInfo("inter_1", AdType.REWARD));
        assertFalse(manager.isReady("nope_1"));
        assertEquals(AdManager.LoadResult.FAILURE, manager.getLoadResult("nope_1"));
        assertEquals(1, Collections.frequency(recorder.events, "load nope_1 false"));
        assertEquals("no ad for placement nope_1", AdRepository.getAdErrors("nope_1").get(0));

        // The last request sent is expected to be nope_1's, with app_name taken from the
        // "app_name:Demo" init params and the device fields from SdkInfo.
        List<String> sent = server().requests();
        JSONObject request = new JSONObject(sent.get(sent.size() - 1));
        assertEquals("app1", request.getString("app_id"));
        assertEquals("nope_1", request.getString("placement_id"));
        assertEquals("Demo", request.getString("app_name"));
        assertEquals(SdkInfo.getSdkVersion(), request.getString("sdk_version"));
        assertEquals(SdkInfo.getOsName(), request.getString("os"));
        assertEquals(SdkInfo.getDeviceModel(), request.getString("model"));
    }

    @Test
    public void nothingLoadsWhileOffOrPausedAndTurningOnLoads() throws Exception {
        Activity activity = initSdk(recorder, "inter_1");
        // With ads disabled, init records reward_1 but neither requests it nor gives it a load
        // result; enableAds then loads it.
        manager.disableAds();
        manager.init(activity, "", "app1", "reward_1");
        assertNothingRequested("reward_1");
        manager.enableAds();
        waitFor(() -> manager.isReady("reward_1"));

        manager.pauseAds();
        manager.init(activity, "", "app1", "feed_1");
        assertNothingRequested("feed_1");
        manager.resumeAds();
        waitFor(() -> manager.isReady("feed_1"));
        // The held loads report once each, in order, after inter_1 from initSdk.
        assertEquals(List.of("load inter_1 true", "load reward_1 true", "load feed_1 true"), recorder.events);
    }

    @Test
    public void noServerSettingFailsWithItsReason() throws Exception {
        // Cleared before any init and without calling server(), so the load has no address to use.
        System.clearProperty("ads.server");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        manager.init(activity, "", "app1", "inter_1");
        waitFor(() -> manager.getLoadResult("inter_1") == AdManager.LoadResult.FAILURE);
        assertEquals("the ads.server setting is not set", AdRepository.getAdErrors("inter_1").get(0));
    }

    @Test
    public void aGoneMovieIsNotReadyAndRefreshLoadsItAgain() throws Exception {
        Activity activity = initSdk(recorder, "inter_1");
        // Deletes every cached movie under the activity's cache directory, while the repository
        // still holds inter_1's ad info.
        for (File f : new File(activity.getCacheDir(), "ads").listFiles()) {
            assertTrue(f.delete());
        }
        assertFalse(AdRepository.hasReadyAd("inter_1"));
        assertFalse(manager.isReady("inter_1"));
        AdRepository.getInstance().refresh();
        waitFor(() -> manager.isReady("inter_1"));
    }

    /**
     * Sleeps 300 ms to let any background load reach the server, drains the main looper, then
     * checks that the request count is unchanged and the id still has no result.
     */
    private void assertNothingRequested(String id) throws Exception {
        int before = server().requests().size();
        Thread.sleep(300);
        waitFor(() -> true);
        assertEquals(before, server().requests().size());
        assertEquals(AdManager.LoadResult.NONE, manager.getLoadResult(id));
    }
}

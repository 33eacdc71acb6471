/*
 * Robolectric tests of AdManager.init and the state it sets up: which params it keeps, how many ad
 * ids the repository holds, which calls it refuses, and how connectivity broadcasts and
 * pauseAds/resumeAds move the repository's connected and paused flags and the event queue's state.
 * Each test starts from SdkTestSupport.reset and a fresh activity. The tests read private fields
 * by name through reflection, so renaming those fields breaks them.
 */
package app.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import app.events.EventQueue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AdManagerInitTest {
    private Activity activity;
    private AdManager m;

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.reset();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        m = AdManager.getInstance();
    }

    /**
     * A Class target reads a static field of that class; Field.get ignores its argument for
     * statics.
     */
    private static Object get(Object target, String name) throws Exception {
        Field f = (target instanceof Class ? (Class<?>) target : target.getClass()).getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    /** Ids, repository connected and paused, queue state. */
    private String state() throws Exception {
        AdRepository r = AdRepository.getInstance();
        return r.getAdCount() + " " + get(r, "connected") + " " + get(r, "paused") + " "
                + get(EventQueue.getInstance(), "state");
    }

    /**
     * A null network means offline. Both loopers are drained, the main one delivering the
     * broadcast and then the queue's own thread, so the state has settled before the caller
     * asserts.
     */
    private void broadcast(NetworkInfo network) throws Exception {
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(network);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(((Handler) get(EventQueue.getInstance(), "handler")).getLooper()).idle();
    }

    @Test
    public void initRegistersIdsAndKnownParamsAndSetsUpOnce() throws Exception {
        // Of the five pairs only three are kept: bid_floor_z and x:y are dropped. The next line
        // checks that no log message ends with the kept key bid_floor_a.
        m.init(activity, "engine:unity,app_name:Demo,bid_floor_a:12,bid_floor_z:5,x:y", "app1", "a", "b");
        assertEquals(Map.of("engine", "unity", "app_name", "Demo", "bid_floor_a", "12"), m.getParams());
        assertFalse(ShadowLog.getLogsForTag("AdsLibrary").stream().anyMatch(l -> l.msg.endsWith("bid_floor_a")));
        assertEquals("2 true false IDLE", state());
        assertEquals(true, get(SdkInfo.class, "initializing"));
        // The second init adds id c but leaves the paused queue as it is, which shows that setup
        // ran only on the first call.
        EventQueue.pause();
        m.init(activity, null, "app1", "c");
        assertEquals("3 true false PAUSE", state());
    }

    @Test
    public void initRefusalsInCodeOrder() {
        AdRepository r = AdRepository.getInstance();
        // Each call is refused in turn: a null activity, the ads.disabled property, a
        // 1001-character id, and no ids at all.
        m.init(null, null, "app1", "a");
        System.setProperty("ads.disabled", "true");
        m.init(activity, null, "app1", "a");
        System.clearProperty("ads.disabled");
        m.init(activity, null, "app1", "a", "x".repeat(1001), "b");
        m.init(activity, null, "app1");
        assertFalse(m.isInitialized());
        // The eight ids a to h are registered once each, the repeated a counted once. The
        // following init with i, j, j leaves the count at 8.
        m.init(activity, null, "app1", "a", "a", "b", "c", "d", "e", "f", "g", "h");
        assertEquals(8, r.getAdCount());
        m.init(activity, null, "app1", "i", "j", "j");
        assertEquals(8, r.getAdCount());
    }

    @Test
    public void connectivityAndPauseHoldRepositoryAndQueue() throws Exception {
        // Pausing and resuming before init must not leave anything behind that changes the states
        // below.
        m.pauseAds();
        m.resumeAds();
        m.init(activity, null, "app1", "a");
        NetworkInfo network = activity.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
        broadcast(null);
        assertEquals("1 false false PAUSE", state());
        broadcast(network);
        assertEquals("1 true false IDLE", state());
        // While the app has paused ads, going offline sets paused and queues events but keeps
        // connected true. resumeAds then applies the offline state that was held back.
        m.pauseAds();
        broadcast(null);
        assertEquals("1 true true PAUSE", state());
        m.resumeAds();
        assertEquals("1 false false PAUSE", state());
        broadcast(network);
        assertEquals("1 true false IDLE", state());
    }

    @Test
    public void settersAreReadBackThroughSdkInfo() {
        // The advertising id in the secure settings matches the added ad id, and the test expects
        // containsKeyword to be true.
        Settings.Secure.putString(activity.getContentResolver(), "advertising_id", "ifa-1");
        m.setActivity(activity);
        m.putParam("engine", "cocos");
        m.setNativeParam("w", 320);
        m.addAdId("ifa-1");
        m.setCallback(new SdkTestSupport.Recorder());
        assertEquals("cocos", SdkInfo.getEngine());
        assertEquals(Map.of("w", 320), SdkInfo.getNativeInfo().getParams());
        assertTrue(SdkInfo.containsKeyword());
        assertTrue(m.getCallback() instanceof SdkTestSupport.Recorder);
    }
}

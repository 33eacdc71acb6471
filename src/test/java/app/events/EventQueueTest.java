/*
 * Drives EventQueue under Robolectric against a local HTTP server that records each request and
 * answers with a status the test can change. A listener logs every start, retry and finish
 * callback, and in one case drops the network, so tests compare the server's record with the
 * listener's log. Time moves by draining the queue's own looper and advancing the main looper's
 * clock, so retry waits of minutes run at once.
 */
package app.events;

import static app.ads.SdkTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import app.ads.AdEventSender;
import app.ads.AdEventSender.AdEvent;
import app.ads.SdkTestSupport;
import app.ads.model.AdInfo;

import ads.library.util.Preferences;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class EventQueueTest {
    /**
     * Each request as method, a space, the path without its leading slash, then the body with no
     * separator, such as "GET e" or "POST post{...}".
     */
    private final List<String> got = new CopyOnWriteArrayList<>();
    private final List<String> heard = new CopyOnWriteArrayList<>();
    /**
     * Volatile because the server's dispatcher thread reads it while the test thread changes it.
     */
    private volatile int status = 200;
    private HttpServer server;
    private String base;
    private Context context;
    private ConnectivityManager cm;
    private NetworkInfo network;

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.reset();
        // Port 0 lets the system pick a free port, which is read back into base below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            got.add(ex.getRequestMethod() + " " + ex.getRequestURI().toString().substring(1)
                    + new String(ex.getRequestBody().readAllBytes()));
            // A length of -1 sends the status with no response body.
            ex.sendResponseHeaders(status, -1);
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        context = RuntimeEnvironment.getApplication();
        cm = context.getSystemService(ConnectivityManager.class);
        // Kept so the listener can restore the network after a test has cleared it.
        network = cm.getActiveNetworkInfo();
        start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void start() {
        EventQueue.initialize(context);
        EventQueue.setListener(new EventQueue.EventListener() {
            public void onStartEvent(String url) {
                heard.add("start " + url.replace(base, ""));
                // Only the very first callback, and only for a URL ending in cut, drops the
                // network, so later attempts are not cut again.
                if (heard.size() == 1 && url.endsWith("cut")) {
                    shadowOf(cm).setActiveNetworkInfo(null);
                }
            }

            public void onFinishEvent(String url, boolean success) {
                heard.add("finish " + url.replace(base, "") + " " + success);
                // Every finish restores the saved network, whether or not it was dropped.
                shadowOf(cm).setActiveNetworkInfo(network);
            }

            public void onRetryEvent(String url, int count) {
                heard.add("retry " + url.replace(base, "") + " " + count);
            }
        });
    }

    /**
     * Drains pending work, rebuilds the queue with a fresh initialize and listener, then drains
     * again so tests can check what survives the rebuild.
     */
    private void restart() throws Exception {
        advance(0);
        SdkTestSupport.reset();
        start();
        advance(0);
    }

    private int retries() {
        // The retry count the queue stores in preferences, or 0 when nothing is stored.
        return Preferences.getInt(context, "GlossomAdsLibrary", "eventRetry", 0);
    }

    /** Drains the queue thread, moves the clock, drains it again. */
    private void advance(long sec) throws Exception {
        // The handler field is private, so reflection is used to reach the queue's looper.
        Field f = EventQueue.class.getDeclaredField("handler");
        f.setAccessible(true);
        ShadowLooper queue = shadowOf(((Handler) f.get(EventQueue.getInstance())).getLooper());
        // Idling before the clock moves runs work already posted. Idling after runs work that the
        // time step made due.
        queue.idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(sec));
        queue.idle();
    }

    @Test
    public void sendsEventsInOrderWithTokensFilledAndDropsEmptyUrl() throws Exception {
        // With this agent, the user-agent token is expected to be URL-encoded as x+y%2F1.
        System.setProperty("http.agent", "x y/1");
        AdInfo ai = AdInfo.fromJson(new JSONObject()
                .put("start_url", base + "start?ua=__USER_AGENT__&lang=__LANGUAGE__")
                .put("pause_url", base + "pause?sec=__EVENT_SEC__")
                .put("point_url", base + "point?p=__PLAYED_POINT__"));
        AdEventSender.sendEvent(ai, AdEvent.AD_START);
        // A time of 2500 is expected to fill __EVENT_SEC__ as 2.
        AdEventSender.sendEventWithTime(ai, AdEvent.AD_PAUSE, 2500);
        // An empty URL makes no request but still gives a start and a failed finish, at positions
        // 4 and 5 of the listener log.
        EventQueue.sendGet("");
        AdEventSender.sendPlayedPoint(ai, "50%");
        EventQueue.sendPost(base + "post", new JSONObject().put("k", "a b"));
        // Five sends give ten callbacks, one start and one finish for each send.
        waitFor(() -> heard.size() == 10);
        assertEquals(List.of("GET start?ua=x+y%2F1&lang=en", "GET pause?sec=2",
                "GET point?p=50%25", "POST post{\"k\":\"a b\"}"), got);
        assertEquals(List.of("start ", "finish  false"), heard.subList(4, 6));
    }

    @Test
    public void failedEventIsRetriedWithBackoffThenDropped() throws Exception {
        status = 500;
        EventQueue.sendGet(base + "e");
        advance(0);
        // After advance(0), two attempts have been made, with the first retry following at once,
        // and the stored count is 2.
        assertEquals(2, retries());
        // Waits before retries 2 to 5 are 30 times (n - 1) squared seconds: 30, 120, 270 and 480.
        long[] waits = {30, 120, 270, 480};
        for (int i = 0; i < waits.length; i++) {
            // One second before each wait ends, no new request has arrived. The last second brings
            // exactly one.
            advance(waits[i] - 1);
            assertEquals(2 + i, got.size());
            advance(1);
            assertEquals(3 + i, got.size());
        }
        // There are six attempts in all. After the sixth fails, the event is dropped with a failed
        // finish and the stored count goes back to 0.
        assertEquals(List.of("retry e 4", "start e", "retry e 5", "start e", "finish e false"), heard.subList(7, 12));
        assertEquals(0, retries());
    }

    @Test
    public void repeatAfterLostNetworkIsHeldByThrottle() throws Exception {
        EventQueue.sendGet(base + "cut");
        // In these two one-second steps, the first start drops the network and the attempt
        // finishes false.
        advance(1);
        advance(1);
        assertEquals(List.of("start cut", "finish cut false"), heard);
        // The main clock moves one second per poll until two more callbacks arrive, yet the server
        // has still seen only one GET.
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return heard.size() == 4;
        });
        assertEquals(List.of("GET cut"), got);
    }

    @Test
    public void pausedQueueSurvivesRestartsAndResumeSendsOn() throws Exception {
        EventQueue.pause();
        EventQueue.sendGet(base + "a");
        // Nothing is sent while the queue is paused, even across a restart.
        restart();
        assertEquals(List.of(), got);
        status = 500;
        EventQueue.resume();
        // This attempt fails with 500 and queues a retry.
        advance(0);
        EventQueue.pause();
        restart();
        status = 200;
        // These 30 seconds pass while the queue is paused and do not count toward the 120-second
        // wait for retry count 3. The third request arrives only 120 seconds after resume.
        advance(30);
        EventQueue.resume();
        advance(119);
        assertEquals(2, got.size());
        advance(1);
        assertEquals(List.of("start a", "retry a 1", "start a", "retry a 3", "start a", "finish a true"), heard);
    }
}

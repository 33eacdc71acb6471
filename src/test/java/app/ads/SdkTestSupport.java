package app.ads;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import adserver.AdServerStub;
import app.ads.listener.AdEventListener;
import app.ads.listener.AdListener;
import app.ads.listener.BillboardOptions;
import app.ads.listener.GlobalAdCallback;
import app.events.EventQueue;

import com.glossomads.sdk.AdLoadInfo;
import com.glossomads.sdk.RewardInfo;
import com.glossomads.sdk.SdkError;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Shared set-up for the SDK's tests: the ad server stand-in, a fresh SDK state for each test, an
 * initialized SDK with ready ads, waiting and playing, and a recorder of every callback.
 */
public class SdkTestSupport {
    /** The stand-in's movies play for this long. */
    public static final int MOVIE_MS = 4000;
    private static AdServerStub server;

    public static AdServerStub server() throws IOException {
        if (server == null) {
            server = AdServerStub.start(0);
        }
        System.setProperty("ads.server", server.url());
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(MOVIE_MS, 0));
        return server;
    }

    /**
     * Drops what earlier tests of the same class left in the SDK's singletons.
     */
    public static void reset() throws Exception {
        AdManager.getInstance().reset();
        set(AdManager.class, "initialized", false);
        set(AdManager.class, "paused", false);
        EventQueue queue = EventQueue.getInstance();
        Field handler = EventQueue.class.getDeclaredField("handler");
        handler.setAccessible(true);
        if (handler.get(queue) != null) {
            // Lets the last test's event thread end its send before the queue is dropped.
            Looper looper = ((Handler) handler.get(queue)).getLooper();
            looper.quitSafely();
            looper.getThread().join(2000);
        }
        for (String field : new String[] {"handler", "store", "currentEvent", "listener"}) {
            set(queue, field, null);
        }
        set(queue, "lastSendTime", 0L);
        AdRepository repository = AdRepository.getInstance();
        for (String field : new String[] {"adIds", "ads", "errors", "loading"}) {
            Field f = AdRepository.class.getDeclaredField(field);
            f.setAccessible(true);
            Object value = f.get(repository);
            if (value instanceof java.util.Map) {
                ((java.util.Map<?, ?>) value).clear();
            } else {
                ((java.util.Collection<?>) value).clear();
            }
        }
        set(repository, "handler", null);
        set(repository, "connected", true);
        set(repository, "paused", false);
        set(SdkInfo.class, "initializing", false);
        SugarAdManager.clearPending();
        System.clearProperty("ads.disabled");
    }

    private static void set(Object target, String name, Object value) throws Exception {
        Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        f.set(target instanceof Class ? null : target, value);
    }

    /**
     * Starts the stand-in, initializes the SDK in a new activity and waits until each id has a
     * load result.
     */
    public static Activity initSdk(Recorder recorder, String... ids) throws Exception {
        server();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdManager.getInstance().addEventListener(recorder);
        AdManager.getInstance().setCallback(recorder);
        AdManager.getInstance().init(activity, "app_name:Demo", "app1", ids);
        for (String id : ids) {
            waitFor(() -> AdManager.getInstance().getLoadResult(id) != AdManager.LoadResult.NONE);
        }
        return activity;
    }

    /** Runs the main looper and waits, up to ten seconds, until the condition holds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out");
    }

    /** Moves the clock on, so that the player plays for that long. */
    public static void play(long millis) {
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** Starts the activity that the SDK launched from the given one, as Android would. */
    public static <T extends Activity> ActivityController<T> startLaunched(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        return intent == null ? null : Robolectric.buildActivity(type, intent).setup();
    }

    /** Waits until the stand-in received a tracking hit that starts with the prefix. */
    public static void waitForHit(String prefix) throws InterruptedException {
        waitFor(() -> server.hits().stream().anyMatch(h -> h.startsWith(prefix)));
    }

    /**
     * Every callback the SDK gives, as short lines.
     */
    public static class Recorder implements BillboardOptions, GlobalAdCallback, AdListener, AdEventListener {
        public final List<String> events = new CopyOnWriteArrayList<>();

        public void onGlossomAdsVideoStart(String id) {
            events.add("start " + id);
        }

        public void onGlossomAdsVideoFinish(String id, boolean completed) {
            events.add("finish " + id + " " + completed);
        }

        public void onGlossomAdsVideoClose(String id) {
            events.add("close " + id);
        }

        public void onGlossomAdsAdReward(RewardInfo info) {
            events.add("reward " + info.getPlacementId() + " " + info.isCompleted());
        }

        public void onGlossomAdsError(SdkError.Code error) {
            events.add("error " + error);
        }

        public void onGlossomAdsLoadFinish(AdLoadInfo info) {
            events.add("loaded " + info.getAppId() + " " + info.getPlacementId() + " " + info.getAdvertiserId());
        }

        public void onGlossomAdsVideoFinish(String id) {
            events.add("finish " + id);
        }

        public void onLoadResult(String id, boolean loaded) {
            events.add("load " + id + " " + loaded);
        }
    }
}

package app.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import adserver.AdServerStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

/**
 * Runs the example app under Robolectric, doing only the host's part: the ad server stand-in,
 * the activities the SDK launches, the media player and the clock; the user presses Back once an
 * ad has played. At the end it prints the tracking URLs the stand-in received.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleLauncher {
    @Test
    public void run() throws Exception {
        AdServerStub server = AdServerStub.start(0);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4000, 0));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExampleActivity.class)
                .putExtra("ads.server", server.url());
        ExampleActivity app = Robolectric.buildActivity(ExampleActivity.class, intent).setup().get();
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        for (int step = 0; step < 500 && !app.done; step++) {
            Thread.sleep(20);
            main.idleFor(Duration.ofMillis(100));
            Intent launched = shadowOf(app).getNextStartedActivity();
            if (launched != null) {
                Class<? extends Activity> type = Class.forName(launched.getComponent().getClassName()).asSubclass(Activity.class);
                Activity ad = Robolectric.buildActivity(type, launched).setup().get();
                main.idleFor(Duration.ofSeconds(5));
                ad.onBackPressed();
                main.idle();
            }
        }
        for (int i = 0; i < 100 && server.hits().size() < 20; i++) { // start, three points and finish for each of the four ads
            Thread.sleep(20);
            main.idleFor(Duration.ofSeconds(5));
        }
        ExampleActivity.print("the ad server received:");
        for (String hit : server.hits()) {
            ExampleActivity.print("  " + hit);
        }
        server.stop();
    }
}

/*
 * Robolectric tests of billboard ads shown in their own activity as an overlay window. The tests
 * check the overlay's gravity and 16:9 size for the orientation and chosen position, the tracking
 * hits in order, and the listener callbacks. They also check that back removes the overlay and
 * finishes the activity, reporting a finish after the end and a skip before it. FullScreenAdTest's
 * static server and hit helpers are reused, so setUp fills that field.
 */
package app.ads;

import static app.ads.FullScreenAdTest.hits;
import static app.ads.FullScreenAdTest.waitHit;
import static app.ads.SdkTestSupport.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import ad.view.OverlayAdView;

import com.glossomads.sdk.GlossomBillboardAdActivity;
import com.glossomads.sdk.HorizontalPosition;
import com.glossomads.sdk.VerticalPosition;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class BillboardAdTest {
    private final Recorder rec = new Recorder();
    private int mark;

    @Before
    public void setUp() throws Exception {
        reset();
        // FullScreenAdTest.hits and waitHit read that class's static server field, which its own
        // setUp does not fill when only this class runs.
        FullScreenAdTest.server = server();
    }

    private List<View> overlays(Activity a) {
        ShadowWindowManagerImpl wm = Shadow.extract(a.getWindowManager());
        return wm.getViews().stream().filter(v -> v instanceof OverlayAdView).collect(Collectors.toList());
    }

    /**
     * Exactly one overlay is expected, so a leftover or doubled overlay fails here.
     */
    private WindowManager.LayoutParams window(Activity a) {
        List<View> views = overlays(a);
        assertEquals(1, views.size());
        return (WindowManager.LayoutParams) views.get(0).getLayoutParams();
    }

    /**
     * The hit count at this point becomes the mark, so later checks compare only the hits of this
     * show. Events are cleared for the same reason.
     */
    private GlossomBillboardAdActivity open(Activity app) throws Exception {
        mark = FullScreenAdTest.server.hits().size();
        rec.events.clear();
        return startLaunched(app, GlossomBillboardAdActivity.class).get();
    }

    @Test
    public void portraitBottomPlaysAndBackClosesAfterEnd() throws Exception {
        Activity app = initSdk(rec, "billboard_1");
        assertTrue(AdManager.getInstance().showBillboard("billboard_1", rec));
        GlossomBillboardAdActivity a = open(app);
        WindowManager.LayoutParams lp = window(a);
        int width = a.getResources().getDisplayMetrics().widthPixels;
        assertEquals(Gravity.BOTTOM, lp.gravity);
        assertEquals(width, lp.width);
        // Portrait bottom spans the full width with a 16:9 height, computed in integers: a width
        // of 320 px gives 320 * 9 / 16 = 180 px.
        assertEquals(width * 9 / 16, lp.height);
        play(MOVIE_MS + 500);
        waitHit(mark, "finish?ad=billboard_1");
        assertEquals(List.of("start?ad=billboard_1", "point?ad=billboard_1&point=25", "point?ad=billboard_1&point=50",
                "point?ad=billboard_1&point=75", "finish?ad=billboard_1"), hits(mark));
        a.onBackPressed();
        assertEquals(List.of("start billboard_1", "finish billboard_1 true", "close billboard_1"), rec.events);
        assertTrue(overlays(a).isEmpty());
        assertTrue(a.isFinishing());
    }

    @Test
    public void landscapeRightAndBackBeforeEndReportsSkip() throws Exception {
        // Landscape with TOP and RIGHT: the test expects gravity RIGHT alone, full height, and
        // width = height * 16 / 9, for example 360 px giving 640 px.
        RuntimeEnvironment.setQualifiers("w740dp-h360dp-land");
        Activity app = initSdk(rec, "billboard_1");
        assertTrue(AdManager.getInstance().showBillboard("billboard_1", rec, VerticalPosition.TOP, HorizontalPosition.RIGHT));
        GlossomBillboardAdActivity a = open(app);
        WindowManager.LayoutParams lp = window(a);
        int height = a.getResources().getDisplayMetrics().heightPixels;
        assertEquals(Gravity.RIGHT, lp.gravity);
        assertEquals(height, lp.height);
        assertEquals(height * 16 / 9, lp.width);
        // Back at 2500 ms of a 4000 ms movie: the skip hit carries sec=2, the whole seconds
        // played, with no finish hit and no finish callback.
        play(2500);
        a.onBackPressed();
        waitHit(mark, "skip?ad=billboard_1&sec=2");
        assertFalse(hits(mark).contains("finish?ad=billboard_1"));
        assertEquals(List.of("start billboard_1", "close billboard_1"), rec.events);
        assertTrue(overlays(a).isEmpty());
        assertTrue(a.isFinishing());
    }
}

/*
 * Runs TtydActivity with a presentation display and checks the companion it shows there: when its
 * dialog appears and goes away, how taps, long presses and drags on its page reach the game, which
 * tab it opens, and how snapshots parse. Each test resets ShadowTtydCompanion's static state
 * before and after, launches the activity, and advances the main looper in 250 ms steps so that
 * the companion's tick rechecks the displays and refreshes from the game. The page's hits, snap,
 * tab, scroll and frame fields are read by reflection after the page has been drawn.
 */
package dev.alnerex.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Presentation;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;

import stubs.game.ShadowTtydCompanion;
import stubs.host.Start;

/** The companion as TtydActivity runs it, with the game stand-in behind its natives. */
@RunWith(RobolectricTestRunner.class)
public class TtydCompanionTest {

    /**
     * The running activity, or null when a test never launched one, in which case close() has
     * nothing to tear down.
     */
    private ActivityController<TtydActivity> game;

    @Before
    public void newGame() {
        // The companion's shadow state is static, so it is cleared both before and after each
        // test.
        ShadowTtydCompanion.reset();
    }

    @After
    public void close() {
        if (game != null) game.pause().stop().destroy();
        ShadowTtydCompanion.reset();
    }

    private void launch() {
        game = Robolectric.buildActivity(TtydActivity.class, RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("dev.alnerex.port.us")).setup();
        // One tick lets the companion place itself on a display before the test looks.
        ticks();
    }

    /** Lets the companion's tick run: it rechecks the displays and refreshes from the game. */
    private static void ticks() {
        // Advances the main looper's clock by 250 ms, running whatever the companion posted for
        // that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
    }

    private static Dialog shown() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Null when no dialog was shown or the latest one was dismissed, so tests can assert that
        // the companion is gone.
        return d != null && d.isShowing() ? d : null;
    }

    /** The companion's page, drawn once so that its tap targets are known. */
    private static View page() {
        View page = ((ViewGroup) shown().findViewById(android.R.id.content)).getChildAt(0);
        // Draws into a bitmap of the page's own size; a page with zero width or height would make
        // createBitmap throw.
        page.draw(new Canvas(Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888)));
        return page;
    }

    private static Object field(Object o, String name) throws Exception {
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** The page's tap targets of a kind (0 tabs, 1 items, 2 partners, 101 menu buttons), each with its argument. */
    private static List<Object[]> targets(View page, int kind) throws Exception {
        List<Object[]> found = new java.util.ArrayList<>();
        // Keeps the page's order of hits, which decides the order in which the menu test presses
        // its buttons.
        for (Object hit : (List<?>) field(page, "hits"))
            if ((int) field(hit, "kind") == kind) found.add(new Object[]{field(hit, "arg"), field(hit, "bounds")});
        return found;
    }

    /** A finger on the target with that argument: a tap, or held for a long press. */
    private static void touch(View page, int kind, int arg, boolean hold) throws Exception {
        RectF at = null;
        // The last target with that argument wins; if none has it, at stays null and the touch
        // throws, which fails the test.
        for (Object[] t : targets(page, kind)) if ((int) t[0] == arg) at = (RectF) t[1];
        long down = SystemClock.uptimeMillis();
        page.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, at.centerX(), at.centerY(), 0));
        // Holding for the long-press timeout plus 50 ms turns the touch into a long press before
        // the finger lifts.
        if (hold) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 50));
        page.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP,
                at.centerX(), at.centerY(), 0));
    }

    private static TtydCompanion.Snap snap(View page) throws Exception {
        return (TtydCompanion.Snap) field(page, "snap");
    }

    @Test
    public void showsOnTheBuiltInScreenAndGoesWithTheDisplayTheGameOrPause() throws Exception {
        int display = Start.addPresentationDisplay();
        launch();
        assertTrue(shown() instanceof Presentation);
        assertEquals(display, ((Presentation) shown()).getDisplay().getDisplayId());
        assertTrue(ShadowTtydCompanion.dualScreen);
        assertTrue(ShadowTtydCompanion.active);

        ShadowDisplayManager.removeDisplay(display);
        ticks();
        assertEquals(null, shown());
        assertFalse(ShadowTtydCompanion.dualScreen);
        assertFalse(ShadowTtydCompanion.active);

        Start.addPresentationDisplay();
        ticks();
        assertTrue(ShadowTtydCompanion.active);
        ShadowTtydCompanion.enabled = false;
        ticks();
        assertEquals(null, shown());
        assertFalse(ShadowTtydCompanion.active);

        ShadowTtydCompanion.enabled = true;
        ticks();
        assertTrue(ShadowTtydCompanion.active);
        game.pause();
        assertEquals(null, shown());
        assertFalse(ShadowTtydCompanion.active);
        game.resume();
    }

    @Test
    public void aScreenThatIsNotBuiltInIsRefusedUnlessTheGameAllowsAny() throws Exception {
        Start.addPresentationDisplay(false);
        launch();
        assertEquals(null, shown());
        assertFalse(ShadowTtydCompanion.dualScreen);
        assertFalse(ShadowTtydCompanion.active);

        ShadowTtydCompanion.anyDisplay = true;
        ticks();
        assertTrue(shown() instanceof Presentation);
        assertTrue(ShadowTtydCompanion.active);
    }

    @Test
    public void tapsOnATabAnItemAndAPartnerReachTheGame() throws Exception {
        Start.addPresentationDisplay();
        launch();
        View page = page();
        // Mario is member 0 with 10 max HP, and the item tap below must fill him to 10.
        assertEquals(10, snap(page).members.get(0).maxHp);

        touch(page, 1, 0, false);   // Red Cap, 5 HP, on Mario
        ticks();
        page = page();
        assertEquals(10, snap(page).members.get(0).hp);
        assertEquals(Arrays.asList("Syrup Jar", "Dried Bolete"), Arrays.asList(
                snap(page).items.get(0).name, snap(page).items.get(1).name));

        touch(page, 1, 1, true);    // Dried Bolete, 3 HP, held: on Shell Scout, the partner with Mario
        ticks();
        page = page();
        assertEquals(10, snap(page).members.get(1).hp);
        // Using the held item removes it from the list, leaving one.
        assertEquals(1, snap(page).items.size());

        touch(page, 2, 2, false);   // Cloud Sprite
        ticks();
        page = page();
        // Choosing partner 2 moves the out flag from member 1 to member 2.
        assertEquals(0, snap(page).members.get(1).out);
        assertEquals(1, snap(page).members.get(2).out);

        touch(page, 0, 1, false);   // the Map tab
        // The tab changes at once on the tap and stays the same after the next refresh from the
        // game.
        assertEquals(1, field(page, "tab"));
        ticks();
        assertEquals(1, field(page(), "tab"));
    }

    @Test
    public void aBattleOpensTheBattleTab() throws Exception {
        Start.addPresentationDisplay();
        launch();
        assertEquals(0, field(page(), "tab"));
        // Scene 2 makes the next tick switch to tab 2 with no tap.
        ShadowTtydCompanion.scene = 2;
        ticks();
        assertEquals(2, field(page(), "tab"));
    }

    @Test
    public void dragsUpStopAtTheEndOfATallTab() throws Exception {
        Start.addPresentationDisplay();
        launch();
        View page = page();
        float[] scroll = new float[5];
        // Five drags from near the bottom to near the top, each over 100 ms; scroll must grow on
        // the first and stop growing by the fourth, so it is held at the end of the tab.
        for (int drag = 0; drag < 5; drag++) {
            long down = SystemClock.uptimeMillis();
            page.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 100, page.getHeight() - 10, 0));
            page.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_MOVE, 100, 10, 0));
            page.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_UP, 100, 10, 0));
            page = page();
            scroll[drag] = (float) field(page, "scroll");
        }
        assertTrue(scroll[0] > 0);
        assertEquals(scroll[3], scroll[4], 0);
    }

    @Test
    public void theStartMenuShowsAndEachButtonSendsItsCode() throws Exception {
        Start.addPresentationDisplay();
        launch();
        ShadowTtydCompanion.openMenu();
        ticks();
        View page = page();
        // The pixel at (2, 2) of the drawn frame must have the menu frame's colour.
        assertEquals(0xFFF6C445, ((Bitmap) field(page, "frame")).getPixel(2, 2));   // the menu's own frame
        // Each menu button is tapped once, in the page's order, and the game records its code.
        for (Object[] button : targets(page, 101)) touch(page, 101, (int) button[0], false);

        assertEquals(Arrays.asList(7, 5, 3, 4, 6, 8, 11, 9, 10, 2, 1), ShadowTtydCompanion.buttons);
        ticks();   // B closed the menu: the page is back
        assertEquals(3, targets(page(), 0).size());
    }

    @Test
    public void snapshotsParseByTheirRules() {
        // Lines split on newlines and fields on tabs; a row that is absent, such as coins here,
        // leaves 0, and the weather row is not checked.
        TtydCompanion.Snap s = TtydCompanion.Snap.parse("scene\t2\t1\nweather\train\nstats\t7\t10\n"
                + "badge\t2\t20\tSturdy Boots\nbadge\t1\t21\tQuick Hammer\n"
                + "order\t0\tMario\norder\t1\tSpiky Blob\norder\t0\tCave Bat\nitem\t3");
        assertEquals(2, s.scene);
        assertEquals(7, s.level);
        assertEquals(10, s.starPoints);
        assertEquals(0, s.coins);
        // A badge row with a count above 1 gets an xN suffix, and a count of 1 gives the bare
        // name.
        assertEquals(Arrays.asList("Sturdy Boots x2", "Quick Hammer"), s.badges);
        // orderActive is the position of the order row flagged 1 (Spiky Blob, the second row), or
        // -1 when no row is flagged.
        assertEquals(1, s.orderActive);
        assertEquals(3, s.items.get(0).index);
        // An item row that holds only an index gets an empty name.
        assertEquals("", s.items.get(0).name);
        assertEquals(-1, TtydCompanion.Snap.parse("order\t0\tMario").orderActive);
    }
}

/*
 * Shows a companion view on a second presentation display next to the game. A main-thread Handler
 * ticks every 200 ms, or every 33 ms while the menu picture is live, and display add, remove and
 * change callbacks trigger the same update. Each update asks the native side which display
 * qualifies, then shows or dismisses a Presentation that holds a single Page view. The Page either
 * copies a 640x480 pixel buffer from native code and draws it with touch buttons, or parses a
 * tab-separated text snapshot into a Snap and draws party, map or battle cards. Taps are matched
 * against rectangles recorded during the last draw and sent back through native calls. Everything
 * runs on the main looper, so screen and the page's fields are only touched from that one thread.
 */
package dev.alnerex.port;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

/**
 * The second-screen companion: on a presentation display it shows the game's Start menu picture
 * with on-screen buttons, or a page of party, map and battle information, and routes taps back to
 * the game.
 */
final class TtydCompanion implements android.hardware.display.DisplayManager.DisplayListener {

    private static final String TAG = "ttyd";
    /**
     * Idle interval in milliseconds, used both for display checks and for the info page's refresh.
     */
    private static final long REFRESH_MS = 200L;
    /**
     * Fast interval, about 30 refreshes a second, used only while Page.refresh reports that the
     * menu picture is showing.
     */
    private static final long MENU_REFRESH_MS = 33L;
    /**
     * Size of the picture the native side fills.
     */
    private static final int MENU_W = 640, MENU_H = 480;

    /**
     * Supplies the context for the Presentation and the display the game itself runs on.
     */
    private final Activity activity;
    private final android.hardware.display.DisplayManager displays;
    /**
     * Bound to the main looper, so ticks, display callbacks and all view work run on the UI
     * thread.
     */
    private final android.os.Handler handler = new android.os.Handler(android.os.Looper.getMainLooper());
    /**
     * Gates both tick and update; once it is false, either of them returns at once.
     */
    private boolean running;
    /**
     * Null while nothing is shown. Only update sets it; dismiss clears it, and update also clears
     * it when the system has dismissed the window.
     */
    private Screen screen;

    TtydCompanion(Activity activity) {
        this.activity = activity;
        this.displays = (android.hardware.display.DisplayManager)
                activity.getSystemService(Context.DISPLAY_SERVICE);
    }

    /**
     * running is set first, because update and tick do nothing while it is false.
     */
    void start() {
        running = true;
        // Listener callbacks are delivered on the handler, so they never race with the tick.
        displays.registerDisplayListener(this, handler);
        // The first update runs right away, so a second display already attached is picked up
        // without waiting for the first tick.
        update();
        handler.postDelayed(tick, REFRESH_MS);
    }

    /**
     * Clears running first, so an update already posted by onDisplayChanged returns without
     * effect. The teardown then ends with dismiss, which also tells the native side the companion
     * is inactive.
     */
    void stop() {
        running = false;
        handler.removeCallbacks(tick);
        displays.unregisterDisplayListener(this);
        dismiss();
    }

    // -- display selection (android.view.Display) -------------------------

    /**
     * True when the display is built into the device. {@code Display.getType()} is hidden, so it is
     * reached by reflection; where that fails, private displays and displays with an external or
     * wireless sounding name are refused.
     */
    private static boolean builtIn(Display d) {
        // Reflection is tried first; any failure, including a missing method or a linkage problem,
        // falls through to the name checks below.
        try {
            java.lang.reflect.Method getType = Display.class.getMethod("getType");
            // When reflection works, its answer is final: any type other than 1 is refused here
            // and never reaches the name check.
            return ((Integer) getType.invoke(d)).intValue() == 1;   // Display.TYPE_BUILT_IN
        } catch (Exception | LinkageError ignored) {
        }
        // Fallback only: a display with the private flag is refused outright.
        if ((d.getFlags() & Display.FLAG_PRIVATE) != 0) return false;
        // A null name becomes empty, which contains none of the words and so passes. Lower-casing
        // in the ROOT locale keeps the match independent of the device language.
        String name = d.getName() == null ? "" : d.getName().toLowerCase(java.util.Locale.ROOT);
        // Example: a display named "HDMI Screen" becomes "hdmi screen" and is refused; a name like
        // "Built-in Screen" contains none of the words and is accepted.
        return !(name.contains("hdmi") || name.contains("wifi") || name.contains("wireless")
                || name.contains("cast") || name.contains("overlay") || name.contains("virtual")
                || name.contains("usb"));
    }

    /** The display the game itself is shown on (getDisplay() is API 30). */
    private int gameDisplay() {
        // Before API 30 the activity's window manager supplies the default display instead.
        Display d = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                ? activity.getDisplay()
                : activity.getWindowManager().getDefaultDisplay();
        // When no display is attached yet, the default display id stands in for the game's
        // display.
        return d != null ? d.getDisplayId() : Display.DEFAULT_DISPLAY;
    }

    /**
     * Returns the first presentation-category display that is neither the default display nor the
     * game's display. Unless any is true it must also pass builtIn. Returns null when nothing
     * qualifies; with several candidates, the array order from DisplayManager decides.
     */
    private Display secondDisplay(boolean any) {
        Display[] all = displays.getDisplays(android.hardware.display.DisplayManager.DISPLAY_CATEGORY_PRESENTATION);
        int game = gameDisplay();
        for (Display d : all) {
            // Both checks are needed because the game may run on a display other than the default
            // one.
            if (d.getDisplayId() == Display.DEFAULT_DISPLAY || d.getDisplayId() == game) continue;
            if (!any && !builtIn(d)) continue;   // unless any display is allowed, only built-in screens
            return d;
        }
        return null;
    }

    // -- lifecycle ---------------------------------------------------------

    private final Runnable tick = new Runnable() {
        @Override public void run() {
            // A false running ends the repost chain here.
            if (!running) return;
            // update runs before refresh, so a presentation created in this tick gets its first
            // refresh in the same tick.
            update();
            // refresh returns true only in menu mode, so when no screen exists the slow interval
            // is used.
            boolean refreshed = screen != null && screen.view.refresh();
            /* While the menu picture is shown, poll fast so it follows the game; the info page
               refreshes at the slow interval. */
            handler.postDelayed(this, refreshed ? MENU_REFRESH_MS : REFRESH_MS);
        }
    };

    /**
     * Shows the companion on a second display when there is one and the native side enables it;
     * dismisses it otherwise, or when it has moved to another display.
     */
    private void update() {
        if (!running) return;
        Display second;
        try {
            // The native anyDisplay flag decides whether displays that are not built in qualify.
            second = secondDisplay(anyDisplay());
            // The native side learns whether a second display exists before the enabled check, so
            // it hears about the display even while the companion is switched off.
            setDualScreen(second != null);
            // When the companion is disabled, the display is treated as absent, and the block
            // below dismisses any shown window.
            if (!enabled()) second = null;
        } catch (UnsatisfiedLinkError e) {
            return;   // native side not available; the next tick asks again
        }
        // A non-null screen that no longer shows means the system dismissed it.
        if (screen != null && !screen.isShowing()) {
            /* The system dismissed the presentation (its display changed): do the bookkeeping the
               dismiss path would have done, so a later attach shows it again cleanly. */
            Log.i(TAG, "companion: dismissed by the system (its display changed)");
            screen = null;
            setActive(false);
        }
        // When the presentation is on a different display than the chosen one, dismiss clears
        // screen. The code below then builds a new presentation on the new display within the same
        // call.
        if (screen != null && (second == null
                || screen.getDisplay().getDisplayId() != second.getDisplayId())) {
            dismiss();
        }
        // Nothing to do when there is no target, or when the right presentation is already shown.
        if (second == null || screen != null) return;
        try {
            // The Presentation is created with the activity and the chosen display, so it renders
            // on that display.
            screen = new Screen(activity, second);
            // show throws InvalidDisplayException when the display disappeared between selection
            // and showing.
            screen.show();
            setActive(true);   // marked active only while the companion shows
            Log.i(TAG, "companion on display " + second.getDisplayId() + " (" + second.getName() + ")");
        } catch (WindowManager.InvalidDisplayException gone) {
            Log.w(TAG, "companion: the second display went away", gone);
            // setActive(true) was not reached, so native state stays inactive; the next update or
            // tick tries again.
            screen = null;
        }
    }

    /**
     * Does nothing when no screen is shown; otherwise dismisses it, forgets it and tells the
     * native side it is inactive.
     */
    private void dismiss() {
        if (screen != null) {
            screen.dismiss();
            screen = null;
            setActive(false);
        }
    }

    /**
     * Added and removed events call update directly, since the listener already runs on the
     * handler's thread.
     */
    @Override public void onDisplayAdded(int id) { update(); }
    @Override public void onDisplayRemoved(int id) { update(); }
    /**
     * A change is handled through a post, so its update runs after this callback has returned.
     */
    @Override public void onDisplayChanged(int id) { handler.post(this::update); }

    // -- JNI ----------------------------------------------------------------

    private static native boolean enabled();
    private static native boolean anyDisplay();
    private static native void setDualScreen(boolean on);
    private static native void setActive(boolean on);

    // The menu picture and its buttons.
    private static native boolean menuReady();
    /**
     * Fills out with MENU_W*MENU_H pixels. As refresh uses it, the return value is 0 when there is
     * no picture, and otherwise a frame number compared against lastSeen.
     */
    private static native int menuPicture(int[] out, int lastSeen);
    /**
     * u and v are fractions across the picture, from 0 to 1, computed in press.
     */
    private static native void menuTap(float u, float v);
    /**
     * which is one of the BUTTON_ codes defined at the end of the class.
     */
    private static native void menuButton(int which);

    // Taps on items and partners.
    private static native void tap(int kind, int index, int arg);

    /** The game's translation of a UI string. */
    private static native String tr(String key);

    // -- the window ---------------------------------------------------------

    /** The presentation shown on the second display. */
    private static final class Screen extends android.app.Presentation {
        /**
         * Created with the presentation's own context, which carries the second display's metrics,
         * so Page's dp matches that screen.
         */
        final Page view;

        Screen(Activity activity, Display display) {
            super(activity, display);
            this.view = new Page(getContext());
        }

        @Override protected void onCreate(Bundle saved) {
            super.onCreate(saved);
            /* NOT_FOCUSABLE: this window never takes the key focus away from the game. */
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            setContentView(view);
        }
    }

    // -- the model ----------------------------------------------------------

    /** One party member. */
    static final class Member {
        /**
         * Members with id 0 are never tappable and never count as the partner that is out; see
         * partnerOut and party.
         */
        int id;
        int hp;
        int maxHp;
        int rank;
        /** 1 with Mario, 0 available to switch in, -1 away. */
        int out;
        String name;
    }

    static final class Item {
        int id;
        /**
         * The index, not the id, is what a tap on this item sends back through tap.
         */
        int index;
        int hp;
        int fp;
        /**
         * An item cell reacts to taps only when this is true and the snapshot's ready flag is also
         * set.
         */
        boolean usable;
        String name;
    }

    static final class Enemy {
        boolean known;     // tattled
        boolean hpShown;   // its HP bar is shown
        int hp, maxHp, defense;
        boolean acting;    // its turn is under way
        String name;
        String text;       // the game's tattle text, when one exists
    }

    /**
     * One parsed text snapshot. parse builds a fresh instance on every slow refresh, so the lists
     * never carry entries over from a previous snapshot.
     */
    static final class Snap {
        /**
         * Gates item and partner taps, and chooses which hint text the items card shows.
         */
        boolean ready;
        int serial;
        int level, fp, maxFp, bp, maxBp, sp, maxSp;
        int coins, starPieces, shineSprites, starPoints, crystals;
        int pieces, piecesTotal, sprites, spritesTotal;
        final java.util.List<String> crystalNames = new java.util.ArrayList<>();
        /* The game's own names for the collectibles, so the page shows the game's terms. */
        String coinName = "", pieceName = "", spriteName = "";
        /**
         * scene 0 shows only the introduction card; scene 2 enables the battle tab's content and
         * selects that tab on entry.
         */
        int badgeTotal, scene, turn;
        final java.util.List<Member> members = new java.util.ArrayList<>();
        final java.util.List<Item> items = new java.util.ArrayList<>();
        final java.util.List<String> badges = new java.util.ArrayList<>();
        String map = "", area = "", hint = "";
        /**
         * Each entry is kind, x, z: the kind is stored as a float next to the coordinates.
         */
        final java.util.List<float[]> dots = new java.util.ArrayList<>();
        /**
         * Bounding box of the current room, in the same units as the dots; map scales this box to
         * fit the card.
         */
        float minX, minZ, maxX, maxZ;
        /* The area map: a grid of rooms and the links between them. */
        int areaW, areaH, areaVisited;
        /**
         * As areaMap reads them: rm[2] nonzero gives a light fill and a readable label, rm[3]
         * nonzero gives a thick red border, and rm[4] plus rm[5] is the pip count.
         */
        final java.util.List<int[]> rooms = new java.util.ArrayList<>(); // grid x, grid y, then flags and counts
        final java.util.List<String> roomNames = new java.util.ArrayList<>();
        /**
         * Entries 0 and 1 are indexes into rooms; a target outside the list draws a short stub in
         * the direction given by entry 2.
         */
        final java.util.List<int[]> links = new java.util.ArrayList<>(); // from, to, direction, solid flag
        /* The battle: the enemies and the turn order. */
        final java.util.List<Enemy> enemies = new java.util.ArrayList<>();
        final java.util.List<String> order = new java.util.ArrayList<>();
        /**
         * -1 means no turn-order entry is highlighted.
         */
        int orderActive = -1;

        /**
         * Each line is a tag followed by tab-separated fields. Unknown tags are ignored, a missing
         * or bad number reads 0, and a missing string reads empty, so a short line still yields a
         * record. Example: "member\t3\t5\t10\t2\t1\tName" gives id 3, hp 5, maxHp 10, rank 2, out
         * 1 and name Name.
         */
        static Snap parse(String text) {
            Snap s = new Snap();
            for (String line : text.split("\n")) {
                // The -1 limit keeps trailing empty fields, so an empty last field is still
                // present rather than dropped.
                String[] f = line.split("\t", -1);
                // An empty line gives f[0] as "", which matches no case and is skipped.
                switch (f[0]) {
                    // Field 2 is a flag: any nonzero value makes ready true.
                    case "scene": s.scene = i(f, 1); s.ready = i(f, 2) != 0; s.serial = i(f, 3); break;
                    case "stats":
                        s.level = i(f, 1); s.starPoints = i(f, 2); s.coins = i(f, 3);
                        s.starPieces = i(f, 4); s.shineSprites = i(f, 5);
                        s.fp = i(f, 6); s.maxFp = i(f, 7); s.bp = i(f, 8); s.maxBp = i(f, 9);
                        s.sp = i(f, 10); s.maxSp = i(f, 11); s.crystals = i(f, 12); break;
                    // Crystal names are appended in arrival order.
                    case "crystal": s.crystalNames.add(s(f,1)); break;
                    case "names": s.coinName = s(f,1); s.pieceName = s(f,2); s.spriteName = s(f,3); break;
                    case "member":
                        Member m = new Member(); m.id = i(f, 1);
                        m.hp = i(f, 2); m.maxHp = i(f, 3); m.rank = i(f, 4); m.out = i(f, 5);
                        m.name = s(f,6); s.members.add(m); break;
                    case "item":
                        // Item lines carry the index before the id, unlike member lines, which
                        // start with the id.
                        Item it = new Item(); it.index = i(f, 1); it.id = i(f, 2);
                        it.hp = i(f, 3); it.fp = i(f, 4); it.usable = i(f, 5) != 0; it.name = s(f,6);
                        s.items.add(it); break;
                    // Field 1 is a count and field 3 the name; field 2 is skipped. A count of 3
                    // with name "Power" gives "Power x3"; a count of 0 or 1 gives just the name.
                    case "badge": s.badges.add(i(f,1) > 1 ? s(f,3) + " x" + i(f,1) : s(f,3)); break;
                    case "badges": s.badgeTotal = i(f,1); break;
                    case "map": s.map = s(f,1); s.area = s(f,2); s.hint = s(f,3); break;
                    case "collect": s.pieces = i(f,1); s.piecesTotal = i(f,2); s.sprites = i(f,3); s.spritesTotal = i(f,4); break;
                    case "box": s.minX = fl(f,1); s.minZ = fl(f,2); s.maxX = fl(f,3); s.maxZ = fl(f,4); break;
                    // The dot kind is stored as a float so the whole record fits one float array.
                    case "dot": s.dots.add(new float[]{i(f,1), fl(f,2), fl(f,3)}); break;
                    case "areamap": s.areaW = i(f,1); s.areaH = i(f,2); s.areaVisited = i(f,3); break;
                    case "room":
                        s.roomNames.add(s(f,1));
                        // Fields 2 to 8 become rm[0] to rm[6], in that order.
                        s.rooms.add(new int[]{i(f,2), i(f,3), i(f,4), i(f,5), i(f,6), i(f,7), i(f,8)});
                        break;
                    case "link": s.links.add(new int[]{i(f,1), i(f,2), i(f,3), i(f,4)}); break;
                    case "enemy":
                        Enemy e = new Enemy();
                        e.known = i(f,1) != 0; e.hpShown = i(f,2) != 0;
                        e.hp = i(f,3); e.maxHp = i(f,4); e.defense = i(f,5); e.acting = i(f,6) != 0;
                        e.name = s(f,7); e.text = s(f,8);
                        s.enemies.add(e); break;
                    case "turn": s.turn = i(f,1); break;
                    case "order":
                        // Records the index this entry is about to take, so a flagged entry
                        // becomes orderActive; when several are flagged, the last one wins.
                        if (i(f,1) != 0) s.orderActive = s.order.size();
                        s.order.add(s(f,2)); break;
                }
            }
            return s;
        }

        static int i(String[] f, int n) {
            // An index past the end, or text that is not an integer, reads as 0.
            try { return n < f.length ? Integer.parseInt(f[n]) : 0; } catch (NumberFormatException e) { return 0; }
        }
        static float fl(String[] f, int n) {
            try { return n < f.length ? Float.parseFloat(f[n]) : 0f; } catch (NumberFormatException e) { return 0f; }
        }
        /** Strings cross the bridge with \n swapped for the 0x1F unit separator. */
        static String s(String[] f, int n) {
            // Puts the newlines back, so multi-line texts such as tattle text wrap as the game
            // wrote them.
            return n < f.length ? f[n].replace('\u001f', '\n') : "";
        }
    }

    // -- the rendered page ---------------------------------------------------

    private static final class Page extends View {
        /**
         * The shared fill paint. Code that switches it to stroke style switches it back to fill
         * afterwards.
         */
        private final android.graphics.Paint paint = new android.graphics.Paint(
                android.graphics.Paint.ANTI_ALIAS_FLAG);
        /**
         * The shared text paint; line and the inline text drawers each set its size, colour and
         * typeface before use.
         */
        private final android.text.TextPaint text = new android.text.TextPaint(
                android.graphics.Paint.ANTI_ALIAS_FLAG);
        {
            // INK is a compile-time constant, so it is already available when this initializer
            // runs.
            text.setColor(INK);
        }
        private final float dp;
        private final android.view.GestureDetector gestures;

        // Hit kinds: 0 is a tab, the rest below.
        private static final int TAP_ITEM = 1, TAP_PARTNER = 2;
        /**
         * The menu kinds are kept apart from 0 for tabs and from the tap kinds, which press sends
         * to the native side unchanged.
         */
        private static final int MENU_PICTURE = 100, MENU_BUTTON = 101;

        private static final class Hit {
            final RectF bounds;
            final int kind, arg;
            Hit(RectF r, int kind, int arg) { this.bounds = r; this.kind = kind; this.arg = arg; }
        }

        /**
         * Rebuilt on every onDraw, so press always matches against the rectangles of the last
         * frame drawn.
         */
        private final java.util.List<Hit> hits = new java.util.ArrayList<>();
        /**
         * Tab 0 is party, 1 is map, 2 is battle. lastScene starts at -1, so the first snapshot
         * always counts as a scene change.
         */
        private int tab, lastScene = -1;
        /**
         * contentHeight is the y where the content ends, measured from the view's top, so the
         * largest scroll is contentHeight minus the view's height.
         */
        private float scroll, contentHeight;
        private Snap snap = new Snap();
        /**
         * Left and right text margins read by line, bar and the card bodies; party narrows them
         * briefly for its two-column rows.
         */
        private float x0, x1;

        Page(Context context) {
            super(context);
            dp = context.getResources().getDisplayMetrics().density;
            gestures = new android.view.GestureDetector(context,
                    new android.view.GestureDetector.SimpleOnGestureListener() {
                // Returning true from onDown keeps the detector receiving the rest of the gesture.
                @Override public boolean onDown(android.view.MotionEvent e) { return true; }
                @Override public boolean onSingleTapUp(android.view.MotionEvent e) {
                    press(e.getX(), e.getY(), false); return true; }
                @Override public void onLongPress(android.view.MotionEvent e) {
                    // A long press passes hold as true, which an item tap forwards to the native
                    // side.
                    press(e.getX(), e.getY(), true); }
                @Override public boolean onScroll(android.view.MotionEvent from, android.view.MotionEvent to,
                        float dx, float dy) {
                    // dy grows as the finger moves up. The result is clamped between 0 and
                    // contentHeight minus the height: content ending at 1500 px in a 1000 px view
                    // allows up to 500, and content shorter than the view allows none.
                    scroll = Math.max(0, Math.min(scroll + dy, Math.max(0, contentHeight - getHeight())));
                    invalidate();
                    return true;
                }
            });
        }

        /**
         * True while the menu picture is drawn instead of the info page; refresh sets it and
         * onDraw reads it.
         */
        private boolean menuMode;
        // The game's menu picture, MENU_W x MENU_H ARGB8888.
        private final int[] pixels = new int[MENU_W * MENU_H];
        /**
         * One bitmap is reused for every frame; pixels are copied into it only when a new frame
         * arrives.
         */
        private final android.graphics.Bitmap frame = android.graphics.Bitmap.createBitmap(
                MENU_W, MENU_H, android.graphics.Bitmap.Config.ARGB_8888);
        /**
         * Bitmap filtering smooths the picture when it is scaled to the display.
         */
        private final android.graphics.Paint filter = new android.graphics.Paint(
                android.graphics.Paint.ANTI_ALIAS_FLAG | android.graphics.Paint.FILTER_BITMAP_FLAG);
        /**
         * Number of the last frame copied into the bitmap; it is passed to menuPicture as
         * lastSeen.
         */
        private int seen;

        /** Returns true while the menu picture is shown, so the next refresh comes sooner. */
        boolean refresh() {
            try {
                if (menuReady()) {
                    // n is 0 when there is no picture to show.
                    int n = menuPicture(pixels, seen);
                    if (n != 0) {
                        // Only a new frame number triggers the copy and a redraw; a repeated
                        // number keeps menu mode without redrawing.
                        if (n != seen) { frame.setPixels(pixels, 0, MENU_W, 0, 0, MENU_W, MENU_H); seen = n; invalidate(); }
                        menuMode = true;
                        return true;
                    }
                }
                // Falls back to the info page whenever the picture is not ready or no frame is
                // returned.
                menuMode = false;
                // The snapshot is parsed again on every slow refresh, even when nothing has
                // changed.
                Snap s = Snap.parse(snapshot());
                if (s.scene != lastScene) {
                    // Example: when the scene changes from 1 to 2, the page jumps to the battle
                    // tab; any later change of scene lands on the party tab.
                    tab = s.scene == 2 ? 2 /* battle */ : 0;   // land where the game's state says to look
                    lastScene = s.scene; scroll = 0;
                }
                // The new snapshot replaces the old one as a whole, and a redraw is requested.
                snap = s; invalidate();
            } catch (UnsatisfiedLinkError e) {
                /* No native bridge: keep the page as it is. */
                return false;
            }
            return false;
        }

        @Override public boolean onTouchEvent(android.view.MotionEvent e) {
            // Touches the detector does not consume go to the default View handling.
            return gestures.onTouchEvent(e) || super.onTouchEvent(e);
        }

        /**
         * The first matching hit in list order wins. Tabs are added before content, so a tab
         * overlapping scrolled content takes the tap; rectangles emptied in onDraw never match.
         */
        private void press(float x, float y, boolean hold) {
            for (Hit hit : hits) {
                if (hit.bounds.contains(x, y)) {
                    // Converts the touch point to a fraction of the drawn picture: a tap at its
                    // centre gives 0.5 and 0.5, whatever the scale.
                    if (hit.kind == MENU_PICTURE)
                        menuTap((x - hit.bounds.left) / hit.bounds.width(),
                                (y - hit.bounds.top) / hit.bounds.height());
                    else if (hit.kind == MENU_BUTTON)
                        menuButton(hit.arg);
                    else if (hit.kind == 0) { tab = hit.arg; scroll = 0; }
                    else if (hit.kind == TAP_ITEM) tap(TAP_ITEM, hit.arg, hold ? 1 : 0);
                    else tap(TAP_PARTNER, hit.arg, 0);
                    // Haptic feedback and a redraw happen only when a hit matched.
                    performHapticFeedback(android.view.HapticFeedbackConstants.VIRTUAL_KEY);
                    invalidate();
                    return;
                }
            }
        }

        private static final int INK = 0xFF3B2416, MUTED = 0xFF80624A, CURTAIN = 0xFFC4202A,
                NIGHT = 0xFF181C4A, PAPER = 0xFFFFF7E4, GOLD = 0xFFF6C445,
                TRACK = 0xFFDEC4A0, HP = 0xFFD62C34, FP = 0xFF408CDC, BUTTON = 0xFFECD6B0;

        /**
         * Wraps s to the width x1 minus x0 with a StaticLayout and draws it at x0, y. It returns
         * the y below the text plus a 4dp gap. It changes the shared text paint's size, colour and
         * typeface, so later drawers must set their own.
         */
        private float line(Canvas c, String s, float y, float textSize, int color, boolean bold) {
            text.setTextSize(textSize * dp);
            text.setColor(color);
            text.setTypeface(bold ? android.graphics.Typeface.DEFAULT_BOLD : android.graphics.Typeface.DEFAULT);
            android.text.StaticLayout layout = android.text.StaticLayout.Builder
                    .obtain(s, 0, s.length(), text, (int) (x1 - x0))
                    .build();
            c.save();
            c.translate(x0, y);
            layout.draw(c);
            c.restore();
            return y + layout.getHeight() + 4 * dp;
        }

        /**
         * Draws the label and the value line, then a rounded track of the given width below it;
         * returns the y below the bar plus 8dp.
         */
        private float bar(Canvas c, String label, int value, int max, int color, float y, float width) {
            float top = line(c, label + " " + value + "/" + max, y, 14f, INK, false);
            float height = 8 * dp;
            paint.setColor(TRACK);
            c.drawRoundRect(new RectF(x0, top, x0 + width, top + height), height / 2, height / 2, paint);
            // The fraction is clamped to the range 0 to 1, and a max of 0 gives an empty bar.
            // Example: 30 of 40 fills 0.75 of the width.
            float fraction = max > 0 ? Math.max(0f, Math.min(1f, value / (float) max)) : 0f;
            if (fraction > 0f) {
                paint.setColor(color);
                // The fill is at least as wide as the bar is high, so a tiny value still shows a
                // round end: 1 of 200 on a 300dp track would be 1.5dp, and is raised to 8dp.
                c.drawRoundRect(new RectF(x0, top, x0 + Math.max(width * fraction, height), top + height),
                        height / 2, height / 2, paint);
            }
            return top + height + 8 * dp;
        }

        /** A four-point sparkle (a crystal star, or a star-power marker). */
        private void sparkle(Canvas c, float cx, float cy, float r, int color) {
            // The path alternates four tips at distance r with four inner corners at 0.1875r on
            // the diagonals.
            float notch = r * 0.1875f;
            android.graphics.Path star = new android.graphics.Path();
            star.moveTo(cx, cy - r); star.lineTo(cx + notch, cy - notch); star.lineTo(cx + r, cy);
            star.lineTo(cx + notch, cy + notch); star.lineTo(cx, cy + r);
            star.lineTo(cx - notch, cy + notch); star.lineTo(cx - r, cy);
            star.lineTo(cx - notch, cy - notch); star.close();
            paint.setColor(color);
            c.drawPath(star, paint);
        }

        // A card's content, drawn from y down; returns the y below it.
        private interface Body { float draw(Canvas c, float y); }

        /** One card: a shadow, a white rim and a paper face. Returns the top of its content. */
        private float card(Canvas c, float top, float height) {
            // The card spans the view's width minus 8dp on each side; the shadow is offset 4dp
            // right and 5dp down.
            RectF outer = new RectF(8 * dp, top, getWidth() - 8 * dp, top + height);
            paint.setColor(0x78140A1E);   // a soft drop shadow, so the card reads as paper
            c.drawRoundRect(new RectF(outer.left + 4 * dp, outer.top + 5 * dp,
                    outer.right + 4 * dp, outer.bottom + 5 * dp), 12 * dp, 12 * dp, paint);
            paint.setColor(0xFFFFFFFF);
            c.drawRoundRect(outer, 12 * dp, 12 * dp, paint);
            paint.setColor(PAPER);
            c.drawRoundRect(new RectF(outer.left + 3 * dp, outer.top + 3 * dp,
                    outer.right - 3 * dp, outer.bottom - 3 * dp), 10 * dp, 10 * dp, paint);
            // Content starts 12dp below the card's top edge.
            return top + 12 * dp;
        }

        /** A card whose content is drawn after its size is known (a second measuring pass, while the
            hit list is parked: measurement must not register taps that the real draw also records). */
        private float section(Canvas c, float top, Body body) {
            // Example: for a top of 100 where the body ends at 300, the card is 208 high and the
            // next section starts at 320.
            java.util.List<Hit> keep = new java.util.ArrayList<>(hits);
            float end = body.draw(measure, top + 12 * dp);
            hits.clear(); hits.addAll(keep);
            card(c, top, end - top + 8 * dp);
            // The real pass draws the same content at the same y, now over the finished card.
            body.draw(c, top + 12 * dp);
            return end + 20 * dp;
        }

        /**
         * A Canvas with no bitmap attached, used only for the measuring pass in section.
         */
        private final Canvas measure = new Canvas();

        /**
         * Draws a shadowed circle with a gold ring and either the label or, when the label is
         * null, a triangle chosen by glyph: 0 up, 1 down, 2 left, anything else right. It
         * registers a square hit reaching 1.2r from the centre, larger than the circle, that
         * carries action.
         */
        private void drawMenuButton(Canvas c, float cx, float cy, float r,
                                    String label, int glyph, int color, int action) {
            paint.setColor(0x5A000000); c.drawCircle(cx, cy + 2 * dp, r, paint);   // shadow
            paint.setColor(color); c.drawCircle(cx, cy, r, paint);
            // The ring is drawn in stroke style, then the paint goes back to fill for the label or
            // arrow.
            paint.setStyle(android.graphics.Paint.Style.STROKE);
            paint.setStrokeWidth(2 * dp); paint.setColor(GOLD); c.drawCircle(cx, cy, r, paint);
            paint.setStyle(android.graphics.Paint.Style.FILL); paint.setColor(0xFFFFFFFF);
            if (label != null) {
                text.setTextSize(r * 1.1f); text.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
                text.setColor(0xFFFFFFFF);
                float w = text.measureText(label);
                android.graphics.Paint.FontMetrics fm = text.getFontMetrics();
                // Placing the baseline at cy minus half of ascent plus descent centres the glyphs
                // vertically on the circle.
                c.drawText(label, cx - w / 2, cy - (fm.ascent + fm.descent) / 2, text);
            } else {
                float s = r * 0.45f;
                android.graphics.Path arrow = new android.graphics.Path();
                switch (glyph) {
                    case 0: arrow.moveTo(cx, cy - s); arrow.lineTo(cx + s, cy + s * 0.7f); arrow.lineTo(cx - s, cy + s * 0.7f); break; // up
                    case 1: arrow.moveTo(cx, cy + s); arrow.lineTo(cx - s, cy - s * 0.7f); arrow.lineTo(cx + s, cy - s * 0.7f); break; // down
                    case 2: arrow.moveTo(cx - s, cy); arrow.lineTo(cx + s * 0.7f, cy - s); arrow.lineTo(cx + s * 0.7f, cy + s); break; // left
                    default: arrow.moveTo(cx + s, cy); arrow.lineTo(cx - s * 0.7f, cy + s); arrow.lineTo(cx - s * 0.7f, cy - s); break; // right
                }
                arrow.close(); c.drawPath(arrow, paint);
            }
            hits.add(new Hit(new RectF(cx - r * 1.2f, cy - r * 1.2f, cx + r * 1.2f, cy + r * 1.2f),
                    MENU_BUTTON, action));
        }

        /**
         * Fills the view, scales the picture into the area above the button band, and lays out one
         * row of buttons under it.
         */
        private void drawMenu(Canvas c) {
            float w = getWidth(), h = getHeight();
            c.drawColor(NIGHT);
            // The picture keeps its 4:3 aspect in the space above a band for the buttons.
            float band = Math.min(96 * dp, h * 0.30f);
            // Example with w 1280, h 800 and dp 2: the band is min(192, 240), so 192; the scale is
            // min(2, 608/480), about 1.267; the picture is about 811 by 608 px, with its left edge
            // near 234.5 and its top at 0.
            float scale = Math.min(w / MENU_W, (h - band) / MENU_H);
            // The top is clamped at 0, so the picture never starts above the view.
            RectF dst = new RectF((w - MENU_W * scale) / 2, Math.max(0, (h - band - MENU_H * scale) / 2),
                    0, 0);
            dst.right = dst.left + MENU_W * scale; dst.bottom = dst.top + MENU_H * scale;
            c.drawBitmap(frame, null, dst, filter);   // the game's menu picture
            // The hit uses the drawn rectangle, so press can turn taps into fractions of the
            // picture.
            hits.add(new Hit(dst, MENU_PICTURE, 0));

            // One row of buttons: L, the d-pad and R on the left; Z, X, Y, B and A on the right.
            float pad = Math.min(band * 0.30f, w / 30f);
            // bandCentre is the row's centre line: half a band below the picture, but never lower
            // than half a band above the bottom edge.
            float bandCentre = Math.min(h - band / 2, dst.bottom + band / 2), lx = pad * 1.6f, sp = pad * 2.5f, rr = pad;
            // The last argument goes out through menuButton.
            drawMenuButton(c, lx, bandCentre, rr, "L", 0, 0xFF6E608C, BUTTON_L);
            // Buttons sit 2.5 pads apart and their hit squares reach 1.2 pads each way, which
            // leaves a gap of 0.1 pad between neighbours.
            lx += sp;
            drawMenuButton(c, lx, bandCentre, rr, null, 2, 0xFF6E608C, BUTTON_LEFT);
            lx += sp;
            drawMenuButton(c, lx, bandCentre, rr, null, 0, 0xFF6E608C, BUTTON_UP);
            lx += sp;
            drawMenuButton(c, lx, bandCentre, rr, null, 1, 0xFF6E608C, BUTTON_DOWN);
            lx += sp;
            drawMenuButton(c, lx, bandCentre, rr, null, 3, 0xFF6E608C, BUTTON_RIGHT);
            // R is placed one step past the last d-pad button without moving lx.
            drawMenuButton(c, lx + sp, bandCentre, rr, "R", 0, 0xFF6E608C, BUTTON_R);
            // the right-hand group, counted from the right edge
            float fx = w - pad * 1.6f, fr = rr * 0.85f;
            // The right group counts back from fx in steps of sp; Z, X and Y use 0.85 of the
            // radius and A uses 1.15.
            drawMenuButton(c, fx - 4 * sp, bandCentre, fr, "Z", 0, 0xFF6E608C, BUTTON_Z);
            drawMenuButton(c, fx - 3 * sp, bandCentre, fr, "X", 0, 0xFF6E608C, BUTTON_X);
            drawMenuButton(c, fx - 2 * sp, bandCentre, fr, "Y", 0, 0xFF6E608C, BUTTON_Y);
            drawMenuButton(c, fx - sp, bandCentre, rr, "B", 0, 0xFFDCB428, BUTTON_B);
            drawMenuButton(c, fx, bandCentre, rr * 1.15f, "A", 0, 0xFF28AA78, BUTTON_A);
        }

        /**
         * Hits are cleared first, so each frame lists only what it draws.
         */
        @Override protected void onDraw(Canvas c) {
            hits.clear();
            // Menu mode draws the picture and its buttons and skips the tabs entirely.
            if (menuMode) { drawMenu(c); return; }
            c.drawColor(NIGHT);
            // A curtain band and a gold band along the top edge.
            paint.setColor(CURTAIN); c.drawRect(0, 0, getWidth(), 5 * dp, paint);
            paint.setColor(GOLD); c.drawRect(0, 5 * dp, getWidth(), 8 * dp, paint);
            // Text margins are 24dp from each side; the helpers read these fields.
            x0 = 24 * dp; x1 = getWidth() - 24 * dp;

            float y = 16 * dp;
            // Scene 0 shows a single introduction card.
            if (snap.scene == 0) {
                // Until the port has entered a game (the title menu), name what the screen is FOR
                // instead of showing empty tabs.
                section(c, y, (cv, top) -> {
                    float t = line(cv, tr("Paper Cut companion"), top, 18f, INK, true);
                    return line(cv, tr("The Start menu's information, the map and the battle show here while a game runs."),
                            t, 14f, MUTED, false);
                });
                // No tabs are registered in this state, so taps on the page match nothing.
                return;
            }

            // The tab buttons, a pill each, ink on cream.
            String[] names = {tr("Party"), tr("Map"), tr("Battle")};
            float tx = 12 * dp;
            text.setTextSize(15f * dp);
            text.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
            // Each pill is as wide as its text plus 28dp, with a 6dp gap; its hit has kind 0 and
            // carries the tab number.
            for (int t = 0; t < 3; t++) {
                float nw = text.measureText(names[t]) + 28 * dp;
                RectF pill = new RectF(tx, y, tx + nw, y + 34 * dp);
                paint.setColor(t == tab ? PAPER : BUTTON);
                c.drawRoundRect(pill, 10 * dp, 10 * dp, paint);
                text.setColor(INK);
                c.drawText(names[t], tx + 14 * dp, y + 23 * dp, text);
                hits.add(new Hit(pill, 0, t));
                tx += nw + 6 * dp;
            }

            // The active tab scrolls as one unit (a tall badge collection must not clip).
            float top = y + 44 * dp;
            c.save();
            // Clips to the area below the tab row, so scrolled content never covers the tabs.
            c.clipRect(0, top, getWidth(), getHeight());
            // Content is drawn in unscrolled coordinates and shifted up by the scroll offset as a
            // whole.
            c.translate(0, -scroll);
            // Hits added after this index belong to the scrolled content.
            int before = hits.size();
            float end = tab == 0 ? party(c, snap, top)
                      : tab == 1 ? map(c, snap, top)
                      : battle(c, snap, top);
            c.restore();
            // This is the unscrolled end of the content; the scroll clamp in onScroll uses it.
            contentHeight = end;
            // content taps route from the card's visual position
            for (int h = before; h < hits.size(); h++) {
                // Content hits were recorded in unscrolled coordinates; shifting them matches
                // where they appear. An item at 600 with a scroll of 200 is hit at 400.
                hits.get(h).bounds.offset(0, -scroll);
                // A hit scrolled entirely above the tab row is emptied, so it can no longer match.
                if (hits.get(h).bounds.bottom < top) hits.get(h).bounds.setEmpty();
            }
        }

        /**
         * Returns the first member with a nonzero id and out equal to 1, or null when there is
         * none.
         */
        private Member partnerOut(Snap s) {
            for (Member member : s.members)
                if (member.id != 0 && member.out == 1) return member;
            return null;
        }

        /**
         * Stacks four sections, one below another: stats, party, items and badges; returns the y
         * below the last one.
         */
        private float party(Canvas c, Snap s, float y) {
            // Mario's stats, star power and crystal stars.
            y = section(c, y, (cv, top) -> {
                float t = top;
                t = line(cv, tr("Level") + " " + s.level + "    "
                        + tr("Star Points") + " " + s.starPoints + "    " + s.coinName + " " + s.coins, t, 15f, INK, true);
                t = line(cv, s.pieceName + " " + s.starPieces + "    " + s.spriteName + " " + s.shineSprites, t, 15f, INK, true);
                // The FP bar takes half the text width.
                t = bar(cv, tr("FP"), s.fp, s.maxFp, FP, t, (x1 - x0) * 0.5f);
                // The BP line is drawn first, and starPower continues from the y below it.
                t = starPower(cv, s, line(cv, tr("BP left") + " " + s.bp + "/" + s.maxBp, t, 14f, INK, false));
                t = line(cv, tr("Crystal Stars"), t, 14f, INK, false);
                // One colour per crystal bit, indexed by q.
                int[] gem = {0xFFAADCFF, 0xFF3CBE5A, 0xFFF6C445, 0xFFDC283C, 0xFF3264E6, 0xFF9632A0, 0xFFFFAADC};
                for (int q = 0; q < 7; q++) {
                    // Bit q of crystals lights star q. Example: crystals 5, binary 101, lights
                    // stars 0 and 2.
                    boolean lit = (s.crystals >> q & 1) != 0;
                    // Lit stars have a 12dp radius and dark ones 8dp, spaced 28dp apart.
                    sparkle(cv, x0 + 12 * dp + q * 28 * dp, t + 12 * dp,
                            (lit ? 12 : 8) * dp, lit ? gem[q] : TRACK);
                }
                t += 28 * dp;
                return t;
            });
            y = section(c, y, (cv, top) -> {
                float t = top;
                t = line(cv, tr("Party"), t, 17f, INK, true);
                for (Member member : s.members) {
                    // Only a member that is not out and has a nonzero id can be tapped, and only
                    // while the snapshot is ready.
                    boolean tappable = member.id != 0 && member.out == 0 && s.ready;
                    if (member.out == 1) {   // the partner with Mario stands out
                        paint.setColor(0x6EF6C445);
                        // The tint band matches the 46dp hit rectangle of the row.
                        RectF tint = new RectF(x0 - 8 * dp, t - 2 * dp, x1 + 8 * dp, t + 46 * dp);
                        cv.drawRoundRect(tint, 8 * dp, 8 * dp, paint);
                    }
                    float headRight = x1;
                    // Narrows x1 so the name wraps within the left 45 percent. It must be
                    // restored, because the measuring pass in section runs the same code and the
                    // next member reads x1.
                    x1 = x0 + (x1 - x0) * 0.45f;   // name and HP side by side, not stacked
                    line(cv, member.name, t, 16f, member.out == -1 ? MUTED : INK, true);
                    if (member.out != 0 && member.id != 0)
                        line(cv, tr(member.out == 1 ? "With Mario" : "Away"), t + 22 * dp, 12f, MUTED, false);
                    x1 = headRight;
                    float barLeft = x0;
                    // The HP bar takes the remaining 55 percent; x0 is put back immediately
                    // afterwards.
                    x0 = x0 + (x1 - x0) * 0.45f;
                    bar(cv, tr("HP"), member.hp, member.maxHp, HP, t, x1 - x0);
                    x0 = barLeft;
                    if (tappable)
                        hits.add(new Hit(new RectF(x0 - 8 * dp, t, x1 + 8 * dp, t + 46 * dp),
                                TAP_PARTNER, member.id));
                    // Each member row takes 50dp, whatever the name's length.
                    t += 50 * dp;
                }
                if (s.members.size() > 1)
                    t = line(cv, tr("Tap a partner to switch."),
                            t, 12f, MUTED, false);
                return t;
            });
            y = section(c, y, (cv, top) -> {
                float t = top;
                t = line(cv, tr("Items"), t, 17f, INK, true);
                if (s.items.isEmpty())
                    return line(cv, tr("The bag is empty."), t, 13f, MUTED, false);
                // Two columns with an 8dp gutter between them.
                float cellW = (x1 - x0 - 8 * dp) / 2;
                float cellH = 40 * dp;
                for (int n = 0; n < s.items.size(); n++) {
                    Item item = s.items.get(n);
                    float cx = x0 + (n % 2) * (cellW + 8 * dp);
                    // Example: item 3 goes to column 1, row 1.
                    float cy = t + (n / 2) * (cellH + 8 * dp);
                    RectF cell = new RectF(cx, cy, cx + cellW, cy + cellH);
                    boolean live = item.usable && s.ready;
                    paint.setColor(live ? BUTTON : 0xFFF4E4C8);
                    cv.drawRoundRect(cell, 10 * dp, 10 * dp, paint);
                    // The name is centred in its cell, but never closer than 6dp to the left edge.
                    text.setTextSize(14f * dp);
                    text.setTypeface(android.graphics.Typeface.DEFAULT);
                    text.setColor(live ? INK : MUTED);
                    float nameWidth = text.measureText(item.name);
                    // Example: a 40dp name in a 150dp cell starts 55dp in; a name wider than the
                    // cell starts at 6dp.
                    cv.drawText(item.name, cx + Math.max(6 * dp, (cellW - nameWidth) / 2), cy + 26 * dp, text);
                    // Only live cells register a hit, and it carries the item's index.
                    if (live) hits.add(new Hit(cell, TAP_ITEM, item.index));
                }
                // The number of rows rounds up: 5 items take 3 rows of 48dp each.
                t += ((s.items.size() + 1) / 2) * (cellH + 8 * dp);
                Member held = partnerOut(s);
                // The hint mentions the hold action only while a partner is out.
                return line(cv, s.ready
                        ? tr(held != null ? "Tap an item to use it; hold it for the partner." : "Tap an item to use it.")
                        : tr("Items can be used in the field."),
                        t, 12f, MUTED, false);
            });
            return section(c, y, (cv, top) -> {
                float t = top;
                t = line(cv, tr("Badges worn") + " (" + s.badgeTotal + ")", t, 17f, INK, true);
                if (s.badges.isEmpty())
                    return line(cv, tr("No badges worn."), t, 13f, MUTED, false);
                // Badges are joined into one wrapped line; counted entries were already merged by
                // parse.
                return line(cv, String.join(", ", s.badges.toArray(new String[0])), t, 14f, INK, false);
            });
        }

        /** The star power gauge: one star per 100 of the maximum, filled in proportion. */
        private float starPower(Canvas c, Snap s, float y) {
            // Integer division: 250 sp with 300 max shows "2.50/3" and fills the three stars 1, 1
            // and 0.5.
            int stars = s.maxSp / 100;
            float t = line(c, tr("Star Power") + " " + (s.sp / 100) + "."
                        + String.format("%02d", s.sp % 100) + "/" + stars, y, 14f, INK, false);
            for (int q = 0; q < stars; q++) {
                // Each star takes the part of sp above q times 100, clamped between 0 and 1.
                float fill = Math.max(0f, Math.min(1f, (s.sp - q * 100) / 100f));   // last partial
                float cx = x0 + 12 * dp + q * 26 * dp, cy = t + 11 * dp;
                sparkle(c, cx, cy, 11 * dp, 0xFFBE9C74);
                // The inner star scales from 0.35 to 1 of the radius; a full star is solid gold, a
                // partial one translucent.
                if (fill > 0f) sparkle(c, cx, cy, 11 * dp * (0.35f + 0.65f * fill),
                        fill >= 1f ? GOLD : 0xAAF6C445);
            }
            // With no stars, the row adds no height.
            return t + (stars > 0 ? 26 * dp : 0);
        }

        /**
         * Stacks the area and hint card, the room card with its dot plot, and the area map when
         * there are rooms.
         */
        private float map(Canvas c, Snap s, float y) {
            y = section(c, y, (cv, top) -> {  // the area's name is the map's caption
                float t = top;
                // The area name is the caption; when it is empty, the map name takes its place.
                t = line(cv, s.area.isEmpty() ? s.map : s.area, t, 22f, INK, true);
                t = line(cv, s.map, t, 13f, MUTED, false);
                t = line(cv, tr("Where next"), t, 16f, INK, true);
                // An empty hint is shown as the end-of-story line.
                t = line(cv, s.hint.isEmpty() ? tr("The story is over: go wherever you like.") : s.hint, t, 14f, INK, false);
                return t;
            });

            y = section(c, y, (cv, top) -> {
                float t = top;
                t = line(cv, tr("This room"), t, 16f, INK, true);
                if (s.piecesTotal + s.spritesTotal == 0) {
                    t = line(cv, tr("No Star Pieces or Shine Sprites here."), t, 13f, MUTED, false);
                } else {
                    if (s.piecesTotal > 0)
                        t = line(cv, s.pieceName + ": " + s.pieces + "/" + s.piecesTotal,
                                t, 14f, INK, false);
                    if (s.spritesTotal > 0)
                        t = line(cv, s.spriteName + ": " + s.sprites + "/" + s.spritesTotal,
                                t, 14f, INK, false);
                }

                float spanX = s.maxX - s.minX, spanZ = s.maxZ - s.minZ;
                // The plot is skipped when either span is 1 or less, or not a number, or when
                // there are no dots.
                if (!(spanX > 1f && spanZ > 1f) || s.dots.isEmpty()) return t;
                float boxW = x1 - x0;
                // The height follows the box's aspect, clamped to between 80 and 260dp.
                float boxH = Math.max(80 * dp, Math.min(260 * dp, boxW * spanZ / spanX));
                // Example at dp 1: spans of 1000 by 500 with boxW 600 give a boxH of 300, clamped
                // to 260; the scale is min(0.6, 0.52), so 0.52, and the 520-wide plot is centred
                // 40 in.
                float scale = Math.min(boxW / spanX, boxH / spanZ);
                float left = x0 + (boxW - spanX * scale) / 2;
                float top2 = t + (boxH - spanZ * scale) / 2;

                paint.setColor(0xFFE8D2AC);
                cv.drawRoundRect(new RectF(left, top2, left + spanX * scale, top2 + spanZ * scale),
                        8 * dp, 8 * dp, paint);
                for (float[] entity : s.dots) {
                    float px = left + (entity[1] - s.minX) * scale;
                    float py = top2 + (entity[2] - s.minZ) * scale;
                    // Dots of kind 0 are 6dp in radius, all others 4dp, each over a white ring
                    // 1.5dp wider.
                    float r = (entity[0] == 0 ? 6 : 4) * dp;   // kind 0 is drawn larger
                    paint.setColor(0xFFFFFFFF); cv.drawCircle(px, py, r + 1.5f * dp, paint);
                    // The colour comes from the kind's low two bits, so kinds 4 and up repeat the
                    // first four colours.
                    paint.setColor(new int[]{HP, GOLD, FP, INK}[(int) entity[0] & 3]);
                    cv.drawCircle(px, py, r, paint);
                }
                return t + boxH + 8 * dp;
            });

            // The area map, when the snapshot has rooms.
            return !s.rooms.isEmpty() ? section(c, y, (cv, top) -> areaMap(cv, s, top)) : y;
        }

        /**
         * Draws the heading and the visited count, a backing rectangle, then the links underneath
         * and the rooms on top; returns the y below the grid plus 8dp.
         */
        private float areaMap(Canvas c, Snap s, float y) {
            float t = line(c, tr("This area"), y, 16f, INK, true);
            // Replacing %d with %s lets the translated pattern format the two integers as text:
            // "%d of %d" becomes "%s of %s".
            t = line(c, String.format(tr("%d of %d rooms visited").replace("%d", "%s"),
                    s.areaVisited, s.rooms.size()), t, 13f, MUTED, false);

            // One square cell per grid step, with a pad of free space around the grid.
            float avail = x1 - x0, pad = 22 * dp;
            // A cell is square, fitted to the width and to a 320dp height, and at least 22dp.
            // Example at dp 1: width 600 and a 5 by 3 grid give min(111.2, 92), so 92.
            float cell = Math.max(22 * dp, Math.min((avail - 2 * pad) / Math.max(1, s.areaW),
                    (320 * dp - 2 * pad) / Math.max(1, s.areaH)));
            // Room boxes are 0.62 of a cell but at most 60dp wide, and 0.72 of that high.
            float boxW = Math.min(cell * 0.62f, 60 * dp), boxH = boxW * 0.72f;
            float gridW = s.areaW * cell + 2 * pad;
            float gridH = s.areaH * cell + 2 * pad;
            // The grid is centred, or left-aligned when it is wider than the space.
            float left = x0 + Math.max(0, (avail - gridW) / 2);

            // Stub direction for a link with no target room, by its direction code 0-8.
            float[][] dir = {{1, 0}, {0, -1}, {0.7f, -0.7f}, {1, 0}, {0.7f, 0.7f},
                             {0, 1}, {-0.7f, 0.7f}, {-1, 0}, {-0.7f, -0.7f}};

            float top0 = t;
            paint.setColor(0xFFECDEBE);
            c.drawRoundRect(new RectF(left, top0, left + gridW, top0 + gridH),
                    10 * dp, 10 * dp, paint);

            paint.setStyle(android.graphics.Paint.Style.STROKE);
            for (int[] link : s.links) {
                // Links from an index outside rooms are skipped.
                if (link[0] < 0 || link[0] >= s.rooms.size()) continue;
                int[] fr = s.rooms.get(link[0]);
                float fx = left + pad + (fr[0] + 0.5f) * cell;
                float fy = top0 + pad + (fr[1] + 0.5f) * cell;
                float ex, ey;
                // A valid target gives a line from centre to centre.
                if (link[1] >= 0 && link[1] < s.rooms.size()) {
                    int[] to = s.rooms.get(link[1]);
                    ex = left + pad + (to[0] + 0.5f) * cell;
                    ey = top0 + pad + (to[1] + 0.5f) * cell;
                } else {
                    // A direction code outside 0 to 8 uses entry 0; the stub is 0.62 of a cell
                    // long.
                    float[] vec = dir[link[2] < 0 || link[2] > 8 ? 0 : link[2]];
                    ex = fx + vec[0] * cell * 0.62f;
                    ey = fy + vec[1] * cell * 0.62f;
                }
                paint.setStrokeWidth((link[3] != 0 ? 3 : 2) * dp);
                // flagged links are solid and dark, the others dashed and faint
                paint.setColor(link[3] != 0 ? 0xFF785432 : 0xC8968270);
                paint.setPathEffect(link[3] != 0 ? null
                        : new android.graphics.DashPathEffect(new float[]{5 * dp, 5 * dp}, 0));
                c.drawLine(fx, fy, ex, ey, paint);
            }
            // Resets the dash effect and the style before the room boxes are filled.
            paint.setPathEffect(null); paint.setStyle(android.graphics.Paint.Style.FILL);

            for (int q = 0; q < s.rooms.size(); q++) {
                int[] rm = s.rooms.get(q);
                float cx = left + pad + (rm[0] + 0.5f) * cell;
                float cy = top0 + pad + (rm[1] + 0.5f) * cell;
                RectF box = new RectF(cx - boxW / 2, cy - boxH / 2, cx + boxW / 2, cy + boxH / 2);
                paint.setColor(rm[2] != 0 ? 0xFFFFFCF0 : 0xFFDCCDAF);
                c.drawRoundRect(box, 4 * dp, 4 * dp, paint);
                paint.setStyle(android.graphics.Paint.Style.STROKE);
                paint.setStrokeWidth((rm[3] != 0 ? 3f : 1.5f) * dp);
                // The border colour checks rm[3] first, then rm[2].
                paint.setColor(rm[3] != 0 ? HP : rm[2] != 0 ? 0xFF785432 : 0xC8968270);
                c.drawRoundRect(box, 4 * dp, 4 * dp, paint);
                paint.setStyle(android.graphics.Paint.Style.FILL);
                String name = s.roomNames.get(q);
                // Example: a shown room named "abc_12" is labelled "12"; a room with rm[2] at 0,
                // or a name of 4 characters or fewer, shows "?".
                String base = rm[2] != 0 && name.length() > 4 ? name.substring(4) : "?";
                paint.setColor(rm[2] != 0 ? INK : MUTED);
                // This text uses paint, not text; the alignment goes back to left after drawing so
                // other users of paint are unaffected.
                paint.setTextSize(12f * dp);
                paint.setTextAlign(android.graphics.Paint.Align.CENTER);
                // with pips under the label, float the text up so the pair reads centred
                float rise = rm[4] + rm[5] > 0 ? boxW * 0.1f : 0;
                c.drawText(base, cx, cy + 4 * dp - rise, paint);
                paint.setTextAlign(android.graphics.Paint.Align.LEFT);
                // up to six pips along the bottom of the room, the rm[5] ones first in their own colour
                int total = Math.min(rm[4] + rm[5], 6);
                // At most six pips are drawn, whatever the counts.
                for (int pip = 0; pip < total; pip++) {
                    paint.setColor(pip < rm[5] ? 0xFFF09620 : GOLD);
                    // The row is centred at 9dp spacing: three pips sit at -9, 0 and +9 dp from
                    // the centre.
                    c.drawCircle(cx - (total - 1) * 4.5f * dp + pip * 9 * dp,
                            box.bottom - 6 * dp, 3.5f * dp, paint);
                }
            }
            return top0 + gridH + 8 * dp;
        }

        /**
         * Outside scene 2 the tab holds one card; otherwise it shows the turn card and then one
         * card per enemy.
         */
        private float battle(Canvas c, Snap s, float y) {
            if (s.scene != 2)
                return section(c, y, (cv, top) -> line(cv, tr("No battle now."),
                        top, 14f, MUTED, false));
            y = section(c, y, (cv, top) -> {  // the turn, and who is about to act
                float t = line(cv, tr("Turn") + " " + s.turn, top, 17f, INK, true);
                t = starPower(cv, s, t);
                if (!s.order.isEmpty()) {
                    t = line(cv, tr("Turn order"), t, 14f, INK, false);
                    for (int n = 0; n < s.order.size(); n++) {
                        // The highlight is drawn before the entry's text, so the text sits on top
                        // of it.
                        if (n == s.orderActive) {   // who acts now
                            paint.setColor(0x78F6C445);
                            cv.drawRoundRect(new RectF(x0 - 6 * dp, t, x1, t + 20 * dp), 6 * dp, 6 * dp, paint);
                        }
                        t = line(cv, (n + 1) + ". " + s.order.get(n), t, 14f, INK, false);
                    }
                }
                return t;
            });

            // Enemy cards follow list order, each as its own section.
            for (Enemy e : s.enemies) {
                y = section(c, y, (cv, top) -> {
                    float t = top;
                    if (e.acting) {
                        // The acting enemy gets a gold sparkle at its card's top right.
                        float gx = x1 - 10 * dp;
                        sparkle(cv, gx, t + 10 * dp, 10 * dp, GOLD);
                    }
                    t = line(cv, e.name, t, 17f, INK, true);
                    if (e.hpShown)
                        t = bar(cv, tr("HP"), e.hp, e.maxHp, HP, t, (x1 - x0) * 0.6f);
                    // The text shown depends on the state: not yet tattled, the tattle text when
                    // there is one, or else the defense value.
                    if (!e.known)
                        t = line(cv, tr("Not tattled yet."), t, 13f, MUTED, false);
                    else if (!e.text.isEmpty())   // the game's tattle text for this unit
                        t = line(cv, e.text, t, 14f, INK, false);
                    else
                        t = line(cv, tr("Defense") + " " + e.defense, t, 14f, INK, false);
                    return t;
                });
            }
            return y;
        }
    }

    // -- the game's state ----------------------------------------------------

    private static native String snapshot();

    /**
     * Codes carried by the menu buttons' hits and passed to menuButton.
     */
    private static final int BUTTON_A = 1, BUTTON_B = 2, BUTTON_UP = 3,
            BUTTON_DOWN = 4, BUTTON_LEFT = 5, BUTTON_RIGHT = 6,
            BUTTON_L = 7, BUTTON_R = 8, BUTTON_X = 9, BUTTON_Y = 10,
            BUTTON_Z = 11;
}

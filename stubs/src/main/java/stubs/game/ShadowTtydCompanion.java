/*
 * Stand-in for the native game's side of TtydCompanion: Robolectric routes the companion's natives
 * here, to a small game state that this stand-in holds (a field scene or a battle, and a Start menu
 * that it draws as a plain frame). snapshot() writes that state in the companion's tab-separated
 * protocol; item and partner taps and the menu's taps and buttons change it.
 */
package stubs.game;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "dev.alnerex.port.TtydCompanion", isInAndroidSdk = false)
public class ShadowTtydCompanion {

    /** The companion is switched on in the game, and only on a built-in screen unless anyDisplay. */
    public static boolean enabled, anyDisplay;
    public static boolean dualScreen, active;
    /** 1 in the field, 2 in a battle. */
    public static int scene;
    /** Every menu button the companion sent, in order. */
    public static final List<Integer> buttons = new ArrayList<>();
    private static boolean menuOpen;
    private static int serial, frame, cursor;
    private static int fp;
    /** Each member: id, hp, maxHp, rank, out (1 with Mario, 0 can switch in, -1 away). */
    private static final List<int[]> members = new ArrayList<>();
    private static final List<String> memberNames = new ArrayList<>();
    /** The bag: each item's name, then the HP and FP that it gives. */
    private static final List<Object[]> items = new ArrayList<>();

    static { reset(); }

    /** A new game, as at start. */
    public static void reset() {
        enabled = true; anyDisplay = false; dualScreen = false; active = false;
        scene = 1; serial = 1; frame = 0; cursor = 0; menuOpen = false; fp = 4;
        buttons.clear();
        members.clear(); memberNames.clear();
        member(0, 6, 10, 0, 0, "Mario");
        member(1, 7, 10, 1, 1, "Shell Scout");
        member(2, 9, 10, 0, 0, "Cloud Sprite");
        member(3, 5, 5, 0, -1, "Ember");
        items.clear();
        items.add(new Object[]{"Red Cap", 5, 0});
        items.add(new Object[]{"Syrup Jar", 0, 5});
        items.add(new Object[]{"Dried Bolete", 3, 1});
    }

    private static void member(int id, int hp, int maxHp, int rank, int out, String name) {
        members.add(new int[]{id, hp, maxHp, rank, out});
        memberNames.add(name);
    }

    /** The player presses Start: the game's menu opens. */
    public static void openMenu() {
        menuOpen = true;
        frame++;
    }

    @Implementation protected static boolean enabled() { return enabled; }
    @Implementation protected static boolean anyDisplay() { return anyDisplay; }
    @Implementation protected static void setDualScreen(boolean on) { dualScreen = on; }
    @Implementation protected static void setActive(boolean on) { active = on; }
    @Implementation protected static boolean menuReady() { return menuOpen; }

    /** Fills out with the menu (a frame, four rows, the cursor's row lit) when lastSeen is older. */
    @Implementation protected static int menuPicture(int[] out, int lastSeen) {
        if (!menuOpen) return 0;
        if (lastSeen == frame) return frame;
        for (int y = 0; y < 480; y++) {
            for (int x = 0; x < 640; x++) {
                boolean border = x < 8 || y < 8 || x >= 632 || y >= 472;
                int row = (y - 80) / 90;
                boolean inRow = x >= 80 && x < 560 && y >= 80 && row < 4 && (y - 80) % 90 < 60;
                out[y * 640 + x] = border ? 0xFFF6C445 : !inRow ? 0xFF202848
                        : row == cursor ? 0xFFECD6B0 : 0xFF6E608C;
            }
        }
        return frame;
    }

    /** A tap on a row moves the cursor there. */
    @Implementation protected static void menuTap(float u, float v) {
        int row = (int) Math.floor((v * 480 - 80) / 90);
        if (row >= 0 && row < 4 && row != cursor && u * 640 >= 80 && u * 640 < 560) {
            cursor = row;
            frame++;
        }
    }

    /** Up and down move the cursor, B closes the menu. */
    @Implementation protected static void menuButton(int which) {
        buttons.add(which);
        int was = cursor;
        if (which == 3) cursor = Math.max(0, cursor - 1);
        else if (which == 4) cursor = Math.min(3, cursor + 1);
        else if (which == 2) menuOpen = false;
        if (cursor != was) frame++;
    }

    /** Kind 1 uses the item at index (held: on the partner with Mario), kind 2 switches to that partner. */
    @Implementation protected static void tap(int kind, int index, int arg) {
        if (kind == 1 && index >= 0 && index < items.size()) {
            Object[] item = items.remove(index);
            int[] who = members.get(0);
            for (int[] m : members) if (arg != 0 && m[0] != 0 && m[4] == 1) who = m;
            who[1] = Math.min(who[2], who[1] + (int) item[1]);
            fp = Math.min(10, fp + (int) item[2]);
        } else if (kind == 2) {
            for (int[] m : members) {
                if (m[0] == index && m[4] == 0) {
                    for (int[] other : members) if (other[4] == 1) other[4] = 0;
                    m[4] = 1;
                }
            }
        }
        serial++;
    }

    @Implementation protected static String tr(String key) { return key; }

    @Implementation protected static String snapshot() {
        StringBuilder s = new StringBuilder();
        line(s, "scene", scene, 1, serial);
        line(s, "stats", 3, 42, 120, 5, 2, fp, 10, 3, 6, 250, 300, 0b11);
        line(s, "crystal", "First Star");
        line(s, "crystal", "Second Star");
        line(s, "names", "Coins", "Star Pieces", "Shine Sprites");
        for (int i = 0; i < members.size(); i++) {
            int[] m = members.get(i);
            line(s, "member", m[0], m[1], m[2], m[3], m[4], memberNames.get(i));
        }
        for (int i = 0; i < items.size(); i++)
            line(s, "item", i, 100 + i, items.get(i)[1], items.get(i)[2], 1, items.get(i)[0]);
        line(s, "badge", 2, 20, "Sturdy Boots");
        line(s, "badge", 1, 21, "Quick Hammer");
        line(s, "badges", 3);
        if (scene == 2) {
            line(s, "turn", 2);
            line(s, "order", 0, "Mario");
            line(s, "order", 1, "Spiky Blob");
            line(s, "order", 0, "Cave Bat");
            line(s, "enemy", 1, 1, 3, 5, 1, 1, "Spiky Blob", "A round thing.\u001fDon't jump on it.");
            line(s, "enemy", 0, 0, 4, 4, 0, 0, "Cave Bat", "");
        } else {
            line(s, "map", "twn_01", "Lantern Town", "Find the key in the old mill.");
            line(s, "collect", 1, 3, 0, 1);
            line(s, "box", -200, -100, 200, 100);
            line(s, "dot", 0, 0, 0);
            line(s, "dot", 1, 120, 40);
            line(s, "dot", 2, -150, -60);
            line(s, "areamap", 3, 2, 2);
            line(s, "room", "twn_Gate", 0, 0, 1, 1, 1, 0, 0);
            line(s, "room", "twn_Mill", 1, 0, 1, 0, 0, 1, 0);
            line(s, "room", "twn_Pier", 2, 1, 0, 0, 0, 0, 0);
            line(s, "link", 0, 1, 3, 1);
            line(s, "link", 1, 2, 4, 0);
            line(s, "link", 2, -1, 5, 0);
        }
        return s.toString();
    }

    private static void line(StringBuilder s, Object... fields) {
        s.append(String.join("\t", Arrays.stream(fields).map(String::valueOf).toArray(String[]::new))).append('\n');
    }
}

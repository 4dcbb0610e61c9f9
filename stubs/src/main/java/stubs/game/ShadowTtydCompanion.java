/*
 * Stand-in for the native game's side of TtydCompanion: Robolectric routes the companion's natives
 * here, to the game stand-in.
 */
package stubs.game;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "dev.alnerex.port.TtydCompanion", isInAndroidSdk = false)
public class ShadowTtydCompanion {

    public static boolean dualScreen, active;

    @Implementation protected static boolean enabled() { return true; }
    @Implementation protected static boolean anyDisplay() { return false; }
    @Implementation protected static void setDualScreen(boolean on) { dualScreen = on; }
    @Implementation protected static void setActive(boolean on) { active = on; }
    @Implementation protected static boolean menuReady() { return false; }
    @Implementation protected static int menuPicture(int[] out, int lastSeen) { return 0; }
    @Implementation protected static void menuTap(float u, float v) {}
    @Implementation protected static void menuButton(int which) {}
    @Implementation protected static void tap(int kind, int index, int arg) {}
    @Implementation protected static String tr(String key) { return key; }
    @Implementation protected static String snapshot() { return ""; }
}

/*
 * Stand-in for the native game's side of TtydActivity: Robolectric routes the activity's native
 * httpData here, to the game stand-in.
 */
package stubs.game;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(className = "dev.alnerex.port.TtydActivity", isInAndroidSdk = false)
public class ShadowTtydActivity extends ShadowActivity {

    @Implementation
    protected static boolean httpData(long sink, byte[] data, int length, long total) {
        return Game.httpData(sink, data, length, total);
    }
}

/*
 * Stand-in for the native game (libmain and the engine), which can't run here. It keeps what the
 * app hands it (loaded libraries, dropped files, insets, the bytes of each download sink) so that
 * a run can print them, and, as the game does at start, turns SDL's fullscreen mode on.
 */
package stubs.game;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.libsdl.app.SDLActivity;

public final class Game {

    private Game() {}

    /** The libraries this build has: SDL and the game's libmain. */
    private static final Set<String> LIBRARIES = Set.of("SDL2", "main");

    public static final List<String> loaded = new ArrayList<>();
    public static final List<String> droppedFiles = new ArrayList<>();
    public static int[] insets;
    /** What each download sink received, and the sinks that ask to stop. */
    public static final Map<Long, ByteArrayOutputStream> sinks = new LinkedHashMap<>();
    public static final Set<Long> stoppedSinks = new HashSet<>();

    public static boolean loadLibrary(String name) {
        if (!LIBRARIES.contains(name))
            return false;
        loaded.add(name);
        if (name.equals("main"))
            SDLActivity.mFullscreenModeActive = true;
        return true;
    }

    public static void dropFile(String filename) {
        droppedFiles.add(filename);
    }

    public static void insetsChanged(int left, int right, int top, int bottom) {
        insets = new int[] { left, right, top, bottom };
    }

    /** A sink takes each chunk of a transfer; false asks to stop it. */
    public static boolean httpData(long sink, byte[] data, int length, long total) {
        if (stoppedSinks.contains(sink))
            return false;
        sinks.computeIfAbsent(sink, s -> new ByteArrayOutputStream()).write(data, 0, length);
        return true;
    }
}

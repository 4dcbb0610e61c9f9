/*
 * The host's part (Robolectric stands in for the device): installs the app whose manifest and
 * resource APK test_config.properties names, resolves its launcher intent, runs that activity to
 * resumed, prints the screen's texts (for Paper Cut also what the game stand-in was handed) and
 * writes a PNG of the window into target/.
 *   Paper Cut: Start [papercut://link] [second-screen]   the link starts it from a VIEW intent, as a
 *              tapped link does; second-screen adds a built-in presentation display, as a dual-screen
 *              handheld has, and the companion's page on it is printed and written as companion.png
 *   bridge:    Start [folder] [no-paper-cut | old-paper-cut]   the folder is copied into the bridge's
 *              files root; Paper Cut is installed unless told otherwise; then Move is tapped, Paper
 *              Cut's move screen runs (a replace question answered yes) and the bridge shows again
 */
package stubs.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.libsdl.app.SDLActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDisplayManager;

import stubs.game.Game;
import stubs.game.ShadowTtydCompanion;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    /** The command line, kept as a system property: Robolectric loads this class again in its sandbox. */
    private static final List<String> args = Arrays.asList(System.getProperty("start.args", "").split("\n"));

    public static void main(String[] argv) {
        System.setProperty("start.args", String.join("\n", argv));
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures())
            System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        String link = args.stream().filter(a -> a.contains("://")).findFirst().orElse(null);
        Intent launch = link != null
                ? new Intent(Intent.ACTION_VIEW, Uri.parse(link)).setPackage(app.getPackageName())
                : app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (link != null) {
            android.content.pm.ResolveInfo found = app.getPackageManager().resolveActivity(launch, 0);
            if (found == null) {
                System.err.println("nothing in " + app.getPackageName() + " opens " + link);
                System.exit(2);
            }
            launch.setClassName(found.activityInfo.packageName, found.activityInfo.name);
        }
        boolean bridge = "dev.alnerex.port.bridge".equals(app.getPackageName());
        if (bridge) {
            // Robolectric's clock starts near 0; a device's reads the date.
            android.os.SystemClock.setCurrentTimeMillis(java.time.Instant.now().toEpochMilli());
            if (!args.contains("no-paper-cut")) Apps.installPaperCut(args.contains("old-paper-cut"));
            Context own = Apps.ownFolders(app.getPackageName());
            for (String a : args) {
                if (!a.isEmpty() && new File(a).isDirectory()) copy(Paths.get(a), own.getFilesDir().toPath());
            }
        }
        if (args.contains("second-screen")) addPresentationDisplay();
        ActivityController<? extends Activity> controller = run(launch);
        Activity activity = controller.get();
        show(activity, "start");
        if (bridge) moveAndBack(controller);
        if (args.contains("second-screen")) companion();
        if (activity instanceof SDLActivity) {
            System.out.println("game: libraries " + Game.loaded + ", fullscreen " + SDLActivity.mFullscreenModeActive
                    + ", dropped files " + Game.droppedFiles + ", dual screen " + ShadowTtydCompanion.dualScreen
                    + ", companion active " + ShadowTtydCompanion.active);
        }
    }

    /** Runs the activity that an intent names to resumed and visible. */
    static ActivityController<? extends Activity> run(Intent intent) throws ClassNotFoundException {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** Copies a folder's files into another, keeping their relative paths. */
    static void copy(Path from, Path into) throws IOException {
        try (Stream<Path> files = Files.walk(from)) {
            for (Path f : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                Path to = into.resolve(from.relativize(f).toString());
                Files.createDirectories(to.getParent());
                Files.copy(f, to, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /** Taps Move on the bridge, runs the screen it started until it closes, and shows the bridge again. */
    static void moveAndBack(ActivityController<? extends Activity> bridge) throws Exception {
        Activity activity = bridge.get();
        if (!tap(activity.getWindow().getDecorView(), "Move to Paper Cut")) return;
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        System.out.println("tapped [Move to Paper Cut]: started " + started.intent.getComponent().flattenToShortString()
                + ", from " + started.intent.getStringExtra("from"));
        bridge.pause().stop();
        ActivityController<? extends Activity> moving = run(started.intent);
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        if (question != null && question.isShowing()) {
            System.out.println("asked: " + shadowOf(question).getMessage() + " [Replace]");
            question.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        show(moving.get(), "move");
        tap(moving.get().getWindow().getDecorView(), "Close");
        shadowOf(activity).receiveResult(started.intent, shadowOf(moving.get()).getResultCode(),
                shadowOf(moving.get()).getResultIntent());
        moving.pause().stop().destroy();
        bridge.restart().resume();
        show(activity, "back");
    }

    /** Taps the button with that label; false when the screen has none. */
    public static boolean tap(View view, String label) {
        if (view instanceof android.widget.Button && ((TextView) view).getText().toString().equals(label))
            return view.performClick();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (tap(((ViewGroup) view).getChildAt(i), label)) return true;
        }
        return false;
    }

    /** Lets the companion refresh from the game, then prints the texts that its page draws and writes it. */
    static void companion() throws IOException {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(250));
        android.app.Dialog shown = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        if (shown == null || !shown.isShowing()) {
            System.out.println("no companion shown");
            return;
        }
        View root = shown.getWindow().getDecorView();
        System.out.println("== companion on display " + ((android.app.Presentation) shown).getDisplay().getDisplayId() + " ==");
        png(root, "companion", true);
    }

    /** Adds a second screen built into the device, for presentations (as a dual-screen handheld has). */
    public static int addPresentationDisplay() throws ReflectiveOperationException {
        return addPresentationDisplay(true);
    }

    /** Adds a screen for presentations: built in, or else attached from outside (as over HDMI). */
    public static int addPresentationDisplay(boolean builtIn) throws ReflectiveOperationException {
        // Robolectric's public calls add plain displays; its own private steps make one that is a
        // presentation display of that type from the start, as a device reports it.
        java.lang.reflect.Method create = ShadowDisplayManager.class.getDeclaredMethod("createDisplayInfo",
                String.class, Integer.class, String.class, int.class);
        create.setAccessible(true);
        android.view.DisplayInfo info = (android.view.DisplayInfo) create.invoke(null, "w640dp-h480dp", null,
                builtIn ? "Built-in screen" : "HDMI screen", builtIn ? 1 : 2);   // TYPE_INTERNAL, TYPE_EXTERNAL
        info.flags |= android.view.Display.FLAG_PRESENTATION;
        java.lang.reflect.Method global = ShadowDisplayManager.class.getDeclaredMethod("getShadowDisplayManagerGlobal");
        global.setAccessible(true);
        Object displays = global.invoke(null);
        java.lang.reflect.Method add = displays.getClass().getDeclaredMethod("addDisplay", android.view.DisplayInfo.class);
        add.setAccessible(true);
        int id = (int) add.invoke(displays, info);
        shadowOf(Looper.getMainLooper()).idle();
        return id;
    }

    /** Prints the window's texts and writes it as target/<name>.png. */
    static void show(Activity activity, String name) throws IOException {
        shadowOf(Looper.getMainLooper()).idle();   // lays out what changed since the last frame
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getClass().getSimpleName() + " ==");
        texts(root);
        png(root, name, false);
    }

    static void texts(View view) {
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println((view instanceof android.widget.Button ? "[" + ((TextView) view).getText() + "]"
                    : ((TextView) view).getText()));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts(((ViewGroup) view).getChildAt(i));
        }
    }

    /** With print, each text that the view draws itself (not as a TextView) is printed too. */
    static void png(View view, String name, boolean print) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()),
                Bitmap.Config.ARGB_8888);
        view.draw(!print ? new Canvas(bitmap) : new Canvas(bitmap) {
            // The companion draws its texts itself: each one is printed as it is drawn.
            @Override public void drawText(CharSequence text, int start, int end, float x, float y, android.graphics.Paint paint) {
                System.out.println(text.subSequence(start, end));
                super.drawText(text, start, end, x, y, paint);
            }
            @Override public void drawText(String text, float x, float y, android.graphics.Paint paint) {
                System.out.println(text);
                super.drawText(text, x, y, paint);
            }
        });
        String path = System.getProperty("start.out", "target") + "/" + name + ".png";
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("wrote " + path);
    }
}

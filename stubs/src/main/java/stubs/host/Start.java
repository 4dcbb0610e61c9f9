/*
 * The host's part (Robolectric stands in for the device): installs the app whose manifest and
 * resource APK test_config.properties names, resolves its launcher intent, runs that activity to
 * resumed, prints the screen's texts (for Paper Cut also what the game stand-in was handed) and
 * writes a PNG of the window into target/.
 *   Paper Cut: Start [papercut://link]   the link starts it from a VIEW intent, as a tapped link does
 */
package stubs.host;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.libsdl.app.SDLActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.internal.DisplayConfig;
import org.robolectric.annotation.GraphicsMode;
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
            android.content.pm.ActivityInfo found = app.getPackageManager().resolveActivity(launch, 0).activityInfo;
            launch.setClassName(found.packageName, found.name);
        }
        Activity activity = run(launch);
        show(activity, "start");
        if (activity instanceof SDLActivity) {
            System.out.println("game: libraries " + Game.loaded + ", fullscreen " + SDLActivity.mFullscreenModeActive
                    + ", dropped files " + Game.droppedFiles + ", dual screen " + ShadowTtydCompanion.dualScreen
                    + ", companion active " + ShadowTtydCompanion.active);
        }
    }

    /** Runs the activity that an intent names to resumed and visible. */
    static Activity run(Intent intent) throws ClassNotFoundException {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Adds a second screen built into the device, for presentations (as a dual-screen handheld has). */
    public static int addPresentationDisplay() throws ReflectiveOperationException {
        int id = ShadowDisplayManager.addDisplay("w640dp-h480dp");
        // Robolectric adds plain displays; its package-private changeDisplay sets the flag and type.
        java.lang.reflect.Method change = ShadowDisplayManager.class.getDeclaredMethod("changeDisplay", int.class,
                Consumer.class);
        change.setAccessible(true);
        change.invoke(null, id, (Consumer<DisplayConfig>) config -> {
            config.flags |= android.view.Display.FLAG_PRESENTATION;
            config.type = 1;   // Display.TYPE_INTERNAL
        });
        return id;
    }

    /** Prints the window's texts and writes it as target/<name>.png. */
    static void show(Activity activity, String name) throws IOException {
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getClass().getSimpleName() + " ==");
        texts(root);
        png(root, name);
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

    static void png(View view, String name) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()),
                Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        String path = System.getProperty("start.out", "target") + "/" + name + ".png";
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("wrote " + path);
    }
}

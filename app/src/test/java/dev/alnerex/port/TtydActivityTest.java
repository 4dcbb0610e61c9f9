package dev.alnerex.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.view.WindowManager;

import dev.encounter.aurora.AuroraSurface;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.game.Game;
import stubs.game.ShadowTtydCompanion;
import stubs.host.Start;

@RunWith(RobolectricTestRunner.class)
public class TtydActivityTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void clearGame() {
        Game.loaded.clear();
        Game.droppedFiles.clear();
        Game.sinks.clear();
        Game.stoppedSinks.clear();
    }

    /** The activity as the launcher intent starts it, run to resumed. */
    private ActivityController<TtydActivity> launch(Intent intent) {
        return Robolectric.buildActivity(TtydActivity.class, intent).setup();
    }

    private Intent launcher() {
        return app.getPackageManager().getLaunchIntentForPackage("dev.alnerex.port.us");
    }

    @Test
    public void launchShowsTheAuroraSurfaceAndRunsTheCompanionWhileResumed() throws Exception {
        Start.addPresentationDisplay();
        assertEquals(TtydActivity.class.getName(), launcher().getComponent().getClassName());
        ActivityController<TtydActivity> controller = launch(launcher());
        TtydActivity activity = controller.get();

        assertEquals(java.util.List.of("main"), Game.loaded);
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof AuroraSurface);
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS,
                activity.getWindow().getAttributes().layoutInDisplayCutoutMode);
        assertTrue(ShadowTtydCompanion.active);
        controller.pause();
        assertFalse(ShadowTtydCompanion.active);

        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        File apk = new File(app.getCacheDir(), "update.apk");
        Files.write(apk.toPath(), new byte[] { 1, 2, 3 });
        assertEquals(0, TtydActivity.installApk(apk.getPath()));
        Intent result = new Intent("dev.alnerex.port.INSTALL_RESULT");
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(result).size());
        controller.stop().destroy();
        assertEquals(0, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(result).size());
    }
}

/*
 * Drives TtydActivity under Robolectric, from a launcher or view intent through to teardown, and
 * checks what it hands to the game and to Android: the surface and the companion it runs, the
 * links it passes on, the system bars, speech, picked files, APK installs and network changes.
 * Each test launches through launch(), which records the controller so that close() can pause,
 * stop and destroy it afterwards. Before that, freshProcess() clears the game's recorded lists and
 * the activity's static state, so no engine, callback, count or install outcome carries over from
 * another test. Many asserts read static results from TtydActivity, so idle() runs the main
 * looper's work before they are checked.
 */
package dev.alnerex.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;

import dev.encounter.aurora.AuroraSurface;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.After;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.libsdl.app.SDLActivity;

import stubs.game.Game;
import stubs.game.ShadowTtydCompanion;
import stubs.host.Start;

@RunWith(RobolectricTestRunner.class)
public class TtydActivityTest {

    /**
     * Robolectric's application; the tests set up and inspect its package manager, cache folder,
     * content resolver and broadcast receivers.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Holds every controller started by launch(), so close() can take each through pause, stop and
     * destroy; a test that destroys its own activity clears this list so that this is not done
     * twice.
     */
    private final List<ActivityController<TtydActivity>> launched = new ArrayList<>();

    /** Each test starts as a new process would: the game and the activity's statics fresh. */
    @Before
    public void freshProcess() throws Exception {
        // These lists gather what the game received (loaded names, dropped links, sinks) and would
        // otherwise keep the previous test's entries, which would break exact equality checks such
        // as List.of("main").
        Game.loaded.clear();
        Game.droppedFiles.clear();
        Game.sinks.clear();
        Game.stoppedSinks.clear();
        // The speech engine and network callback are static, so they outlive an activity; nulling
        // them by reflection makes the next launch create its own, which the speech and network
        // tests then inspect.
        for (String field : new String[] { "sSpeech", "sNetCallback" }) {
            java.lang.reflect.Field f = TtydActivity.class.getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, null);
        }
        // The network test expects an exact count, so the count starts from zero.
        TtydActivity.sNetChanges = 0;
        // Reading the install result drops it, as the install test's final null shows, so this
        // discards any outcome a previous test left behind.
        TtydActivity.installResult();
    }

    @After
    public void close() {
        for (ActivityController<TtydActivity> controller : launched)
            controller.pause().stop().destroy();
    }

    /** The activity as the launcher intent starts it, run to resumed. */
    private ActivityController<TtydActivity> launch(Intent intent) {
        // setup() runs create, start, post-create, resume and visible, so each test begins with a
        // resumed activity.
        ActivityController<TtydActivity> controller = Robolectric.buildActivity(TtydActivity.class, intent).setup();
        launched.add(controller);
        return controller;
    }

    private static void idle() {
        // Runs the tasks posted to the main looper, such as bar changes and received broadcasts,
        // before a test checks their effect.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** An update APK in the cache, as the game downloads it. */
    private String updateApk() throws java.io.IOException {
        // Writes 3000 zero bytes under the cache folder, which gives installApk a real file to
        // read.
        File apk = new File(app.getCacheDir(), "update.apk");
        Files.write(apk.toPath(), new byte[3000]);
        return apk.getPath();
    }

    private Intent launcher() {
        // The package name ends in .us; the first test checks that this intent resolves to
        // TtydActivity.
        return app.getPackageManager().getLaunchIntentForPackage("dev.alnerex.port.us");
    }

    @Test
    public void launchShowsTheAuroraSurfaceAndRunsTheCompanionWhileResumed() throws Exception {
        // A second display is added before launch so that the companion can come up, and its
        // active flag can be seen following resume and pause.
        Start.addPresentationDisplay();
        assertEquals(TtydActivity.class.getName(), launcher().getComponent().getClassName());
        ActivityController<TtydActivity> controller = launch(launcher());
        TtydActivity activity = controller.get();

        assertEquals(List.of("main"), Game.loaded);
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof AuroraSurface);
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS,
                activity.getWindow().getAttributes().layoutInDisplayCutoutMode);
        assertTrue(ShadowTtydCompanion.active);
        controller.pause();
        assertFalse(ShadowTtydCompanion.active);

        // With install permission granted, installApk returns 0 and a receiver for the install
        // result broadcast exists while the activity lives; after destroy none is left, so
        // destroying the activity unregisters it.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        assertEquals(0, TtydActivity.installApk(updateApk()));
        Intent result = new Intent("dev.alnerex.port.INSTALL_RESULT");
        assertEquals(1, shadowOf(app).getReceiversForIntent(result).size());
        controller.stop().destroy();
        // Cleared because this activity is already destroyed, and close() must not run its
        // lifecycle again.
        launched.clear();
        assertEquals(0, shadowOf(app).getReceiversForIntent(result).size());
    }

    @Test
    public void papercutLinksReachTheGameAtLaunchAndWhileRunning() {
        // A launch by a papercut link, then two new intents: the https link is left out of
        // droppedFiles and the second papercut link is passed on, so only the papercut scheme
        // reaches the game, and the activity's intent ends as the last papercut link.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("papercut://join/1234"))
                .setClassName(app, TtydActivity.class.getName());
        ActivityController<TtydActivity> controller = launch(view);
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/join/5")));
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("papercut://join/5678")));
        assertEquals(List.of("papercut://join/1234", "papercut://join/5678"), Game.droppedFiles);
        assertEquals("papercut://join/5678", controller.get().getIntent().getDataString());
    }

    private static void assertBarsHidden(WindowInsetsController bars, boolean hidden) {
        // requestedVisibleTypes is a bit mask; the bars count as hidden when none of the system
        // bar bits remain requested.
        assertEquals(hidden, (bars.getRequestedVisibleTypes() & WindowInsets.Type.systemBars()) == 0);
    }

    @Test
    public void fullscreenHidesTheBarsOnEachTriggerAndShowsThemOtherwise() {
        TtydActivity activity = launch(launcher()).get();
        WindowInsetsController bars = activity.getWindow().getInsetsController();
        View surface = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // The first hiding is posted, so the looper must run before the bars are checked.
        idle();
        assertBarsHidden(bars, true);
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, bars.getSystemBarsBehavior());

        // Three callbacks that must each hide the bars again after they were shown outside
        // fullscreen: focus gained, a configuration change, and a system UI visibility change.
        Runnable[] triggers = {
            () -> activity.onWindowFocusChanged(true),
            () -> activity.onConfigurationChanged(new Configuration(activity.getResources().getConfiguration())),
            () -> activity.onSystemUiVisibilityChange(0),
        };
        for (Runnable trigger : triggers) {
            showBarsOutsideFullscreen(bars);
            trigger.run();
            idle();
            assertBarsHidden(bars, true);
        }
        // With the bars shown, the soft keyboard opens and closes again.
        showBarsOutsideFullscreen(bars);
        // An insets change with the IME visible, then one with nothing visible, imitate the
        // keyboard opening and closing; after that the bars must be hidden again.
        surface.dispatchApplyWindowInsets(new WindowInsets.Builder().setVisible(WindowInsets.Type.ime(), true).build());
        surface.dispatchApplyWindowInsets(new WindowInsets.Builder().build());
        idle();
        assertBarsHidden(bars, true);

        // With the game out of fullscreen, gaining focus must leave the bars shown; the finally
        // restores the flag because it is static and later checks rely on it being true.
        SDLActivity.mFullscreenModeActive = false;
        try {
            activity.onWindowFocusChanged(true);
            idle();
            assertBarsHidden(bars, false);
        } finally {
            SDLActivity.mFullscreenModeActive = true;
        }
    }

    /** The game leaves fullscreen and the bars show; it enters fullscreen again, and only a trigger hides them. */
    private static void showBarsOutsideFullscreen(WindowInsetsController bars) {
        // The flag is lowered during show() so that the activity leaves the bars visible, then
        // raised again so that the next trigger is what hides them.
        SDLActivity.mFullscreenModeActive = false;
        try {
            bars.show(WindowInsets.Type.systemBars());
            idle();
            assertBarsHidden(bars, false);
        } finally {
            SDLActivity.mFullscreenModeActive = true;
        }
    }

    @Test
    public void speechDecodesTheTextAndSpeaksThroughOneEngine() throws Exception {
        launch(launcher());
        // With the flag true the bytes are Shift_JIS, and with it false (below) they are
        // windows-1252; each must come out as the original text, with the language tag becoming
        // the engine's locale.
        TtydActivity.speechSay("\u3053\u3093\u306b\u3061\u306f".getBytes("Shift_JIS"), true, "ja-JP", 1.5f);
        TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        ShadowTextToSpeech speech = shadowOf(engine);
        // Nothing is spoken before the engine reports that it has started; the first text is held
        // and spoken once onInit gets SUCCESS.
        assertEquals(null, speech.getLastSpokenText());
        speech.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("\u3053\u3093\u306b\u3061\u306f", speech.getLastSpokenText());
        assertEquals(Locale.JAPAN, speech.getCurrentLanguage());
        // The rate 1.5 reaches the engine's private mParams bundle as 150, the value times 100,
        // which is read here by reflection.
        java.lang.reflect.Field params = TextToSpeech.class.getDeclaredField("mParams");
        params.setAccessible(true);
        assertEquals(150, ((android.os.Bundle) params.get(engine)).getInt("rate"));

        TtydActivity.speechSay("Caf\u00e9 \u20ac5".getBytes("windows-1252"), false, "fr-FR", 1f);
        assertEquals("Caf\u00e9 \u20ac5", speech.getLastSpokenText());
        assertEquals(Locale.FRANCE, speech.getCurrentLanguage());
        // Empty bytes leave the spoken list at two entries, so an empty text is not spoken; the
        // engine instance is still the first one, so every call shares one engine.
        TtydActivity.speechSay(new byte[0], false, "en-US", 1f);
        assertEquals(2, speech.getSpokenTextList().size());
        assertEquals(engine, ShadowTextToSpeech.getLastTextToSpeechInstance());

        TtydActivity.speechStop();
        assertTrue(speech.isStopped());
    }

    /**
     * A picker's provider: "sized" has a display name, "piped" none (its _size is not used while the descriptor
     * knows the size; Robolectric's descriptors always do), "gone" can't be opened.
     */
    public static class PickedFiles extends ContentProvider {
        @Override public boolean onCreate() { return true; }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Any path under /gone fails to open, which contentInfo must report as null.
            if (uri.getPath().startsWith("/gone"))
                throw new FileNotFoundException(uri.toString());
            try {
                // Every other URI opens the same 1234-byte file, which is the size contentInfo
                // reports for both the sized and the piped URIs.
                File file = new File(getContext().getCacheDir(), "save.gci");
                Files.write(file.toPath(), new byte[1234]);
                return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            } catch (java.io.IOException e) {
                throw new FileNotFoundException(e.toString());
            }
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // A row of two values fits only a projection of two columns; sized gets a display name
            // and no size, and any other path gets a size of 4096 and no name.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(uri.getPath().startsWith("/sized") ? new Object[] { "Memory card A.gci", null }
                    : new Object[] { null, 4096L });
            return cursor;
        }

        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void pickedFilesKeepTheirAccessAndAnswerSizeAndName() {
        // Registers the provider under the authority "picked" so that the activity's content
        // resolver reaches it.
        Robolectric.setupContentProvider(PickedFiles.class, "picked");
        TtydActivity activity = launch(launcher()).get();
        // One URI is the result's data and two more are in its clip data, returned with request
        // code 1 and RESULT_OK; all three must come out as persisted read grants, in that order.
        Intent picked = new Intent().setData(Uri.parse("content://picked/sized/1"));
        picked.setClipData(ClipData.newRawUri("", Uri.parse("content://picked/piped/disc.iso")));
        picked.getClipData().addItem(new ClipData.Item(Uri.parse("content://picked/piped/2.iso")));
        activity.onActivityResult(1, Activity.RESULT_OK, picked);
        List<String> kept = new ArrayList<>();
        for (android.content.UriPermission permission : app.getContentResolver().getPersistedUriPermissions())
            kept.add(permission.getUri() + (permission.isReadPermission() ? " r" : ""));
        assertEquals(List.of("content://picked/sized/1 r", "content://picked/piped/disc.iso r",
                "content://picked/piped/2.iso r"), kept);

        // contentInfo answers with the size, a newline, then the name: the display name when there
        // is one, otherwise the URI's last segment, and the size comes from the opened file (1234)
        // rather than the 4096 column.
        assertEquals("1234\nMemory card A.gci", TtydActivity.contentInfo("content://picked/sized/1"));
        assertEquals("1234\ndisc.iso", TtydActivity.contentInfo("content://picked/piped/disc.iso"));
        assertEquals(null, TtydActivity.contentInfo("content://picked/gone/3"));
    }

    @Test
    public void installAsksForPermissionThenCommitsASessionAndReportsEachOutcomeOnce() throws Exception {
        TtydActivity activity = launch(launcher()).get();
        String apk = updateApk();

        // Without permission to install, installApk returns 1, opens the unknown-sources settings
        // for this package and creates no session.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        assertEquals(1, TtydActivity.installApk(apk));
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", settings.getAction());
        assertEquals("package:dev.alnerex.port.us", settings.getDataString());
        assertTrue(activity.getPackageManager().getPackageInstaller().getAllSessions().isEmpty());

        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        // With permission it returns 0 and opens one session for this package.
        assertEquals(0, TtydActivity.installApk(apk));
        PackageInstaller installer = activity.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionInfo session = installer.getAllSessions().get(0);
        assertEquals("dev.alnerex.port.us", session.getAppPackageName());
        // Failing the session makes its commit deliver a failure broadcast; after the looper runs,
        // the stored outcome begins with code 4.
        shadowOf(installer).setSessionFails(session.getSessionId());   // the commit's receiver gets the outcome
        idle();
        assertEquals("4\n", TtydActivity.installResult().substring(0, 2));

        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // Pending user action reports nothing and instead starts the confirmation intent carried
        // in EXTRA_INTENT.
        assertEquals(null, result(PackageInstaller.STATUS_PENDING_USER_ACTION, null, confirm));
        assertEquals(confirm.getAction(), shadowOf(activity).getNextStartedActivity().getAction());
        // Each failure becomes a code, a newline and the status message, or nothing after the
        // newline when there is no message: conflict gives 2, aborted 3 and storage 4.
        assertEquals("2\nsigned differently", result(PackageInstaller.STATUS_FAILURE_CONFLICT, "signed differently", null));
        assertEquals("3\n", result(PackageInstaller.STATUS_FAILURE_ABORTED, null, null));
        assertEquals("4\nno space", result(PackageInstaller.STATUS_FAILURE_STORAGE, "no space", null));
        // Every outcome was read once above, so nothing is left to report.
        assertEquals(null, TtydActivity.installResult());
    }

    /** Sends the installer's result broadcast and returns what installResult then reports. */
    private String result(int status, String message, Intent confirm) {
        // Set to this app's package so that the activity's registered receiver gets it, with the
        // status, the message and the confirm intent in PackageInstaller's own extras.
        app.sendBroadcast(new Intent("dev.alnerex.port.INSTALL_RESULT").setPackage(app.getPackageName())
                .putExtra(PackageInstaller.EXTRA_STATUS, status).putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, message)
                .putExtra(Intent.EXTRA_INTENT, confirm));
        idle();
        return TtydActivity.installResult();
    }

    @Test
    public void defaultNetworkChangesAreCounted() {
        launch(launcher());
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The first registered network callback is taken as the activity's and driven by hand.
        ConnectivityManager.NetworkCallback callback = shadowOf(cm).getNetworkCallbacks().iterator().next();
        // Four callbacks across two networks must count as three changes of the default network.
        Network a = ShadowNetwork.newInstance(1), b = ShadowNetwork.newInstance(2);
        callback.onAvailable(a);
        callback.onAvailable(b);
        callback.onLost(b);
        callback.onAvailable(a);
        assertEquals(3, TtydActivity.sNetChanges);
    }
}

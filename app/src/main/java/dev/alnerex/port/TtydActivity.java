/*
 * Runs the game inside an SDL activity that loads the native "main" library, and gives native code
 * static entry points for platform services: speech, size and name lookup for content URIs, https
 * GET and POST streamed into the native httpData callback, update APK installs, and a count of
 * default-network changes. Static fields carry state that outlives one activity instance: the
 * speech engine and its ready flag, the network callback and counter, and the install receiver and
 * last install outcome. The lifecycle methods keep this in step. onCreate sets the cutout mode,
 * forwards a launch invite and registers the network watcher; onResume and onPause start and stop
 * the companion; onDestroy drops the install receiver and the speech engine. installApk only
 * commits a session, so its final outcome arrives later through the broadcast receiver and is read
 * with installResult.
 */
package dev.alnerex.port;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;

import dev.encounter.aurora.AuroraSurface;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

import org.libsdl.app.SDLActivity;
import org.libsdl.app.SDLSurface;

/*
 * The SDL activity that runs the game, plus the platform services the native side calls into:
 * speech, content:// file info, https transfers, self-update installs and network change counting.
 */
public class TtydActivity extends SDLActivity {

    /**
     * The PendingIntent built in installApk and the IntentFilter in listenForInstall both use this
     * action, so the two must stay equal or install outcomes are never received.
     */
    private static final String ACTION_INSTALL_RESULT = "dev.alnerex.port.INSTALL_RESULT";
    private static final String TAG = "ttyd";

    /**
     * Created lazily by the first speechSay and shut down and cleared in onDestroy, so each
     * activity instance gets its own engine.
     */
    private static TextToSpeech sSpeech;
    /**
     * Set only by the engine's init listener; until it is true, later speechSay and speechStop
     * calls do nothing rather than queue.
     */
    private static boolean sSpeechReady;

    /** Speaks the game's text, decoded as Shift_JIS or windows-1252, through android.speech.tts. */
    public static void speechSay(byte[] text, boolean japanese, String language, float rate) {
        // The text is decoded before any checks, so an empty byte array gives an empty string and
        // the method returns without creating the engine.
        final String line = new String(text, Charset.forName(japanese ? "Shift_JIS" : "windows-1252"));
        final Context context = SDLActivity.getContext();
        // The instanceof test guards the cast below, which is needed to reach runOnUiThread.
        if (context == null || line.isEmpty() || !(context instanceof TtydActivity))
            return;

        ((TtydActivity) context).runOnUiThread(() -> {
            // The static is copied to a local so the null test and the later calls use the same
            // engine reference.
            final TextToSpeech speech = sSpeech;
            if (speech == null) {
                // The first call only creates the engine, and its own line is spoken from the init
                // callback with this call's language and rate. Calls made while initialisation is
                // still running find sSpeechReady false and are dropped. If init fails, every call
                // does nothing until onDestroy clears sSpeech.
                sSpeech = new TextToSpeech(context, status -> {
                    sSpeechReady = status == TextToSpeech.SUCCESS;
                    if (sSpeechReady) {
                        sSpeech.setLanguage(Locale.forLanguageTag(language));
                        sSpeech.setSpeechRate(rate);
                        // QUEUE_FLUSH cuts off any line still being spoken, so each new line
                        // replaces the previous one instead of waiting behind it.
                        sSpeech.speak(line, TextToSpeech.QUEUE_FLUSH, null, "paper-cut");
                    }
                });
                return;
            }
            // Language and rate are set again on every call because the caller may change them
            // from one line to the next.
            if (sSpeechReady) {
                speech.setLanguage(Locale.forLanguageTag(language));
                speech.setSpeechRate(rate);
                speech.speak(line, TextToSpeech.QUEUE_FLUSH, null, "paper-cut");
            }
        });
    }

    /**
     * Posted to the UI thread like speechSay, so it runs after a speak posted earlier from the
     * same thread. With no engine yet, or one that is not ready, it does nothing.
     */
    public static void speechStop() {
        final Activity context = SDLActivity.getContext();
        if (context instanceof TtydActivity) {
            ((TtydActivity) context).runOnUiThread(() -> {
                final TextToSpeech speech = sSpeech;
                if (speech != null && sSpeechReady)
                    speech.stop();
            });
        }
    }

    /** Native libraries SDL loads. */
    @Override
    protected String[] getLibraries() {
        return new String[] { "main" };
    }

    /** Hands a papercut:// link to the game as a dropped file. */
    private static void passInvite(Intent intent) {
        // Only the scheme is checked. The whole URI string, scheme included, is passed to the
        // native drop-file handler.
        if (intent != null && intent.getData() != null && "papercut".equals(intent.getData().getScheme()))
            SDLActivity.onNativeDropFile(intent.getDataString());
    }

    /** Lets the window draw into the display cutout area. */
    private void useCutout() {
        // Called before super.onCreate and again on every system-bar pass, so the mode holds after
        // the window is recreated.
        final Window window = getWindow();
        final WindowManager.LayoutParams params = window.getAttributes();
        final int mode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                ? WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
                : WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;

        // The attributes are written only when the mode differs, so repeated system-bar passes do
        // not trigger extra window layout updates.
        if (params.layoutInDisplayCutoutMode != mode) {
            params.layoutInDisplayCutoutMode = mode;
            window.setAttributes(params);
        }
    }

    /** Hides the system bars in fullscreen mode (swipe shows them transiently) and shows them otherwise. */
    private final Runnable applySystemBars = () -> {
        // The runnable is posted and may run when the activity has no window, so a missing window
        // makes it a no-op.
        final Window window = getWindow();
        if (window == null)
            return;

        useCutout();
        // SDL's fullscreen flag is read when the runnable runs, not when it was posted, so the
        // latest state wins.
        final boolean fullscreen = SDLActivity.mFullscreenModeActive;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // In fullscreen the content is laid out under the system bars; otherwise the decor
            // view insets it inside them.
            window.setDecorFitsSystemWindows(!fullscreen);
            final WindowInsetsController controller = window.getInsetsController();

            if (controller != null && fullscreen) {
                controller.setSystemBarsBehavior(
                        WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                controller.hide(WindowInsets.Type.systemBars());
            } else if (controller != null) {
                controller.show(WindowInsets.Type.systemBars());
            }
        } else if (fullscreen) {
            // Before API 30 the legacy visibility flags hide both bars, and IMMERSIVE_STICKY lets
            // a swipe show them only briefly.
            window.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        }
    };

    /**
     * removeCallbacks then post means that focus, configuration, visibility and keyboard events
     * arriving together produce one pass, run after the current UI message finishes.
     */
    private void reapplySystemBars() {
        final View view = (getWindow() != null) ? getWindow().getDecorView() : null;
        if (view != null) {
            view.removeCallbacks(applySystemBars);
            view.post(applySystemBars);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The cutout mode is set before super.onCreate, where the SDL base class builds its views.
        useCutout();
        super.onCreate(savedInstanceState);

        // The launch itself may carry an invite.
        passInvite(getIntent());
        // The static sNetCallback check makes this register only once per process, even when the
        // activity is recreated.
        watchNetwork();
    }

    /** Counts changes of the default network: a new network after the first, or the current one lost. */
    public static volatile int sNetChanges;

    /**
     * Static so a recreated activity finds it set and does not register a second callback.
     */
    private static ConnectivityManager.NetworkCallback sNetCallback;

    private void watchNetwork() {
        if (sNetCallback != null)
            return;

        try {
            final ConnectivityManager cm = (ConnectivityManager) getApplicationContext()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            // With no connectivity service, nothing is registered and sNetChanges stays at 0.
            if (cm == null)
                return;

            sNetCallback = new ConnectivityManager.NetworkCallback() {
                private Network current;
                private boolean seen;

                private void moved(Network network) {
                    // The first network seen is not counted. Example: onAvailable(A) leaves the
                    // count at 0; onAvailable(B) makes it 1; onLost(B) makes it 2; onAvailable(C),
                    // after the loss, makes it 3; a repeated onAvailable(C) leaves it at 3.
                    if (seen && !(current != null && current.equals(network)))
                        sNetChanges++;
                    seen = true;
                    current = network;
                }

                @Override public void onAvailable(Network network) {
                    moved(network);
                }

                @Override public void onLost(Network network) {
                    // Losing a network other than the current default is ignored.
                    if (network.equals(current)) {
                        sNetChanges++;
                        current = null;
                    }
                }
            };
            cm.registerDefaultNetworkCallback(sNetCallback);
        } catch (Exception e) {
            Log.w(TAG, "network callback: " + e);
            // Reset on failure so that a later onCreate tries to register again.
            sNetCallback = null;
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The bars are reapplied only on gaining focus, so any bars the system showed while focus
        // was elsewhere are hidden again on return.
        if (hasFocus)
            reapplySystemBars();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A rotation or other configuration change can reset the window's bar state, so the
        // current fullscreen choice is posted again.
        reapplySystemBars();
    }

    @Override
    public void onSystemUiVisibilityChange(int visibility) {
        super.onSystemUiVisibilityChange(visibility);
        // Leave the bars alone while the soft keyboard is up.
        if (!keyboardShown)
            reapplySystemBars();
    }

    /** An invite that arrives while the activity is running. */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return the newest invite rather than the launch
        // intent.
        setIntent(intent);
        passInvite(intent);
    }

    private TtydCompanion companion;

    @Override
    protected void onResume() {
        super.onResume();
        // One companion per activity instance, started on every resume and stopped on every pause,
        // so start and stop calls alternate.
        if (companion == null)
            companion = new TtydCompanion(this);
        companion.start();

        reapplySystemBars();
    }

    @Override
    protected void onPause() {
        if (companion != null)
            companion.stop();
        // The companion is stopped before the base class pauses SDL.
        super.onPause();
    }

    /** Whether the soft keyboard was visible at the last insets pass. */
    private boolean keyboardShown;

    @Override
    protected SDLSurface createSDLSurface(Context context) {
        // Overrides only the insets callback of the surface. The superclass result is returned
        // unchanged, so this code only watches the insets.
        return new AuroraSurface(context) {
            @Override
            public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
                final WindowInsets result = super.onApplyWindowInsets(view, insets);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    // From API 30, only the soft keyboard's visibility is tracked here.
                    // keyboardShown is also read by onSystemUiVisibilityChange.
                    final boolean visible = insets.isVisible(WindowInsets.Type.ime());
                    // The keyboard just went away: hide the bars again.
                    if (keyboardShown && !visible)
                        reapplySystemBars();
                    keyboardShown = visible;
                } else if (!SDLActivity.mBrokenLibraries) {
                    final DisplayCutout cutout = insets.getDisplayCutout();
                    if (cutout != null) {
                        SDLActivity.onNativeInsetsChanged(cutout.getSafeInsetLeft(),
                                cutout.getSafeInsetRight(), cutout.getSafeInsetTop(),
                                cutout.getSafeInsetBottom());
                    } else {
                        SDLActivity.onNativeInsetsChanged(0, 0, 0, 0);
                    }
                }
                return result;
            }
        };
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // For any request code, a successful result keeps read access to its single URI and to
        // every clip item, so picked documents can still be opened after a restart. The base class
        // still gets the result afterwards.
        if (resultCode == Activity.RESULT_OK && data != null) {
            if (data.getData() != null)
                keepAccess(data.getData());
            final ClipData clip = data.getClipData();
            if (clip != null) {
                for (int i = 0; i < clip.getItemCount(); i++)
                    keepAccess(clip.getItemAt(i).getUri());
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /** Returns "size\nname" for a content URI, or null when it can't be opened. */
    public static String contentInfo(String location) {
        final Context context = SDLActivity.getContext();
        if (context == null || location == null)
            return null;

        final Uri uri = Uri.parse(location);
        final ContentResolver resolver = context.getContentResolver();
        long size;
        // The file is opened first both to prove it can be read and to get its size. getStatSize
        // gives -1 when the size is unknown, and the provider's SIZE column is then used instead.
        try (ParcelFileDescriptor descriptor = resolver.openFileDescriptor(uri, "r")) {
            if (descriptor == null)
                return null;
            size = descriptor.getStatSize();
        } catch (Exception e) {
            Log.w(TAG, "can't read " + location + ": " + e);
            return null;
        }

        String name = null;
        final String[] columns = { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };
        // The display name and size are optional; a failed query is only logged, and the name
        // falls back to the URI path.
        try (Cursor cursor = resolver.query(uri, columns, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                if (!cursor.isNull(0))
                    name = cursor.getString(0);
                // The provider's size is used only when the descriptor gave a negative one.
                if (size < 0L && !cursor.isNull(1))
                    size = cursor.getLong(1);
            }
        } catch (Exception e) {
            Log.w(TAG, "no name for " + location + ": " + e);
        }

        if (name == null || name.isEmpty()) {
            // Example: a last path segment of "primary:Download/save.gci" gives the name
            // "save.gci"; a URI with no path gives an empty name.
            final String segment = uri.getLastPathSegment() != null ? uri.getLastPathSegment() : "";
            final int slash = segment.lastIndexOf('/');
            name = slash >= 0 ? segment.substring(slash + 1) : segment;
        }
        // An unknown size becomes 0. Newlines in the name become spaces, so the first newline
        // always separates the two parts: a size of 1024 and a name of "a\nb" give "1024\na b".
        return Math.max(size, 0L) + "\n" + name.replace('\n', ' ');
    }

    private void keepAccess(Uri uri) {
        // Only content URIs can hold persisted grants; a SecurityException means the grant was not
        // persistable and is only logged.
        if (uri != null && "content".equals(uri.getScheme())) {
            try {
                getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch (SecurityException e) {
                Log.w(TAG, "no persistable access to " + uri + "; it must be picked again after a restart", e);
            }
        }
    }

    /** Downloads an https address into httpData; returns null on success, else an error text. */
    public static String httpGet(String location, String accept, long sink) {
        HttpURLConnection connection = null;
        try {
            final URL url = new URL(location);
            // Non-https addresses are refused before connecting. A malformed address throws and is
            // returned as the exception message by the catch below.
            if (!"https".equals(url.getProtocol()))
                return "not an https:// address";
            connection = (HttpURLConnection) url.openConnection();
            // 15 seconds to connect and 30 seconds for each read; a timeout throws and comes back
            // as an error text.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setInstanceFollowRedirects(true);
            connection.setUseCaches(false);
            connection.setRequestProperty("User-Agent", "PaperCut");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);

            final int code = connection.getResponseCode();
            // Only status 200 counts as success, so even another 2xx status such as 206 is
            // returned as an error text.
            if (code != HttpURLConnection.HTTP_OK)
                return "the server answered " + code;
            // Redirects are followed, so the final URL is checked again after the response
            // arrives.
            if (!"https".equals(connection.getURL().getProtocol()))
                return "redirected away from https://";

            // A missing Content-Length (-1) is passed to httpData as a total of 0.
            final long total = Math.max(connection.getContentLengthLong(), 0L);
            final byte[] buffer = new byte[65536];
            try (InputStream in = connection.getInputStream()) {
                int read;
                // Reads of 0 bytes are skipped, and the loop ends at end of stream (-1).
                while ((read = in.read(buffer)) >= 0) {
                    // httpData returns false to cancel the transfer.
                    if (read > 0 && !httpData(sink, buffer, read, total))
                        return "stopped";
                }
            }
            return null;
        } catch (Exception e) {
            Log.w(TAG, "download of " + location + " failed", e);
            final String message = e.getMessage();
            // Some exceptions have no message, so toString is used and the caller always gets a
            // non-null text on failure.
            return message != null ? message : e.toString();
        } finally {
            // The connection is disconnected on every path after it opens, including the early
            // returns inside the try.
            if (connection != null)
                connection.disconnect();
        }
    }

    /** Posts a body to an https address and feeds the reply to httpData; returns the status code or -1. */
    public static int httpPost(String location, byte[] body, String contentType, long sink) {
        // Returns -1 for a non-https address, any exception and a cancel by httpData alike, so the
        // caller cannot tell these cases apart.
        HttpURLConnection connection = null;
        try {
            final URL url = new URL(location);
            if (!"https".equals(url.getProtocol()))
                return -1;
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            // Redirects are not followed, so a 3xx status is returned to the caller as it is.
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("User-Agent", "PaperCut");
            connection.setRequestProperty("Content-Type",
                    contentType != null ? contentType : "application/octet-stream");
            // Fixed-length streaming sends the body without buffering it whole; a null body throws
            // here and the method returns -1.
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }

            final int code = connection.getResponseCode();
            final long total = Math.max(connection.getContentLengthLong(), 0L);
            final byte[] buffer = new byte[65536];
            // From status 400 up the error stream is read, so native code also gets error bodies.
            // getErrorStream can be null when there is no body, hence the check.
            try (InputStream in = code >= HttpURLConnection.HTTP_BAD_REQUEST ? connection.getErrorStream() : connection.getInputStream()) {
                if (in != null) {
                    int read;
                    while ((read = in.read(buffer)) >= 0) {
                        if (read > 0 && !httpData(sink, buffer, read, total))
                            return -1;
                    }
                }
            }
            return code;
        } catch (Exception e) {
            Log.w(TAG, "post to " + location + " failed", e);
            return -1;
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    private static BroadcastReceiver sInstallReceiver;
    /**
     * Written by the broadcast receiver and read and cleared by installResult; getAndSet hands
     * each outcome to exactly one caller.
     */
    private static final AtomicReference<String> sInstallResult = new AtomicReference<>();

    /** Starts installing an update APK: 0 when committed, 1 when the user must allow installs first, -1 on failure. */
    public static int installApk(String path) {
        final Activity context = SDLActivity.getContext();
        if (!(context instanceof TtydActivity) || path == null)
            return -1;

        final TtydActivity activity = (TtydActivity) context;
        // When installs from this app are not allowed yet, the settings screen is opened on the UI
        // thread and 1 is returned with no session created, so the caller must call again once the
        // user has allowed them.
        if (!activity.getPackageManager().canRequestPackageInstalls()) {
            activity.runOnUiThread(() -> {
                try {
                    activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:" + activity.getPackageName())));
                } catch (Exception e) {
                    Log.w(TAG, "no Install unknown apps screen", e);
                }
            });
            return 1;
        }

        // Cleared before each attempt so an outcome left over from an earlier install is not
        // reported for this one.
        sInstallResult.set(null);
        try {
            // The receiver is registered before the commit so it is listening when the status
            // broadcast is sent.
            activity.listenForInstall();
            final File file = new File(path);
            final PackageInstaller installer = activity.getPackageManager().getPackageInstaller();
            final PackageInstaller.SessionParams params =
                    new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            params.setAppPackageName(activity.getPackageName());
            params.setSize(file.length());
            // From API 31 user action is required, so the first broadcast is expected to carry
            // STATUS_PENDING_USER_ACTION.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_REQUIRED);

            // The APK is copied in 64 KiB chunks into a single "base.apk" entry of the file's
            // length and synced before commit.
            final int sessionId = installer.createSession(params);
            try (PackageInstaller.Session session = installer.openSession(sessionId)) {
                try (InputStream in = new FileInputStream(file);
                     OutputStream out = session.openWrite("base.apk", 0L, file.length())) {
                    final byte[] buffer = new byte[65536];
                    int read;
                    while ((read = in.read(buffer)) >= 0)
                        out.write(buffer, 0, read);
                    session.fsync(out);
                }
                // FLAG_MUTABLE is needed on API 31+ because the installer adds its status extras
                // to this intent. The session id as request code gives each session its own
                // PendingIntent.
                final int flags = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0)
                        | PendingIntent.FLAG_UPDATE_CURRENT;
                session.commit(PendingIntent.getBroadcast(activity, sessionId,
                        new Intent(ACTION_INSTALL_RESULT).setPackage(activity.getPackageName()),
                        flags).getIntentSender());
            } catch (Exception e) {
                // The session is abandoned so a failed copy or commit leaves no open session, and
                // the exception is rethrown so the outer catch returns -1.
                installer.abandonSession(sessionId);
                throw e;
            }
            // 0 means committed, not installed; the outcome arrives later through installResult.
            return 0;
        } catch (Exception e) {
            Log.w(TAG, "the update's install failed", e);
        }
        return -1;
    }

    /** Returns and clears the last install outcome ("code\ntext"), or null. */
    public static String installResult() {
        // The outcome is "code\ntext", where 2 is a conflict or incompatible package, 3 is
        // aborted, and 4 is any other failure. Success stores nothing, and null means no outcome
        // yet.
        return sInstallResult.getAndSet(null);
    }

    private void listenForInstall() {
        if (sInstallReceiver != null)
            return;

        sInstallReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A broadcast without a status counts as STATUS_FAILURE and lands in the final
                // branch.
                final int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
                final String message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
                Log.i(TAG, "update install: status " + status + (message != null ? " (" + message + ")" : ""));

                // Pending user action only opens the system confirmation screen and stores
                // nothing; a later broadcast for the same session carries the final status.
                if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                    final Intent confirm;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                        confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
                    else
                        confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                    if (confirm != null) {
                        try {
                            startActivity(confirm);
                        } catch (Exception e) {
                            Log.w(TAG, "can't show Android's install dialog", e);
                            sInstallResult.set("4\n" + e);
                        }
                    }
                } else if (status == PackageInstaller.STATUS_SUCCESS) {
                    // The update replaces this process; nothing to report.
                } else if (status == PackageInstaller.STATUS_FAILURE_ABORTED) {
                    sInstallResult.set("3\n");
                } else if (status == PackageInstaller.STATUS_FAILURE_CONFLICT
                        || status == PackageInstaller.STATUS_FAILURE_INCOMPATIBLE) {
                    sInstallResult.set("2\n" + (message == null ? "" : message));
                } else {
                    sInstallResult.set("4\n" + (message == null ? "status " + status : message));
                }
            }
        };

        final IntentFilter filter = new IntentFilter(ACTION_INSTALL_RESULT);
        // API 33+ requires an exported flag; the receiver is not exported, and it still gets the
        // broadcast because the PendingIntent is this app's own.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(sInstallReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(sInstallReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        // Unregister errors are ignored. Clearing the static lets the next activity instance
        // register its own receiver, since this one is tied to the context being destroyed.
        final BroadcastReceiver receiver = sInstallReceiver;
        if (receiver != null) {
            try {
                unregisterReceiver(receiver);
            } catch (Exception ignored) {
            }
            sInstallReceiver = null;
        }
        // The speech engine is bound to this activity; the next speechSay creates a new one.
        if (sSpeech != null) {
            sSpeech.shutdown();
            sSpeech = null;
            sSpeechReady = false;
        }
        super.onDestroy();
    }

    /** Receives downloaded bytes; returns false to stop the transfer. */
    private static native boolean httpData(long sink, byte[] data, int length, long total);
}

/*
 * The host's part for two apps in one Robolectric run, as on a device: installs Paper Cut's package
 * beside the app under test, and gives that app's files provider folders of its own, apart from the
 * application's, which Paper Cut's activities use, as Android gives each app its own.
 */
package stubs.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;

import java.io.File;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowPackageManager;

public final class Apps {

    public static final String PAPER_CUT = "dev.alnerex.port.us";

    private Apps() {}

    /**
     * Installs Paper Cut with its game activity as launcher, as every release has it: with its move
     * screen and status provider, or an old one with neither.
     */
    public static void installPaperCut(boolean old) {
        PackageInfo pkg = new PackageInfo();
        pkg.packageName = PAPER_CUT;
        pkg.applicationInfo = new ApplicationInfo();
        pkg.applicationInfo.packageName = PAPER_CUT;
        if (!old) {
            ActivityInfo move = new ActivityInfo();
            move.packageName = PAPER_CUT;
            move.name = "dev.alnerex.port.MoveImportActivity";
            move.exported = true;
            move.applicationInfo = pkg.applicationInfo;
            pkg.activities = new ActivityInfo[]{move};
            ProviderInfo status = new ProviderInfo();
            status.packageName = PAPER_CUT;
            status.name = "dev.alnerex.port.MoveStatusProvider";
            status.authority = PAPER_CUT + ".movestatus";
            status.exported = true;
            status.applicationInfo = pkg.applicationInfo;
            pkg.providers = new ProviderInfo[]{status};
        }
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.installPackage(pkg);
        ActivityInfo game = new ActivityInfo();
        game.packageName = PAPER_CUT;
        game.name = "dev.alnerex.port.TtydActivity";
        game.exported = true;
        game.applicationInfo = pkg.applicationInfo;
        pm.addOrUpdateActivity(game);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(new ComponentName(PAPER_CUT, game.name), launcher);
    }

    /**
     * Attaches a new instance of the app's provider of that authority to a context whose files and
     * external folders are the app's own, registers it in its place and returns that context.
     */
    public static Context ownFolders(String authority) throws ReflectiveOperationException {
        Context app = RuntimeEnvironment.getApplication();
        File own = new File(app.getDataDir(), "own");
        Context context = new ContextWrapper(app) {
            @Override public File getFilesDir() { return mkdirs(new File(own, "files")); }
            @Override public File getExternalFilesDir(String type) { return mkdirs(new File(own, "external")); }
        };
        ProviderInfo info = app.getPackageManager().resolveContentProvider(authority, 0);
        ContentProvider provider = (ContentProvider) Class.forName(info.name).getDeclaredConstructor().newInstance();
        provider.attachInfo(context, info);
        ShadowContentResolver.registerProviderInternal(authority, provider);
        return context;
    }

    private static File mkdirs(File dir) {
        dir.mkdirs();
        return dir;
    }
}

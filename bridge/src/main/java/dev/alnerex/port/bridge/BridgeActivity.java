/*
 * Shows a single screen that checks whether the app named by UNIVERSAL is installed and whether it
 * already holds this app's data, then offers to start its move screen, open it, or uninstall this
 * app. onCreate builds only an empty scrolling column, and refresh clears and refills it on every
 * onResume. So coming back from the move screen, the installer or the uninstall prompt always
 * redraws from a fresh status query. That status comes from a content provider call on UNIVERSAL +
 * ".movestatus" with this app's bridge_from string as its argument, and the same string is sent as
 * the "from" extra when the move starts.
 */
package dev.alnerex.port.bridge;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Intent;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;

/**
 * The "Move your saves and settings to Paper Cut" screen.
 */
public class BridgeActivity extends Activity {

    /**
     * Package of the receiving app, used for the install check, the status provider authority, the
     * move activity's component and its launch intent.
     */
    static final String UNIVERSAL = "dev.alnerex.port.us";
    /**
     * Request code for the move screen; its result is not read.
     */
    static final int MOVE = 1;

    /**
     * Column that refresh empties and refills; text and button append to it in call order.
     */
    private LinearLayout col;
    /**
     * Identifies this app to the receiver, both in the status call and in the move intent.
     */
    private String from;
    private String name;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        from = getString(R.string.bridge_from);
        name = getString(R.string.app_name);

        int pad = dp(20);
        ScrollView scroll = new ScrollView(this);
        col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(pad, pad, pad, pad);
        scroll.addView(col);
        setContentView(scroll);
    }

    @Override
    protected void onResume() {
        super.onResume();
        refresh();
    }

    /**
     * Converts density-independent pixels to pixels, rounding: at a density of 2.0, dp(20) gives
     * 40 and dp(12) gives 24.
     */
    private int dp(int v) {
        return Math.round(v * getResources().getDisplayMetrics().density);
    }

    /**
     * Adds a line of text sized in sp, with a 12 dp gap below it.
     */
    private void text(String s, int sp) {
        TextView t = new TextView(this);
        t.setText(s);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        t.setPadding(0, 0, 0, dp(12));
        col.addView(t);
    }

    private void button(String label, View.OnClickListener on) {
        Button b = new Button(this);
        b.setText(label);
        b.setAllCaps(false);
        b.setOnClickListener(on);
        col.addView(b);
    }

    /**
     * getPackageInfo throws when the package is absent, so any exception counts as not installed.
     */
    private boolean universalInstalled() {
        try {
            getPackageManager().getPackageInfo(UNIVERSAL, 0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Asks the receiver's status provider for this app's move state; a missing provider or any
     * failure yields null.
     */
    private Bundle status() {
        try {
            return getContentResolver().call(
                    Uri.parse("content://" + UNIVERSAL + ".movestatus"), "status", from, null);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Picks one of four states in order: receiver missing, receiver too old, data already moved,
     * or ready to move. Each early return leaves only that state's text and buttons in the column.
     */
    private void refresh() {
        col.removeAllViews();
        text("Move to Paper Cut", 22);

        if (!universalInstalled()) {
            text("Paper Cut is one app for every release now. Install it first: the release's papercut-<version>-android-arm64.apk. Then open "
                    + name + " again to move your saves and settings into it.\n\nNothing here is changed or removed.", 16);
            button("Close", v -> finish());
            return;
        }

        Bundle st = status();
        // No status answer and no status provider: this Paper Cut is too old
        // to take the move.
        if (st == null && getPackageManager()
                .resolveContentProvider(UNIVERSAL + ".movestatus", 0) == null) {
            text("The Paper Cut on this device is too old to take the move. Update it to the release's papercut-<version>-android-arm64.apk, then open "
                    + name + " again.", 16);
            button("Close", v -> finish());
            return;
        }
        // A null status with the provider present falls through to the plain move offer, as does a
        // bundle whose imported flag is false or absent.
        if (st != null && st.getBoolean("imported")) {
            // A time of zero or less, or none in the bundle, prints an empty date; a missing files
            // count reads as 0.
            String when = st.getLong("time") > 0
                    ? DateFormat.getDateTimeInstance().format(new Date(st.getLong("time"))) : "";
            text("Your saves and settings are in Paper Cut (moved " + when + ", "
                    + st.getInt("files") + " files, each checked). Open Paper Cut and play once to see them there.", 16);
            text("When you have, you can uninstall " + name + ". Uninstalling it deletes its copy of your saves, so keep it until you've played in Paper Cut.", 16);
            button("Open Paper Cut", v -> openUniversal());
            button("Move again", v -> confirmMove());
            button("Uninstall " + name, v -> confirmUninstall());
            return;
        }

        text("Paper Cut is one app for every release now. This moves " + name
                + "'s saves, settings and the rest of its files into it: they are copied and checked there first. Nothing here is changed or removed, so you can always come back.", 16);
        button("Move to Paper Cut", v -> move());
        button("Close", v -> finish());
    }

    private void confirmMove() {
        new AlertDialog.Builder(this)
                .setMessage("Move again? Paper Cut asks before replacing anything it has, and keeps a backup.")
                .setPositiveButton("Move again", (d, w) -> move())
                .setNegativeButton("Cancel", null).show();
    }

    /**
     * Addresses the receiver's move activity by explicit package and class name.
     */
    private void move() {
        Intent i = new Intent();
        i.setComponent(new ComponentName(UNIVERSAL, "dev.alnerex.port.MoveImportActivity"));
        i.putExtra("from", from);
        // Pass on every persisted read permission this app holds, so Paper Cut
        // can read the same URIs.
        ClipData feed = null;
        for (UriPermission p : getContentResolver().getPersistedUriPermissions()) {
            if (!p.isReadPermission()) continue;
            // The first URI creates the clip with the label "discs" and later ones are appended,
            // so the clip keeps the order getPersistedUriPermissions returns.
            if (feed == null) feed = ClipData.newRawUri("discs", p.getUri());
            else feed.addItem(new ClipData.Item(p.getUri()));
        }
        // The grant flags act on the clip's URIs, so they are added only when there is at least
        // one; the persistable flag lets the receiver keep that access after this activity ends.
        if (feed != null) {
            i.setClipData(feed);
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        }
        // If the move activity is missing or can't be started, the exception lands here and its
        // message is shown in a dialog.
        try {
            startActivityForResult(i, MOVE);
        } catch (Exception e) {
            new AlertDialog.Builder(this)
                    .setMessage("Paper Cut's move screen didn't open (" + e.getMessage()
                            + "). Update Paper Cut and try again.")
                    .setPositiveButton("OK", null).show();
        }
    }

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // onResume refreshes when we return, so nothing to do here.
    }

    /**
     * getLaunchIntentForPackage gives null when the package has no launcher entry, and then
     * nothing happens.
     */
    private void openUniversal() {
        Intent i = getPackageManager().getLaunchIntentForPackage(UNIVERSAL);
        if (i != null) startActivity(i);
    }

    /**
     * Uninstalling starts only from the dialog's positive button; ACTION_DELETE with this app's
     * own package URI hands the decision to the system uninstall prompt.
     */
    private void confirmUninstall() {
        new AlertDialog.Builder(this)
                .setTitle("Uninstall " + name + "?")
                .setMessage("This deletes " + name + "'s own copy of your saves and settings. Paper Cut has its checked copy. If you haven't played in Paper Cut yet, keep " + name + " until you have.")
                .setPositiveButton("Uninstall", (d, w) ->
                        startActivity(new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + getPackageName()))))
                .setNegativeButton("Keep it", null).show();
    }
}

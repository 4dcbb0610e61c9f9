/*
 * The receiving side of the move from a per-release app (its bridge). The bridge starts this screen
 * with the "from" extra, the authority of its files provider, and a "discs" clip of the URIs it
 * could read. The screen keeps read access to those URIs, reads the bridge's .../manifest, copies
 * every listed file into this app's root of the same name and checks each copy against the listed
 * SHA-256. All copies are made and checked before any file is put in place, so a failed check or
 * read records nothing. Files that this app already holds and that differ are replaced only after
 * one question, each kept first under backup/ in its root. MoveStatusProvider reads the record.
 */
package dev.alnerex.port;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class MoveImportActivity extends Activity {

    private static final String TAG = "ttyd-move";
    /** Preferences that hold, per from, "<from>.imported", "<from>.time" and "<from>.files". */
    static final String PREFS = "move";

    private LinearLayout col;
    private String from;
    /** One manifest row each: root, path, sha256. */
    private final List<String[]> rows = new ArrayList<>();
    /** The rows whose file Paper Cut already holds, different: each is backed up before it is replaced. */
    private final Set<Integer> differ = new HashSet<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int pad = Math.round(20 * getResources().getDisplayMetrics().density);
        ScrollView scroll = new ScrollView(this);
        col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(pad, pad, pad, pad);
        scroll.addView(col);
        setContentView(scroll);
        text("Move to Paper Cut", 22);

        from = getIntent().getStringExtra("from");
        ClipData discs = getIntent().getClipData();
        for (int i = 0; discs != null && i < discs.getItemCount(); i++) {
            try {
                getContentResolver().takePersistableUriPermission(discs.getItemAt(i).getUri(),
                        Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch (SecurityException e) {
                Log.w(TAG, "no persistable access to " + discs.getItemAt(i).getUri(), e);
            }
        }
        if (from == null || !readManifest()) {
            end("Paper Cut couldn't read the list of files to move. Nothing was changed.");
            return;
        }

        for (int i = 0; i < rows.size(); i++) {
            File held = new File(root(rows.get(i)[0]), rows.get(i)[1]);
            try {
                if (held.isFile() && !sha256(new FileInputStream(held), null).equals(rows.get(i)[2])) differ.add(i);
            } catch (IOException e) {
                differ.add(i);
            }
        }
        if (differ.isEmpty()) {
            move();
            return;
        }
        new AlertDialog.Builder(this)
                .setMessage("Paper Cut already has " + differ.size() + " of these files, and they differ. Replace them? Each one is kept in a backup folder first.")
                .setPositiveButton("Replace", (d, w) -> move())
                .setNegativeButton("Cancel", (d, w) -> end("Nothing was moved, and nothing was changed."))
                .setCancelable(false).show();
    }

    private void text(String s, int sp) {
        TextView t = new TextView(this);
        t.setText(s);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        t.setPadding(0, 0, 0, Math.round(12 * getResources().getDisplayMetrics().density));
        col.addView(t);
    }

    /** Shows the outcome with a button that closes the screen. */
    private void end(String s) {
        text(s, 16);
        Button b = new Button(this);
        b.setText("Close");
        b.setAllCaps(false);
        b.setOnClickListener(v -> finish());
        col.addView(b);
    }

    /** Paper Cut's own folder for a root name of the bridge's manifest; null for any other name. */
    private File root(String name) {
        if ("files".equals(name)) return getFilesDir();
        if ("external".equals(name)) return getExternalFilesDir(null);
        return null;
    }

    private boolean readManifest() {
        try (Cursor c = getContentResolver().query(Uri.parse("content://" + from + "/manifest"),
                null, null, null, null)) {
            if (c == null) return false;
            while (c.moveToNext()) {
                rows.add(new String[]{c.getString(c.getColumnIndexOrThrow("root")),
                        c.getString(c.getColumnIndexOrThrow("path")),
                        c.getString(c.getColumnIndexOrThrow("sha256"))});
            }
            return true;
        } catch (Exception e) {
            Log.w(TAG, "manifest of " + from + ": " + e);
            return false;
        }
    }

    /** Reads in to its end, writing what it reads to out when out is given; lowercase hex SHA-256. */
    static String sha256(InputStream in, OutputStream out) throws IOException {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("SHA-256");
        } catch (Exception e) {
            throw new IOException(e);
        }
        byte[] buf = new byte[1 << 17];
        try (InputStream is = in) {
            int n;
            while ((n = is.read(buf)) > 0) {
                md.update(buf, 0, n);
                if (out != null) out.write(buf, 0, n);
            }
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : md.digest()) sb.append(String.format(Locale.ROOT, "%02x", b));
        return sb.toString();
    }

    /** Copies and checks every file into a staging folder, then puts them in place and records the move. */
    private void move() {
        File staging = new File(getCacheDir(), "move");
        delete(staging);
        staging.mkdirs();
        for (int i = 0; i < rows.size(); i++) {
            String[] row = rows.get(i);
            String failure;
            if (root(row[0]) == null) {
                failure = "it belongs to " + row[0] + ", which Paper Cut doesn't have";
            } else {
                Uri uri = Uri.parse("content://" + from + "/file/" + row[0] + "/" + Uri.encode(row[1], "/"));
                try (OutputStream out = new FileOutputStream(new File(staging, String.valueOf(i)))) {
                    InputStream in = getContentResolver().openInputStream(uri);
                    if (in == null) throw new IOException("no file");
                    failure = sha256(in, out).equals(row[2]) ? null : "its copy doesn't match the listed checksum";
                } catch (IOException e) {
                    failure = "it couldn't be read (" + e.getMessage() + ")";
                }
            }
            if (failure != null) {
                delete(staging);
                end("The move stopped at " + row[0] + "/" + row[1] + ": " + failure
                        + ". Nothing was moved or recorded; try again.");
                return;
            }
        }
        try {
            for (int i = 0; i < rows.size(); i++) {
                String[] row = rows.get(i);
                File held = new File(root(row[0]), row[1]);
                if (differ.contains(i)) {
                    File backup = new File(root(row[0]), "backup/" + row[1]);
                    backup.getParentFile().mkdirs();
                    Files.move(held.toPath(), backup.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                held.getParentFile().mkdirs();
                Files.move(new File(staging, String.valueOf(i)).toPath(), held.toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            delete(staging);
            end("The move stopped while putting the files in place (" + e + "). Nothing was recorded; try again.");
            return;
        }
        delete(staging);
        getSharedPreferences(PREFS, MODE_PRIVATE).edit()
                .putBoolean(from + ".imported", true)
                .putLong(from + ".time", System.currentTimeMillis())
                .putInt(from + ".files", rows.size())
                .apply();
        setResult(RESULT_OK);
        end("Moved " + rows.size() + " files into Paper Cut, each checked.");
    }

    private static void delete(File f) {
        File[] kids = f.listFiles();
        if (kids != null) for (File k : kids) delete(k);
        f.delete();
    }
}

/*
 * Gives other apps read-only access to this app's internal files directory and its external files
 * directory. A query ending in "manifest" walks both trees, skipping top-level cache folders, and
 * returns one row per regular file with its size, modification time and SHA-256 hex digest. A
 * receiver can then open each row through file/<root>/<path> and compare what it reads against
 * that digest. Both paths go through root, so only the names "files" and "external" resolve, and
 * openFile also confines the canonical path to the chosen root.
 */
package dev.alnerex.port.bridge;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Read-only window onto what this app stores.
 *
 *   .../manifest            root, path, size, mtime, sha256
 *   .../file/<root>/<path>  a real file descriptor
 */
public class BridgeProvider extends ContentProvider {

    static final String TAG = "ttyd-bridge";

    /** The roots we are willing to expose. Nothing else is reachable. */
    File root(String name) {
        // Null context or an unknown name gives null, which callers treat as no such root;
        // getExternalFilesDir can itself return null when shared storage is unavailable, and the
        // manifest then skips that root.
        Context ctx = getContext();
        if (ctx == null) return null;
        if ("external".equals(name)) {
            return ctx.getExternalFilesDir(null);
        }
        if ("files".equals(name)) {
            return ctx.getFilesDir();
        }
        return null;
    }

    /** Top-level cache directories are left out. */
    static boolean skip(String rel) {
        // Only the first path segment is tested: "art_cache/a/b.png" has top "art_cache" and is
        // skipped, while "saves/art_cache" is kept. A top-level file with one of these names is
        // skipped too.
        String top = rel.contains("/") ? rel.substring(0, rel.indexOf('/')) : rel;
        return top.equals("art_cache") || top.equals("pack_cache");
    }

    /**
     * Appends the relative paths of regular files under dir to into, joined with '/'; prefix is
     * the path of dir itself, empty at the root.
     */
    static void list(File dir, String prefix, List<String> into) {
        File[] kids = dir.listFiles();
        // listFiles returns null for unreadable directories and non-directories, so those
        // contribute nothing.
        if (kids == null) return;
        // Sorting makes the listing order the same on every call.
        Arrays.sort(kids);
        for (File k : kids) {
            String rel = prefix.isEmpty() ? k.getName() : prefix + "/" + k.getName();
            if (skip(rel)) continue;
            if (k.isDirectory()) list(k, rel, into);
            else if (k.isFile()) into.add(rel);
        }
    }

    static String sha256(File f) throws IOException {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("SHA-256");
        } catch (Exception e) {
            throw new IOException(e);
        }
        // Reads in 128 KiB chunks (1 << 17 = 131072 bytes); read returns -1 at end of file, which
        // ends the loop.
        byte[] buf = new byte[1 << 17];
        try (InputStream in = new FileInputStream(f)) {
            int n;
            while ((n = in.read(buf)) > 0) {
                md.update(buf, 0, n);
            }
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : md.digest()) {
            // Two lowercase hex digits per byte give 64 characters in all; a byte of -1 prints as
            // "ff".
            sb.append(String.format(Locale.ROOT, "%02x", b));
        }
        return sb.toString();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        // Only the last path segment is checked, and projection, selection and sort order are
        // ignored; any other URI gets null.
        if (!"manifest".equals(uri.getLastPathSegment())) return null;

        MatrixCursor cur = new MatrixCursor(
                new String[]{"root", "path", "size", "mtime", "sha256"});

        // Each file is listed with its checksum so the receiver can verify it.
        for (String name : new String[]{"files", "external"}) {
            // Rows come from "files" first, then "external", each in the sorted order list
            // produces.
            File base = root(name);
            if (base == null) continue;
            List<String> files = new ArrayList<>();
            list(base, "", files);
            for (String rel : files) {
                File f = new File(base, rel);
                try {
                    cur.addRow(new Object[]{name, rel, f.length(), f.lastModified(), sha256(f)});
                } catch (IOException e) {
                    // An unreadable file fails the whole manifest rather than
                    // leaving it partial.
                    Log.w(TAG, "manifest: " + rel + " can't be read: " + e);
                    return null;
                }
            }
        }
        Log.i(TAG, "manifest: " + cur.getCount() + " files");
        return cur;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only the exact mode "r" is accepted; "rw", "w" and "rt" are all refused.
        if (!"r".equals(mode)) throw new FileNotFoundException("read only");
        List<String> seg = uri.getPathSegments();
        // file/<root>/<rel...>
        if (seg.size() < 3 || !"file".equals(seg.get(0))) {
            throw new FileNotFoundException(uri.toString());
        }
        File base = root(seg.get(1));
        if (base == null) throw new FileNotFoundException(uri.toString());

        // Segments after the root name are rejoined, so file/files/saves/slot1.dat maps to
        // saves/slot1.dat under getFilesDir.
        String rel = String.join("/", seg.subList(2, seg.size()));
        try {
            // Canonicalizing resolves ".." and symbolic links before the check, so
            // file/files/../other lands outside the root and is refused.
            File f = new File(base, rel).getCanonicalFile();
            // The file must live under its root, and be a file.
            if (!f.getPath().startsWith(base.getCanonicalPath() + File.separator) || !f.isFile()) {
                throw new FileNotFoundException(rel);
            }
            return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
        } catch (IOException e) {
            throw new FileNotFoundException(rel);
        }
    }

    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) { return null; }
    /**
     * Writes are no-ops: insert returns null, and delete and update report zero rows.
     */
    @Override public Uri insert(Uri uri, ContentValues v) { return null; }
    @Override public int delete(Uri uri, String s, String[] a) { return 0; }
    @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
}

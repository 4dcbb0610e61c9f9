/*
 * Tells a bridge whether its move into Paper Cut is done: call("status", from) answers imported,
 * time (ms) and files as MoveImportActivity recorded them for that from; an unknown from gives
 * imported false. It holds no rows, so the other operations do nothing.
 */
package dev.alnerex.port;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

public class MoveStatusProvider extends ContentProvider {

    @Override
    public Bundle call(String method, String from, Bundle extras) {
        if (!"status".equals(method)) return super.call(method, from, extras);
        SharedPreferences p = getContext().getSharedPreferences(MoveImportActivity.PREFS, Context.MODE_PRIVATE);
        Bundle b = new Bundle();
        b.putBoolean("imported", p.getBoolean(from + ".imported", false));
        b.putLong("time", p.getLong(from + ".time", 0));
        b.putInt("files", p.getInt(from + ".files", 0));
        return b;
    }

    @Override public boolean onCreate() { return true; }
    @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues v) { return null; }
    @Override public int delete(Uri uri, String s, String[] a) { return 0; }
    @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
}

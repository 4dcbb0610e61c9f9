/*
 * Runs BridgeActivity and MoveImportActivity inside one Robolectric application. The bridge's
 * files live in folders from Apps.ownFolders, and the test application's own files and external
 * folders are where the move writes. The bridge screen is driven through resume(), tap() and
 * answer(). move() catches the intent the bridge starts for result and launches MoveImportActivity
 * with it, and closeAndBack() ends that screen and brings the bridge back. The bridge's provider
 * is queried directly for its manifest and files, and the movestatus provider tells whether a move
 * from a given package was recorded and with how many files.
 */
package dev.alnerex.port.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import dev.alnerex.port.MoveImportActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;

import stubs.host.Apps;
import stubs.host.Start;

/** The bridge and Paper Cut in one run, as on a device: the bridge's provider on folders of its own. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {

    /**
     * Expected checksum column for saves/slot1.dat, whose text is "abc"; only its first eight
     * characters are compared.
     */
    private static final String ABC = "ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad";

    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();
    /** The bridge's own folders, which its provider serves. */
    private Context bridgeOwn;
    /**
     * Null until the first resume() builds the activity; later resumes reuse it.
     */
    private ActivityController<BridgeActivity> bridge;

    @Before
    public void bridgeFiles() throws Exception {
        bridgeOwn = Apps.ownFolders("dev.alnerex.port.bridge");
        // The four files cover each manifest rule: a plain save, a top-level art_cache folder the
        // move leaves out, a nested file that is merely named art_cache and is kept, and one file
        // under the external root.
        write(bridgeOwn.getFilesDir(), "saves/slot1.dat", "abc");
        write(bridgeOwn.getFilesDir(), "art_cache/a.png", "art");
        write(bridgeOwn.getFilesDir(), "saves/art_cache", "kept");
        write(bridgeOwn.getExternalFilesDir(null), "settings.ini", "volume=3");
    }

    private static void write(File root, String path, String text) throws Exception {
        File f = new File(root, path);
        // mkdirs creates saves/ and art_cache/ on their first write.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    private void resume() {
        // Later calls pause and resume the same screen so it checks again which main app is
        // installed, as the not-installed, too-old and ready steps need.
        if (bridge == null) bridge = Robolectric.buildActivity(BridgeActivity.class).setup();
        else bridge.pause().resume();
    }

    /** The screen's texts in order, buttons as [label]. */
    private static List<String> texts(View v, List<String> into) {
        // Button is tested first because it extends TextView; in the other order, buttons would
        // show as plain text without brackets.
        if (v instanceof Button) into.add("[" + ((Button) v).getText() + "]");
        else if (v instanceof TextView) into.add(((TextView) v).getText().toString());
        // Recurses depth-first in child order. For a view that is not a ViewGroup, the loop ends
        // before its first pass.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            texts(((ViewGroup) v).getChildAt(i), into);
        return into;
    }

    private static List<String> texts(android.app.Activity a) {
        return texts(a.findViewById(android.R.id.content), new ArrayList<>());
    }

    private static void tap(android.app.Activity a, String label) {
        // The failure message lists the whole screen, so a wrong label is easy to see.
        if (!Start.tap(a.getWindow().getDecorView(), label)) fail("no button " + label + " in " + texts(a));
        // Idling the main looper runs whatever the click posted before the test checks the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void answer(int button) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Fails if the most recent dialog has already closed, so an earlier dialog is never
        // answered by mistake.
        assertTrue(d.isShowing());
        d.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps Move on the ready bridge and runs the screen that it started, as the system does. */
    private ActivityController<MoveImportActivity> move() {
        tap(bridge.get(), "Move to Paper Cut");
        // The bridge must start the move screen for result under MOVE.
        ShadowActivity.IntentForResult started = shadowOf(bridge.get()).getNextStartedActivityForResult();
        assertEquals(BridgeActivity.MOVE, started.requestCode);
        // Clearing the recorded starts keeps this intent from turning up in later
        // getNextStartedActivity checks.
        shadowOf(bridge.get()).clearNextStartedActivities();
        // The bridge is paused and stopped, as when another screen covers it, so
        // restart().resume() in closeAndBack is a valid next lifecycle step.
        bridge.pause().stop();
        // The move screen gets the exact intent the bridge built, including its from extra and
        // ClipData.
        return Robolectric.buildActivity(MoveImportActivity.class, started.intent).setup();
    }

    private void closeAndBack(ActivityController<MoveImportActivity> moving) {
        tap(moving.get(), "Close");
        // Close must finish the move screen; only then is it destroyed and the bridge restarted to
        // show the outcome.
        assertTrue(moving.get().isFinishing());
        moving.pause().stop().destroy();
        bridge.restart().resume();
    }

    private Bundle status(String from) {
        // The argument is the source package name; the returned Bundle carries "imported" and
        // "files".
        return resolver.call(Uri.parse("content://dev.alnerex.port.us.movestatus"), "status", from, null);
    }

    // Job 11: the move screen

    @Test
    public void screenShowsNotInstalledThenTooOldThenReady() {
        // Text index 1 is the screen's message. With no main app only Close is offered.
        // installPaperCut(true) gives the too-old message, and installPaperCut(false) adds the
        // Move button.
        resume();
        List<String> t = texts(bridge.get());
        assertTrue(t.get(1).startsWith("Paper Cut is one app for every release now. Install it first"));
        assertEquals(Arrays.asList("Move to Paper Cut", t.get(1), "[Close]"), t);

        Apps.installPaperCut(true);
        resume();
        t = texts(bridge.get());
        assertTrue(t.get(1).startsWith("The Paper Cut on this device is too old"));
        assertEquals(Arrays.asList("Move to Paper Cut", t.get(1), "[Close]"), t);

        Apps.installPaperCut(false);
        resume();
        t = texts(bridge.get());
        assertTrue(t.get(1).startsWith("Paper Cut is one app for every release now. This moves Paper Cut (per-release)'s"));
        assertEquals(Arrays.asList("Move to Paper Cut", t.get(1), "[Move to Paper Cut]", "[Close]"), t);
        tap(bridge.get(), "Close");
        assertTrue(bridge.get().isFinishing());
    }

    @Test
    public void moveSendsFromAndEveryPersistedReadUri() {
        Uri disc1 = Uri.parse("content://picker/disc1.iso"), disc2 = Uri.parse("content://picker/disc2.iso");
        resolver.takePersistableUriPermission(disc1, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // A write-only grant sits between the two read grants; it must be left out, while the read
        // grants keep their order.
        resolver.takePersistableUriPermission(Uri.parse("content://picker/out"), Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        resolver.takePersistableUriPermission(disc2, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Apps.installPaperCut(false);
        resume();
        tap(bridge.get(), "Move to Paper Cut");

        Intent i = shadowOf(bridge.get()).getNextStartedActivityForResult().intent;
        assertEquals("dev.alnerex.port.us/dev.alnerex.port.MoveImportActivity", i.getComponent().flattenToString());
        assertEquals("dev.alnerex.port.bridge", i.getStringExtra("from"));
        ClipData clip = i.getClipData();
        assertEquals("discs", clip.getDescription().getLabel());
        assertEquals(2, clip.getItemCount());
        assertEquals(disc1, clip.getItemAt(0).getUri());
        assertEquals(disc2, clip.getItemAt(1).getUri());
        // The mask checks that the read and persistable grant flags are set and the write flag is
        // not.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION,
                i.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION));
    }

    @Test
    public void moveScreenThatCannotStartGivesTheDialog() {
        Apps.installPaperCut(false);
        resume();
        // Paper Cut goes away while the ready screen shows: its move screen is no longer there.
        shadowOf(app.getPackageManager()).deletePackage(Apps.PAPER_CUT);
        shadowOf(app).checkActivities(true);
        tap(bridge.get(), "Move to Paper Cut");

        assertNull(shadowOf(bridge.get()).getNextStartedActivityForResult());
        String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        // Only the message's start and end are fixed; the reason in the parentheses comes from the
        // failure.
        assertTrue(message, message.startsWith("Paper Cut's move screen didn't open ("));
        assertTrue(message.endsWith("). Update Paper Cut and try again."));
    }

    // Job 12: the bridge's files provider

    @Test
    public void manifestListsBothRootsWithoutTopLevelCaches() throws Exception {
        List<String> rows = new ArrayList<>();
        // The columns are: 0 the root ("files", or else external), 1 the path under it, 2 the
        // length, 3 the last-modified time and 4 the checksum text.
        try (Cursor c = resolver.query(Uri.parse("content://dev.alnerex.port.bridge/manifest"), null, null, null, null)) {
            while (c.moveToNext()) {
                File f = new File("files".equals(c.getString(0)) ? bridgeOwn.getFilesDir()
                        : bridgeOwn.getExternalFilesDir(null), c.getString(1));
                assertEquals(f.length(), c.getLong(2));
                assertEquals(f.lastModified(), c.getLong(3));
                rows.add(c.getString(0) + "/" + c.getString(1) + " " + c.getString(4).substring(0, 8));
            }
        }
        // The top-level art_cache/a.png is absent while saves/art_cache is listed; the rows and
        // their order must match exactly.
        assertEquals(Arrays.asList("files/saves/art_cache 79f076ab", "files/saves/slot1.dat " + ABC.substring(0, 8),
                "external/settings.ini 3b9b253b"), rows);
    }

    @Test
    public void filesOpenReadOnlyInsideTheirRootAndNothingElse() throws Exception {
        String base = "content://dev.alnerex.port.bridge/file/";
        try (FileInputStream in = new FileInputStream(
                resolver.openFileDescriptor(Uri.parse(base + "files/saves/slot1.dat"), "r").getFileDescriptor())) {
            assertEquals("abc", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // Each pair must be refused: write mode, an unknown root, a path that climbs out of files
        // with "..", and a directory.
        for (String[] refused : new String[][]{{"files/saves/slot1.dat", "w"}, {"cache/saves/slot1.dat", "r"},
                {"files/../external/settings.ini", "r"}, {"files/saves", "r"}}) {
            try {
                // close() only runs if the open wrongly succeeded, so the descriptor is released
                // before fail.
                resolver.openFileDescriptor(Uri.parse(base + refused[0]), refused[1]).close();
                fail(refused[0] + " opened as " + refused[1]);
            } catch (FileNotFoundException expected) {
            }
        }
    }

    // Job 13: the move into Paper Cut

    @Test
    public void moveCopiesChecksAndRecordsThenTheBridgeShowsItMoved() throws Exception {
        Apps.installPaperCut(false);
        resume();
        ActivityController<MoveImportActivity> moving = move();

        // Three files, not four, because the top-level cache file is not moved. With nothing
        // already held, the move runs without asking a question.
        assertEquals("Moved 3 files into Paper Cut, each checked.", texts(moving.get()).get(1));
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(moving.get()).getResultCode());
        assertEquals("abc", read(new File(app.getFilesDir(), "saves/slot1.dat")));
        assertEquals("kept", read(new File(app.getFilesDir(), "saves/art_cache")));
        assertEquals("volume=3", read(new File(app.getExternalFilesDir(null), "settings.ini")));
        assertFalse(new File(app.getFilesDir(), "art_cache").exists());
        // The record is kept per source package, so another package reads as not imported.
        assertFalse(status("dev.alnerex.other").getBoolean("imported"));

        closeAndBack(moving);
        List<String> t = texts(bridge.get());
        assertTrue(t.get(1), t.get(1).startsWith("Your saves and settings are in Paper Cut (moved "));
        assertTrue(t.get(1), t.get(1).contains(", 3 files, each checked). Open Paper Cut"));
        // Entries from index 3 on are the buttons shown after the finished-move message.
        assertEquals(Arrays.asList("[Open Paper Cut]", "[Move again]", "[Uninstall Paper Cut (per-release)]"),
                t.subList(3, 6));

        tap(bridge.get(), "Open Paper Cut");
        // Open starts the main app's TtydActivity.
        assertEquals("dev.alnerex.port.us/dev.alnerex.port.TtydActivity",
                shadowOf(bridge.get()).getNextStartedActivity().getComponent().flattenToString());
    }

    @Test
    public void uninstallAsksThenHandsTheSystemTheDelete() throws Exception {
        Apps.installPaperCut(false);
        resume();
        // A move with nothing held completes, which leaves the bridge on its moved screen with the
        // Uninstall button.
        closeAndBack(move());

        tap(bridge.get(), "Uninstall Paper Cut (per-release)");
        // Declining starts nothing, and the same button is then tapped again to confirm.
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertNull(shadowOf(bridge.get()).getNextStartedActivity());
        tap(bridge.get(), "Uninstall Paper Cut (per-release)");
        answer(AlertDialog.BUTTON_POSITIVE);
        Intent delete = shadowOf(bridge.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, delete.getAction());
        // The delete names the bridge's own package and hands it to the system's uninstall flow.
        assertEquals(Uri.parse("package:dev.alnerex.port.bridge"), delete.getData());
    }

    @Test
    public void heldFileThatDiffersIsReplacedOnlyAfterTheQuestionWithABackup() throws Exception {
        write(app.getFilesDir(), "saves/slot1.dat", "old");
        // settings.ini matches the bridge's copy, so only slot1.dat counts as a file that differs.
        write(app.getExternalFilesDir(null), "settings.ini", "volume=3");
        Apps.installPaperCut(false);
        resume();

        ActivityController<MoveImportActivity> moving = move();
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .startsWith("Paper Cut already has 1 of these files, and they differ."));
        answer(AlertDialog.BUTTON_NEGATIVE);
        // Declining leaves the held file and the status record untouched.
        assertEquals("Nothing was moved, and nothing was changed.", texts(moving.get()).get(1));
        assertEquals("old", read(new File(app.getFilesDir(), "saves/slot1.dat")));
        assertFalse(status("dev.alnerex.port.bridge").getBoolean("imported"));
        closeAndBack(moving);

        moving = move();
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Moved 3 files into Paper Cut, each checked.", texts(moving.get()).get(1));
        assertEquals("abc", read(new File(app.getFilesDir(), "saves/slot1.dat")));
        // The replaced file is kept under backup/ in the same root. External gets no backup
        // because its one file was identical.
        assertEquals("old", read(new File(app.getFilesDir(), "backup/saves/slot1.dat")));
        assertFalse(new File(app.getExternalFilesDir(null), "backup").exists());
        // The status counts all three moved files, the identical settings.ini among them.
        assertEquals(3, status("dev.alnerex.port.bridge").getInt("files"));
    }

    @Test
    public void failedCheckOrUnreadableManifestMovesAndRecordsNothing() throws Exception {
        write(app.getFilesDir(), "saves/slot1.dat", "old");
        Apps.installPaperCut(false);
        resume();
        ActivityController<MoveImportActivity> moving = move();
        // The bridge's file changes after its manifest was read.
        write(bridgeOwn.getFilesDir(), "saves/slot1.dat", "abd");
        answer(AlertDialog.BUTTON_POSITIVE);

        assertEquals("The move stopped at files/saves/slot1.dat: its copy doesn't match the listed checksum."
                + " Nothing was moved or recorded; try again.", texts(moving.get()).get(1));
        assertEquals("old", read(new File(app.getFilesDir(), "saves/slot1.dat")));
        assertFalse(new File(app.getFilesDir(), "backup").exists());
        // Even settings.ini, which wasn't held before, was not copied: a failed check leaves the
        // destination as it was.
        assertFalse(new File(app.getExternalFilesDir(null), "settings.ini").exists());
        assertFalse(status("dev.alnerex.port.bridge").getBoolean("imported"));

        // A from package with no provider behind it gives no manifest, so the screen says so and
        // changes nothing.
        MoveImportActivity unknown = Robolectric.buildActivity(MoveImportActivity.class,
                new Intent().putExtra("from", "dev.alnerex.nobody")).setup().get();
        assertEquals("Paper Cut couldn't read the list of files to move. Nothing was changed.", texts(unknown).get(1));
    }
}

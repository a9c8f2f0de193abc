/*
 * Drives SfActivity through launches against a game preferences file and this app's own shared
 * preferences, then checks the dialog shown, the saved friend-ID set, the clipboard copy and the
 * close path. Before each test, playPhone links this app's data dir at the path SfCommon expects
 * and deletes the game file. Each test then writes the game's comma-separated IDs with gameIds,
 * seeds the earlier saved set with saved, and calls launch. State must be written before launch,
 * because the activity reads it during setup. launch also keeps the activity in a static field for
 * later assertions.
 */
package com.brinetra.yakou.shoumetsufriends;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Process;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

/**
 * The tests play the rooted phone (they run as root): the game's preferences file is written at
 * SfCommon.ST_PREF_PATH, and SfCommon.MY_PREF_DIR leads to this app's data dir, as on a phone.
 * stubs/su, first on the PATH, stands in for the phone's su.
 */
@RunWith(RobolectricTestRunner.class)
public class SfActivityTest {

    static Application app;

    @Before
    public void playPhone() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Path myDir = Paths.get(SfCommon.APP_BASE_PATH, SfCommon.MY_PACKAGE);
        Files.createDirectories(myDir.getParent());
        // Removes the link left by an earlier test, since createSymbolicLink fails if the path
        // already exists; deleting a link leaves its target alone.
        Files.deleteIfExists(myDir);
        Files.createSymbolicLink(myDir, app.getDataDir().toPath());
        // Each test starts with no game list, which missingGameFileFails relies on.
        Files.deleteIfExists(Paths.get(SfCommon.ST_PREF_PATH));
    }

    static void gameIds(String ids) throws Exception {
        Path file = Paths.get(SfCommon.ST_PREF_PATH);
        Files.createDirectories(file.getParent());
        // Writes a map with one string entry under ST_PREF_KEY holding ids as given, for example
        // "12,34,9"; an empty ids gives an empty element.
        Files.write(file, ("<?xml version='1.0' encoding='utf-8' standalone='yes' ?>\n<map>\n"
                + "    <string name=\"" + SfCommon.ST_PREF_KEY + "\">" + ids + "</string>\n</map>\n")
                .getBytes(StandardCharsets.UTF_8));
    }

    static SharedPreferences myPref() {
        return app.getSharedPreferences(SfCommon.MY_NAME, Context.MODE_PRIVATE);
    }

    static void saved(String... ids) {
        // commit writes synchronously, so the set is on disk before the activity reads it.
        myPref().edit().putStringSet(SfCommon.MY_PREF_KEY, set(ids)).commit();
    }

    /**
     * Duplicates collapse, and the comparisons ignore order.
     */
    static Set<String> set(String... ids) {
        return new HashSet<>(Arrays.asList(ids));
    }

    static SfActivity activity;

    static AlertDialog launch() {
        // Kept static so assertCloseEnds can check finishing and the task move afterwards.
        activity = Robolectric.buildActivity(SfActivity.class).setup().get();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String appName() {
        return app.getString(R.string.app_name);
    }

    @Test
    public void launchFromLauncher() throws Exception {
        gameIds("12,34,9");
        assertEquals(SfActivity.class.getName(), app.getPackageManager()
                .getLaunchIntentForPackage(SfCommon.MY_PACKAGE).getComponent().getClassName());
        assertEquals(R.drawable.ic_launcher, app.getApplicationInfo().icon);
        AlertDialog dialog = launch();
        assertEquals(appName(), shadowOf(dialog).getTitle().toString());
        assertEquals(R.drawable.ic_launcher, shadowOf(dialog).getIconId());
    }

    @Test
    public void firstLaunchSavesTheFriendList() throws Exception {
        gameIds("12,34,9");
        assertEquals("フレンドリストを保存しました", shadowOf(launch()).getMessage().toString());
        // "12,34,9" is split at the commas into three separate strings.
        assertEquals(set("12", "34", "9"), myPref().getStringSet(SfCommon.MY_PREF_KEY, null));
        // the copy belongs to this app alone
        Path copy = Paths.get(SfCommon.MY_ST_PREF_PATH);
        // The copy at MY_ST_PREF_PATH must be owned by this process's uid and carry mode 600.
        assertEquals(Process.myUid(), Files.getAttribute(copy, "unix:uid"));
        assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(copy)));
    }

    @Test
    public void laterLaunchWithNobodyLostUpdatesTheList() throws Exception {
        saved("12", "34");
        gameIds("12,34,9");
        assertEquals("フレンドリストを更新しました", shadowOf(launch()).getMessage().toString());
        assertEquals(set("12", "34", "9"), myPref().getStringSet(SfCommon.MY_PREF_KEY, null));
    }

    static AlertDialog launchWithLost() throws Exception {
        // Four are saved but the game holds only two, so 100 and 9 count as lost.
        saved("12", "100", "34", "9");
        gameIds("12,34");
        return launch();
    }

    @Test
    public void laterLaunchListsLostFriendsInNumericOrder() throws Exception {
        ShadowAlertDialog dialog = shadowOf(launchWithLost());
        // The title is the app name, CRLF, then a line that carries the lost count, here 2.
        assertEquals(appName() + "\r\n2人のフレンドが消滅しました", dialog.getTitle().toString());
        assertEquals(R.drawable.ic_launcher, dialog.getIconId());
        // Numeric sort puts 9 before 100, whereas string order would put "100" first.
        assertArrayEquals(new CharSequence[] {"9", "100"}, dialog.getItems());
        // After the dialog, the saved set is replaced by the game's current list.
        assertEquals(set("12", "34"), myPref().getStringSet(SfCommon.MY_PREF_KEY, null));
        // one friend lost and another added: the sizes are equal
        saved("12", "56");
        // Saved 12,56 against the game's 12,34: both sizes are 2, yet 56 is still listed, so loss
        // is not judged by counts alone.
        assertArrayEquals(new CharSequence[] {"56"}, shadowOf(launch()).getItems());
    }

    @Test
    public void emptyGameListSavesNoId() throws Exception {
        saved("12");
        gameIds("");
        launch();
        // An empty game string must store an empty set, not a set holding "".
        assertEquals(set(), myPref().getStringSet(SfCommon.MY_PREF_KEY, null));
    }

    @Test
    public void tapCopiesALostId() throws Exception {
        AlertDialog dialog = launchWithLost();
        // Index 1 is "100" in the sorted items.
        shadowOf(dialog).clickOnItem(1);
        // Runs the work posted to the main looper, so the clipboard write and the toast have
        // happened before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
        ClipboardManager cm = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("100", cm.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("クリップボードにコピーしました", ShadowToast.getTextOfLatestToast());
        // Tapping an item must leave the dialog open.
        assertTrue(dialog.isShowing());
    }

    static void assertCloseEnds(AlertDialog dialog) {
        // Clears earlier kills so wasKilled reflects only this click.
        ShadowProcess.clearKilledProcesses();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("終了", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        assertTrue(activity.isFinishing());
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void closeEndsTheAppFromEitherDialog() throws Exception {
        assertCloseEnds(launchWithLost());
        // the plain dialog: this process still holds the game's list, 12 and 34
        saved("12", "34");
        assertCloseEnds(launch());
    }

    @Test
    public void missingGameFileFails() throws Exception {
        // No gameIds call, so the file deleted in playPhone is still absent.
        AlertDialog dialog = launch();
        assertEquals("消滅都市設定ファイルの取得に失敗しました", shadowOf(dialog).getMessage().toString());
        // The failure dialog comes with the activity already finishing.
        assertTrue(activity.isFinishing());
    }
}

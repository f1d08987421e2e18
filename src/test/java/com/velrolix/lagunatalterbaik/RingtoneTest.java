/*
 * Sets tracks as ringtone, notification or alarm sound through the page's context menu. The menu
 * item's group id picks the kind, and the same number returns as the permission request code.
 * Every test starts with external storage mounted. Each test then varies the storage permission,
 * the write-settings app op, the phone type or the storage state through Robolectric shadows.
 * Results are read back from Settings.System, from the MediaStore entry a setting points to, and
 * from SetRingtoneService broadcasts.
 */
package com.velrolix.lagunatalterbaik;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;

public class RingtoneTest extends Fixture {
    /**
     * These serve both as the menu group ids and as the request codes the page uses when it asks
     * for permissions.
     */
    private static final int RINGTONE = 1;
    private static final int NOTIFICATION = 2;
    private static final int ALARM = 3;

    @Before
    public void mountStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    private void grantStorage() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private void setWriteSettings(int mode) {
        // The OP_WRITE_SETTINGS mode for this app's uid and package decides whether the page may
        // write system settings.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(), mode);
    }

    private String setting(String name) {
        return Settings.System.getString(app.getContentResolver(), name);
    }

    /** Where the default sound of that setting is stored, and whether it holds the track's audio. */
    private String storedSound(String name, String track) throws Exception {
        // The setting holds a content URI. The cursor reads the entry's folder and name, and the
        // byte comparison shows that the copied file matches the asset.
        Uri uri = Uri.parse(setting(name));
        try (Cursor cursor = app.getContentResolver().query(uri, null, null, null, null);
             InputStream saved = app.getContentResolver().openInputStream(uri);
             InputStream asset = app.getAssets().open("Audio202009/playlist_677080_495624_202009/" + track)) {
            assertTrue(cursor.moveToFirst());
            assertArrayEquals(asset.readAllBytes(), saved.readAllBytes());
            // Folder and name are joined, for example "Ringtones/" and "track01.mp3".
            return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH))
                    + cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME));
        }
    }

    @Test
    public void eachKindOfSoundBecomesTheTrack() throws Exception {
        grantStorage();
        launch();
        // Rows 0 to 2 hold track01 to track03, each set as a different kind, so three RINGTONE_SET
        // broadcasts are expected.
        select(contextItem(0, RINGTONE));
        select(contextItem(1, NOTIFICATION));
        select(contextItem(2, ALARM));
        assertEquals("Ringtones/track01.mp3", storedSound(Settings.System.RINGTONE, "track01.mp3"));
        assertEquals("Notifications/track02.mp3", storedSound(Settings.System.NOTIFICATION_SOUND, "track02.mp3"));
        assertEquals("Alarms/track03.mp3", storedSound(Settings.System.ALARM_ALERT, "track03.mp3"));
        assertEquals(3, sent("com.velrolix.lagunatalterbaik.SetRingtoneService.RINGTONE_SET").size());
    }

    @Test
    public void aFailedCopyLeavesNoEntryBehind() throws Exception {
        grantStorage();
        launch();
        // The server is closed before use, so a request to row 3's new URI cannot connect and the
        // copy fails. The expected result is one ERROR broadcast, no MediaStore row named
        // track04.mp3, and no notification sound.
        Server down = new Server(200, "audio/mpeg", new byte[0], false);
        down.close();
        playlist().getItem(3).uri = down.url("/track04.mp3");
        select(contextItem(3, NOTIFICATION));
        assertEquals(1, sent("com.velrolix.lagunatalterbaik.SetRingtoneService.ERROR").size());
        try (Cursor cursor = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
                MediaStore.MediaColumns.DISPLAY_NAME + " = ?", new String[] {"track04.mp3"}, null)) {
            assertEquals(0, cursor.getCount());
        }
        assertNull(setting(Settings.System.NOTIFICATION_SOUND));
    }

    @Test
    public void thePermissionStepsLeadToTheSound() throws Exception {
        // With MODE_ERRORED, choosing the sound brings up a dialog. Its positive button starts
        // MANAGE_WRITE_SETTINGS for a result.
        setWriteSettings(AppOpsManager.MODE_ERRORED);
        launch();
        select(contextItem(2, RINGTONE));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        Intent settings = shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());

        // Allowing the op before the result arrives lets the page go on to request storage with
        // code RINGTONE. Granting that request then leads to the copy of row 2.
        setWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(page).receiveResult(settings, 0, null);
        assertEquals(RINGTONE, shadowOf(page).getLastRequestedPermission().requestCode);
        page.onRequestPermissionsResult(RINGTONE, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        host.run();
        assertEquals("Ringtones/track03.mp3", storedSound(Settings.System.RINGTONE, "track03.mp3"));
    }

    @Test
    public void liveStreamsPhonelessRingtonesAndMissingStorageAreRefused() {
        grantStorage();
        launch();
        // Row 4 is a live stream, so it is refused with a toast.
        select(contextItem(4, ALARM));
        assertEquals("A live stream can't be set as alarm sound", ShadowToast.getTextOfLatestToast());

        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // Without a phone the ringtone item is left out of the context menu. A RoboMenuItem with
        // group RINGTONE is selected by hand to reach the refusal toast.
        assertNull(contextItem(0, RINGTONE));
        RoboMenuItem ringtone = new RoboMenuItem(0);
        ringtone.setGroupId(RINGTONE);
        select(ringtone);
        assertEquals("A ringtone can't be set on a device without a phone", ShadowToast.getTextOfLatestToast());

        // With storage removed, the page shows a toast, and after host.run() no RINGTONE_SET
        // broadcast has been sent.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        select(contextItem(0, NOTIFICATION));
        assertEquals("Unable to set the notification sound: there is no storage", ShadowToast.getTextOfLatestToast());
        host.run();
        assertTrue(sent("com.velrolix.lagunatalterbaik.SetRingtoneService.RINGTONE_SET").isEmpty());
    }

    @Test
    public void aRefusedStoragePermissionSetsNothing() {
        launch();
        // Storage was never granted, so choosing the sound requests it with code NOTIFICATION.
        // After a denial and an unrelated activity result with code 50, no service is started and
        // the setting stays null.
        select(contextItem(0, NOTIFICATION));
        assertEquals(NOTIFICATION, shadowOf(page).getLastRequestedPermission().requestCode);
        page.onRequestPermissionsResult(NOTIFICATION, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_DENIED});
        page.onActivityResult(50, 0, null);
        host.run();
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(setting(Settings.System.NOTIFICATION_SOUND));
    }
}

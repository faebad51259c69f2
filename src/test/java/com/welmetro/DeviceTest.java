/*
 * Exercises the page's device calls through App.call and checks their effects on Robolectric's
 * shadows: the formatted date, the Android id, the version code, the restart, the update download
 * with its checks, and the back key. Each test gets a freshly started app. download() and finish()
 * play the download manager's part by writing the file and sending the completion broadcast.
 * signatures() sets what the package manager reports for the installed app and for the downloaded
 * archive.
 */
package com.welmetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.KeyEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.security.Permission;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** The page's calls on the device: date, id, version, restart and update; and the back key. */
@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
    private static final String UPDATE = "https://app.example/update.apk";
    /**
     * Built anew before every test by start().
     */
    private App app;

    @Before
    public void start() {
        app = new App();
    }

    @Test
    public void pageGetsTheDateAndTimeOfNow() throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("EEE dd.MM.,HH:mm", Locale.getDefault());
        String before = format.format(new Date());
        Object answer = app.call("Android", "getCurrentDateTime");
        // The time is formatted both before and after the call, so a minute that turns over during
        // the call still passes.
        assertTrue(answer.equals(before) || answer.equals(format.format(new Date())));
    }

    @Test
    public void pageGetsTheDeviceId() throws Exception {
        // The shadow content resolver keeps the value written here, so the test chooses the id the
        // app reads.
        Settings.Secure.putString(app.activity.getContentResolver(), Settings.Secure.ANDROID_ID, "5e1f0a2b3c4d5e6f");
        assertEquals("5e1f0a2b3c4d5e6f", app.call("Android", "getAndroidId"));
    }

    @Test
    public void pageGetsTheVersion() throws Exception {
        assertEquals(39, app.call("Android", "getVersionCode"));
    }

    @Test
    public void restartEndsTheProcess() throws Exception {
        SecurityManager before = System.getSecurityManager();
        int[] exitStatus = {-1};
        // A security manager that allows everything except exit, which it records and turns into
        // an exception, so the test JVM keeps running.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkPermission(Permission permission, Object context) {
            }

            @Override
            public void checkExit(int status) {
                exitStatus[0] = status;
                throw new SecurityException("exit " + status);
            }
        });
        try {
            app.call("Android", "restartApp");
            fail("the process goes on");
        } catch (InvocationTargetException expected) {
            assertTrue(expected.getCause() instanceof SecurityException);
        } finally {
            // Restored in finally, so exit works normally again for later code.
            System.setSecurityManager(before);
        }
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertEquals(0, exitStatus[0]);
    }

    private ShadowDownloadManager downloads() {
        return shadowOf((DownloadManager) app.activity.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    /** The page asks for the update; the device's download finishes with the given bytes, or with none. */
    private File download(byte[] bytes) throws Exception {
        app.call("Android", "downloadAndInstallAPK", UPDATE);
        // The newest request is the one at count - 1, so the first download has id 0.
        long id = downloads().getRequestCount() - 1;
        File apk = new File(shadowOf(downloads().getRequest(id)).getDestination().getPath());
        // With null nothing is written, so the app finds no file at the destination.
        if (bytes != null) {
            Files.write(apk.toPath(), bytes);
        }
        finish(id);
        return apk;
    }

    /** The device tells that the download with the given id is done. */
    private void finish(long id) {
        app.activity.getApplication().sendBroadcast(
                new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        // Idles the main looper so the app's receiver has run before the test looks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The signatures of the installed app, and the archive at the given path as the device reads it. */
    private void signatures(File apk, String installed, String archive) {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.welmetro";
        // The archive's signature goes into the info reported for the file's path, and the
        // installed one onto the shadow's own package info. The tests show matching values
        // accepted and differing ones refused.
        info.signatures = new Signature[]{new Signature(archive)};
        shadowOf(app.activity.getPackageManager()).setPackageArchiveInfo(apk.getAbsolutePath(), info);
        shadowOf(app.activity.getPackageManager()).getInternalMutablePackageInfo("com.welmetro").signatures =
                new Signature[]{new Signature(installed)};
    }

    @Test
    public void updateIsDownloadedAndHandedToTheInstaller() throws Exception {
        // Where the app is expected to save the update.
        File apk = new File(app.activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "app-latest.apk");
        signatures(apk, "0a1b2c", "0a1b2c");
        download(new byte[]{1, 2, 3});

        DownloadManager.Request request = downloads().getRequest(0);
        assertEquals(Uri.parse(UPDATE), shadowOf(request).getUri());
        assertEquals(Uri.fromFile(apk), shadowOf(request).getDestination());
        Intent install = shadowOf(app.activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The installer is handed a content URI from the app's provider, not the file path itself.
        assertEquals("content://com.welmetro.provider/downloads/app-latest.apk", install.getData().toString());
    }

    @Test
    public void downloadFinishedAfterTheAppClosedIsStillChecked() throws Exception {
        app.call("Android", "downloadAndInstallAPK", UPDATE);
        // The activity is destroyed before the broadcast, yet the check still runs and finds no
        // file, since no bytes were written.
        app.controller.pause().stop().destroy();
        finish(0);
        assertEquals("APK not found!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadsThatAreNoUpdateOfThisAppAreRefused() throws Exception {
        download(null);
        assertEquals("APK not found!", ShadowToast.getTextOfLatestToast());

        // Bytes with no archive info behind them are refused, and the file is deleted.
        File apk = download(new byte[]{7, 7, 7, 7});
        assertEquals("Invalid APK!", ShadowToast.getTextOfLatestToast());
        assertFalse(apk.exists());

        // Same path as before; this time the archive parses, but its signature differs from the
        // installed one.
        signatures(apk, "0a1b2c", "ffeedd");
        download(new byte[]{1, 2, 3});
        assertEquals("Invalid APK!", ShadowToast.getTextOfLatestToast());
        // No installer is started for a refused update.
        assertNull(shadowOf(app.activity.getApplication()).getNextStartedActivity());
    }

    @Test
    public void backKeySendsEscapeToThePageAndGoesNoFurther() {
        // true means the key was consumed; the page gets an Escape keydown in its place.
        assertTrue(app.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals("document.dispatchEvent(new KeyboardEvent('keydown', {key: 'Escape', keyCode: 27}));", app.lastScript());
        app.activity.onBackPressed();
        assertFalse(app.activity.isFinishing());
    }
}

/*
 * Robolectric tests of the update path and of phone-info reporting against Backend. checkVersion
 * runs on a separate thread, as a page would call it, and returns the served version or "0",
 * storing a download URL in the "versonUpdate" preferences. updateApp starts VersionUpdateService,
 * which should save the file under the external Downloads folder and start an install activity
 * through a FileProvider URI. updatePhoneInfo should post the device model and brand for the
 * driver.
 */
package com.elvevio.driver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;

import com.elvevio.driver.delegate.BaseWebviewDelegate;
import com.elvevio.driver.service.VersionUpdateService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

@RunWith(RobolectricTestRunner.class)
public class VersionTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private final BaseWebviewDelegate bridge = new BaseWebviewDelegate(app);
    /**
     * The one thread runs each submitted call in order while the test thread idles the main
     * looper.
     */
    private final ExecutorService pageThread = Executors.newSingleThreadExecutor();

    /** checkVersion as a page calls it, off the main thread, while the main looper delivers Volley's answer. */
    private String checkVersion() throws Exception {
        Future<String> result = pageThread.submit(bridge::checkVersion);
        Waiting.until(result::isDone, 10000);
        // get() rethrows any exception from checkVersion, wrapped in an ExecutionException.
        return result.get();
    }

    private String downloadUrl() {
        // The "" default is what the same-version test expects when no URL was stored.
        return app.getSharedPreferences("versonUpdate", Context.MODE_PRIVATE).getString("downloadUrl", "");
    }

    @Test
    public void newerVersionIsDownloadedAndHandedToTheInstaller() throws Exception {
        File apk = folder.newFile("driver-V101.apk");
        // 20000 bytes from the fixed seed 7 give the same file on every run; they are compared
        // byte for byte after the download, so any truncation or re-encoding fails the test.
        byte[] bytes = new byte[20000];
        new java.util.Random(7).nextBytes(bytes);
        Files.write(apk.toPath(), bytes);
        Backend backend = new Backend("V101", apk);
        try {
            assertEquals("V101", checkVersion());
            // The download URL gains an "?id=" query after the file path; the message argument
            // shows the actual URL on failure.
            assertTrue(downloadUrl(), downloadUrl().startsWith("https://www.app-backend.example/app/download/driver-V101.apk?id="));

            bridge.updateApp();
            Intent start = shadowOf(app).getNextStartedService();
            assertEquals(VersionUpdateService.class.getName(), start.getComponent().getClassName());
            // The intent from updateApp is passed to the service, so whatever it carries reaches
            // onStartCommand.
            Robolectric.buildService(VersionUpdateService.class, start).create().startCommand(0, 1);
            // The download finishes off the main thread, so the test polls up to 5 s for the
            // install activity.
            Waiting.until(() -> shadowOf(app).peekNextStartedActivity() != null, 5000);
            Intent install = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, install.getAction());
            assertEquals("application/vnd.android.package-archive", install.getType());
            // The path under the fileprovider authority must map to the app's external Downloads
            // folder. FLAG_GRANT_READ_URI_PERMISSION lets the installer read it.
            assertEquals("content://com.elvevio.driver.fileprovider/download/driver-V101.apk", install.getData().toString());
            assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
            File downloaded = new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "driver-V101.apk");
            assertArrayEquals(bytes, Files.readAllBytes(downloaded.toPath()));
        } finally {
            backend.stop();
        }
    }

    @Test
    public void sameVersionNeedsNoUpdate() throws Exception {
        // An empty file is enough here, since only its name enters the version answer.
        Backend backend = new Backend("V100", folder.newFile("driver-V100.apk"));
        try {
            assertEquals("0", checkVersion());
            // A version equal to the app's own stores no download URL.
            assertEquals("", downloadUrl());
        } finally {
            backend.stop();
        }
    }

    @Test
    public void phoneInfoIsReportedForTheDriver() throws Exception {
        Backend backend = new Backend(null, null);
        try {
            bridge.setCookie("driverUuid", "D7");
            bridge.updatePhoneInfo();
            // Build.MODEL and Build.BRAND are the values Robolectric supplies. The brand is sent
            // as deviceNo, and the fields appear sorted by name.
            assertEquals("POST www.app-backend.example/app/driver/phoneInfo.htm {deviceModel=" + Build.MODEL
                    + ", deviceNo=" + Build.BRAND + ", driverUuid=D7}", backend.next("phoneInfo", 5000));
        } finally {
            backend.stop();
        }
    }
}

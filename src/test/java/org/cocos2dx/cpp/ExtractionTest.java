/*
 * Robolectric tests of how the splash screen copies the native game library out of the APK into
 * the app's files directory before it launches AppActivity. The @Before step writes a small zip
 * holding the library under two ABI folders, points the application's sourceDir at it and grants
 * the permissions PermissionUtil requests, so setup() runs the splash straight through. Each test
 * starts the splash through startSplashIntoGame, which also demands that the game be launched. It
 * then checks the copied file: a fresh copy behind a progress dialog, an existing file left alone,
 * or no file after a truncated APK.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.ProgressDialog;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ExtractionTest {
    /**
     * These bytes differ from the x86 entry's, so the copied file shows which ABI entry was
     * picked.
     */
    private static final byte[] ARM = {1, 2, 3};

    @Rule public TemporaryFolder temp = new TemporaryFolder();

    private Application app;
    private File library;

    @Before
    public void madeApk() throws Exception {
        // Makes AsyncTask work run inline on the calling thread, so background work the splash
        // starts is done before setup() returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        app = RuntimeEnvironment.getApplication();
        // With these granted the splash asks for nothing and goes on, unlike PermissionFlowTest,
        // where nothing is granted and a request follows.
        shadowOf(app).grantPermissions(PermissionUtil.requestPermissions);
        File apk = temp.newFile("app.apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("lib/x86/libcocos2dcpp.so"));
            zip.write(new byte[] {9, 9});
            zip.putNextEntry(new ZipEntry("lib/armeabi-v7a/libcocos2dcpp.so"));
            zip.write(ARM);
        }
        // The splash reads the APK from this path, so it sees the zip just written.
        app.getApplicationInfo().sourceDir = apk.getPath();
        library = new File(app.getFilesDir(), "libcocos2dcpp.so");
    }

    /**
     * extractionCutShortLeavesNoLibrary also uses this, so a failed copy must still lead to the
     * game launch.
     */
    private void startSplashIntoGame() {
        GameSplashActivity splash = Robolectric.buildActivity(GameSplashActivity.class).setup().get();
        assertEquals(AppActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void extractsArmLibraryBehindProgressDialog() throws Exception {
        startSplashIntoGame();

        ProgressDialog progress = (ProgressDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("稍等，拷贝游戏核心文件中...", shadowOf(progress).getMessage());
        // The dialog has been dismissed once the copy ended.
        assertFalse(progress.isShowing());
        assertArrayEquals(ARM, Files.readAllBytes(library.toPath()));
    }

    @Test
    public void keepsExistingLibraryWithoutDialog() throws Exception {
        // This file holds one byte, unlike the three-byte APK entry, so keeping it shows that an
        // existing file is neither compared nor replaced.
        Files.write(library.toPath(), new byte[] {7});

        startSplashIntoGame();

        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertArrayEquals(new byte[] {7}, Files.readAllBytes(library.toPath()));
    }

    @Test
    public void extractionCutShortLeavesNoLibrary() throws Exception {
        File apk = new File(app.getApplicationInfo().sourceDir);
        // Random bytes barely compress, so the deflated entry stays near 64 KiB and halving the
        // zip cuts inside its data; seed 1 keeps runs repeatable.
        byte[] content = new byte[64 * 1024];
        new Random(1).nextBytes(content);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("lib/armeabi-v7a/libcocos2dcpp.so"));
            zip.write(content);
        }
        byte[] whole = Files.readAllBytes(apk.toPath());
        // Keeping only the first half drops the zip's trailing central directory and part of the
        // entry.
        Files.write(apk.toPath(), Arrays.copyOf(whole, whole.length / 2));

        startSplashIntoGame();

        // No partial library is left behind.
        assertFalse(library.exists());
    }
}

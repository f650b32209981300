/*
 * Robolectric tests of the splash screen's runtime-permission flow. @Before clears the record of
 * asked permissions, makes AsyncTask work run inline and starts the splash with nothing granted,
 * which leaves one pending request for all three permissions. The answer helper plays the system
 * prompt: it takes the pending request, builds a result per name, grants the accepted permissions
 * in the app and returns the result to the splash. The tests show that only the read permission
 * decides the outcome. Once it is granted the game starts; when it is denied, a retry dialog asks
 * again for the denied ones, or, with no rationale, a help dialog opens app settings and the check
 * is repeated on return.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PermissionFlowTest {
    private static final String READ = PermissionUtil.PERMISSION_READ_EXTERNAL_STORAGE;
    private static final String WRITE = PermissionUtil.PERMISSION_WRITE_EXTERNAL_STORAGE;
    private static final String AUDIO = PermissionUtil.PERMISSION_RECORD_AUDIO;

    private GameSplashActivity splash;

    @Before
    public void startSplash() {
        // askedPermissions is static, so it is cleared to start each test from the same recorded
        // state.
        PermissionUtil.askedPermissions.clear();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        splash = Robolectric.buildActivity(GameSplashActivity.class).setup().get();
    }

    /** Answers the pending request as the system's prompt does, granting only the given ones. */
    private ShadowActivity.IntentForResult answer(String... granted) {
        // Robolectric records a permission request as an activity started for result; this takes
        // the pending one off the queue.
        ShadowActivity.IntentForResult request = shadowOf(splash).getNextStartedActivityForResult();
        String[] names = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        List<String> grantedList = Arrays.asList(granted);
        // There is one result per requested name, in the request's order; for example,
        // answer(READ) against READ, WRITE, AUDIO yields granted, denied, denied.
        int[] results = new int[names.length];
        for (int i = 0; i < names.length; i++) {
            results[i] = grantedList.contains(names[i]) ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        // The accepted permissions are also granted in the app, so later permission checks agree
        // with the answer.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(granted);
        // RESULT_OK with these two extras is the form in which the platform Activity returns a
        // permission request and passes it to onRequestPermissionsResult.
        shadowOf(splash).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        return request;
    }

    private void assertGameStarted() {
        assertEquals(AppActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        // The splash finishes itself once the game starts.
        assertTrue(splash.isFinishing());
    }

    private void rationale(boolean show) {
        // Only READ gets a rationale setting; it picks between the retry dialog and the settings
        // help dialog after READ is denied.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setShouldShowRequestPermissionRationale(READ, show);
    }

    @Test
    public void nothingGrantedAsksOnceForAllThreeWithCodeOne() {
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        assertArrayEquals(PermissionUtil.requestPermissions, request.requestedPermissions);
        assertEquals(1, request.requestCode);
        // The request was queued as an activity for result with code 1, and the null that follows
        // shows it was the only one.
        assertEquals(1, shadowOf(splash).getNextStartedActivityForResult().requestCode);
        assertNull(shadowOf(splash).getNextStartedActivityForResult());
        assertFalse(splash.isFinishing());
    }

    @Test
    public void allGrantedStartsGame() {
        answer(READ, WRITE, AUDIO);
        assertGameStarted();
    }

    @Test
    public void onlyWriteAndAudioDeniedStillStartsGame() {
        // With only READ granted the game still starts, although WRITE and AUDIO were denied.
        answer(READ);
        assertGameStarted();
    }

    @Test
    public void readDeniedOnceAsksAgainForTheDenied() {
        rationale(true);
        answer(WRITE);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("温馨提示", shadowOf(dialog).getTitle());
        assertEquals("继续授权", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        ShadowActivity.PermissionsRequest again = shadowOf(splash).getLastRequestedPermission();
        // Only the still-denied permissions, READ and AUDIO, are asked again, because WRITE was
        // granted.
        assertArrayEquals(new String[] {READ, AUDIO}, again.requestedPermissions);
        assertEquals(1, shadowOf(splash).getNextStartedActivityForResult().requestCode);
        assertFalse(splash.isFinishing());
    }

    @Test
    public void readDeniedForGoodOpensSettingsThenStartsGameOnReturn() {
        rationale(false);
        answer(WRITE, AUDIO);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("帮助", shadowOf(dialog).getTitle());
        assertTrue(shadowOf(dialog).getMessage().toString().contains("存储"));

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult settings = shadowOf(splash).getNextStartedActivityForResult();
        // The help button opens this app's details page in system settings, with request code 1.
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.intent.getAction());
        assertEquals(1, settings.requestCode);
        assertFalse(splash.isFinishing());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ);
        // RESULT_CANCELED makes no difference: on return the splash checks again, finds READ
        // granted and starts the game.
        shadowOf(splash).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertGameStarted();
    }

    @Test
    public void stillDeniedOnReturnFromSettingsAsksAgain() {
        rationale(false);
        answer(WRITE, AUDIO);
        AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
        help.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult settings = shadowOf(splash).getNextStartedActivityForResult();
        shadowOf(splash).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);

        // Back from settings with READ still denied, the splash asks again for READ alone, since
        // the other two are granted.
        assertArrayEquals(new String[] {READ}, shadowOf(splash).getLastRequestedPermission().requestedPermissions);
        // This denies everything; with the rationale still off, a new help dialog follows.
        answer();
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(help, again);
        assertEquals("帮助", shadowOf(again).getTitle());
        assertFalse(splash.isFinishing());
    }
}

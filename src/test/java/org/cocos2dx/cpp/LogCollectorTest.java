/*
 * Robolectric tests of LogCollector, a static log buffer that keeps timestamped lines, writes them
 * to a file under the external files directory and shows them in a dialog with save, share and
 * clear buttons. Because the buffer is static, @Before restarts collection, which discards earlier
 * lines and writes a fresh header, and then builds an AppActivity to host dialogs, toasts and
 * files. The tests read the buffer through getLogContent split on newlines. They press dialog
 * buttons through click, so that posted handlers run before the checks.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class LogCollectorTest {
    private AppActivity activity;

    @Before
    public void startLog() {
        LogCollector.startCollecting();
        LogCollector.addLog("earlier");
        // A second start discards "earlier", as collectsHeaderLinesAndExceptions checks, so each
        // test begins with only the new header.
        LogCollector.startCollecting();
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
    }

    private static String[] lines() {
        return LogCollector.getLogContent().split("\n");
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Lets the handlers that the click posted to the main looper run before anything is
        // asserted.
        ShadowLooper.idleMainLooper();
    }

    private static Intent sharedBy(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Unwraps the intent that the chooser offers for sharing.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void collectsHeaderLinesAndExceptions() {
        LogCollector.addLog("hello");
        LogCollector.addException(new IllegalStateException("boom"));

        String content = LogCollector.getLogContent();
        assertFalse(content.contains("earlier"));
        String[] lines = lines();
        // Every line starts with two-digit hour, minute and second fields plus three-digit
        // milliseconds, then a space and the text.
        assertTrue(lines[0].matches("\\d\\d:\\d\\d:\\d\\d\\.\\d{3} === 日志收集开始 ==="));
        assertTrue(lines[1].contains(" 时间: "));
        assertTrue(lines[2].contains(" 设备: "));
        assertTrue(lines[3].contains(" Android: "));
        // The value tracks the SDK level Robolectric runs these tests under.
        assertTrue(lines[4].endsWith(" SDK: 35"));
        assertTrue(lines[5].contains(" CPU: "));
        // The header fills indexes 0 to 6, seven lines, so the first added line lands at 7; index
        // 6 is left unchecked.
        assertTrue(lines[7].matches("\\d\\d:\\d\\d:\\d\\d\\.\\d{3} hello"));
        assertTrue(content.contains(" 类型: java.lang.IllegalStateException\n"));
        assertTrue(content.contains(" 消息: boom\n"));
        // The stack trace starts on the line after its label, topped by a frame in this test
        // class.
        assertTrue(content.contains(" 堆栈:\njava.lang.IllegalStateException: boom\n\tat org.cocos2dx.cpp.LogCollectorTest."));
    }

    @Test
    public void dropsLinesWhenNotCollecting() {
        LogCollector.stopCollecting();
        // Lines added after stopCollecting are dropped, not buffered.
        LogCollector.addLog("late");
        assertFalse(LogCollector.getLogContent().contains("late"));
    }

    @Test
    public void keepsTheLatest500Lines() {
        for (int i = 0; i < 500; i++) {
            LogCollector.addLog("line " + i);
        }
        String[] lines = lines();
        assertEquals(500, lines.length);
        assertTrue(lines[0].endsWith(" line 0"));
        assertTrue(lines[499].endsWith(" line 499"));
    }

    @Test
    public void savesLinesToLogsFileAndNotesItAfterwards() throws Exception {
        LogCollector.addLog("saved");
        String before = LogCollector.getLogContent();

        // saveLogToFile returns the saved file's path as a String.
        File file = new File(LogCollector.saveLogToFile(activity));

        assertEquals(new File(activity.getExternalFilesDir(null), "logs"), file.getParentFile());
        assertTrue(file.getName().matches("game_log_\\d+\\.txt"));
        // The file holds the log as it was before saving; the save note is appended only
        // afterwards, so it stays out of the file.
        assertEquals(before, new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        assertTrue(LogCollector.getLogContent().endsWith(" 日志已保存: " + file.getAbsolutePath() + "\n"));
    }

    @Test
    public void failedSaveReturnsNullAndIsLogged() throws Exception {
        // A plain file named logs sits where the directory must go, so the save fails.
        assertTrue(new File(activity.getExternalFilesDir(null), "logs").createNewFile());

        assertNull(LogCollector.saveLogToFile(activity));
        // The failure is noted as the last log line.
        assertTrue(lines()[lines().length - 1].contains(" 保存日志失败: "));
    }

    @Test
    public void dialogShowsLinesAndSavesAndShares() {
        LogCollector.showLogDialog(activity);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The 7 matches the seven header lines, the only lines the buffer holds at this point.
        assertEquals("游戏日志 (最近7条)", shadowOf(dialog).getTitle());
        assertEquals(LogCollector.getLogContent(), shadowOf(dialog).getMessage());
        assertEquals("保存到文件", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());

        click(dialog, DialogInterface.BUTTON_POSITIVE);

        // The toast carries a prefix and then the saved path; stripping the prefix leaves the
        // path.
        String path = ShadowToast.getTextOfLatestToast().replace("日志已保存:\n", "");
        assertTrue(new File(path).isFile());
        // Saving from the dialog also starts a share chooser.
        assertEquals(Intent.ACTION_SEND, sharedBy(shadowOf(activity).getNextStartedActivity()).getAction());
    }

    @Test
    public void dialogClearEmptiesLog() {
        LogCollector.showLogDialog(activity);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("清除", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText());

        click(dialog, DialogInterface.BUTTON_NEUTRAL);

        // Clearing removes the header too, leaving an empty string.
        assertEquals("", LogCollector.getLogContent());
        assertEquals("日志已清除", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void noDialogForNullOrFinishingActivity() {
        LogCollector.showLogDialog(null);
        activity.finish();
        LogCollector.showLogDialog(activity);
        // Neither call shows a dialog: one has no activity, and the other's activity is finishing.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void sharesFileAsTextStream() {
        // The file is never created; the share intent is built from the path alone.
        File file = new File(activity.getFilesDir(), "game_log_1.txt");

        LogCollector.shareLogFile(activity, file.getPath());

        Intent send = sharedBy(shadowOf(activity).getNextStartedActivity());
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        // The stream extra is a file URI of that path.
        assertEquals(Uri.fromFile(file), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }
}

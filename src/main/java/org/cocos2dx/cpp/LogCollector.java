/*
 * Keeps an in-memory, process-wide log of at most 500 timestamped entries, filled while collection
 * is on and echoed entry by entry to Logcat. The buffer can be shown in a dialog, written to a
 * text file under the app's external files directory, shared through the system chooser, or read
 * back as one string. All state is static, so every caller shares one buffer.
 */
package org.cocos2dx.cpp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class LogCollector {
    private static final String TAG = "LogCollector";
    private static final int MAX_LOG_LINES = 500;
    /**
     * Oldest entry sits at index 0; addLog trims it, while startCollecting and the dialog's clear
     * button empty the whole list.
     */
    private static List<String> logBuffer = new ArrayList<>();
    /**
     * Gates addLog only; the dialog, file and content methods still read whatever the buffer holds
     * after stopCollecting.
     */
    private static boolean isCollecting = false;
    
    // 开始收集日志
    public static void startCollecting() {
        isCollecting = true;
        // Each session starts from empty, and its seven header entries count against the 500-entry
        // limit.
        logBuffer.clear();
        addLog("=== 日志收集开始 ===");
        addLog("时间: " + getCurrentTime());
        addLog("设备: " + Build.BRAND + " " + Build.MODEL);
        addLog("Android: " + Build.VERSION.RELEASE);
        addLog("SDK: " + Build.VERSION.SDK_INT);
        addLog("CPU: " + Build.CPU_ABI);
        addLog("===================");
    }
    
    // 添加日志
    public static void addLog(String message) {
        if (!isCollecting) return;
        
        // Each entry is prefixed with HH:mm:ss.SSS, e.g. "14:03:07.215 message", while Logcat gets
        // the bare message.
        String logLine = getCurrentTime() + " " + message;
        logBuffer.add(logLine);
        
        // 限制日志行数
        if (logBuffer.size() > MAX_LOG_LINES) {
            // Each add goes at most one over the cap, so dropping one entry restores it: the 501st
            // add removes the first entry and leaves 500.
            logBuffer.remove(0);
        }
        
        // 也输出到Logcat
        Log.d(TAG, message);
    }
    
    // 添加异常日志
    public static void addException(Throwable e) {
        addLog("=== 异常发生 ===");
        addLog("类型: " + e.getClass().getName());
        addLog("消息: " + e.getMessage());
        
        // 获取堆栈信息
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        String stackTrace = sw.toString();
        
        // The whole trace goes in as one entry, newlines included, so a long trace uses a single
        // slot of the 500. Since addLog checks isCollecting, nothing is recorded while collection
        // is off.
        addLog("堆栈:\n" + stackTrace);
    }
    
    // 保存日志到文件
    public static String saveLogToFile(Context context) {
        try {
            // The millisecond timestamp in the name gives repeated saves separate files.
            String fileName = "game_log_" + System.currentTimeMillis() + ".txt";
            File logDir = new File(context.getExternalFilesDir(null), "logs");
            if (!logDir.exists()) {
                logDir.mkdirs();
            }
            
            File logFile = new File(logDir, fileName);
            try (FileWriter writer = new FileWriter(logFile)) {
                for (String line : logBuffer) {
                    writer.write(line + "\n");
                }
            }
            
            // Logged after the writer has closed, so this line is in the buffer but not in the
            // file just written.
            addLog("日志已保存: " + logFile.getAbsolutePath());
            return logFile.getAbsolutePath();
            
        } catch (Exception e) {
            addLog("保存日志失败: " + e.getMessage());
            // Null tells the dialog's save button to skip both the toast and the sharing.
            return null;
        }
    }
    
    // 显示日志对话框（在游戏里看）
    public static void showLogDialog(final Activity activity) {
        // Nothing is shown for a missing or finishing activity, since a dialog needs a live
        // window.
        if (activity == null || activity.isFinishing()) return;
        
        StringBuilder sb = new StringBuilder();
        for (String line : logBuffer) {
            sb.append(line).append("\n");
        }
        
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("游戏日志 (最近" + logBuffer.size() + "条)");
        builder.setMessage(sb.toString());
        
        builder.setPositiveButton("保存到文件", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String path = saveLogToFile(activity);
                if (path != null) {
                    Toast.makeText(activity, "日志已保存:\n" + path, Toast.LENGTH_LONG).show();
                    // 分享日志
                    shareLogFile(activity, path);
                }
            }
        });
        
        builder.setNegativeButton("关闭", null);
        
        builder.setNeutralButton("清除", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Empties the buffer but leaves isCollecting as it was, so new entries keep
                // arriving if collection is on.
                logBuffer.clear();
                Toast.makeText(activity, "日志已清除", Toast.LENGTH_SHORT).show();
            }
        });
        
        builder.show();
    }
    
    // 分享日志文件
    public static void shareLogFile(Activity activity, String filePath) {
        try {
            File file = new File(filePath);
            Uri uri;
            
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uri = Uri.fromFile(file);
            } else {
                uri = Uri.fromFile(file);
            }
            
            // The file is sent as a file URI in EXTRA_STREAM with a plain-text type; any exception
            // while starting the chooser becomes a short toast.
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, "游戏日志");
            activity.startActivity(Intent.createChooser(shareIntent, "分享日志"));
            
        } catch (Exception e) {
            Toast.makeText(activity, "分享失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }
    
    // 获取日志内容
    public static String getLogContent() {
        StringBuilder sb = new StringBuilder();
        for (String line : logBuffer) {
            sb.append(line).append("\n");
        }
        return sb.toString();
    }
    
    private static String getCurrentTime() {
        // A new formatter per call, using the device's default locale.
        return new SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault()).format(new Date());
    }
    
    public static void stopCollecting() {
        isCollecting = false;
    }
}

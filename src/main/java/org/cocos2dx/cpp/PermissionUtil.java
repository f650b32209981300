/*
 * Runtime-permission helper for Android 6.0 and later, which the splash screen uses to ask for
 * storage and audio access before the game starts. requestPermission checks and prompts, recording
 * what it asked in askedPermissions. requestPermissionResult reads the system's answer and either
 * reports success through PermissionCallBack or shows one of two blocking dialogs. One dialog
 * re-asks with the same request code; the other opens the app's settings screen with request code
 * 1. Both dialogs exit the process from their negative button. Storage read access is the only
 * permission whose denial blocks, being alone in requestMustName.
 */
package org.cocos2dx.cpp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.PermissionChecker;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PermissionUtil
{
    public static final String PERMISSION_READ_EXTERNAL_STORAGE = "android.permission.READ_EXTERNAL_STORAGE";

    public static final String PERMISSION_WRITE_EXTERNAL_STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";

    public static final String PERMISSION_COARSE_LOCATION = "android.permission.ACCESS_COARSE_LOCATION";

    public static final String PERMISSION_FINE_LOCATION = "android.permission.ACCESS_FINE_LOCATION";

    public static final String PERMISSION_RECORD_AUDIO = "android.permission.RECORD_AUDIO";

    public static final String PERMISSION_BATTERY_STATES = "android.permission.BATTERY_STATS";

    public static final String PERMISSION_INSTALL_PACKAGES = "android.permission.INSTALL_PACKAGES";

    public static final String PERMISSION_RECEIVE_BOOT_COMPLETED = "android.permission.RECEIVE_BOOT_COMPLETED";

    public static final String PERMISSION_READ_PHONE_STATE = "android.permission.READ_PHONE_STATE";

    /**
     * The splash screen requests with 1 and launches on a success whose code is 0 or 1.
     */
    public static final int CODE_READ_EXTERNAL_STORAGE = 0;

    public static final int CODE_WRITE_EXTERNAL_STORAGE = 1;

    public static final int CODE_RECORD_AUDIO = 2;

    public static final int CODE_COARSE_LOCATION = 3;

    public static final int CODE_FINE_LOCATION = 4;

    public static final int CODE_BATTERY_STATES = 5;

    public static final int CODE_INSTALL_PACKAGES = 6;

    public static final int CODE_RECEIVE_BOOT_COMPLETED = 7;

    public static final int CODE_READ_PHONE_STATE = 8;

    /**
     * Permissions whose denial blocks the game, mapped to the name shown in the settings dialog;
     * denied names are joined with two spaces into its message.
     */
    public static final Map<String, String> requestMustName = new HashMap<>();

    /**
     * The set the splash screen asks for in one prompt.
     */
    public static final String[] requestPermissions = {
    	PERMISSION_READ_EXTERNAL_STORAGE, 
    	PERMISSION_WRITE_EXTERNAL_STORAGE, 
    	PERMISSION_RECORD_AUDIO };

    /**
     * Permissions already passed to the system prompt in this process. requestPermission asks
     * for them again only while they are denied.
     */
    public static List<String> askedPermissions = new ArrayList<>();

    static{
    	requestMustName.put(PERMISSION_READ_EXTERNAL_STORAGE, "存储");
    }

    /**
     * 请求权限
     */
    public static boolean requestPermission(final Activity activity, final int requestCode, final String... permissions) 
    {
        boolean isHandle = false;
        // Below API 23 permissions are granted at install, so false here means there is nothing to
        // wait for.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return false;//API版本是否大于等于版本23
        if (activity != null && permissions != null) 
        {
            if (!checkPermission(activity, permissions)) //检查是否已经授权
            {
                Log.w("GOD", "checkPermission-->TO request>>>>>>>>>>>>>>>>");

                final List<String> requestPermission = new ArrayList<>();
                for(String q : permissions)
                {
                    // A permission is asked again if this process never asked for it or it is
                    // still denied. For example, storage read already asked and granted is left
                    // out, while audio asked and denied is asked again.
                    if(!askedPermissions.contains(q) || !checkPermission(activity, q))
                    {
                        requestPermission.add(q);
                    }
                }

                if(requestPermission.size() != 0)
                {
                    Log.w("GOD", "checkPermission-->ActivityCompat.requestPermissions");

                    ActivityCompat.requestPermissions(
                            activity,
                            requestPermission.toArray(new String[requestPermission.size()]),
                            requestCode
                    );
                    // Prepended; only contains reads this list, so order and repeated entries do
                    // not change the result.
                    askedPermissions.addAll(0,requestPermission);
                }

                // True whenever something was missing, telling the caller to wait for the result
                // callback instead of launching.
                isHandle = true;
            } 
            else 
            {
                Log.w("GOD", "checkPermission-->NOT request>>>>>>>>>>>>>>>>");
            }
        }
        return isHandle;
    }

    /**
     * 检查权限
     */
    public static boolean checkPermission(Activity activity, String... permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && activity != null && permissions != null) 
        {
            final List<String> notGranted = new ArrayList<>();
            try {
                // A RuntimeException from any check ends the loop early, and the result then
                // covers only the permissions checked before it.
                for (String permission : permissions) 
                {
                	int permissionResult;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) 
                    {
                    	permissionResult = ContextCompat.checkSelfPermission(activity, permission);
                        Log.w("GOD", "checkPermission1-->>>>>>>>>>>>>>>>>" + permission + ", " + permissionResult);
                    }
                    else
                    {
                    	permissionResult = PermissionChecker.checkSelfPermission(activity, permission);
                    	Log.w("GOD", "checkPermission2-->>>>>>>>>>>>>>>>>" + permission + ", " + permissionResult);
                    }
                    if (permissionResult != PackageManager.PERMISSION_GRANTED) 
                    {
                        notGranted.add(permission);//保存申请失败的权限
                    }
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            
            Log.w("GOD", "checkPermission2-->notGranted>>>>>>>>>>>>>>>>" + notGranted.size());
            
            // True only when every listed permission is granted; an empty list also gives true.
            return notGranted.size() == 0;
        }
        // Below API 23, or with a null activity or list, everything counts as granted.
        return true;
    }

    /**
     * 申请权限回调处理
     */
    @SuppressLint("NewApi")
    public static void requestPermissionResult(final Activity activity, final int requestCode, final String[] permissions, final int[] grantResults, final PermissionCallBack callBack) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;//API版本是否大于等于版本23
        // With an empty result set no callback fires at all.
        if (permissions.length == 0) return;//权限结果集长度为0时不处理
        boolean isChooseDialog = false;

        final List<String> notGranted = new ArrayList<>();
        // grantResults and permissions are walked in parallel, index i of one matching index i of
        // the other.
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {//权限申请失败
                notGranted.add(permissions[i]);
                // True when the user denied without choosing not to be asked again. One such
                // required permission is enough to pick the re-ask dialog over the settings dialog.
                if (requestMustName.containsKey(permissions[i]) && activity.shouldShowRequestPermissionRationale(permissions[i])) {
                    isChooseDialog = true;
                }
            }
        }

        if (notGranted.size() != 0) 
        {
            String  questName = "";
            // Only blocking permissions add a name. Denied {storage read, audio} gives "存储  ",
            // while denied {audio} alone gives an empty string.
            for(String str : notGranted)
            {
            	if(requestMustName.containsKey(str))
            	{
            		questName += (requestMustName.get(str) + "  ");
            	}
            }
            
            // No blocking permission was denied, so the request counts as success even with some
            // permissions missing.
            if(questName.isEmpty())
            {
            	callBack.onSuccess(requestCode);
            }
            else
            {
                if (isChooseDialog) 
                {
                	showDialogHigh(activity, requestCode, notGranted);
                } 
                else 
                {
                    showDialog(activity, callBack, questName);
                }
            }
        } 
        else 
        {
        	callBack.onSuccess(requestCode);
        }
    }

	private static void showDialogHigh(final Activity activity, final int requestCode, final List<String> notGranted)
	{
		showPermissionHighDialog(
		        activity, 
		        new DialogInterface.OnClickListener() 
		        {
		            @Override
		            public void onClick(DialogInterface dialog, int which) {
		                dialog.dismiss();
		                // Re-asks for every denied permission, blocking or not, with the original
		                // code, so the answer comes back through requestPermissionResult again.
		                ActivityCompat.requestPermissions(activity
		                        , notGranted.toArray(new String[notGranted.size()])
		                        , requestCode);
		            }
		        } 
		        ,new DialogInterface.OnClickListener() 
		        {
		        	@Override
		            public void onClick(DialogInterface dialog, int which)
		        	{
		        		try {
		        			// Ends the whole process immediately.
		        			System.exit(0);//退出程序
		        		} catch (Exception e) {
		        			e.printStackTrace();
		        		}
		        	}
		        }
		        );
	}

	private static void showDialog(final Activity activity, final PermissionCallBack callBack, final String questName)
	{
		showPermissionDialog(
				activity
				, new DialogInterface.OnClickListener() 
		        {
		            @Override
		            public void onClick(DialogInterface dialog, int which) {
		                // Request code 1 from this call returns to the activity's onActivityResult
		                // when the user leaves settings. onConsumer is only notified; launching
		                // depends on that later check.
		                startAppSettingIntent(activity);
		                if(callBack != null)
		                {
		                	callBack.onConsumer();
		                }
		            }
		        }
		        , new DialogInterface.OnClickListener() 
		        {
		            @Override
		            public void onClick(DialogInterface dialog, int which) {
		            	try {
		            		System.exit(0);//退出程序
		            	} catch (Exception e) {
		            	}
		            	if(callBack != null)
		                {
		                	callBack.onFailed();
		                }
		            }
		        }
		        ,questName
		        );
	}

    /**
     * 打开应用设置界面
     */
    private static void startAppSettingIntent(Activity activity) {
        Intent localIntent = new Intent();
        localIntent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
        localIntent.setData(Uri.fromParts("package", activity.getPackageName(), null));
        // The package name makes the settings screen open on this app's own details page.
        activity.startActivityForResult(localIntent, 1);
    }

    /**
     * 动态权限申请回调
     */
    public interface PermissionCallBack {
        /**
         * Gets the handled request code, both on a full grant and when only non-blocking
         * permissions were denied.
         */
        void onSuccess(int requestCode);

        /**
         * Called from the settings dialog's exit button.
         */
        void onFailed();
        
        /**
         * Called after the settings screen has been opened from the settings dialog.
         */
        void onConsumer();
    }

    /**
     * 提示弹窗
     */
    private static void showPermissionDialog(final Activity activity,
                                      DialogInterface.OnClickListener oklistener,
                                      DialogInterface.OnClickListener cancellistener,
                                      String questName) {
        // Not cancelable, so Back and outside taps cannot dismiss it and the user must pick one of
        // the two buttons.
        AlertDialog alertDialog = new AlertDialog.Builder(activity)
                .setTitle("帮助")
                .setMessage("请进入 软件设置 -> 权限管理 中开启" + questName + "权限")
                .setCancelable(false)
                .setPositiveButton("获取", oklistener)
                .setNegativeButton("退出", cancellistener).create();
        alertDialog.show();
    }

    /**
     * 提示弹窗
     */
    private static void showPermissionHighDialog(final Activity activity,
                                        DialogInterface.OnClickListener oklistener,
                                        DialogInterface.OnClickListener cancellistener) {
        AlertDialog alertDialog = new AlertDialog.Builder(activity)
                .setTitle("温馨提示")
                .setMessage("游戏需要您授予相关的权限才能正常运行哦")
                .setCancelable(false)
                .setPositiveButton("继续授权", oklistener)
                .setNegativeButton("退出", cancellistener).create();
        alertDialog.show();
    }
}

/*
 * Splash screen that first has GodUpdateFile copy the native game library out of the APK, then
 * asks for storage and audio permissions through PermissionUtil and starts AppActivity once they
 * are settled. Control runs from onCreate to the background copy to PreLaunchApp. From there it
 * goes either straight to LaunchApp or through the system prompt to onRequestPermissionsResult.
 * Returning from the app settings screen re-enters through onActivityResult with request code 1.
 */
package org.cocos2dx.cpp;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;

import com.quicksdk.QuickSdkSplashActivity;

import java.io.File;

public class GameSplashActivity extends QuickSdkSplashActivity
{
	/**
	 * Set in onCreate and passed to every PermissionUtil call here, so those calls rely on
	 * onCreate having run first.
	 */
	private static GameSplashActivity ctx = null;
	
	

    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        ctx = this;
        
        Log.w("GOD", "GameSplashActivity-->>>>>>>>>>>>>>>>>");
        
        Log.w("GOD", "nativeLibraryDir: " + super.getApplicationInfo().nativeLibraryDir);
        
        // The APK at sourceDir is the zip the task reads; the task calls PreLaunchApp back on this
        // activity when it finishes.
        new GodUpdateFile(this).execute(new File(getApplicationInfo().sourceDir));
    }
    
    @Override
    public int getBackgroundColor() {
        //设置闪屏页背景色，默认透明背景
        return 0;
    }
    
    @Override
    public void onSplashStop() {

    }
    
    protected void PreLaunchApp() 
    {
        Log.w("GOD", "PreLaunchApp-->>>>>>>>>>>>>>>>");
        
        // requestPermission returns false below Android 6.0 or when all three permissions are
        // already granted, so the game starts at once. True means a system prompt is pending and
        // launch waits for onRequestPermissionsResult.
        if(!PermissionUtil.requestPermission(ctx, 1, PermissionUtil.requestPermissions))
        {
            Log.w("GOD", "PreLaunchApp-->>>>>>>>>>>>>>>>NOT request");
            
            LaunchApp();
        }
        else
        {
            Log.w("GOD", "PreLaunchApp-->>>>>>>>>>>>>>>>TO request");
        }
    }
    
    protected void LaunchApp() 
    {
        Log.w("GOD", "LaunchAppActivity-->>>>>>>>>>>>>>>>");
        
        Intent intent = new Intent(this, AppActivity.class);
        startActivity(intent);
        // Finishing the splash keeps Back from returning to it, so the permission flow runs once
        // per start.
        finish();
    }
    
    @SuppressLint("NewApi")
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        Log.w("GOD", "onRequestPermissionsResult-->>>>>>>>>>>>>>>>" + requestCode);
        
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        PermissionUtil.requestPermissionResult(ctx, requestCode, permissions, grantResults, new PermissionUtil.PermissionCallBack() {
            @Override
            public void onSuccess(int requestCode) {
                Log.w("GOD", "onRequestPermissionsResult-->onSuccess>>>>>>>>>>>>>>>" + requestCode);
                
                // PreLaunchApp and onActivityResult request with code 1, which equals
                // CODE_WRITE_EXTERNAL_STORAGE, so a success for their request passes this test and
                // launches; any other code only logs.
                if (requestCode == PermissionUtil.CODE_READ_EXTERNAL_STORAGE || requestCode == PermissionUtil.CODE_WRITE_EXTERNAL_STORAGE){
                    Log.w("GOD", "onRequestPermissionsResult-->LaunchApp>>>>>>>>>>>>>>>" + requestCode);
                    
                    LaunchApp();
                }
            }
            @Override
            public void onFailed() {
                Log.w("GOD", "onRequestPermissionsResult-->onFailed>>>>>>>>>>>>>>>");
            }
            @Override
            public void onConsumer() {
                Log.w("GOD", "onRequestPermissionsResult-->onConsumer>>>>>>>>>>>>>>>");
            }
        });
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        
        Log.w("GOD", "onActivityResult-->>>>>>>>>>>>>>>>" + requestCode);
        
        // Code 1 is also what PermissionUtil's settings shortcut passes to startActivityForResult,
        // so coming back from the settings screen checks the permissions again and launches if
        // they are now granted.
        if(requestCode == 1)
        {
            Log.w("GOD", "onActivityResult-->>>>requestPermission1");
            
            if(!PermissionUtil.requestPermission(ctx, 1, PermissionUtil.requestPermissions))
            {
                Log.w("GOD", "onActivityResult-->>>>>>>>>>>>>>>>NOT request");
                
                LaunchApp();
            }
            else
            {
                Log.w("GOD", "onActivityResult-->>>>>>>>>>>>>>>>TO request");
            }
        }
    }
}

package com.quicksdk;

import android.app.Activity;

/**
 * Stand-in for QuickSDK's splash screen (the channel SDK for sign-in and billing, not rebuilt here):
 * a plain Activity with the two members that GameSplashActivity overrides.
 */
public abstract class QuickSdkSplashActivity extends Activity {
    public abstract int getBackgroundColor();

    public abstract void onSplashStop();
}

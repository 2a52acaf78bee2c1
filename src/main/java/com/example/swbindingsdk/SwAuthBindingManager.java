/*
 * Holds the game's host context and game id in a lazily created singleton. On init it reads
 * ANDROID_ID into DeviceInfo, then hands off to SwAuthManager. Other SDK classes read the context
 * through getResHostContext, so nothing may run before init.
 */
package com.example.swbindingsdk;

import android.content.Context;
import android.provider.Settings;

import binding.DeviceInfo;

/**
 * The SDK's entry point: the game calls init from its first screen.
 */
public class SwAuthBindingManager {
    /**
     * Set to true before init to fetch the binding config instead of running the update check.
     */
    public static boolean IS_AUTH_AND_BINDING = false;
    /**
     * Volatile makes the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    private static volatile SwAuthBindingManager sSwAuthBindingManager;
    private Context mResHostContext;
    private String mGameId;

    public static SwAuthBindingManager getInstance() {
        if (sSwAuthBindingManager == null) {
            synchronized (SwAuthBindingManager.class) {
                if (sSwAuthBindingManager == null) {
                    sSwAuthBindingManager = new SwAuthBindingManager();
                }
            }
        }
        return sSwAuthBindingManager;
    }

    public void init(Context context, String gameId) {
        mResHostContext = context;
        mGameId = gameId;
        // The device id is set before SwAuthManager.init so that the requests that follow can send
        // it.
        DeviceInfo.deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        SwAuthManager.getInstance().init();
    }

    public Context getResHostContext() {
        return mResHostContext;
    }

    public String getGameId() {
        return mGameId;
    }
}

/*
 * Unity host activity that keeps itself, a PermissionPlugin and two listener lists in static
 * fields, so plugin code can reach them without holding a reference. Activity results and key
 * presses are offered to registered listeners in registration order until one reports it handled
 * the event, while permission results are passed to the plugin, which reports them to Unity. The
 * OS and target SDK levels it reports drive the plugin's canRequestPermissions check.
 */
package com.bratedex.core;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.core.app.ActivityCompat;

import com.krbi.dmxv.wbyl;
import com.unity3d.player.UnityPlayerActivity;

import fbau.qwyx.d.e;

import java.util.ArrayList;

public class TitanActivity extends UnityPlayerActivity implements ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * The static fields are assigned here, so each new instance replaces both listener lists and
     * listeners registered before it are no longer called.
     */
    public TitanActivity() {
        super();
        log("constructor");

        _activity = this;
        _permissionPlugin = new PermissionPlugin();
        _activityResultListeners = new ArrayList<>();
        _activityKeyDownListeners = new ArrayList<>();
    }

    public static TitanActivity getActivity() {
        return _activity;
    }

    public static PermissionPlugin getPermissionPlugin() {
        return _permissionPlugin;
    }

    private static PermissionPlugin _permissionPlugin;
    private static TitanActivity _activity;

    // Activity result management
    private static ArrayList<IActivityResultListener>  _activityResultListeners;
    private static ArrayList<IActivityKeyDownListener> _activityKeyDownListeners;

    private static final String TAG = "TitanActivity";

    /**
     * onCreate Override
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Quits and drops any player already on this instance before the superclass's onCreate
        // sets the activity up.
        if (mUnityPlayer != null) {
            mUnityPlayer.quit();
            mUnityPlayer = null;
        }

        super.onCreate(savedInstanceState);
        log("onCreate");
        // Points the static reference at this instance again so getActivity returns the activity
        // that is being created.
        _activity = this;

        wbyl.r(this);
        e.a(this);
    }

    /**
     * onActivityResult Override
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        log("onActivityResult");
        // The first listener that returns true stops the loop, so later listeners never see that
        // result.
        for (IActivityResultListener listener : _activityResultListeners) {
            if (listener.onActivityResult(requestCode, resultCode, data)) {
                break;
            }
        }
    }

    /**
     * onKeyDown Override
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // When no listener claims the key, the default activity handling runs.
        for (IActivityKeyDownListener listener : _activityKeyDownListeners) {
            if (listener.onKeyDown(keyCode, event))
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    // Request Permission results.
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        //If request is cancelled, the result arrays are empty.
        log("onRequestPermissionsResult");
        // The plugin sends both arrays to Unity, including when they are empty.
        _permissionPlugin.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public int getOsVersion() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * Target sdk version of the Application.
     */
    public int getTargetSdkVersion() {
        // Stays -1 if the package lookup throws, and the exception is only logged.
        int targetSdkVersion = -1;
        try {
            final PackageInfo info =
                    getPackageManager().getPackageInfo(getPackageName(), 0);
            targetSdkVersion = info.applicationInfo.targetSdkVersion;
        } catch (Exception e) {
            TitanLogger.exception(e);
        }
        return targetSdkVersion;
    }

    /**
     * Check whether a permission is already granted.
     */
    public boolean hasPermission(String permission) {
        log("hasPermission");
        return _permissionPlugin.hasPermission(permission);
    }

    /**
     * Activity result listener stuff.
     */
    public static void registerActivityResultListener(IActivityResultListener listener) {
        // No duplicate check: a listener added twice is called twice, and each unregister call
        // removes one occurrence.
        _activityResultListeners.add(listener);
    }

    public static void unregisterActivityResultListener(IActivityResultListener listener) {
        _activityResultListeners.remove(listener);
    }

    public static void registerActivityKeyDownListener(IActivityKeyDownListener listener) {
        TitanActivity._activityKeyDownListeners.add(listener);
    }

    public static void unregisterActivityKeyDownListener(IActivityKeyDownListener listener) {
        TitanActivity._activityKeyDownListeners.remove(listener);
    }

    /**
     * Simple log method
     */
    private static void log(String log) {
        TitanLogger.info(TAG, log);
    }

}

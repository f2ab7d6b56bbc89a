/*
 * Requests and checks Android runtime permissions for the Unity side, always against the activity
 * returned by TitanActivity.getActivity. Request methods go through ActivityCompat with one shared
 * request code; the activity then forwards the system's answer to onRequestPermissionsResult,
 * which turns permission names and grant flags into two JSON arrays and sends them to a Unity
 * receiver object. Checks such as hasPermission answer directly and send nothing.
 */
package com.bratedex.core;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class PermissionPlugin  {
    private static final String TAG = "PermissionPlugin";

    /**
     * Every request uses this code, and onRequestPermissionsResult ignores the code it gets back.
     */
    private static final int REQUEST_CODE = 10000;

    // Runtime permissions
    public void requestAccountPermission() {
        log("requestAccountPermission");
        // Asks only when runtime permissions apply and the permission is not yet granted;
        // otherwise no dialog appears and no result message is sent to Unity.
        if(canRequestPermissions() && !hasPermission(Manifest.permission.GET_ACCOUNTS)) {
            ActivityCompat.requestPermissions(getActivity(), new String[] { Manifest.permission.GET_ACCOUNTS }, REQUEST_CODE);
        }
    }

    public void openApplicationSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The "package:" URI with this app's package name opens the settings page for this app.
        Uri uri = Uri.parse("package:" + getActivity().getPackageName());
        intent.setData(uri);
        getActivity().startActivity(intent);
    }
    public void requestLocationPermission() {
        log("requestLocationPermission");
        if(canRequestPermissions() && !hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            ActivityCompat.requestPermissions(getActivity(), new String[] { Manifest.permission.ACCESS_COARSE_LOCATION }, REQUEST_CODE);
        }
    }

    public boolean canRequestPermissions() {
        log("canRequestPermissions");
        // Both the target SDK and the device OS must be at least API 23; getTargetSdkVersion
        // returns -1 when its lookup fails, which makes this false.
        return  getActivity().getTargetSdkVersion() >= Build.VERSION_CODES.M && getActivity().getOsVersion() >= Build.VERSION_CODES.M;
    }

    /**
     * Request several permissions at once, given as a comma separated list.
     */
    public void requestPermissions(String permissions) {
        log("requestPermission");
        // Each piece is passed on exactly as split, so names must be separated by bare commas with
        // no spaces.
        String[] permArr = permissions.split(",");
        ActivityCompat.requestPermissions(getActivity(), permArr, REQUEST_CODE);
    }

    /**
     * Request single permission dialog with this method.
     */
    public void requestPermission(String permission) {
        log("requestPermission");
        ActivityCompat.requestPermissions(getActivity(), new String[] { permission }, REQUEST_CODE);
    }

    /**
     * Check whether a permission is already granted.
     */
    public boolean hasPermission(String permission) {
        log("hasPermission");
        return ContextCompat.checkSelfPermission(getActivity(), permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Check whether a rationale should be shown before requesting a permission.
     */
    public boolean shouldShowRequestPermissionRationale(String permission) {
        log("hasPermission");
        return ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permission);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        log("onRequestPermissionsResult");
        // The two arrays line up by index, as in {"Permissions":["android.permission.CAMERA"],
        // "GrantResults":[1]}.
        SendMessage(parseStrings(permissions), parseGrantResults(grantResults));
    }

    /**
     * Send the permission results to Unity.
     */
    protected void SendMessage(String permissions, String grantResults) {
        String message = "{\"Permissions\":" + permissions + ", \"GrantResults\":" + grantResults + "}";

        log("Sending to unity: " + message);

        UnityPlayer.UnitySendMessage("AndroidPermissionMessageReceiver", "Receive", message);
    }

    private String parseGrantResults(int[] results) {
        List<Integer> resultList = new ArrayList<>();
        for (int i = 0; i < results.length; ++i) {
            // Granted becomes 1; any other result, such as denied, becomes 0.
            resultList.add(results[i ]== PackageManager.PERMISSION_GRANTED? 1 : 0);
        }
        // Empty input, such as a cancelled request, returns "[]".
        if(resultList.size() > 0) {
            try
            {
                JSONArray jArray = new JSONArray(resultList);
                return jArray.toString();
            } catch (Exception ex) {
            }
        }
        // Also reached when building the JSONArray throws, so callers always get a valid JSON
        // array.
        return "[]";
    }
    private String parseStrings(String[] strings) {
        List<String> stringsList = new ArrayList<>();
        for (int i = 0; i < strings.length; ++i) {
            stringsList.add(strings[i]);
        }
        // Same fallback as parseGrantResults: an empty input or an exception yields "[]".
        if(stringsList.size() > 0) {
            try
            {
                JSONArray jArray = new JSONArray(stringsList);
                return jArray.toString();
            } catch (Exception ex) {
            }
        }
        return "[]";
    }

    /**
     * Reads the static instance set by TitanActivity's constructor and onCreate; it is null until
     * one exists.
     */
    private TitanActivity getActivity() {
        return TitanActivity.getActivity();
    }

    private static void log(String log) {
        TitanLogger.info(TAG, log);
    }
}

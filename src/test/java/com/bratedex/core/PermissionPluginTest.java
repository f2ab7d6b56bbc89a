/*
 * Checks PermissionPlugin and TitanActivity's permission handling through Robolectric's activity
 * and package manager shadows. It covers which permissions are requested and with what request
 * code, how answers are forwarded to Unity, when named requests are skipped, and which settings
 * screen opens. The plugin field is read from TitanActivity after the activity field above it has
 * been built.
 */
package com.bratedex.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PermissionPluginTest {
    private static final String LOCATION = Manifest.permission.ACCESS_COARSE_LOCATION;
    private static final String ACCOUNT = Manifest.permission.GET_ACCOUNTS;

    private final TitanActivity activity = Robolectric.buildActivity(TitanActivity.class).setup().get();
    private final PermissionPlugin plugin = TitanActivity.getPermissionPlugin();

    private PermissionsRequest lastRequest() {
        return shadowOf(activity).getLastRequestedPermission();
    }

    @Test
    public void locationAnswerReachesUnity() {
        plugin.requestLocationPermission();
        assertArrayEquals(new String[] {LOCATION}, lastRequest().requestedPermissions);
        // The result calls below use the same code, 10000, and their answers are expected in the
        // Unity log.
        assertEquals(10000, lastRequest().requestCode);

        // The answer may list more permissions than were asked for. All of them are forwarded in
        // order, with PERMISSION_GRANTED written as 1 and PERMISSION_DENIED as 0.
        activity.onRequestPermissionsResult(10000, new String[] {LOCATION, ACCOUNT},
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});

        assertEquals("AndroidPermissionMessageReceiver.Receive: {\"Permissions\":[\"" + LOCATION + "\",\"" + ACCOUNT
                + "\"], \"GrantResults\":[1,0]}", ShadowLog.getLogsForTag("Unity").get(0).msg);

        // A cancelled request answers with empty arrays.
        activity.onRequestPermissionsResult(10000, new String[0], new int[0]);
        assertEquals("AndroidPermissionMessageReceiver.Receive: {\"Permissions\":[], \"GrantResults\":[]}",
                ShadowLog.getLogsForTag("Unity").get(1).msg);
    }

    private void setTargetSdk(int version) {
        // Changing the installed package's ApplicationInfo is what the target SDK checks in the
        // plugin then see.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .applicationInfo.targetSdkVersion = version;
    }

    @Test
    public void namedRequestsAskOnlyWhenAllowedAndNotGranted() {
        // With target SDK 22, below API 23 where runtime permissions begin, canRequestPermissions
        // is false and the account request is skipped.
        setTargetSdk(22);
        assertFalse(plugin.canRequestPermissions());
        plugin.requestAccountPermission();
        assertNull(lastRequest());

        setTargetSdk(34);
        plugin.requestAccountPermission();
        assertArrayEquals(new String[] {ACCOUNT}, lastRequest().requestedPermissions);

        // Once location is granted, requesting it sends nothing, so the last request is still the
        // account one.
        shadowOf(activity.getApplication()).grantPermissions(LOCATION);
        plugin.requestLocationPermission();
        assertArrayEquals(new String[] {ACCOUNT}, lastRequest().requestedPermissions);
    }

    @Test
    public void requestsAndChecksByName() {
        // A comma-separated string is split into separate names that are requested together.
        plugin.requestPermissions("a,b");
        assertArrayEquals(new String[] {"a", "b"}, lastRequest().requestedPermissions);
        plugin.requestPermission("c");
        assertArrayEquals(new String[] {"c"}, lastRequest().requestedPermissions);

        assertFalse(activity.hasPermission(LOCATION));
        shadowOf(activity.getApplication()).grantPermissions(LOCATION);
        assertTrue(activity.hasPermission(LOCATION));

        // The rationale answer follows the flag set in the package manager's shadow for that
        // permission.
        assertFalse(plugin.shouldShowRequestPermissionRationale(LOCATION));
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(LOCATION, true);
        assertTrue(plugin.shouldShowRequestPermissionRationale(LOCATION));
    }

    @Test
    public void openApplicationSettingsShowsThisPackage() {
        plugin.openApplicationSettings();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
        // Uri.equals compares the string forms, so the data must be exactly package: followed by
        // this package's name.
        assertEquals(Uri.parse("package:" + activity.getPackageName()), started.getData());
    }
}

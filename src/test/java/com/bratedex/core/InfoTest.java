/*
 * Checks Info's readings against values planted in Robolectric's shadows: battery counters, the
 * charge status taken from battery broadcasts, storage sizes in megabytes and the country code.
 * Each test builds its own TitanActivity and plants its values before info.init().
 */
package com.bratedex.core;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.BatteryManager;
import android.os.Environment;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class InfoTest {
    private final TitanActivity activity = Robolectric.buildActivity(TitanActivity.class).setup().get();
    private final Info info = new Info();

    private void sendBatteryStatus(int status) {
        // Idling the main looper lets registered receivers handle the broadcast before the test
        // reads the status.
        activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_STATUS, status));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void batteryReadingsAndChargeStatusUntilShutdown() {
        BatteryManager battery = activity.getSystemService(BatteryManager.class);
        shadowOf(battery).setLongProperty(BatteryManager.BATTERY_PROPERTY_ENERGY_COUNTER, 5_000_000_000L);
        shadowOf(battery).setIntProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER, 1_200_000);
        info.init();
        assertEquals(5_000_000_000L, info.getRemainingEnergy());
        assertEquals(1_200_000, info.getRemainingCapacity());

        sendBatteryStatus(BatteryManager.BATTERY_STATUS_CHARGING);
        assertEquals(BatteryManager.BATTERY_STATUS_CHARGING, info.getChargeStatus());

        // After shutdown a FULL broadcast no longer changes the status, which stays CHARGING.
        info.shutdown();
        sendBatteryStatus(BatteryManager.BATTERY_STATUS_FULL);
        assertEquals(BatteryManager.BATTERY_STATUS_CHARGING, info.getChargeStatus());
    }

    @Test
    public void unsupportedBatteryCountersAndMissingSensorReadMinusOne() {
        BatteryManager battery = activity.getSystemService(BatteryManager.class);
        // BatteryManager returns Long.MIN_VALUE and Integer.MIN_VALUE for properties a device does
        // not support, and Info is expected to turn both into -1.
        shadowOf(battery).setLongProperty(BatteryManager.BATTERY_PROPERTY_ENERGY_COUNTER, Long.MIN_VALUE);
        shadowOf(battery).setIntProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER, Integer.MIN_VALUE);
        info.init();

        assertEquals(-1, info.getRemainingEnergy());
        assertEquals(-1, info.getRemainingCapacity());
        // No temperature source is set up here, and -1 is expected for the CPU temperature.
        assertEquals(-1f, info.getCpuTemperature(), 0f);
    }

    @Test
    public void storageInMegabytesForInternalAndExternal() {
        // Robolectric's StatFs has blocks of 4096 bytes: 256 blocks make a megabyte.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 256 * 100, 256 * 40, 256 * 30);
        ShadowStatFs.registerStats(activity.getExternalFilesDir(null), 256 * 1000, 256 * 600, 256 * 500);
        info.init();

        // Available space uses the third count (30 and 500 MB). Busy space is total minus free
        // blocks, not minus available ones: internal 100 - 40 = 60 MB, external 1000 - 600 = 400
        // MB.
        assertEquals(100, info.totalSpace(false));
        assertEquals(30, info.availableSpace(false));
        assertEquals(60, info.busySpace(false));
        assertEquals(1000, info.totalSpace(true));
        assertEquals(500, info.availableSpace(true));
        assertEquals(400, info.busySpace(true));
    }

    @Test
    public void externalStorageWithoutAppDirectoryMeasuresSharedRoot() {
        // With the external storage state not mounted, the external figures come from the shared
        // external storage directory registered below.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNKNOWN);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 256 * 2000, 256 * 900, 256 * 800);
        info.init();

        assertEquals(2000, info.totalSpace(true));
        assertEquals(800, info.availableSpace(true));
    }

    @Test
    public void countryCodeIsTheDefaultLocales() {
        Locale.setDefault(Locale.FRANCE);
        assertEquals("FR", info.getCountryCode());
    }
}

/*
 * Runs one scripted session in a single test and prints each reading and each message logged under
 * tag Unity, without asserting anything. Device values are planted in Robolectric's shadows before
 * Info.init, and the location request is answered with a denial. The store gets a two-product
 * catalog and a new key whose private half is never given to payWith, so the purchase goes unpaid.
 */
package com.bratedex.core;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.util.Base64;

import com.android.billingclient.api.BillingClient;

import java.security.KeyPairGenerator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The start: does Android's part (launching TitanActivity, delivering the user's answers) and
 * Unity's part (calling the plugins as its C# scripts do), and prints what Unity receives.
 * Run it with: mvn -B test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    /**
     * Number of Unity log entries already printed, so that each printUnity call prints only the
     * new ones.
     */
    private int printed;

    @Test
    public void run() throws Exception {
        TitanActivity activity = Robolectric.buildActivity(TitanActivity.class).setup().get();
        System.out.println("TitanActivity started: OS " + activity.getOsVersion()
                + ", target SDK " + activity.getTargetSdkVersion());

        // The device: battery and storage readings, as Robolectric's shadows give them.
        BatteryManager battery = activity.getSystemService(BatteryManager.class);
        shadowOf(battery).setLongProperty(BatteryManager.BATTERY_PROPERTY_ENERGY_COUNTER, 9_000_000_000L);
        shadowOf(battery).setIntProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER, 2_500_000);
        // The broadcast is sent sticky, unlike in InfoTest, because Info is initialised only
        // afterwards; a sticky intent still reaches receivers registered later.
        activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        // At 256 blocks per megabyte, as in InfoTest, 2,000,000 blocks are 7812.5 MB and 400,000
        // available blocks are 1562.5 MB. The printed internal figures therefore show how Info
        // rounds.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 2_000_000, 500_000, 400_000);
        // Busy external space is 1,000,000 - 750,000 free blocks = 250,000 blocks, about 976.6 MB.
        ShadowStatFs.registerStats(activity.getExternalFilesDir(null), 1_000_000, 750_000, 700_000);

        Info info = new Info();
        info.init();
        System.out.println("Info: energy " + info.getRemainingEnergy() + " nWh, capacity "
                + info.getRemainingCapacity() + " uAh, charge status " + info.getChargeStatus()
                + ", CPU " + info.getCpuTemperature() + " C, internal " + info.availableSpace(false)
                + "/" + info.totalSpace(false) + " MB free, external busy " + info.busySpace(true)
                + " MB, country '" + info.getCountryCode() + "'");
        info.shutdown();

        // The permissions actually requested are passed back, so the one denial lines up with what
        // was asked. 10000 is the request code PermissionPluginTest expects.
        TitanActivity.getPermissionPlugin().requestLocationPermission();
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        activity.onRequestPermissionsResult(10000, asked, new int[] {PackageManager.PERMISSION_DENIED});
        System.out.println("Location granted: " + activity.hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION));
        printUnity();

        // The store's catalog: an in-app product and a subscription. Purchases go unpaid.
        BillingClient.setCatalog(
                "{\"sku\":\"gems_100\",\"type\":\"inapp\",\"title\":\"100 Gems\",\"price\":\"$0.99\",\"priceAmountMicros\":990000,\"priceCurrencyCode\":\"USD\"}",
                "{\"sku\":\"vip_month\",\"type\":\"subs\",\"title\":\"VIP\",\"price\":\"$4.99\",\"priceAmountMicros\":4990000,\"priceCurrencyCode\":\"USD\",\"subscriptionPeriod\":\"P1M\"}");
        // The private half of this pair never goes to payWith, and setCatalog has just reset the
        // paying key, so every purchase in this run goes unpaid.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        String publicKey = Base64.encodeToString(generator.generateKeyPair().getPublic().getEncoded(), Base64.NO_WRAP);

        GooglePlayStorePlugin store = new GooglePlayStorePlugin();
        store.init(publicKey);
        printUnity();
        // Inventory is queried before purchasing so the plugin knows gems_100. The purchase then
        // reaches Unity as Cancelled with Purchase not paid, and nothing is owned when consume is
        // called.
        store.queryInventory(new Object[] {"gems_100"}, new Object[] {"vip_month"});
        printUnity();
        store.purchaseProduct("gems_100");
        printUnity();
        store.consumeProduct("gems_100");
        printUnity();
    }

    /** Prints the messages Unity received since the last call. */
    private void printUnity() {
        shadowOf(Looper.getMainLooper()).idle();
        java.util.List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Unity");
        for (; printed < logs.size(); printed++) {
            System.out.println("Unity <- " + logs.get(printed).msg);
        }
    }
}

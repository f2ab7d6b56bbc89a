/*
 * Walks the com.zalvator.core store plugin through setup, a purchase before any query, an unpaid
 * purchase and a paid one against the BillingClient test store. After each step it checks only the
 * newest message logged under tag Unity. It starts com.bratedex.core's TitanActivity first.
 */
package com.zalvator.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.bratedex.core.TitanActivity;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayStorePluginTest {
    private static String lastUnityMessage() {
        // Idling the main looper runs the store's posted answers first; only the newest Unity
        // message is returned, and earlier ones are ignored.
        ShadowLooper.idleMainLooper();
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Unity");
        return logs.get(logs.size() - 1).msg;
    }

    @Test
    public void buyFlowReportsSetupUnpaidAndPaidPurchase() throws Exception {
        Robolectric.buildActivity(TitanActivity.class).setup();
        // setCatalog also resets the shared store, clearing owned purchases and any paying key
        // left by other tests.
        BillingClient.setCatalog("{\"sku\":\"coins\",\"type\":\"inapp\",\"title\":\"Coins\"}");
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair keys = generator.generateKeyPair();
        GooglePlayStorePlugin plugin = new GooglePlayStorePlugin();
        String prefix = "NativeMessageReceiver.Receive: {\"receiver\":\"GoogleIAB\", \"payload\":";

        plugin.init(Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP));
        assertEquals(prefix + "{\"Operation\":\"Setup\", \"Result\":\"Success\"}}", lastUnityMessage());

        // No query has run yet, so the plugin does not know coins, even though the store's catalog
        // has it.
        plugin.purchaseProduct("coins");
        assertEquals(prefix + "{\"Operation\":\"Purchase\", \"Result\":\"Failure\", \"Content\":{\"error\":\"Cannot find sku for purchase\"}}}",
                lastUnityMessage());

        plugin.queryInApps(new Object[] {"coins"});
        assertTrue(lastUnityMessage().contains("\"Operation\":\"Inventory\", \"Result\":\"Success\""));
        plugin.purchaseProduct("coins");
        assertEquals(prefix + "{\"Operation\":\"Purchase\", \"Result\":\"Cancelled\", \"Content\":{\"error\":\"Purchase not paid\"}}}",
                lastUnityMessage());

        // From here the store signs purchases with the key whose public half init received, so the
        // purchase verifies and succeeds.
        BillingClient.payWith(keys.getPrivate(), Purchase.PurchaseState.PURCHASED);
        plugin.purchaseProduct("coins");
        String paid = lastUnityMessage();
        assertTrue(paid, paid.startsWith(prefix + "{\"Operation\":\"Purchase\", \"Result\":\"Success\", \"Content\":{\"OrderId\":"));
        assertTrue(paid, paid.contains("\"Sku\":\"coins\""));
    }
}

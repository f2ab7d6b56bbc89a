/*
 * Drives GooglePlayStorePlugin against the BillingClient test store and checks what it sends to
 * Unity, read back from the log under tag Unity. Each test starts a TitanActivity, stocks the
 * store with one in-app product and one subscription, and initialises the plugin with the public
 * half of a fresh key pair. Purchases signed with its private half then verify, and those signed
 * with another key fail. The store posts its answers to the main looper, so received() idles it
 * and returns only log entries it has not returned before.
 */
package com.bratedex.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayStorePluginTest {
    /**
     * GEMS has type inapp and VIP has type subs; the inventory test expects them reported as Type
     * 0 and Type 1.
     */
    static final String GEMS = "{\"sku\":\"gems\",\"type\":\"inapp\",\"title\":\"Gems\",\"price\":\"$0.99\",\"priceAmountMicros\":990000}";
    static final String VIP = "{\"sku\":\"vip\",\"type\":\"subs\",\"title\":\"VIP\",\"subscriptionPeriod\":\"P1M\"}";

    private final KeyPair storeKey = newKeyPair();
    private final GooglePlayStorePlugin plugin = new GooglePlayStorePlugin();
    /**
     * Index of the next Unity log entry that received() has not yet returned; each test instance
     * starts at 0.
     */
    private int read;

    static KeyPair newKeyPair() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(1024);
            return generator.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String publicKey(KeyPair keys) {
        // NO_WRAP gives the X.509-encoded public key as one Base64 line, the form init receives.
        return Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
    }

    /** The start of what Unity receives for this operation and result. */
    static String message(String operation, String result) {
        // Leaves the payload object open: callers append }} for a bare result, or the Content
        // object followed by }}}.
        return "NativeMessageReceiver.Receive: {\"receiver\":\"GoogleIAB\", \"payload\":{\"Operation\":\""
                + operation + "\", \"Result\":\"" + result + "\"";
    }

    /** The messages Unity received since the last call, once the store has answered. */
    private List<String> received() {
        ShadowLooper.idleMainLooper();
        List<String> messages = new ArrayList<>();
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Unity");
        for (; read < logs.size(); read++) {
            messages.add(logs.get(read).msg);
        }
        return messages;
    }

    @Before
    public void setUp() throws Exception {
        Robolectric.buildActivity(TitanActivity.class).setup();
        // The store's state is static, so setCatalog also drops owned purchases and any paying key
        // left by an earlier test.
        BillingClient.setCatalog(GEMS, VIP);
        plugin.init(publicKey(storeKey));
    }

    private void buy(String sku) {
        // The query comes first and its answer is drained, so the plugin knows the sku when the
        // purchase starts; without the query the purchase fails with Cannot find sku for purchase.
        plugin.queryInApps(new Object[] {sku});
        received();
        plugin.purchaseProduct(sku);
    }

    @Test
    public void setupSucceeds() {
        assertEquals(List.of(message("Setup", "Success") + "}}"), received());
        assertTrue(plugin.IsReady());
        assertTrue(plugin.hasGoogleAccount());
    }

    @Test
    public void inventoryWaitsForBothQueriesAndListsOwnedPurchases() {
        BillingClient.payWith(storeKey.getPrivate(), Purchase.PurchaseState.PURCHASED);
        buy("gems");
        received();

        // Both kinds are queried together, yet only one Inventory message is expected, listing the
        // owned gems purchase and the details of both products.
        plugin.queryInventory(new Object[] {"gems"}, new Object[] {"vip"});
        List<String> messages = received();

        assertEquals(1, messages.size());
        String inventory = messages.get(0);
        assertTrue(inventory, inventory.startsWith(message("Inventory", "Success") + ", \"Content\":{\"purchases\":[{\"OrderId\":"));
        assertTrue(inventory, inventory.contains("\"Sku\":\"gems\",\"PurchaseTime\""));
        assertTrue(inventory, inventory.contains("\"Sku\":\"vip\",\"SubscriptionPeriod\":\"P1M\",\"Title\":\"VIP\",\"Type\": 1}"));
        assertTrue(inventory, inventory.contains("\"Title\":\"Gems\",\"Type\": 0}"));
    }

    @Test
    public void queryWhileAnotherRunsIsReplayedAfterItAnswers() {
        received();
        // The subscription query starts before the in-app answer has run. The first message lists
        // only gems, and the second, sent once the subscription query has been replayed, lists
        // both gems and vip.
        plugin.queryInApps(new Object[] {"gems"});
        plugin.querySubscriptions(new Object[] {"vip"});
        List<String> messages = received();

        assertEquals(2, messages.size());
        assertTrue(messages.get(0), messages.get(0).contains("\"Sku\":\"gems\"") && !messages.get(0).contains("\"Sku\":\"vip\""));
        assertTrue(messages.get(1), messages.get(1).contains("\"Sku\":\"gems\"") && messages.get(1).contains("\"Sku\":\"vip\""));

        // Clearing the inventory drops the products queried above, so gems can no longer be
        // purchased.
        plugin.clearInventory();
        plugin.purchaseProduct("gems");
        assertEquals(List.of(message("Purchase", "Failure") + ", \"Content\":{\"error\":\"Cannot find sku for purchase\"}}}"),
                received());
    }

    @Test
    public void unpaidPurchaseIsCancelled() {
        // Without payWith the store answers USER_CANCELED with Purchase not paid, which Unity
        // receives as Result Cancelled.
        buy("gems");
        assertEquals(List.of(message("Purchase", "Cancelled") + ", \"Content\":{\"error\":\"Purchase not paid\"}}}"),
                received());
    }

    @Test
    public void paidPurchaseSucceedsOnlyWithAValidSignature() {
        BillingClient.payWith(storeKey.getPrivate(), Purchase.PurchaseState.PURCHASED);
        buy("gems");
        String success = received().get(0);
        assertTrue(success, success.startsWith(message("Purchase", "Success") + ", \"Content\":{\"OrderId\":"));
        assertTrue(success, success.contains("\"Sku\":\"gems\",\"PurchaseTime\":"));
        assertTrue(success, success.contains("\"PurchaseState\":1,"));

        // A signature made with an unrelated key fails against storeKey's public key and is
        // reported as Failure, not Cancelled.
        BillingClient.payWith(newKeyPair().getPrivate(), Purchase.PurchaseState.PURCHASED);
        plugin.purchaseProduct("gems");
        assertEquals(List.of(message("Purchase", "Failure")
                + ", \"Content\":{\"error\":\"Purchase failed: failed to verify signature\"}}}"), received());
    }

    @Test
    public void pendingPurchaseIsReportedPending() {
        BillingClient.payWith(storeKey.getPrivate(), Purchase.PurchaseState.PENDING);
        buy("gems");
        String pending = received().get(0);
        assertTrue(pending, pending.startsWith(message("Purchase", "Pending") + ", \"Content\":{\"OrderId\":"));
        assertTrue(pending, pending.contains("\"PurchaseState\":2,"));
    }

    @Test
    public void ownedPurchaseIsAcknowledgedThenConsumedOnce() {
        BillingClient.payWith(storeKey.getPrivate(), Purchase.PurchaseState.PURCHASED);
        buy("gems");
        received();

        plugin.acknowledgeProduct("gems");
        assertEquals(List.of(message("Acknowledge", "Success") + "}}"), received());
        plugin.consumeProduct("gems");
        assertEquals(List.of(message("Consume", "Success") + "}}"), received());

        // The consume above removed the purchase from the store, so this consume gets
        // ITEM_NOT_OWNED, and its message is passed on to Unity.
        plugin.consumeProduct("gems");
        String again = received().get(0);
        assertTrue(again, again.startsWith(message("Consume", "Failure") + ", \"Content\":{\"error\":\"No owned purchase"));
    }

    @Test
    public void acknowledgeOrConsumeOfASkuNotOwnedFails() {
        received();
        // vip was never bought. Both failures come under Operation Consume, the acknowledge one
        // included, with different error texts.
        plugin.acknowledgeProduct("vip");
        plugin.consumeProduct("vip");
        assertEquals(List.of(message("Consume", "Failure") + ", \"Content\":{\"error\":\"Cannot find sku to acknowledge.\"}}}",
                message("Consume", "Failure") + ", \"Content\":{\"error\":\"Cannot find sku to consume.\"}}}"), received());
    }
}

/*
 * Checks purchase signature verification in the Security class of both packages. It uses a
 * SHA1withRSA signature made here over a purchase JSON string, with keys from
 * GooglePlayStorePluginTest's helpers.
 */
package com.bratedex.core;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.Signature;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SecurityTest {
    private static final String DATA = "{\"sku\":\"gems\",\"purchaseToken\":\"t1\"}";

    private static String sign(PrivateKey key, String data) throws Exception {
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(key);
        signer.update(data.getBytes());
        // With DEFAULT, the 172-character Base64 of a 128-byte signature is broken into lines, and
        // verification is still expected to accept it.
        return Base64.encodeToString(signer.sign(), Base64.DEFAULT);
    }

    @Test
    public void bothVersionsAcceptOnlyAGoodSignatureOverNonEmptyInput() throws Exception {
        KeyPair keys = GooglePlayStorePluginTest.newKeyPair();
        String publicKey = GooglePlayStorePluginTest.publicKey(keys);
        String good = sign(keys.getPrivate(), DATA);
        String wrong = sign(GooglePlayStorePluginTest.newKeyPair().getPrivate(), DATA);

        assertTrue(Security.verifyPurchase(publicKey, DATA, good));
        assertFalse(Security.verifyPurchase(publicKey, DATA, wrong));
        assertFalse(Security.verifyPurchase(publicKey, DATA + " ", good));
        // Empty data is rejected even with a good signature; for the com.zalvator.core class, an
        // empty key is rejected too.
        assertFalse(Security.verifyPurchase(publicKey, "", good));

        assertTrue(com.zalvator.core.Security.verifyPurchase(publicKey, DATA, good));
        assertFalse(com.zalvator.core.Security.verifyPurchase(publicKey, DATA, wrong));
        assertFalse(com.zalvator.core.Security.verifyPurchase(publicKey, DATA + " ", good));
        assertFalse(com.zalvator.core.Security.verifyPurchase("", DATA, good));
    }
}

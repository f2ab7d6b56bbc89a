package com.bratedex.core;

import android.text.TextUtils;
import android.util.Base64;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

public class Security {

    private static final String KEY_FACTORY_ALGORITHM = "RSA";
    private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";
    private static final String TAG = "Security";

    /**
     * Verifies that the data was signed with the given signature.
     * @param base64PublicKey the base64-encoded public key to use for verifying.
     * @param signedData the signed JSON string (signed, not encrypted)
     * @param signature the signature for the data, signed with the private key
     * @return true if the signature matches the data
     */
    public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(base64PublicKey) ||
                TextUtils.isEmpty(signature)) {
            TitanLogger.error(TAG, "Purchase2 verification failed: missing data.");
            return false;
        }

        // An invalid key makes generatePublicKey throw IllegalArgumentException, which propagates
        // out instead of returning false.
        PublicKey key = Security.generatePublicKey(base64PublicKey);
        return Security.verify(key, signedData, signature);
    }

    // Generates a public key object from the provided key in string format
    public static PublicKey generatePublicKey(String encodedPublicKey) {
        try {
            byte[] decodedKey = Base64.decode(encodedPublicKey, Base64.DEFAULT);
            KeyFactory keyFactory = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM);
            return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
        } catch (NoSuchAlgorithmException e) {
            // this should never happen because we expect the crypto generatePublic to be available
            throw new RuntimeException(e);
        } catch (InvalidKeySpecException e) {
            TitanLogger.error(TAG, "Invalid key specification.");
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Every decoding or crypto failure is logged and returned as false, and only a matching
     * signature returns true.
     */
    public static boolean verify(PublicKey publicKey, String signedData, String signature) {
        Signature sig;
        byte[] signatureBytes = null;
        try {
            signatureBytes = Base64.decode(signature, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            TitanLogger.error(TAG, "Base64 decoding failed.");
            return false;
        }
        try {
            sig = Signature.getInstance(SIGNATURE_ALGORITHM);
            sig.initVerify(publicKey);
        } catch (NoSuchAlgorithmException e) {
            // "SHA1withRSA" algorithm is always available.
            TitanLogger.error(TAG, "NoSuchAlgorithmException.");
            return false;
        } catch (InvalidKeyException e) {
            TitanLogger.error(TAG, "Invalid key specification.");
            return false;
        }
        try {
            // The data is encoded with the platform default charset, so it must match the bytes
            // that were originally signed.
            sig.update(signedData.getBytes());
        } catch (SignatureException e) {
            TitanLogger.error(TAG, "Signature exception.");
            return false;
        }
        try {
            if (!sig.verify(signatureBytes)) {
                TitanLogger.error(TAG, "Signature verification failed.");
                return false;
            }
        } catch (SignatureException e) {
            TitanLogger.error(TAG, "Signature exception.");
            return false;
        }
        return true;
    }
}

package com.zalvator.core;

import android.text.TextUtils;
import android.util.Base64;

import com.bratedex.core.TitanLogger;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

/**
 * Verifies purchase signatures locally with RSA and a Base64 X.509 public key.
 */
public class Security
{
    private static final String TAG = "Security";

    /**
     * Specify KeyFactory for key conversion
     */
    private static final String KEY_FACTORY_ALGORITHM = "RSA";

    /**
     * Signature Scheme in JCA keyword
     */
    private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

    /**
     * Verification of purchase
     *
     * @param publicKey    : The public key of the google play account for the application
     * @param signedData   : Data which was used to sign
     * @param signature    : the Signature from google
     * @return True / False
     */
    public static boolean verifyPurchase(String publicKey, String signedData, String signature)
    {
        // Any missing input counts as a failed verification rather than an exception.
        if(TextUtils.isEmpty(signedData) || TextUtils.isEmpty(publicKey) || TextUtils.isEmpty(signature))
        {
            TitanLogger.error(TAG, "Purchase2 verification failed: missing data.");
            return false;
        }

        // A malformed key throws IllegalArgumentException out of verifyPurchase instead of
        // returning false.
        PublicKey key = generatePublicKey(publicKey);
        return verify(key, signedData, signature);
    }

    /**
     * Key Conversion into PublicKey
     *
     * @param encodedPublicKey : google play encoded public key
     * @return PublicKey
     */
    public static PublicKey generatePublicKey(String encodedPublicKey)
    {
        try
        {
            byte[] decodedKey = Base64.decode(encodedPublicKey, Base64.DEFAULT);
            KeyFactory keyFactory = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM);
            return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
        }
        catch (NoSuchAlgorithmException e)
        {
            // RSA is required by the Java platform, so this is treated as unrecoverable.
            throw new RuntimeException(e);
        }
        catch (InvalidKeySpecException e)
        {
            TitanLogger.error(TAG, "Invalid key specification.");
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Verifying that the signature matches the data
     *
     * @param publicKey  : key for verification process
     * @param signedData : data for Signature
     * @param signature  : purchase signature
     * @return True / False
     */
    public static boolean verify(PublicKey publicKey, String signedData, String signature)
    {
        byte[] signatureByted;
        try
        {
            signatureByted = Base64.decode(signature, Base64.DEFAULT);
        }
        catch (IllegalArgumentException e)
        {
            TitanLogger.error(TAG, "Base64 decoding failed.");
            return false;
        }
        try
        {
            Signature signatureAlgorithm = Signature.getInstance(SIGNATURE_ALGORITHM);
            signatureAlgorithm.initVerify(publicKey);
            // Uses the platform default charset for the bytes; the signature covers the exact
            // original JSON text.
            signatureAlgorithm.update(signedData.getBytes());
            if (!signatureAlgorithm.verify(signatureByted))
            {
                TitanLogger.error(TAG, "Signature verification failed.");
                return false;
            }
            return true;
        }
        catch (NoSuchAlgorithmException e)
        {
            TitanLogger.error(TAG, "NoSuchAlgorithmException.");
        }
        catch (InvalidKeyException e)
        {
            TitanLogger.error(TAG, "Invalid key specification.");
        }
        catch (SignatureException e)
        {
            TitanLogger.error(TAG, "Signature exception.");
        }
        // Any crypto exception is logged and treated as an invalid signature.
        return false;
    }

}

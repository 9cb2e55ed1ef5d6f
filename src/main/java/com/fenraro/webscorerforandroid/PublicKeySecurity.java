/*
 * Encrypts short strings with RSA, using the public key of a certificate bundled in the app's
 * assets, and returns Base64 text. The key is loaded on the first encrypt call and kept in a
 * field. Any failure in loading or encrypting is logged and yields null.
 */
package com.fenraro.webscorerforandroid;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import java.io.InputStream;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.crypto.Cipher;

public class PublicKeySecurity
{
    private final Context context;
    private PublicKey publicKey;
    
    private static final String TAG = "PKS";

    public PublicKeySecurity(Context context)
    {
        this.context = context;
    }

    private PublicKey getPublicKey()
    {
        PublicKey publicKey = null;

        try
        {
            InputStream inputStream = context.getAssets().open("PublicKey.cer");

            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            X509Certificate certificate = (X509Certificate)cf.generateCertificate(inputStream);
            publicKey = certificate.getPublicKey();

            inputStream.close();
        }
        catch (Exception exception)
        {
            // On failure the key stays null, so the next encrypt call tries to load it again.
            Log.e(TAG, exception.toString());
        }

        return publicKey;
    }

    private String encrypt(PublicKey publicKey, String cleartext)
    {
        Cipher cipher = null;
        byte[] bytes = null;

        try
        {
            // PKCS#1 padding limits the cleartext to the key size in bytes minus 11, for example
            // 245 bytes with a 2048-bit key.
            cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, this.publicKey);
            // getBytes uses the platform's default charset.
            bytes = cipher.doFinal(cleartext.getBytes());
        }
        catch (Exception exception)
        {
            Log.e(TAG, exception.toString());
        }

        // Base64.DEFAULT wraps its output, so the result can contain newline characters.
        return bytes != null ? Base64.encodeToString(bytes, Base64.DEFAULT) : null;
    }
    
    public String encrypt(String cleartext)
    {
        if (this.publicKey == null)
        {
            this.publicKey = getPublicKey();
        }

        return publicKey != null ? encrypt(publicKey, cleartext) : null;
    }
}

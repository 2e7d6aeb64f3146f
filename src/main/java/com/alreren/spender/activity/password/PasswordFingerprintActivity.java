package com.alreren.spender.activity.password;

import android.app.KeyguardManager;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.view.View;
import android.widget.ImageButton;

import androidx.core.content.ContextCompat;

import com.alreren.spender.R;

import app.dialog.FingerprintDialogFragment;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

/**
 * Adds fingerprint unlock to the PIN screen. A successful fingerprint ends the screen the same way
 * as a correct PIN.
 */
public class PasswordFingerprintActivity extends PasswordActivity implements PasswordResultListener
{
    private KeyguardManager keyguardManager;
    private FingerprintManager fingerprintManager;
    private KeyStore keyStore;
    private KeyGenerator keyGenerator;
    private Cipher cipher;
    private FingerprintManager.CryptoObject cryptoObject;

    private FingerprintAuthCallback authCallback;

    /**
     * Creates the key only with a secure lock screen, the fingerprint permission and an enrolled
     * fingerprint. Otherwise keyStore stays null.
     */
    private void initFingerprint()
    {
        keyguardManager = getSystemService(KeyguardManager.class);
        fingerprintManager = getSystemService(FingerprintManager.class);

        if(!keyguardManager.isKeyguardSecure())
        {
            return;
        }

        // Checking whether our app has the necessary permission
        if(ContextCompat.checkSelfPermission(this, android.Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED)
        {
            return;
        }
        // Also checking if any fingerprints are stored on this device by user (a device without
        // a sensor has no fingerprint service)
        if(fingerprintManager == null || !fingerprintManager.hasEnrolledFingerprints())
        {
            return;
        }

        createKey();
    }

    /**
     * Listens only when the cipher initialises; otherwise the PIN keyboard is the only way in.
     */
    private void startFingerprintListening()
    {
        if(initCipher())
        {
            cryptoObject = new FingerprintManager.CryptoObject(cipher);
            authCallback = new FingerprintAuthCallback(this, this);
            authCallback.authenticate(fingerprintManager, cryptoObject);
        }
    }

    /**
     * authCallback is null when listening never started.
     */
    private void stopFingerprintListening()
    {
        if(authCallback != null)
            authCallback.cancel();
    }

    /**
     * Returns false on any failure. This includes a null keyStore or a missing key, which surface
     * as the caught NullPointerException or InvalidKeyException.
     */
    public boolean initCipher()
    {
        try
        {
            cipher = Cipher.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES + "/"
                            + KeyProperties.BLOCK_MODE_CBC + "/"
                            + KeyProperties.ENCRYPTION_PADDING_PKCS7);
        }
        catch(NoSuchAlgorithmException | NoSuchPaddingException e)
        {
            return false;
        }

        try
        {
            // AndroidKeyStore has to be loaded before entries can be read.
            keyStore.load(null);
            SecretKey key = (SecretKey) keyStore.getKey("spender_key", null);
            // The transformation above must match the key's CBC mode and PKCS7 padding, or init
            // fails.
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return true;
        }
        catch(InvalidKeyException | NullPointerException |
                KeyStoreException | CertificateException | UnrecoverableKeyException | IOException |
                NoSuchAlgorithmException e)
        {
            return false;
        }
    }

    /**
     * Generates an AES key under "spender_key". Failures are swallowed; a missing key later shows
     * up as initCipher returning false.
     */
    protected void createKey()
    {
        // The enumeration of a key algorithm.
        String KEY_ALGORITHM = KeyProperties.KEY_ALGORITHM_AES;
        // This may be the name of a Provider such as "AndroidKeyStore"
        String KEYSTORE_NAME = "AndroidKeyStore";
        // The enumeration of a key block mode.
        String KEY_BLOCK_MODE = KeyProperties.BLOCK_MODE_CBC;
        // Set the alias of the entry in Android KeyStore where the key will appear
        // and are constrains (purposes) in the constructor of the Builder
        String STORE_ALIAS = "spender_key";
        int PURPOSES = KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT;

        try
        {
            keyStore = KeyStore.getInstance(KEYSTORE_NAME);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        try
        {
            keyGenerator = KeyGenerator.getInstance(KEY_ALGORITHM, KEYSTORE_NAME);
        }
        catch(NoSuchProviderException | NoSuchAlgorithmException e)
        {
            // Ignored, the key is not generated then
        }

        try
        {
            keyStore.load(null);

            // The key requires user authentication, so it works only through the CryptoObject
            // after a fingerprint match.
            String PADDING = KeyProperties.ENCRYPTION_PADDING_PKCS7;

            // Initialize the KeyGenerator
            keyGenerator.init(new KeyGenParameterSpec.Builder(STORE_ALIAS,
                    PURPOSES)
                    .setBlockModes(KEY_BLOCK_MODE)
                    .setUserAuthenticationRequired(true)              // Require the user to authenticate with a
                                                                      // Fingerprint to authorize this key
                    .setEncryptionPaddings(PADDING)
                    .build());

            // Generate the key
            keyGenerator.generateKey();
        }
        catch(NoSuchAlgorithmException | InvalidAlgorithmParameterException | CertificateException |
                     IOException e)
        {
            // Ignored, the key is not generated then
        }
    }

    /**
     * The SDK check comes first so fingerprintManager is never queried below M. fingerprintManager
     * is null when initFingerprint never ran.
     */
    public boolean isFingerprintAvailable()
    {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                !asLockScreen ||
                fingerprintManager == null || !fingerprintManager.isHardwareDetected() ||
                !fingerprintManager.hasEnrolledFingerprints())
        {
            return false;
        }

        return true;
    }

    /*
        Fingerprint Auth callback handling
     */

    @Override
    public void onAuthenticated(AuthMethod method)
    {
        // Same exit as a correct PIN: RESULT_OK with "b" = 1.
        finishWithSuccess();
    }

    /**
     * A non-matching finger leaves the screen open and the keyboard usable.
     */
    @Override
    public void onAuthFailed(AuthMethod method, String message)
    {
        // do nothing
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Fingerprint setup happens only when the "a" extra is true, from Android 6.0 on (its
        // services are not there before); otherwise the button stays invisible.
        if(asLockScreen && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            initFingerprint();
        }

        ImageButton fingerprintButton = findViewById(R.id.k_fingerprint_button);
        // Overrides the INVISIBLE setting made by the base class.
        fingerprintButton.setVisibility(isFingerprintAvailable() ? View.VISIBLE : View.INVISIBLE);
        fingerprintButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The button only opens an info dialog; listening already starts in onStart.
                new FingerprintDialogFragment().show(getSupportFragmentManager(), "info");
            }
        });
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Runs after onCreate, so the key exists before the first listen. Each start begins a new
        // session.
        startFingerprintListening();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Cancelling on stop releases the sensor. The resulting cancel error (5) is not shown.
        stopFingerprintListening();
    }
}

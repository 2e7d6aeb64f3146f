/*
 * Runs one fingerprint authentication through FingerprintManager and turns its callbacks into
 * PasswordResultListener calls tagged FINGERPRINT. authenticate must be called before cancel can
 * do anything, since it creates the CancellationSignal that cancel uses, and each authenticate
 * call replaces the previous signal. Errors other than cancellation, and failed attempts, go to
 * onAuthFailed; success goes to onAuthenticated; help messages are only logged.
 */
package com.alreren.spender.activity.password;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

public class FingerprintAuthCallback extends FingerprintManager.AuthenticationCallback
{
    private Context context;
    private CancellationSignal cancellationSignal;
    private PasswordResultListener listener;

    public FingerprintAuthCallback(Context context, PasswordResultListener listener)
    {
        super();
        this.context = context;
        this.listener = listener;
    }

    public void cancel()
    {
        if(cancellationSignal != null)
            cancellationSignal.cancel();
    }

    public void authenticate(FingerprintManager manager, FingerprintManager.CryptoObject cryptoObject)
    {
        // Created before the permission check, so cancel has a signal after any authenticate call,
        // even when authentication never starts.
        cancellationSignal = new CancellationSignal();

        // Checking whether our app has the necessary permission
        if(ContextCompat.checkSelfPermission(context, android.Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED)
            return;


        manager.authenticate(cryptoObject, cancellationSignal, 0, this, null);
    }
    @Override
    public void onAuthenticationError(int errMsgId, CharSequence errString)
    {
        if(listener != null)
        {
            // The operation was canceled
            if(errMsgId == FingerprintManager.FINGERPRINT_ERROR_CANCELED)
                return;

            Toast.makeText(context, errString, Toast.LENGTH_SHORT).show();
            listener.onAuthFailed(AuthMethod.FINGERPRINT, errString.toString());
        }
        Log.i("onAuthentication", "Authentication error\n" + errString + "  " + errMsgId);
    }

    @Override
    public void onAuthenticationFailed()
    {
        // A finger was read but not recognised; the message is empty because the framework passes
        // none here.
        if(listener != null)
            listener.onAuthFailed(AuthMethod.FINGERPRINT, "");
        Log.i("onAuthentication", "Authentication failed.");
    }

    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString)
    {
        Log.i("onAuthentication", "Authentication help\n" + helpString);
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result)
    {
        if(listener != null)
            listener.onAuthenticated(AuthMethod.FINGERPRINT);
        Log.i("onAuthentication", "Authentication succeeded.");
    }
}

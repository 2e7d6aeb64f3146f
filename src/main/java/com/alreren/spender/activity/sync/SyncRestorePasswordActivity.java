/*
 * Runs the password-restore screen. One email field is validated locally, then
 * syncManager.restorePassword starts the request with the configuration's language. Progress comes
 * back through onRequestStart and onRequestFinish. setRequest keeps this activity as listener on
 * the held request, which drives the waiting overlay and refills the email field. onStart attaches
 * to a running restore request, while onStop and onDestroy detach. No result is set for the caller
 * on any exit path.
 */
package com.alreren.spender.activity.sync;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatEditText;

import com.alreren.spender.R;
import com.alreren.spender.utils.InputValidator;

import app.common.core.activity.BaseActivity;
import app.util.Preconditions;
import app.network.ApiClient;
import app.network.RestorePasswordRequest;

public class SyncRestorePasswordActivity extends BaseActivity implements ApiClient.ApiListener
{
    AppCompatEditText emailEdit;
    RestorePasswordRequest request;
    RelativeLayout waitingContainer;

    /**
     * Results from started activities are ignored, and super is not called.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    }

    public void onBackButtonClick(View view)
    {
        closeScreen();
    }

    @Override
    public void onBackPressed()
    {
        closeScreen();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sync_restore_password);
        waitingContainer = findViewById(R.id.arp_waiting_container);
        emailEdit = findViewById(R.id.asrp_email_edit_text);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        setRequest(null);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
    }

    public void onRestorePasswordButtonClick(View view)
    {
        String email = emailEdit.getText().toString();
        Resources resources;
        int resId;
        // The empty check comes before the format check. For example, "" gets the empty-email
        // message, and a non-empty string rejected by InputValidator.isValidEmail gets the invalid
        // message.
        if (email == null || email.isEmpty()) {
            resources = getResources();
            resId = R.string.error_type_email_empty;
        }
        else if (!InputValidator.isValidEmail(email)) {
            resources = getResources();
            resId = R.string.error_type_email_invalid;
        }
        else {
            // Only this one field can hold focus here, so the keyboard is hidden and that field's
            // focus is cleared.
            if (emailEdit.isFocused()) {
                ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                emailEdit.clearFocus();
            }
            // Sends the configuration locale's language code, for example "en", along with the
            // email.
            syncManager.restorePassword(email, getResources().getConfiguration().locale.getLanguage(), this);
            return;
        }
        showDialog(resources.getString(resId), false);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        updateWaitingVisibility();
        updateEmail();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Reattaches to a restore request (code 6) that is still running. onRequestStart asserts
        // the same code.
        setRequest((RestorePasswordRequest) syncManager.getRequestByType(6));
        updateWaitingVisibility();
        updateEmail();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        setRequest(null);
    }

    RestorePasswordRequest getRequest()
    {
        return request;
    }

    /**
     * Swaps listeners only when the reference changes. onStart and onRequestStart may pass the
     * same request, and this check stops the activity from being added to it twice.
     */
    void setRequest(RestorePasswordRequest request)
    {
        if (this.request != request)
        {
            if (this.request != null)
            {
                this.request.removeListener(this);
            }
            this.request = request;
            if (this.request != null)
            {
                this.request.addListener(this);
            }
        }
    }

    /**
     * With finishActivity true, the dialog cannot be cancelled and OK calls closeScreen. With
     * false, OK only dismisses it.
     */
    void showDialog(String message, final boolean finishActivity)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.app_name);
        builder.setIcon(R.mipmap.ic_launcher);
        builder.setMessage(message);
        builder.setCancelable(!finishActivity);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                if (finishActivity)
                {
                    closeScreen();
                }
            }
        });
        builder.create().show();
    }

    void updateEmail()
    {
        if (getRequest() != null)
        {
            emailEdit.setText(getRequest().getUserEmail());
        }
    }

    void updateWaitingVisibility()
    {
        waitingContainer.setVisibility(getRequest() != null ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void onRequestFinish(ApiClient apiClient)
    {
        if (apiClient == getRequest())
        {
            boolean finishActivity = false;
            // The message starts as network error. A getState() of 3 turns it into system error,
            // unless getStatus() gives 4 (restored, screen closes) or gives 3 with status 201
            // or 202.
            int errorMessage = R.string.error_type_network_error_happened;
            if (getRequest().getState() == 3)
            {
                errorMessage = R.string.error_type_system_error_happened;
                if (getRequest().getStatus() == 4)
                {
                    errorMessage = R.string.error_type_password_was_restored;
                    finishActivity = true;
                }
                else if (getRequest().getStatus() == 3)
                {
                    // For example, state 3, status 3 and error code 202 give not-activated. Any
                    // state other than 3 keeps the network error message whatever the status.
                    int errorCode = getRequest().getErrorCode();
                    if (errorCode != 201)
                    {
                        if (errorCode == 202)
                        {
                            errorMessage = R.string.error_type_user_not_activated;
                        }
                    }
                    else
                    {
                        errorMessage = R.string.error_type_user_not_registered;
                    }
                }
            }
            // Clears the request before the redraw, so the overlay hides and updateEmail leaves
            // the typed email in place.
            setRequest(null);
            showDialog(getResources().getString(errorMessage), finishActivity);
            updateWaitingVisibility();
            updateEmail();
        }
    }

    @Override
    public void onRequestStart(ApiClient apiClient)
    {
        // Rejects anything but a non-null client with request code 6, then adopts it and redraws
        // the overlay and the email field.
        Preconditions.checkArgument(apiClient != null && apiClient.getRequestCode() == 6);
        setRequest((RestorePasswordRequest) apiClient);
        updateWaitingVisibility();
        updateEmail();
    }
}

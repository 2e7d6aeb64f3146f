/*
 * Runs the sync registration screen. Email and masked password are validated locally, then
 * syncManager.registerUser starts the request with the configuration's language. Progress returns
 * through onRequestStart and onRequestFinish. setRequest keeps this activity listening to the held
 * request, which drives the waiting overlay and refills both fields. onStart attaches to a running
 * registration, while onStop and onDestroy detach. registerAttempted survives recreation through
 * the saved state and is reported to the caller by each exit path.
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
import com.alreren.spender.custom.MaskedPasswordTransformationMethod;
import com.alreren.spender.utils.InputValidator;

import app.common.core.activity.BaseActivity;
import app.util.Preconditions;
import app.network.ApiClient;
import app.network.RegisterUserRequest;

/**
 * Registration screen. Every exit path sets RESULT_OK with extra "iad" holding
 * registerAttempted.
 */
public class SyncRegisterUserActivity extends BaseActivity implements ApiClient.ApiListener
{
    /**
     * Bundle key under which registerAttempted is kept in the saved instance state.
     */
    private static final String STATE_REGISTER_ATTEMPTED_KEY = "0";
    AppCompatEditText emailEdit;
    RegisterUserRequest request;
    /**
     * True once the register button has been pressed, including presses that failed validation.
     */
    boolean registerAttempted;
    AppCompatEditText passwordEdit;
    RelativeLayout waitingContainer;

    /**
     * Passes results straight to super; this screen handles none itself.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void onBackButtonClick(View view)
    {
        Intent resultData = new Intent();
        resultData.putExtra("iad", this.registerAttempted);
        setResult(RESULT_OK, resultData);
        closeScreen();
    }

    @Override
    public void onBackPressed()
    {
        Intent resultData = new Intent();
        resultData.putExtra("iad", this.registerAttempted);
        setResult(RESULT_OK, resultData);
        closeScreen();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sync_register_user);
        // A fresh start gives false. Recreation restores the saved flag.
        boolean attempted = false;
        if (savedInstanceState != null)
        {
            attempted = savedInstanceState.getBoolean(STATE_REGISTER_ATTEMPTED_KEY, false);
        }
        this.registerAttempted = attempted;
        waitingContainer = findViewById(R.id.aru_waiting_container);
        emailEdit = findViewById(R.id.asru_email_edit_text);
        passwordEdit = findViewById(R.id.asru_password_edit_text);
        passwordEdit.setTransformationMethod(new MaskedPasswordTransformationMethod());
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

    public void onRegisterUserButtonClick(View view)
    {
        // Set before validation, so a rejected press still counts as an attempt.
        this.registerAttempted = true;
        String email = emailEdit.getText().toString();
        String pass = passwordEdit.getText().toString();
        Resources resources;
        int resId;
        // The first failing check picks the message: empty email, an email rejected by
        // InputValidator.isValidEmail, then an empty password. For example, an empty email field
        // shows the empty-email message even when the password is also empty.
        if (email == null || email.isEmpty()) {
            resources = getResources();
            resId = R.string.error_type_email_empty;
        }
        else if (!InputValidator.isValidEmail(email)) {
            resources = getResources();
            resId = R.string.error_type_email_invalid;
        }
        else if (pass == null || pass.isEmpty()) {
            resources = getResources();
            resId = R.string.error_type_password_empty;
        }
        else {
            if (emailEdit.isFocused() || passwordEdit.isFocused()) {
                ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                if (emailEdit.isFocused()) {
                    emailEdit.clearFocus();
                }
                if (passwordEdit.isFocused()) {
                    passwordEdit.clearFocus();
                }
            }
            // Sends the language code of the configuration locale, for example "en" for an English
            // locale, together with the credentials.
            syncManager.registerUser(email, pass, getResources().getConfiguration().locale.getLanguage(), this);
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
        updatePassword();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Keeps the flag so a recreated screen returns the same value to its caller.
        outState.putBoolean(STATE_REGISTER_ATTEMPTED_KEY, this.registerAttempted);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Reattaches to a registration request (code 2) that is still running. onRequestStart
        // asserts the same code.
        setRequest((RegisterUserRequest) syncManager.getRequestByType(2));
        updateWaitingVisibility();
        updateEmail();
        updatePassword();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        setRequest(null);
    }

    RegisterUserRequest getRequest()
    {
        return this.request;
    }

    /**
     * Swaps listeners only on a real change of reference. onStart and onRequestStart may pass the
     * same request, and this check stops the activity from being added to it twice.
     */
    void setRequest(RegisterUserRequest request)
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
     * With finishActivity true, the dialog cannot be cancelled, and OK sets RESULT_OK with
     * registerAttempted before calling closeScreen.
     */
    void showDialog(String message, final boolean finishActivity)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.mipmap.ic_launcher);
        builder.setTitle(R.string.app_name);
        builder.setMessage(message);
        builder.setCancelable(!finishActivity);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                if (finishActivity) {
                    Intent resultData = new Intent();
                    resultData.putExtra("iad", registerAttempted);
                    setResult(RESULT_OK, resultData);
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

    void updatePassword()
    {
        if (getRequest() != null)
        {
            passwordEdit.setText(getRequest().getUserPassword());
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
            // There is no getState() check here. Any outcome other than getStatus() 4, or 3
            // with status 103, shows the system error message.
            int errorMessage = R.string.error_type_system_error_happened;
            // For example, status 4 gives the registered message and closes the screen on OK.
            // Status 3 with error code 104 keeps the system error message.
            if (getRequest().getStatus() == 4)
            {
                finishActivity = true;
                errorMessage = R.string.error_type_user_has_been_registered;
            }
            else if (getRequest().getStatus() == 3)
            {
                if (getRequest().getErrorCode() == 103)
                {
                    errorMessage = R.string.error_type_user_already_exists;
                }
            }
            // Clears the request before the redraw, so the overlay hides and updateEmail leaves
            // the field as it is.
            setRequest(null);
            showDialog(getResources().getString(errorMessage), finishActivity);
            updateWaitingVisibility();
            updateEmail();
        }
    }

    @Override
    public void onRequestStart(ApiClient apiClient)
    {
        // Rejects anything but a non-null client with request code 2, then adopts it and redraws
        // the overlay and both fields.
        Preconditions.checkArgument(apiClient != null && apiClient.getRequestCode() == 2);
        setRequest((RegisterUserRequest) apiClient);
        updateWaitingVisibility();
        updateEmail();
        updatePassword();
    }
}

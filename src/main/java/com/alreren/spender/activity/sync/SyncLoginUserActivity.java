/*
 * Runs the sync login screen. Email and masked password are checked locally, then
 * syncManager.login starts the request, whose progress comes back through onRequestStart and
 * onRequestFinish. The held request, kept by setRequest with this activity as its listener, drives
 * the waiting overlay and refills both fields. onStart attaches to a running login request, while
 * onStop and onDestroy detach. loginAttempted is saved across recreation and reported to the
 * caller on exit. An activated login finishes the screen with no dialog.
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
import app.log.FileLogger;
import app.network.ApiClient;
import app.network.LoginRequest;

import org.json.JSONObject;

/**
 * Login screen for the sync account. Every exit path sets RESULT_OK with extra "iad"
 * holding loginAttempted.
 */
public class SyncLoginUserActivity extends BaseActivity implements ApiClient.ApiListener
{
    /**
     * Bundle key under which loginAttempted is kept in the saved instance state.
     */
    private static final String STATE_LOGIN_ATTEMPTED = "0";
    AppCompatEditText emailEdit;
    /**
     * True once the login button has been pressed on this screen, including presses that failed
     * validation.
     */
    boolean loginAttempted;
    AppCompatEditText passwordEdit;
    LoginRequest request;
    RelativeLayout waitingContainer;

    /**
     * Request code 1 is answered by finishing with RESULT_OK and the attempted flag. Other codes
     * are ignored, and super is not called.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 1)
        {
            Intent resultData = new Intent();
            resultData.putExtra("iad", this.loginAttempted);
            setResult(RESULT_OK, resultData);
            finish();
        }
    }

    public void onBackButtonClick(View view)
    {
        Intent resultData = new Intent();
        resultData.putExtra("iad", this.loginAttempted);
        setResult(RESULT_OK, resultData);
        closeScreen();
    }

    @Override
    public void onBackPressed()
    {
        Intent resultData = new Intent();
        resultData.putExtra("iad", this.loginAttempted);
        setResult(RESULT_OK, resultData);
        closeScreen();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sync_login_user);
        // Restores loginAttempted after recreation. A fresh start gives false.
        this.loginAttempted = savedInstanceState != null ? savedInstanceState.getBoolean(STATE_LOGIN_ATTEMPTED, false) : false;
        waitingContainer = findViewById(R.id.aslu_waiting_container);
        emailEdit = findViewById(R.id.aslu_email_edit_text);
        passwordEdit = findViewById(R.id.aslu_password_edit_text);
        passwordEdit.setTransformationMethod(new MaskedPasswordTransformationMethod());
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        setRequest(null);
    }

    /**
     * Opens the restore screen without finishing this one.
     */
    public void onForgotPasswordButtonClick(View view)
    {
        openActivity(new Intent(this, SyncRestorePasswordActivity.class));
    }

    public void onLoginButtonClick(View view)
    {
        // Set before validation, so even a press that only produces an empty-email error counts as
        // an attempt.
        this.loginAttempted = true;
        String email = emailEdit.getText().toString();
        String pass = passwordEdit.getText().toString();
        Resources resources;
        int resId;
        // Checks run in order: empty email, an email rejected by InputValidator.isValidEmail, then
        // an empty password. Only when all three pass does the request start. For example, an
        // accepted email with an empty password gives the empty-password message.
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
            // Starts the request. The fields are not cleared here; updateEmail and updatePassword
            // later fill them back from the request.
            syncManager.login(email, pass, this);
            return;
        }
        showDialog(resources.getString(resId), false);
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
        // Saving the flag lets a recreated screen still return the same value to its caller.
        outState.putBoolean(STATE_LOGIN_ATTEMPTED, this.loginAttempted);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Reattaches to a login request (code 5) that is still running. onRequestStart asserts
        // the same code.
        setRequest((LoginRequest) syncManager.getRequestByType(5));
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

    LoginRequest getRequest()
    {
        return this.request;
    }

    /**
     * Swaps listeners only when the reference changes. onStart and onRequestStart may both pass
     * the same request, and this check stops the activity from being added to it twice.
     */
    void setRequest(LoginRequest request)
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
     * With finishActivity true, OK sets RESULT_OK with the attempted flag before closeScreen,
     * matching the back paths. The dialog then cannot be cancelled, so OK is the only way out.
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
                if (finishActivity) {
                    Intent resultData = new Intent();
                    resultData.putExtra("iad", loginAttempted);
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
            boolean showDialog = true;
            int errorMessage = R.string.error_type_system_error_happened;
            // A getStatus() of 4 reads the "a" flag from the reply. A value of 3 maps
            // statuses 201 and 205 to messages. Anything else keeps the system error message.
            if (getRequest().getStatus() == 4)
            {
                try
                {
                    JSONObject response = getRequest().getResponseJson();
                    // A reply without an "a" key counts as not activated. It gets the
                    // logged-in-but-not-activated message and closes the screen on OK.
                    boolean activated = response.has("a") && response.getBoolean("a");
                    if (activated)
                    {
                        // An activated login shows no dialog. The screen finishes with a result
                        // only in lifecycle states 2, 3 or 4 (CREATED, STARTED, RESUMED); in any
                        // other state it stays open.
                        showDialog = false;
                        int stateOrdinal = getLifecycle().getCurrentState().ordinal();
                        if (stateOrdinal == 2 || stateOrdinal == 3 || stateOrdinal == 4) {
                            Intent resultData = new Intent();
                            resultData.putExtra("iad", loginAttempted);
                            setResult(RESULT_OK, resultData);
                            finish();
                        }
                    }
                    else
                    {
                        errorMessage = R.string.error_type_cloud_user_logged_in_but_not_activated;
                        finishActivity = true;
                    }
                }
                catch (Exception e)
                {
                    // Any exception while reading the reply is logged and leaves the defaults. The
                    // system error dialog then shows, and the screen stays open.
                    FileLogger.logException(e);
                }
            }
            else if (getRequest().getStatus() == 3)
            {
                int errorCode = getRequest().getErrorCode();
                // For example, error code 201 gives not-registered, 205 gives the wrong
                // email-or-password message, and any other code such as 203 keeps the system error
                // message.
                if (errorCode != 201)
                {
                    if (errorCode == 205)
                    {
                        errorMessage = R.string.error_type_cloud_user_email_or_password_incorrect;
                    }
                }
                else
                {
                    errorMessage = R.string.error_type_user_not_registered;
                }
            }
            // Clears the request before the redraw, so the overlay hides. With the request now
            // null, updateEmail leaves the email field as it is.
            setRequest(null);
            if (showDialog)
            {
                showDialog(getResources().getString(errorMessage), finishActivity);
            }
            updateWaitingVisibility();
            updateEmail();
        }
    }

    @Override
    public void onRequestStart(ApiClient apiClient)
    {
        // Rejects anything but a non-null client with request code 5, then adopts it as the held
        // request and redraws both fields.
        Preconditions.checkArgument(apiClient != null && apiClient.getRequestCode() == 5);
        setRequest((LoginRequest) apiClient);
        updateWaitingVisibility();
        updateEmail();
        updatePassword();
    }
}

/*
 * Runs the sync password-change screen. Three masked fields are checked locally, then handed to
 * syncManager.changePassword, which reports back through onRequestStart and onRequestFinish on
 * this activity. The request field is the state these methods share. setRequest keeps this
 * activity registered as listener on whichever request it holds, and updateWaitingVisibility and
 * updateFields redraw the overlay and the fields from it. onStart attaches to a running request,
 * while onStop and onDestroy detach. When a request finishes, onRequestFinish clears it, shows a
 * dialog picked from the request's state, status and error code, and may close the screen.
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
import app.network.ChangePasswordRequest;

public class SyncChangePasswordActivity extends BaseActivity implements ApiClient.ApiListener
{
    AppCompatEditText currentPasswordEdit;
    AppCompatEditText newPasswordEdit;
    /**
     * The request this screen listens to, or null when none is held. Change it only through
     * setRequest, so that adding and removing this activity as listener stay paired.
     */
    ChangePasswordRequest request;
    AppCompatEditText repeatPasswordEdit;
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

    /**
     * Uses closeScreen instead of the default back handling, the same as the on-screen back
     * button.
     */
    @Override
    public void onBackPressed()
    {
        closeScreen();
    }

    /**
     * Binds the views and gives each password field its own MaskedPasswordTransformationMethod.
     * The fields must be bound here because onStart and onResume call updateFields and
     * updateWaitingVisibility right after.
     */
    protected void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        setContentView(R.layout.activity_sync_change_password);
        waitingContainer = findViewById(R.id.ascp_waiting_container);
        currentPasswordEdit = findViewById(R.id.ascp_current_password_edit_text);
        currentPasswordEdit.setTransformationMethod(new MaskedPasswordTransformationMethod());
        newPasswordEdit = findViewById(R.id.ascp_new_password_edit_text);
        newPasswordEdit.setTransformationMethod(new MaskedPasswordTransformationMethod());
        repeatPasswordEdit = findViewById(R.id.ascp_repeat_password_edit_text);
        repeatPasswordEdit.setTransformationMethod(new MaskedPasswordTransformationMethod());
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Detaches as a last step. onStop has normally cleared the request already, and setRequest
        // does nothing when both old and new values are null.
        setRequest(null);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    protected void onPostCreate(Bundle bundle)
    {
        super.onPostCreate(bundle);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Redraws from the current request, which a callback may have set or cleared since
        // onStart.
        updateWaitingVisibility();
        updateFields();
    }

    /**
     * Checks run in order, and the first failure picks the message: empty current password,
     * current password rejected by syncManager.isCurrentPassword, empty new password, empty
     * repeat, then a mismatch. For example, a correct current password with new "x1" and repeat
     * "x2" passes every check up to InputValidator.areEqual and ends with the must-be-same
     * message.
     */
    public void onSaveButtonClick(View view)
    {
        String oldPassword = currentPasswordEdit.getText().toString();
        String newPassword = newPasswordEdit.getText().toString();
        String repeatedPassword = repeatPasswordEdit.getText().toString();
        Resources resources;
        int id;
        if (oldPassword == null || oldPassword.isEmpty())
        {
            resources = getResources();
            id = R.string.error_type_enter_current_password;
        }
        else if (!syncManager.isCurrentPassword(oldPassword))
        {
            resources = getResources();
            id = R.string.error_type_current_password_incorrect;
        }
        else if (newPassword == null || newPassword.isEmpty())
        {
            resources = getResources();
            id = R.string.error_type_enter_new_password;
        }
        else if (repeatedPassword == null || repeatedPassword.isEmpty())
        {
            resources = getResources();
            id = R.string.error_type_repeat_new_password;
        }
        else if (InputValidator.areEqual(newPassword, repeatedPassword))
        {
            // Hides the soft keyboard through the focused view's window token, then clears focus
            // from whichever of the three fields held it, before the request starts.
            if (currentPasswordEdit.isFocused() || newPasswordEdit.isFocused() || repeatPasswordEdit.isFocused())
            {
                ((InputMethodManager) getSystemService("input_method")).hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                if (currentPasswordEdit.isFocused())
                {
                    currentPasswordEdit.clearFocus();
                }
                if (newPasswordEdit.isFocused())
                {
                    newPasswordEdit.clearFocus();
                }
                if (repeatPasswordEdit.isFocused())
                {
                    repeatPasswordEdit.clearFocus();
                }
            }
            // No dialog here. The outcome comes back later through onRequestStart and
            // onRequestFinish, with this activity as listener.
            syncManager.changePassword(oldPassword, newPassword, this);
            return;
        }
        else
        {
            resources = getResources();
            id = R.string.error_type_new_password_repeat_should_be_same;
        }
        // Only validation failures reach this line. The dialog is cancelable and leaves the screen
        // open.
        showDialog(resources.getString(id), false);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Reattaches to a code-7 request that is still running, so a screen restarted mid-request
        // shows the overlay and fields again. onRequestStart asserts the same code.
        setRequest((ChangePasswordRequest) syncManager.getRequestByType(7));
        updateWaitingVisibility();
        updateFields();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // Removes this activity as listener while stopped. onStart fetches the request again if it
        // is still running.
        setRequest(null);
    }

    ChangePasswordRequest getRequest()
    {
        return request;
    }

    /**
     * Swaps listeners only when the reference changes. onStart and onRequestStart may both pass
     * the same request, and this check stops the activity from being added to it twice.
     */
    void setRequest(ChangePasswordRequest request)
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
     * With finishActivity true, the dialog cannot be cancelled, so only OK dismisses it, and OK
     * calls closeScreen. With false, OK just dismisses the dialog.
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
            public void onClick(DialogInterface dialogInterface, int which)
            {
                if (finishActivity)
                {
                    closeScreen();
                }
            }
        });
        builder.create().show();
    }

    /**
     * Refills all three fields from the request, writing the new password into the repeat field
     * too. With no request, the fields keep what the user typed.
     */
    void updateFields()
    {
        ChangePasswordRequest request = getRequest();
        if (request != null)
        {
            currentPasswordEdit.setText(request.getUserPassword());
            newPasswordEdit.setText(request.getNewPassword());
            repeatPasswordEdit.setText(request.getNewPassword());
        }
    }

    void updateWaitingVisibility()
    {
        // INVISIBLE, so the overlay keeps its layout space when hidden.
        int visibility;
        if (getRequest() != null)
        {
            visibility = View.VISIBLE;
        }
        else
        {
            visibility = View.INVISIBLE;
        }
        waitingContainer.setVisibility(visibility);
    }

    @Override
    public void onRequestFinish(ApiClient apiClient)
    {
        // Callbacks from any client other than the held request are ignored.
        if (apiClient == getRequest())
        {
            boolean finishActivity = false;
            // The message starts as network error. A getState() of 3 turns it into system error,
            // unless getStatus() gives 4 (success, screen closes) or gives 3 with error code
            // 202, 205 or 206. Any other error code keeps the system error message.
            int messageId = R.string.error_type_network_error_happened;
            if (getRequest().getState() == 3)
            {
                messageId = R.string.error_type_system_error_happened;
                if (getRequest().getStatus() == 4)
                {
                    messageId = R.string.error_type_password_was_changed;
                    finishActivity = true;
                }
                else if (getRequest().getStatus() == 3)
                {
                    // For example, state 3, status 3 and error code 205 give the
                    // incorrect-password message, while error code 201 leaves the system error
                    // message.
                    int errorCode = getRequest().getErrorCode();
                    if (errorCode != 202) {
                        if (errorCode != 205) {
                            if (errorCode == 206) {
                                messageId = R.string.error_type_password_not_changed;
                            }
                        } else {
                            messageId = R.string.error_type_password_incorrect;
                        }
                    } else {
                        messageId = R.string.error_type_user_not_activated;
                    }
                }
            }
            // Clears the request before the dialog and the redraw, so updateWaitingVisibility
            // hides the overlay and updateFields leaves the typed text in place.
            setRequest(null);
            showDialog(getResources().getString(messageId), finishActivity);
            updateWaitingVisibility();
            updateFields();
        }
    }

    @Override
    public void onRequestStart(ApiClient apiClient)
    {
        // Fails through Preconditions.checkArgument unless a non-null client with request code 7
        // arrives. It then adopts that client as the held request and redraws.
        boolean valid = false;
        if (apiClient != null && apiClient.getRequestCode() == 7)
        {
            valid = true;
        }
        Preconditions.checkArgument(valid);
        setRequest((ChangePasswordRequest) apiClient);
        updateWaitingVisibility();
        updateFields();
    }
}

/*
 * Collects an email and a feedback message and submits them through the host's SyncManager. A
 * waiting overlay is shown while a feedback request is in flight, and a hidden button exports the
 * database. onResume picks up any feedback request still pending with the manager, registers this
 * fragment as its listener and refills the fields from it; onPause unregisters. setCurrentRequest
 * is where the tracked request changes and its listener registration moves, and updateWaitingState
 * shows the overlay exactly while a request is tracked. onRequestStart and onRequestFinish drive
 * that state, and the finish path shows a dialog that closes the fragment only on success. A long
 * press on secretView reveals the export button, which asks for storage permission before
 * exporting.
 */
package com.alreren.spender.activity.statistic.settings;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;

import com.alreren.spender.R;
import com.alreren.spender.activity.statistic.SlideTransitionFragment;
import com.alreren.spender.utils.ActivityUtils;

import app.common.core.activity.HostActivity;
import app.database.DatabaseExporter;
import app.network.ApiClient;
import app.network.FeedbackRequest;
import app.network.SyncManager;
import app.util.Preconditions;

public class FeedbackFragment extends SlideTransitionFragment implements View.OnClickListener, ApiClient.ApiListener {

    //fields

    protected ImageView closeImageView;
    protected AppCompatEditText emailEditText;
    protected AppCompatEditText feedbackEditText;
    protected RelativeLayout waitingContainer;
    protected AppCompatButton sendButton;
    protected View secretView;
    protected AppCompatTextView exportButton;

    protected HostActivity hostActivity;
    protected SyncManager syncManager;
    /**
     * The feedback request whose progress is shown; while it is non-null the overlay is visible.
     * Change it through setCurrentRequest so the listener registration moves with it.
     */
    private FeedbackRequest currentRequest;

    //private

    private boolean checkStoragePermission() {
        // Returns true when permission is already granted. Otherwise it requests it with code 10
        // and returns false, and the export then continues in onRequestPermissionsResult.
        boolean granted;
        //check storage permission
        if (!(androidx.core.content.ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED)) {

            //if permission is not granted request it
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 10);
            granted = false;
        } else {
            granted = true;
        }
        return granted;
    }

    public static FeedbackFragment newInstance() {
        return new FeedbackFragment();
    }

    /**
     * Requires the activity to be a HostActivity. Only a successful save gives visible output: the
     * saved path in a long toast.
     */
    private void startExport() {
        HostActivity activity = (HostActivity) getActivity();
        activity.getDatabase().exportDatabase(new DatabaseExporter.ExportListener() {
            @Override
            public void onStarted() {

            }

            @Override
            public void onSaved(String path) {
                Toast.makeText(getActivity(), path, Toast.LENGTH_LONG).show();

            }

            @Override
            public void onFailed() {
            }
        });
    }

    @Override
    public void onDetach() {
        super.onDetach();
        ActivityUtils.hideKeyboard(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        // 12 is the feedback request type
        setCurrentRequest((FeedbackRequest)syncManager.getRequestByType(12));
        // The request is set first because updateWaitingState and fillFieldsFromRequest both read
        // it.
        updateWaitingState();
        fillFieldsFromRequest();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (currentRequest != null) {
            // Stops callbacks while paused; the request itself stays in currentRequest.
            currentRequest.removeListener(this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View root = inflater.inflate(R.layout.fragment_statistic_settings_feedback, container, false);

        closeImageView = root.findViewById(R.id.fssf_close_image_view);
        emailEditText = root.findViewById(R.id.fssf_email_edit_text);
        feedbackEditText = root.findViewById(R.id.fssf_feedback_edit_text);
        waitingContainer = root.findViewById(R.id.fssf_waiting_container);
        sendButton = root.findViewById(R.id.fssf_send_button);
        secretView = root.findViewById(R.id.fssf_secret_view);
        exportButton = root.findViewById(R.id.fssf_export_button);
        // ORs the underline flag into the existing paint flags, so the other flags are kept.
        exportButton.setPaintFlags(exportButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        // Stays hidden until the long press on secretView.
        exportButton.setVisibility(View.GONE);

        return root;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // Matches the request code used in checkStoragePermission.
            case 10: {
                //check permissions state
                boolean granted = false;
                // One granted result is enough. An empty result array, as when the request is
                // cancelled, leaves granted false and nothing is exported.
                for (int result : grantResults) {
                    if (result == PackageManager.PERMISSION_GRANTED) {
                        granted = true;
                        break;
                    }
                }
                if (granted) {
                    //perform actions that needs external storage permission
                    startExport();
                }

            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        closeImageView.setOnClickListener(this);
        sendButton.setOnClickListener(this);
        exportButton.setOnClickListener(this);
        secretView.setLongClickable(true);
        secretView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Vibrates for 50 ms as feedback. Returning false reports the long click as not
                // consumed.
                Vibrator vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(50);
                exportButton.setVisibility(View.VISIBLE);
                return false;
            }
        });
    }

    @Override
    public void onRequestFinish(ApiClient request) {
        // Callbacks for any request other than the tracked one are ignored.
        Preconditions.checkNotNull(request);
        if (request == currentRequest) {
            String message = getString(R.string.error_type_error_happened);
            boolean removeFragment = false;
            // 4 means the feedback was delivered
            if (currentRequest.getStatus() == 4) {
                message = getString(R.string.error_type_feedback_was_sent);
                removeFragment = true;
            }

            // Cleared before updateWaitingState so the overlay hides. It happens on both success
            // and failure, which lets a new send start.
            setCurrentRequest(null);
            showResultDialog(message, removeFragment);
            updateWaitingState();
        }
    }

    /**
     * Does nothing when given the request already tracked. Otherwise it unregisters from the old
     * request and registers on the new one unless already listening, so no duplicate registration
     * occurs. null just clears.
     */
    void setCurrentRequest(FeedbackRequest request) {
        FeedbackRequest current = currentRequest;
        if (current != request) {
            if (current != null) {
                current.removeListener(this);
            }
            currentRequest = request;
            if (currentRequest != null && !currentRequest.hasListener(this)) {
                currentRequest.addListener(this);
            }
        }
    }

    void showResultDialog(String message, final boolean finishOnClose) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.app_name);
        builder.setIcon(R.mipmap.ic_launcher);
        builder.setMessage(message);
        // The success dialog cannot be cancelled, so OK, which removes the fragment, is its only
        // exit. The error dialog can be dismissed and leaves the form open.
        builder.setCancelable(!finishOnClose);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (finishOnClose) {
                    removeSelf();
                }
            }
        });
        builder.create().show();
    }

    @Override
    public void onRequestStart(ApiClient request) {
        // Fails unless the request is non-null with request code 12.
        Preconditions.checkState(request != null && request.getRequestCode() == 12);
        setCurrentRequest((FeedbackRequest)request);
        updateWaitingState();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hostActivity = (HostActivity) getActivity();
        // syncManager is read by onResume and sendFeedback, so it has to be set here first.
        syncManager = hostActivity.getSyncManager();
    }

    public void sendFeedback() {
        //hide keyboard
        for (EditText edit : new EditText[]{emailEditText, feedbackEditText}) {
            if (edit.isFocused()) {
                edit.clearFocus();
                InputMethodManager imm = (InputMethodManager)
                        getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
                break;
            }

        }
        //do feedback request

        String userEmail = emailEditText.getText().toString();
        String subject = getString(R.string.feedback_subject);
        String body = feedbackEditText.getText().toString();

        // Sends only when the manager has no pending feedback request, so repeated taps do not
        // start a second one. This fragment is passed as the listener for the new request.
        if (syncManager.getRequestByType(12) == null) {
            syncManager.sendFeedback(userEmail, subject, body, this);
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.fssf_close_image_view:
                removeSelf();
                break;
            case R.id.fssf_export_button:
                // Exports now if permission is already held; otherwise after the permission
                // result.
                if (checkStoragePermission()) {
                    startExport();
                }
                break;
            case R.id.fssf_send_button:
                sendFeedback();
                break;

        }
    }

    /**
     * Restores the fields from a pending request; when none is tracked, the fields keep their
     * text.
     */
    void fillFieldsFromRequest() {
        if(currentRequest!=null){
            emailEditText.setText(currentRequest.getEmail());
            feedbackEditText.setText(currentRequest.getMessage());
        }
    }

    void updateWaitingState() {
        // INVISIBLE rather than GONE keeps the overlay's layout space while it is hidden.
        waitingContainer.setVisibility(currentRequest != null ? View.VISIBLE : View.INVISIBLE);
    }
}

/*
 * A title-less dialog fragment that inflates the fingerprint layout and whose only behaviour is
 * closing itself when its OK button is tapped.
 */
package app.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.DialogFragment;

public class FingerprintDialogFragment extends DialogFragment {

    private AppCompatButton okButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(com.alreren.spender.R.layout.dialog_fingerprint, container, false);
        // getDialog() returns null when a DialogFragment is embedded rather than shown as a
        // dialog, so this line assumes the fragment is always shown through the dialog path.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        okButton = view.findViewById(com.alreren.spender.R.id.df_ok_button);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // dismiss() closes the dialog and removes the fragment.
                dismiss();
            }
        });
        return view;
    }
}

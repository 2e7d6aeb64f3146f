/*
 * Dialog for typing a comment and choosing the entry's date among today, yesterday or a date from
 * a picker. It works on its own copy of the DateSelection, redraws the three date buttons after
 * each change and passes the new type and date to the listener right away. The comment text is
 * reported when the keyboard's done action is pressed or the dialog is cancelled. Button
 * backgrounds use income drawables when type is 1 and expense drawables otherwise. onCreate must
 * run before any refresh, since refreshButtons uses the views and the button array it sets up.
 */
package com.alreren.spender.activity.main;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import app.dialog.DatePickerHelper;
import app.database.DatabaseHelper;

import com.alreren.spender.R;
import com.alreren.spender.utils.DateUtils;
import com.alreren.spender.utils.FontManager;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class CommentDialog extends Dialog implements DialogInterface.OnCancelListener {

    // Interfaces
    public interface CommentDialogListener {

        public void onCommentChanged(String value);

        public void onDateSelected(int type, Date date);
    }

    // Objects
    Context context;
    int type;                       // Income/expense
    Button todayButton;
    Button yesterdayButton;
    Button dateButton;
    EditText textInput;
    String comment;                 // Current value of comment
    DateSelection selection;
    CommentDialogListener listener;
    /**
     * Ordered so each button's index equals the DateSelection type it selects: 0 today, 1
     * yesterday, 2 custom.
     */
    Button[] dateButtons;

    // Constructor
    public CommentDialog(Context context, int type, CommentDialogListener listener, String value, DateSelection selection) {
        super(context);
        this.context = context;
        this.type = type;
        this.listener = listener;
        this.comment = value;
        // Copied, so changes made here reach the caller only through the listener; a null
        // selection starts as today with no date.
        this.selection = new DateSelection(selection);
        // Cancelling still reports the typed comment through onCancel.
        setOnCancelListener(this);
    }

    // Methods

    // Opens default date picker
    void openDatePicker() {
        // Initial date value
        Date date = selection.getType() == 2 && selection.getDate() != null
                ? selection.getDate()
                : new Date();

        // Get calendar and set a correct time zone
        Calendar cal = new GregorianCalendar(TimeZone.getDefault());
        // The picker starts from the custom date when one is selected, otherwise from now, viewed
        // in the zone from DatabaseHelper.getUtcZone.
        cal.setTimeZone(DatabaseHelper.getUtcZone());
        cal.setTime(date);

        // Show date picker
        DatePickerHelper.show(getContext(), cal, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
                onDatePicked(year, month, dayOfMonth);
            }
        });
    }

    void onDatePicked(int year, int month, int dayOfMonth) {
        // Create the selected date
        Calendar now = new GregorianCalendar();    // Used to get current time
        // The picked day is combined with the current local hour, minute and second and built in
        // the zone from DatabaseHelper.getUtcZone; month is zero-based, as the picker reports it.
        Calendar cal = new GregorianCalendar(DatabaseHelper.getUtcZone());  // Used to create date

        // Set date
        cal.set(year, month, dayOfMonth, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), now.get(Calendar.SECOND));

        // Select custom date
        selection.setDate(cal.getTime());
        // setDate switched the type to custom, so the date button is the one highlighted.
        refreshButtons();

        // Notify listener that date was selected
        if (listener != null) {
            listener.onDateSelected(selection.getType(), selection.getDate());
        }
    }

    void selectToday() {
        // Re-selecting the current choice neither redraws nor notifies. setType keeps the stored
        // custom date, so the date button still shows it.
        if (selection.getType() != 0) {
            // Select today
            selection.setType(0);
            refreshButtons();

            // Notify listener that today was selected
            if (listener != null) {
                listener.onDateSelected(selection.getType(), selection.getDate());
            }
        }
    }

    void selectYesterday() {
        if (selection.getType() != 1) {
            // Select yesterday
            selection.setType(1);
            refreshButtons();

            // Notify listener that yesterday was selected
            if (listener != null) {
                listener.onDateSelected(selection.getType(), selection.getDate());
            }
        }
    }

    // Updates button states
    void refreshButtons() {
        int selectedType = selection.getType();
        // Example: selection type 2 in an income dialog gives the date button
        // custom_date_button_income and the other two the plain date_button_background.
        for (int idx = 0; idx < dateButtons.length; idx++) {
            Button button = dateButtons[idx];

            // Check if button is selected and get corresponding background
            int resId = R.drawable.date_button_background;
            if (idx == selectedType) {
                // Selected
                resId = selection.getType() == 2
                        ? type == 1 ? R.drawable.custom_date_button_income : R.drawable.custom_date_button_expense
                        : type == 1 ? R.drawable.date_button_income_background : R.drawable.date_button_expense_background;
            }

            // Apply background
            button.setBackgroundResource(resId);
        }

        // Custom date button text
        if (selection.getDate() != null) {
            dateButton.setText(DateUtils.formatDateShort(selection.getDate().getTime()));
        } else {
            dateButton.setText(R.string.date_date);
        }

        // Dispatch a touch event to activate the keyboard and show current input
        textInput.postDelayed(new Runnable() {
            @Override
            public void run() {
                // A synthetic press and release at the input's top-left corner, posted 100 ms
                // later, returns focus to the input after every refresh, including the first one
                // in onCreate.
                textInput.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0f, 0f, 0));
                textInput.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0f, 0f, 0));
            }
        }, 100);
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        if (listener != null) {
            // Reports the text as it is now, whether or not it changed.
            listener.onCommentChanged(textInput.getText().toString());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set transparent background for dialog layout
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A transparent window background lets the layout's own background show instead of the
        // default dialog frame.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Set layout
        setContentView(R.layout.comment_dialog_input);

        // Get edit text view objects
        textInput = findViewById(R.id.cdi_text_view);
        textInput.setText(comment);
        textInput.setFocusableInTouchMode(true);
        textInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
        textInput.setRawInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        textInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int action, KeyEvent keyEvent) {
                // Input complete
                if (action == EditorInfo.IME_ACTION_DONE) {
                    // Call listener's complete
                    if (listener != null) {
                        listener.onCommentChanged(textView.getText().toString());
                    }

                    // Close dialog and hide keyboard
                    dismiss();
                    hide();
                }
                // Returning true consumes every editor action, including ones other than done.
                return true;
            }
        });

        // Today button
        todayButton = findViewById(R.id.cdi_today_button);
        todayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectToday();
            }
        });
        FontManager.applyNormalFont(context, todayButton);

        // Yesterday button
        yesterdayButton = findViewById(R.id.cdi_yesterday_button);
        yesterdayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectYesterday();
            }
        });
        FontManager.applyNormalFont(context, yesterdayButton);

        // Date button
        dateButton = findViewById(R.id.cdi_date_button);
        dateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openDatePicker();
            }
        });
        FontManager.applyNormalFont(context, dateButton);
        dateButtons = new Button[] {todayButton, yesterdayButton, dateButton};

        // Update buttons
        refreshButtons();
    }
}

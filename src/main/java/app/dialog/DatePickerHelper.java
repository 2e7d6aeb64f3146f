/*
 * Opens a cancellable date picker preset to the day held by the given Calendar and returns the
 * shown dialog; the chosen date reaches the caller only through the listener.
 */
package app.dialog;

import android.app.DatePickerDialog;
import android.content.Context;

import com.alreren.spender.utils.DateUtils;

import java.util.Calendar;

public class DatePickerHelper {

    public static DatePickerDialog show(Context ctx, Calendar c, DatePickerDialog.OnDateSetListener l) {
        int yy = c.get(Calendar.YEAR);
        // Calendar months are zero-based, which is what DatePickerDialog expects, so the value is
        // passed through unchanged.
        int mm = c.get(Calendar.MONTH);
        int dd = c.get(Calendar.DAY_OF_MONTH);
        DatePickerDialog dialog = new DatePickerDialog(ctx, l, yy, mm, dd);

        DateUtils.endOfDay(DateUtils.getCurrentTimeMillis());
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        return dialog;
    }
}

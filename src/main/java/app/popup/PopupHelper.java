/*
 * Builds and shows focusable, wrap-height popup windows around a caller's content view, in two
 * placements: centred near the top of the anchor's window, or as a drop-down under the anchor.
 * Both take the width from the display width minus a margin and use the dialog animation. Both set
 * elevation only on Lollipop and later. Each returns the shown window so callers can dismiss it.
 */
package app.popup;

import android.app.Activity;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import androidx.core.content.ContextCompat;

import com.alreren.spender.R;
import com.alreren.spender.utils.DimenUtils;

public class PopupHelper {

    public static PopupWindow showAtTop(Activity activity, View anchor, View popupView) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // A 60 dp margin split across both sides of the centred window. For example, if dpToPx(60)
        // returns 180 on a 1080-pixel display, the width is 900.
        int width = size.x - DimenUtils.dpToPx(60);
        final PopupWindow popupWindow = new PopupWindow(activity);
        popupWindow.setContentView(popupView);
        popupWindow.setWidth(width);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Focusable lets the window take key input, so the back key reaches the popup.
        popupWindow.setFocusable(true);
        popupWindow.setAnimationStyle(android.R.style.Animation_Dialog);
        popupWindow.setBackgroundDrawable(ContextCompat.getDrawable(activity, R.drawable.background_white_rounded));
        // setElevation only exists from Lollipop on, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            popupWindow.setElevation(20);
        }
        // The anchor supplies the window to attach to and sets the vertical offset. For example, a
        // 48-pixel anchor places the popup 96 pixels below the top, centred horizontally.
        popupWindow.showAtLocation(anchor, Gravity.CENTER_HORIZONTAL | Gravity.TOP, 0, anchor.getHeight() * 2);
        return popupWindow;
    }

    public static PopupWindow showDropDown(Activity activity, View anchor, View popupView) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // The drop-down uses a narrower 32 dp margin and a plain white background instead of the
        // rounded one.
        int width = size.x - DimenUtils.dpToPx(32);
        final PopupWindow popupWindow = new PopupWindow(activity);
        popupWindow.setContentView(popupView);
        popupWindow.setWidth(width);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setFocusable(true);
        popupWindow.setAnimationStyle(android.R.style.Animation_Dialog);
        popupWindow.setBackgroundDrawable(ContextCompat.getDrawable(activity, R.color.common_white));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            popupWindow.setElevation(20);
        }
        // With no offsets, the popup's top-left corner sits at the anchor's bottom-left corner.
        popupWindow.showAsDropDown(anchor);
        return popupWindow;
    }
}

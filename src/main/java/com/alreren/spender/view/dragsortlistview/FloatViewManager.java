/*
 * Supplies the image that DragSortListView floats while a row is dragged. onCreateFloatView
 * snapshots the on-screen row into a bitmap and shows it in one reused ImageView sized like the
 * row. onDestroyFloatView releases that bitmap.
 */
package com.alreren.spender.view.dragsortlistview;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.mobeta.android.dslv.DragSortListView;

public abstract class FloatViewManager implements DragSortListView.FloatViewManager {
    private Bitmap floatBitmap;
    private ImageView floatImageView;
    private int floatBackgroundColor = Color.BLACK;
    private ListView listView;

    public FloatViewManager(ListView listView) {
        this.listView = listView;
    }

    @Override
    public View onCreateFloatView(int position) {
        ListView listView = this.listView;
        // Adapter position becomes a child index by adding the header count and subtracting the
        // first visible position, so position 2 with one header and first visible 1 is child 2. A
        // row scrolled off screen gives null.
        View v = listView.getChildAt((position + listView.getHeaderViewsCount()) - this.listView.getFirstVisiblePosition());
        if (v == null) {
            return null;
        }
        // Pressed state is cleared so the snapshot lacks the pressed highlight, and the bitmap is
        // created before the drawing cache is turned off again.
        v.setPressed(false);
        v.setDrawingCacheEnabled(true);
        floatBitmap = Bitmap.createBitmap(v.getDrawingCache());
        v.setDrawingCacheEnabled(false);
        if (floatImageView == null) {
            floatImageView = new ImageView(this.listView.getContext());
        }
        // Black unless setFloatBackgroundColor was called before this create.
        floatImageView.setBackgroundColor(floatBackgroundColor);
        floatImageView.setPadding(0, 0, 0, 0);
        floatImageView.setImageBitmap(floatBitmap);
        floatImageView.setLayoutParams(new ViewGroup.LayoutParams(v.getWidth(), v.getHeight()));
        return floatImageView;
    }

    @Override
    public void onDestroyFloatView(View floatView) {
        ((ImageView) floatView).setImageDrawable(null);
        // Expects the bitmap from the preceding onCreateFloatView. The image is detached first so
        // the view never draws a recycled bitmap.
        floatBitmap.recycle();
        floatBitmap = null;
    }

    public void setFloatBackgroundColor(int backgroundColor) {
        this.floatBackgroundColor = backgroundColor;
    }
}

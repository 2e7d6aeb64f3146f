/*
 * Custom row view for one category: bind stores the category, its position and checked state, and
 * updateAppearance rebuilds the icon and title from them. Icon and text take the checked look
 * while pressed and keep it when checked, using income colors for item type 1 and expense colors
 * otherwise. setChecked re-renders only on a real change, and animatePulse scales the icon once it
 * has been set.
 */
package com.alreren.spender.activity.main;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.model.TrackedEntry;

import com.alreren.spender.R;
import com.alreren.spender.utils.IconResolver;

public class CategoryPageItemLayout extends LinearLayout {

    // Objects
    TrackedEntry category;
    boolean checked;
    int position;
    /**
     * Set by updateAppearance; null until a category has been bound.
     */
    ImageView imageView;

    // Constructors
    public CategoryPageItemLayout(Context context) {
        this(context, null);
    }

    public CategoryPageItemLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // Methods

    public void animatePulse() {
        if (imageView == null) {
            return;
        }

        // After a 100 ms start delay the icon grows to 1.2 scale in 250 ms, then shrinks back in
        // 200 ms, 550 ms in all.
        AnimatorSet grow = new AnimatorSet();
        grow.playTogether(
                ObjectAnimator.ofFloat(imageView, "scaleX", 1, 1.2f),
                ObjectAnimator.ofFloat(imageView, "scaleY", 1, 1.2f)
        );
        grow.setDuration(250);

        AnimatorSet shrink = new AnimatorSet();
        shrink.playTogether(
                ObjectAnimator.ofFloat(imageView, "scaleX", 1.2f, 1),
                ObjectAnimator.ofFloat(imageView, "scaleY", 1.2f, 1)
        );
        shrink.setDuration(200);

        AnimatorSet set = new AnimatorSet();
        set.setStartDelay(100);
        set.play(grow).before(shrink);
        set.start();
    }

    public void bind(TrackedEntry category, int position, boolean checked) {
        this.category = category;
        this.position = position;
        this.checked = checked;
        updateAppearance();
    }

    void updateAppearance() {
        if (category == null) {
            // Nothing to draw before bind has supplied a category.
            return;
        }

        // Get icon drawable
        int checkedResId = IconResolver.getCheckedIconResourceId(getContext(), category.getImage(), category.getItemType(), true);
        int resId = checked
                ? checkedResId
                : IconResolver.getIconResourceId(getContext(), category.getImage(), category.getItemType());
        Drawable checkedDrawable = ContextCompat.getDrawable(getContext(), checkedResId);
        // When checked, both states share one drawable object instead of loading it twice.
        Drawable drawable = resId == checkedResId
                ? checkedDrawable
                : ContextCompat.getDrawable(getContext(), resId);
        StateListDrawable states = new StateListDrawable();
        // States are matched in the order added, so the pressed state must come before the empty
        // catch-all state.
        states.addState(new int[]{android.R.attr.state_pressed}, checkedDrawable);
        states.addState(new int[]{}, drawable);

        // Looked up here rather than in a constructor, because the children only exist once the
        // layout has been inflated; animatePulse relies on this field.
        imageView = findViewById(R.id.cpi_image_view);
        imageView.setImageDrawable(states);

        // Get text colors
        int checkedColor = ContextCompat.getColor(getContext(), category.getItemType() == 1 ? R.color.income_color : R.color.expense_color);
        // Unchecked items use dark gray except while pressed, when they show the checked color.
        int color = checked ? checkedColor : ContextCompat.getColor(getContext(), R.color.common_dark_gray);
        ColorStateList colorStates = new ColorStateList(
                new int[][] {
                        new int[] {android.R.attr.state_pressed},
                        new int[] {}
                },
                new int[] {
                        checkedColor,
                        color
                }
        );

        // Title text view
        TextView textView = findViewById(R.id.cpi_text_view);
        textView.setText(category.getName());
        textView.setTextColor(colorStates);
    }

    public TrackedEntry getCategory() {
        return category;
    }

    public boolean getChecked() {
        return checked;
    }

    public int getPosition() {
        return position;
    }

    public void setChecked(boolean value) {
        if (checked != value) {
            checked = value;
            updateAppearance();
        }
    }
}

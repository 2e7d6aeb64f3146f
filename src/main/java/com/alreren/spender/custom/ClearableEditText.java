/*
 * Adds a clear icon as the right compound drawable of an EditText whenever it holds text; a touch
 * released over that icon empties the field. Each constructor loads the icon and then calls
 * initClearIcon, which sets its bounds, draws the initial state and installs a touch listener and
 * a text watcher that keeps the icon matched to the text.
 */
package com.alreren.spender.custom;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import androidx.core.content.ContextCompat;

import com.alreren.spender.R;

public class ClearableEditText extends EditText {

    /**
     * Bounds are set once in initClearIcon, because setCompoundDrawables draws drawables with the
     * bounds they already have.
     */
    final Drawable clearIcon;

    public ClearableEditText(Context context) {
        super(context);
        clearIcon = ContextCompat.getDrawable(getContext(), R.drawable.clear);
        initClearIcon();
    }

    public ClearableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        clearIcon = ContextCompat.getDrawable(getContext(), R.drawable.clear);
        initClearIcon();
    }

    public ClearableEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        clearIcon = ContextCompat.getDrawable(getContext(), R.drawable.clear);
        initClearIcon();
    }

    void showClearIcon(){
        // The left, top and bottom drawables are kept and only the right one is replaced.
        setCompoundDrawables(getCompoundDrawables()[0], getCompoundDrawables()[1], clearIcon, getCompoundDrawables()[3]);
    }

    void initClearIcon(){
        clearIcon.setBounds(0, 0, clearIcon.getIntrinsicWidth(), clearIcon.getIntrinsicHeight());

        updateClearIcon();

        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // With the icon hidden, touches are left entirely to the EditText.
                if (getCompoundDrawables()[2] == null)
                    return false;
                if (motionEvent.getAction() != MotionEvent.ACTION_UP)
                    return false;
                // Touch released over the clear icon on the right edge
                if (motionEvent.getX() > getWidth() - getPaddingRight() - clearIcon.getIntrinsicWidth()){
                    setText("");
                    hideClearIcon();
                }
                // Returning false lets the EditText handle the same touch as well.
                return false;
            }
        });

        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                updateClearIcon();
            }

            @Override
            public void afterTextChanged(Editable editable) {}
        });
    }

    void updateClearIcon(){
        // Empty text hides the icon and any other text shows it.
        if(this.getText().toString().equals(""))
            hideClearIcon();
        else
            showClearIcon();
    }

    void hideClearIcon(){
        setCompoundDrawables(getCompoundDrawables()[0], getCompoundDrawables()[1], null, getCompoundDrawables()[3]);
    }

}

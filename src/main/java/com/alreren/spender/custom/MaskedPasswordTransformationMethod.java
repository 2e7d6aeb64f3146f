/*
 * Replaces the standard password masking with a sequence whose every character reads as '*' and
 * whose length follows the source. Sub-sequences are wrapped again, so masking holds for any
 * slice.
 */
package com.alreren.spender.custom;

import android.text.method.PasswordTransformationMethod;
import android.view.View;

public class MaskedPasswordTransformationMethod extends PasswordTransformationMethod
{

    @Override
    public CharSequence getTransformation(CharSequence source, View view)
    {
        return new MaskedCharSequence(source);
    }

    // Shows every character as '*'
    private class MaskedCharSequence implements CharSequence
    {

        /**
         * Kept by reference, so length() reports the source's current length.
         */
        CharSequence text;

        public MaskedCharSequence(CharSequence text)
        {
            super();
            this.text = text;
        }

        @Override
        public char charAt(int index)
        {
            return '*';
        }

        @Override
        public int length()
        {
            return this.text.length();
        }

        @Override
        public CharSequence subSequence(int start, int end)
        {
            // Slicing wraps the slice again, so the result is masked as well.
            return new MaskedCharSequence(this.text.subSequence(start, end));
        }

    }

}

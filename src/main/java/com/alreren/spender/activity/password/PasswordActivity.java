/*
 * Shows a four-digit PIN pad and checks the entered code against the stored password. Digits
 * accumulate in enteredPassword, and each change is mirrored in four star images. The fourth digit
 * locks input and schedules verifyPassword after a short delay, which either finishes with
 * RESULT_OK or clears the entry and shows the wrong-password text. The "a" extra turns on
 * lock-screen mode, which changes the exit animations and what back does. The result intent
 * carries "b" as 1 on success and 0 on cancel, and subclasses build on the protected members.
 */
package com.alreren.spender.activity.password;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alreren.spender.R;
import com.alreren.spender.utils.FontManager;
import app.common.core.activity.BaseActivity;
import app.util.Preconditions;

public class PasswordActivity extends BaseActivity
{
    protected TextView titleView;
    protected LinearLayout wrongPasswordContainer;
    /**
     * Exactly four dot images, one per PIN position; onCreate checks the count.
     */
    protected ImageView[] passwordImages;
    protected StringBuilder enteredPassword;
    protected boolean asLockScreen;
    /**
     * Set while a PIN check is pending; every button handler and the back press are ignored until
     * it clears.
     */
    protected boolean inputLocked;

    protected void addDigit(Character digit)
    {
        // Add digit
        enteredPassword.append(digit);
        updatePasswordDots();

        // Check password
        if(enteredPassword.length() >= 4)
        {
            lockInput();

            final Handler h = new Handler();
            // Posting the check to the main-thread queue after 25 ms lets the fourth star be shown
            // before verification resets the dots or closes the screen.
            final int delay = 25; // milliseconds

            h.postDelayed(new Runnable()
            {
                public void run()
                {
                    verifyPassword();

                    // unlockInput runs after verifyPassword in either outcome, so a wrong PIN
                    // leaves the pad usable again.
                    unlockInput();
                }
            }, delay);
        }
    }

    @Override
    public void onBackPressed()
    {
        // Do nothing if input is locked
        if(isInputLocked())
            return;

        Intent returnIntent = new Intent();
        returnIntent.putExtra("b", 0);
        setResult(RESULT_CANCELED, returnIntent);

        // In lock-screen mode the activity just finishes and slides down; otherwise closeScreen
        // from the base activity handles it.
        if(asLockScreen)
        {
            finish();

            // Turn off the enter animation, slide this screen out downwards
            overridePendingTransition(0, R.anim.slide_out_down);
        }
        else
        {
            closeScreen();
        }
    }

    @SuppressWarnings("unused")
    public void onBackspaceButtonClick(View view)
    {
        // Do nothing if input is locked
        if(isInputLocked())
            return;

        // Remove last digit
        if(enteredPassword.length() > 0)
        {
            enteredPassword.deleteCharAt(enteredPassword.length() - 1);
            updatePasswordDots();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_password);

        this.enteredPassword = new StringBuilder();
        this.asLockScreen = getIntent().getBooleanExtra("a", false);

        this.passwordImages = new ImageView[] {
                findViewById(R.id.ap_password_image_view_1),
                findViewById(R.id.ap_password_image_view_2),
                findViewById(R.id.ap_password_image_view_3),
                findViewById(R.id.ap_password_image_view_4)
        };

        Preconditions.checkArgument(passwordImages.length == 4);

        this.titleView = findViewById(R.id.ap_enter_password_title_text_view);

        wrongPasswordContainer = findViewById(R.id.ap_wrond_password_container_layout);

        Button dotButton = findViewById(R.id.k_dot_button);
        // The dot key is disabled and removed and the fingerprint key is hidden, so a PIN here is
        // digits only; subclasses may show the fingerprint key again.
        dotButton.setClickable(false);
        dotButton.setVisibility(View.GONE);

        ImageButton fingerprintButton = findViewById(R.id.k_fingerprint_button);
        fingerprintButton.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @SuppressWarnings("unused")
    public void onDigitalButtonClick(View view)
    {
        // Do nothing if input is locked
        if(isInputLocked())
            return;

        Button button = (Button) view;

        // The button's label supplies the digit, so only its first character is used.
        addDigit(button.getText().charAt(0));
    }

    @SuppressWarnings("unused")
    public void onDotButtonClick(View view)
    {
        // Do nothing if input is locked
        if(isInputLocked())
            return;

        Button button = (Button) view;

        addDigit(button.getText().charAt(0));
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);

        FontManager.applyThinFont(this, findViewById(R.id.ap_keyboard_linear_layout));
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Redraws the stars from enteredPassword whenever the screen comes back.
        updatePasswordDots();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
    }

    protected void lockInput()
    {
        this.inputLocked = true;
    }

    protected void verifyPassword()
    {
        // settings comes from the base activity and decides whether the four digits match the
        // stored password.
        if(settings.checkPassword(enteredPassword.toString()))
        {
            finishWithSuccess();
        }
        else
        {
            // Show "wrong password" text and hide title
            titleView.setVisibility(View.INVISIBLE);
            wrongPasswordContainer.setVisibility(View.VISIBLE);

            // Reset password
            enteredPassword = new StringBuilder();
            // A new builder replaces the old one, and the redraw then clears all four stars.
            updatePasswordDots();
        }
    }

    protected boolean isInputLocked()
    {
        return this.inputLocked;
    }

    protected void finishWithSuccess()
    {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("b", 1);
        setResult(RESULT_OK, returnIntent);
        // overridePendingTransition after finish sets the closing animation: fade out on the lock
        // screen, slide right otherwise.
        finish();

        int animIn, animOut;

        if(asLockScreen)
        {
            // No enter animation, fade this screen out
            animIn = 0;
            animOut = R.anim.fade_out_short;
        }
        else
        {
            // Set custom animation
            animIn = R.anim.slide_in_left;
            animOut = R.anim.slide_out_right;
        }

        overridePendingTransition(animIn, animOut);
    }

    protected void unlockInput()
    {
        this.inputLocked = false;
    }

    protected void updatePasswordDots()
    {
        int count = passwordImages.length;
        for(int i = 0; i < count; i++)
        {
            // Example: with 2 digits entered, positions 0 and 1 show a star and positions 2 and 3
            // are blank.
            if(enteredPassword.length() > i)
            {
                passwordImages[i].setImageResource(R.drawable.ic_star);
            }
            else
            {
                passwordImages[i].setImageDrawable(null);
            }
        }
    }
}

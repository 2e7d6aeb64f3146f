/*
 * Lets the user set a new four-digit password by entering it twice, on two pager pages. Digits go
 * into firstPassword on page 0 and into confirmPassword on page 1. Filling either entry locks
 * input and, after a short delay, either moves to the confirm page or compares the two entries. A
 * match is saved through settings and closes the screen with RESULT_OK; a mismatch clears both
 * entries, shows a warning and returns to page 0. Touch is blocked on the pager so only showPage
 * changes pages, and the entries and page index survive recreation through the saved state.
 */
package com.alreren.spender.activity.password_creator;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.alreren.spender.R;
import com.alreren.spender.utils.FontManager;
import app.common.core.activity.HostActivity;

public class PasswordCreatorActivity extends HostActivity
{
    ViewPager pager;

    /**
     * The page fragments the adapter returns; onCreate may swap them for the ones the fragment
     * manager restored.
     */
    PasswordPageFragment firstPage, confirmPage;

    PasswordPagerAdapter pagerAdapter;

    StringBuilder firstPassword, confirmPassword;

    /**
     * 0 while entering the first password, 1 while confirming; it selects which builder the key
     * presses edit.
     */
    int pageIndex;
    TextView warningText;
    /**
     * True between a completed entry and the delayed page change or check; all key and back
     * handlers return early while it is set.
     */
    boolean inputLocked;

    void checkNewPassword()
    {
        // Checking new password
        if(firstPassword.length() != 4 || confirmPassword.length() != 4 || !firstPassword.toString().equals(confirmPassword.toString()))
        {
            // Passwords do not match or have wrong length
            warningText.setVisibility(View.VISIBLE);
            // Clearing confirmPassword before updateDots(1) blanks the confirm page's dots while
            // it is still shown; then firstPassword is cleared and page 0 is shown with empty
            // dots.
            confirmPassword.setLength(0);
            updateDots(1);
            firstPassword.setLength(0);
            showPage(0);
            return;
        }

        // If settings refuses to store the password, both entries stay as they are and the screen
        // remains open.
        if(!settings.setPassword(firstPassword.toString()))
        {
            // Saving failed, stay on this screen
            return;
        }

        // Password is successfully changed, close the screen
        setResult(RESULT_OK);
        closeScreen();
    }

    boolean isInputLocked()
    {
        return inputLocked;
    }

    void unlockInput()
    {
        this.inputLocked = false;
    }

    void addDigit(Character digit)
    {
        // Add digit to one of the password parts
        StringBuilder password = pageIndex == 0 ? firstPassword : confirmPassword;

        // Digits beyond four are dropped, but the check below still runs on a full entry.
        if(password.length() < 4)
        {
            // Add digit
            password.append(digit);
            updateDots(pageIndex);
        }

        // Check password
        if(password.length() == 4)
        {
            lockInput();

            final Handler h = new Handler();
            final int delay = 25; // milliseconds

            h.postDelayed(new Runnable()
            {
                public void run()
                {
                    // When page 0 is full, any leftover confirm digits are cleared and the pager
                    // moves on; when page 1 is full, the entries are compared and saved.
                    if(pageIndex == 0)
                    {
                        // Navigate to next password page
                        confirmPassword.setLength(0);
                        showPage(1);
                    }
                    else
                    {
                        checkNewPassword();
                    }

                    unlockInput();
                }
            }, delay);
        }
    }

    void showPage(int page)
    {
        this.pageIndex = page;
        updateDots(pageIndex);

        // Smooth-scrolls to the page; the pager's touch listener blocks swiping, so this is the
        // only place in this class that pages change.
        pager.setCurrentItem(pageIndex, true);
    }

    void updateDots(int page)
    {
        // The page argument picks the password, while the fragment whose dots are updated comes
        // from pageIndex.
        StringBuilder password = page == 0 ? firstPassword : confirmPassword;

        PasswordPageFragment pageFragment = (PasswordPageFragment) pagerAdapter.getItem(pageIndex);
        int count = 4;
        for(int i = 0; i < count; i++)
        {
            ImageView imageView = pageFragment.getDotView(i);
            // Views are null until the fragment has built its layout, so early calls skip them.
            if(imageView == null)
                continue;

            if(password.length() > i)
            {
                imageView.setImageResource(R.drawable.ic_star);
            }
            else
            {
                imageView.setImageDrawable(null);
            }
        }
    }

    public static class PasswordPageFragment extends Fragment
    {
        ImageView[] dotViews;
        int page;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.password_page, container, false);

            TextView titleText = layout.findViewById(R.id.pp_title_text_view);
            // page must be set with setPage, or restored in onCreate, before the view is built,
            // since it picks the title.
            titleText.setText(this.page == 0 ? R.string.enter_new_password : R.string.enter_new_password_again);

            this.dotViews = new ImageView[] {
                    layout.findViewById(R.id.pp_password_image_view_1),
                    layout.findViewById(R.id.pp_password_image_view_2),
                    layout.findViewById(R.id.pp_password_image_view_3),
                    layout.findViewById(R.id.pp_password_image_view_4)
            };

            return layout;
        }

        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            // A page restored with the screen keeps its place
            if(savedInstanceState != null)
                this.page = savedInstanceState.getInt("page");
        }

        @Override
        public void onSaveInstanceState(Bundle outState)
        {
            super.onSaveInstanceState(outState);
            // Saving page lets a fragment that the pager recreates from saved state know which
            // page it is.
            outState.putInt("page", this.page);
        }

        public ImageView getDotView(int i)
        {
            // i must be 0 to 3; returns null before onCreateView has run.
            return dotViews != null ? this.dotViews[i] : null;
        }

        public void setPage(int page)
        {
            this.page = page;
        }
    }

    public class PasswordPagerAdapter extends FragmentStatePagerAdapter
    {
        public PasswordPagerAdapter(FragmentManager fm)
        {
            super(fm);
        }

        @Override
        public int getCount()
        {
            // Two fixed pages: the new password and its confirmation.
            return 2;
        }

        @Override
        public Fragment getItem(int position)
        {
            // Returns the activity's own fragments rather than new ones, so getItem in updateDots
            // reaches the views of the page that is shown.
            return position == 0 ? firstPage : confirmPage;
        }
    }


    /*
        Standard Activity overridden methods
     */

    public void onBackButtonClick(View view)
    {
        // Do nothing if input is locked
        if(isInputLocked())
            return;

        closeScreen();
    }

    @Override
    public void onBackPressed()
    {
        // Do nothing if input is locked
        if(isInputLocked())
            return;

        closeScreen();
    }

    public void onBackspaceButtonClick(View view)
    {
        // Do nothing if input is locked
        if(isInputLocked())
            return;

        // Remove last digit from one of the password parts
        StringBuilder password = pageIndex == 0 ? firstPassword : this.confirmPassword;

        if(password.length() > 0)
        {
            password.deleteCharAt(password.length() - 1);
            updateDots(pageIndex);
        }
        else if(pageIndex == 1)
        {
            // Navigate back to the first enter password page
            lockInput();

            // Backspace on an empty confirm page returns to page 0, with the same lock and delay
            // as a page change; the first entry keeps its four digits.
            final Handler h = new Handler();
            final int delay = 25; // milliseconds

            h.postDelayed(new Runnable()
            {
                public void run()
                {
                    showPage(0);
                    unlockInput();
                }
            }, delay);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_password_creator);

        // Starts empty; onRestoreInstanceState refills these on recreation.
        this.pageIndex = 0;
        this.firstPassword = new StringBuilder();
        this.confirmPassword = new StringBuilder();

        this.pager = findViewById(R.id.apc_password_pager);
        this.pager.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // Consume touches so the pages cannot be swiped
                return true;
            }
        });

        this.pagerAdapter = new PasswordPagerAdapter(getSupportFragmentManager());
        this.pager.setAdapter(pagerAdapter);

        this.firstPage = new PasswordPageFragment();
        firstPage.setPage(0);

        this.confirmPage = new PasswordPageFragment();
        confirmPage.setPage(1);

        // A recreated screen shows the pages its pager restored, so those get the dots
        for(Fragment fragment : getSupportFragmentManager().getFragments())
        {
            // Each fragment is cast to PasswordPageFragment and assigned by its page value,
            // replacing the fresh one built above.
            if(((PasswordPageFragment) fragment).page == 0)
                this.firstPage = (PasswordPageFragment) fragment;
            else
                this.confirmPage = (PasswordPageFragment) fragment;
        }

        warningText = findViewById(R.id.apc_warning_text_view);

        Button dotButton = findViewById(R.id.k_dot_button);
        dotButton.setClickable(false);
        // The dot key is disabled and hidden, which keeps the password to digits.
        dotButton.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    public void onDigitalButtonClick(View view)
    {
        // Do nothing if input is locked
        if(isInputLocked())
            return;

        Button button = (Button) view;

        // The digit is the first character of the button's label.
        addDigit(button.getText().charAt(0));
    }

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

        FontManager.applyThinFont(this, findViewById(R.id.apc_keyboard_linear_layout));
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);

        // Restores the page and both entries saved in onSaveInstanceState; the builders are empty
        // here because onCreate has just made them.
        this.pageIndex = savedInstanceState.getInt("pageIndex");
        firstPassword.append(savedInstanceState.getString("firstPassword"));
        confirmPassword.append(savedInstanceState.getString("confirmPassword"));
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Redraws the current page's dots from its entry on each resume.
        updateDots(pageIndex);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Both entries are stored as strings along with the page index, so a recreated screen
        // continues where it left off.
        outState.putInt("pageIndex", pageIndex);
        outState.putString("firstPassword", firstPassword.toString());
        outState.putString("confirmPassword", confirmPassword.toString());
    }

    void lockInput()
    {
        this.inputLocked = true;
    }
}

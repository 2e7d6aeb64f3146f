/*
 * Runs a three-step PIN change on the pages of a ViewPager that is driven only by an on-screen
 * keypad: the user types the old four-digit code, then a new one, then the new one again. Three
 * StringBuilders hold the digits, one per page, and currentPage picks which one each key press
 * edits. When a page reaches four digits, input locks and, 25 ms later, the code either checks the
 * old PIN through settings, moves on to confirmation, or compares the two new codes and saves
 * them. The page index and the three strings survive recreation through the saved-state bundle,
 * and updateStars redraws the star row from the current builder.
 */
package com.alreren.spender.activity.password_editor;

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

public class PasswordEditorActivity extends app.common.core.activity.HostActivity {
    PasswordPagerAdapter pagerAdapter;
    /**
     * Page fragments for positions 0, 1 and 2. The adapter hands out these exact instances, so
     * after recreation they must be replaced by the restored ones.
     */
    PasswordPageFragment oldPasswordPage;
    PasswordPageFragment newPasswordPage;
    PasswordPageFragment confirmPasswordPage;

    ViewPager pager;
    TextView warningText;
    StringBuilder oldPassword;
    StringBuilder newPassword;
    StringBuilder confirmPassword;
    /**
     * Indexed by page number, so passwordBuilders[currentPage] is the code being typed. It holds
     * the same objects as the three fields, so edits through either one are shared.
     */
    StringBuilder[] passwordBuilders;

    /**
     * 0 is the old code, 1 the new code and 2 the confirmation. After onCreate it changes only
     * through showPage or state restore.
     */
    int currentPage;
    /**
     * True while a 25 ms follow-up is pending; every key handler and back press is ignored until
     * it clears.
     */
    boolean inputLocked;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_password_editor);

        this.currentPage = 0;
        this.oldPassword = new StringBuilder();
        this.newPassword = new StringBuilder();
        this.confirmPassword = new StringBuilder();

        this.passwordBuilders = new StringBuilder[] {this.oldPassword, this.newPassword, this.confirmPassword};

        this.pager = findViewById(R.id.ape_password_pager);
        // Swiping is disabled; pages change only through password input.
        pager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        pagerAdapter = new PasswordPagerAdapter(getSupportFragmentManager());
        pager.setAdapter(pagerAdapter);

        oldPasswordPage = new PasswordPageFragment();
        oldPasswordPage.setPageType(0);

        newPasswordPage = new PasswordPageFragment();
        newPasswordPage.setPageType(1);

        confirmPasswordPage = new PasswordPageFragment();
        confirmPasswordPage.setPageType(2);

        // A recreated screen shows the pages its pager restored, so those get the stars.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            // The cast assumes the manager holds only password pages, whose pageType comes back
            // from their own saved state.
            PasswordPageFragment page = (PasswordPageFragment) fragment;
            if (page.pageType == 0) {
                oldPasswordPage = page;
            } else if (page.pageType == 1) {
                newPasswordPage = page;
            } else {
                confirmPasswordPage = page;
            }
        }

        this.warningText = findViewById(R.id.ape_warning_text_view);

        // The shared keypad layout includes a dot key; here it is hidden and unclickable, so only
        // digit keys reach appendDigit.
        Button dotButton = findViewById(R.id.k_dot_button);
        dotButton.setClickable(false);
        dotButton.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Runs after setContentView, so the keypad layout exists when its font is applied.
        FontManager.applyThinFont(this, findViewById(R.id.ape_keyboard_linear_layout));
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // This runs after onCreate, so the builders are new and empty and appending restores their
        // exact text. onResume then redraws the stars.
        currentPage = savedInstanceState.getInt("currentPage");
        for (int i = 0; i < passwordBuilders.length; i++) {
            passwordBuilders[i].append(savedInstanceState.getString("password" + i));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Redraws the stars both on first start and after a restore. If the page views do not
        // exist yet, updateStars skips them.
        updateStars(currentPage);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt("currentPage", currentPage);
        for (int i = 0; i < passwordBuilders.length; i++) {
            outState.putString("password" + i, passwordBuilders[i].toString());
        }
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while a delayed check is pending, so the screen cannot close in the
        // middle of a page change.
        if (!isInputLocked()) {
            closeScreen();
        }
    }

    public void onBackButtonClick(View view) {
        if (!isInputLocked()) {
            closeScreen();
        }
    }

    public void onDigitalButtonClick(View view) {
        if (!isInputLocked()) {
            Button button = (Button) view;
            // The first character of the key's label is taken as the digit.
            appendDigit(button.getText().charAt(0));
        }
    }

    public void onDotButtonClick(View view) {
        if (!isInputLocked()) {
            Button button = (Button) view;
            appendDigit(button.getText().charAt(0));
        }
    }

    public void onBackspaceButtonClick(View view) {
        if (!isInputLocked()) {
            StringBuilder password;
            if (currentPage == 0) {
                password = oldPassword;
            } else if (currentPage == 1) {
                password = newPassword;
            } else {
                password = confirmPassword;
            }

            // Deletes the last digit if there is one. On an empty confirm page it steps back to
            // page 1 after 25 ms with input locked. The four new digits are still held there, so
            // the next digit press repeats the move to page 2, while a backspace starts editing
            // them. On an empty page 0 or 1, nothing happens.
            if (password.length() > 0) {
                password.deleteCharAt(password.length() - 1);
                updateStars(currentPage);
            } else if (currentPage == 2) {
                lockInput();

                new Handler().postDelayed(new Runnable()
                {
                    @Override
                    public void run() {
                        showPage(1);
                        unlockInput();
                    }
                }, 25);
            }
        }
    }

    boolean isInputLocked() {
        return inputLocked;
    }

    void lockInput() {
        inputLocked = true;
    }

    void unlockInput() {
        inputLocked = false;
    }

    /**
     * Appends only while the code is below four digits, so extra presses never grow it past four.
     */
    void appendDigit(Character digit) {
        StringBuilder password;
        if (currentPage == 0) {
            password = oldPassword;
        } else if (currentPage == 1) {
            password = newPassword;
        } else {
            password = confirmPassword;
        }

        if (password.length() < 4) {
            password.append(digit);
            updateStars(currentPage);
        }

        // Whenever the length is four, input locks and the page's action runs 25 ms later. Page 0
        // checks the old code, page 1 clears any earlier confirmation and moves to page 2, and
        // page 2 compares the two new codes. For example, typing 1, 2, 3, 4 on page 1 leaves
        // newPassword as "1234" and shows an empty page 2.
        if (password.length() == 4) {
            lockInput();

            new Handler().postDelayed(new Runnable()
            {
                @Override
                public void run() {
                    if (currentPage == 0) {
                        verifyOldPassword();
                    } else if (currentPage == 1) {
                        confirmPassword.setLength(0);
                        showPage(2);
                    } else {
                        confirmNewPassword();
                    }

                    unlockInput();
                }
            }, 25);
        }
    }

    /**
     * On a match, hides any warning, empties the new code and shows page 1. Otherwise it empties
     * the old code, clears its stars and shows the wrong-password warning, staying on page 0.
     */
    void verifyOldPassword() {
        if (settings.checkPassword(oldPassword.toString())) {
            warningText.setVisibility(View.INVISIBLE);
            newPassword.setLength(0);
            showPage(1);
        } else {
            oldPassword.setLength(0);
            updateStars(0);

            warningText.setText(R.string.wrong_password);
            warningText.setVisibility(View.VISIBLE);
        }
    }

    void confirmNewPassword() {
        // Both codes must be four digits and equal: "1234" against "1234" passes, while "1234"
        // against "1243" fails.
        boolean passwordsAreValid = (newPassword.length() == 4 && confirmPassword.length() == 4 && newPassword.toString().equals(confirmPassword.toString()));
        if (passwordsAreValid) {
            // The screen closes only when setPassword returns true; otherwise it stays on page 2
            // with its four digits.
            if (settings.setPassword(newPassword.toString())) {
                closeScreen();
            }
        } else {
            // On a mismatch both new codes are cleared, and the user restarts from page 1 with the
            // warning shown.
            warningText.setText(R.string.different_passwords_try_again);
            warningText.setVisibility(View.VISIBLE);

            confirmPassword.setLength(0);
            updateStars(2);

            newPassword.setLength(0);
            showPage(1);
        }
    }

    /**
     * currentPage is set first because updateStars reads it; then the pager scrolls with
     * animation.
     */
    void showPage(int page) {
        currentPage = page;
        updateStars(currentPage);
        pager.setCurrentItem(this.currentPage, true);
    }

    void updateStars(int page) {
        // Draws from currentPage's builder and fragment. Star i is filled when the code has more
        // than i digits, so "12" fills stars 0 and 1 and clears stars 2 and 3. Stars are skipped
        // while the page has no view yet.
        StringBuilder password = passwordBuilders[currentPage];
        PasswordPageFragment pageFragment = (PasswordPageFragment) pagerAdapter.getItem(this.currentPage);
        for (int i = 0; i < 4; i++) {
            ImageView star = pageFragment.getStarView(i);
            if (star != null) {
                if (password.length() > i) {
                    star.setImageResource(R.drawable.ic_star);
                } else {
                    star.setImageDrawable(null);
                }
            }
        }
    }

    /**
     * Serves the activity's three held page instances by position; any other position yields null.
     */
    public class PasswordPagerAdapter extends FragmentStatePagerAdapter {
        public PasswordPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return oldPasswordPage;
                case 1:
                    return newPasswordPage;
                case 2:
                    return confirmPasswordPage;
                default:
                    return null;
            }
        }
    }

    /**
     * One pager page: a title chosen by pageType and a row of four star images. pageType must be
     * set before the view is created, either through setPageType or from the saved state.
     */
    public static class PasswordPageFragment extends Fragment {
        /**
         * 0 is the old code, 1 the new code and 2 the confirmation; it defaults to 0.
         */
        int pageType;
        /**
         * Null until onCreateView runs; after that it holds the four stars left to right, at
         * indexes 0 to 3.
         */
        ImageView[] starViews;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
            LinearLayout rootView = (LinearLayout) inflater.inflate(R.layout.password_page, parent, false);

            TextView titleTextView = rootView.findViewById(R.id.pp_title_text_view);

            switch (pageType) {
                case 0:
                    titleTextView.setText(R.string.enter_old_password);
                    break;
                case 1:
                    titleTextView.setText(R.string.enter_new_password);
                    break;
                case 2:
                    titleTextView.setText(R.string.enter_new_password_again);
                    break;
            }

            starViews = new ImageView[] {
                    rootView.findViewById(R.id.pp_password_image_view_1),
                    rootView.findViewById(R.id.pp_password_image_view_2),
                    rootView.findViewById(R.id.pp_password_image_view_3),
                    rootView.findViewById(R.id.pp_password_image_view_4)};

            return rootView;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // A page restored with the screen keeps its type.
            if (savedInstanceState != null) {
                pageType = savedInstanceState.getInt("pageType");
            }
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            outState.putInt("pageType", pageType);
        }

        /**
         * Returns null before the view exists so callers can skip drawing; starIndex must be 0 to
         * 3.
         */
        public ImageView getStarView(int starIndex) {
            if (starViews != null) {
                return starViews[starIndex];
            } else {
                return null;
            }
        }

        public void setPageType(int pageType) {
            this.pageType = pageType;
        }
    }
}

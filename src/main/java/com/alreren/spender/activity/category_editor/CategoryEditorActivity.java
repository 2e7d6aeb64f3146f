/*
 * Edits one category through a name field and a grid of image buttons, and writes it to the
 * database when the user leaves; the category is new when the Intent carries no id. reloadCategory
 * reads the category, or builds a new TrackedEntry with the next sequence, whenever the database
 * change count has advanced, and carries unsaved name and image edits across. onResume then fills
 * the name field and redraws every button. Buttons after the first two rows are premium and are
 * unlocked only when the SubscriptionManager reports enabled or active; this is rechecked on
 * onStart and on settled subscription state changes. Leaving goes through saveCategory, which
 * blocks empty or duplicate names. Delete either discards a new entry or marks an existing one
 * deleted after confirmation.
 */
package com.alreren.spender.activity.category_editor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.billing.subscription.SubscriptionManager;
import app.database.DatabaseException;
import app.log.FileLogger;
import app.model.TrackedEntry;

import com.alreren.spender.R;
import com.alreren.spender.activity.billing.BillingActivity;
import com.alreren.spender.custom.ClearableEditText;
import com.alreren.spender.utils.FontManager;
import com.alreren.spender.utils.IconResolver;
import com.alreren.spender.view.QuarterHeightLinearLayout;
import com.alreren.spender.view.SquareImageButton;

import app.common.core.activity.BaseActivity;
import app.util.Preconditions;

import java.util.ArrayList;

public class CategoryEditorActivity extends BaseActivity implements SubscriptionManager.SubscriptionListener
{
    /**
     * Database change count at the last successful load; reloadCategory compares it with
     * getChangeCount to decide whether to read again.
     */
    int cachedVersion;
    int itemType;
    long categoryId;
    /**
     * Working copy being edited; null only when reading an existing category failed, which
     * disables the image buttons, the name watcher, saving and deleting.
     */
    TrackedEntry category;

    TextView titleView;
    ClearableEditText nameEditText;
    TextView imageTextView;
    LinearLayout premiumTitleContainer;
    TextView premiumTextView;
    LinearLayout freeImagesContainer;
    LinearLayout premiumImagesContainer;
    LinearLayout premiumClickableContainer;
    /**
     * One button per image in creation order, so list index + 1 is the image value stored in the
     * category.
     */
    ArrayList<ImageButton> imageButtons;

    void reloadCategory()
    {
        // Starts at the cached count and is advanced only after a successful read, so a failed
        // read leaves cachedVersion behind and the next call tries again.
        int loadedVersion = cachedVersion;
        int version = database.getChangeCount();

        if (categoryId != 0)
        {
            // Reads when the database has changed since the last load, e.g. cachedVersion 3 and
            // getChangeCount 4, or when nothing has been loaded yet.
            if (version > loadedVersion || category == null)
            {
                TrackedEntry oldCategory = category;

                try
                {
                    category = database.getCategory(categoryId);
                    loadedVersion = version;
                }
                catch (DatabaseException e)
                {
                    FileLogger.logException(e);
                    category = null;
                }

                // A fresh read would discard the user's pending edits, so fields flagged dirty on
                // the previous copy are copied onto the newly read one; clean fields take the
                // database values.
                if (category != null && oldCategory != null)
                {
                    // 8: title changed
                    if ((oldCategory.getDirtyFlags() & 8) != 0)
                    {
                        category.setName(oldCategory.getName());
                    }

                    // 0x10: image changed
                    if ((oldCategory.getDirtyFlags() & 0x10) != 0)
                    {
                        // The image is stored as the 1-based index of the selected image button.
                        category.setImage(oldCategory.getImage());
                    }
                }
            }
        }
        else if (version > loadedVersion || category == null)
        {
            // A new category's sequence is one past the highest for this item type, e.g. a max of
            // 5 gives 6. If that query fails, 1 is used and the version is not advanced, so the
            // next reload retries.
            int newPriority = 1;

            try
            {
                newPriority = database.getMaxSequence(itemType) + 1;
                loadedVersion = version;
            }
            catch (DatabaseException e)
            {
                FileLogger.logException(e);
            }

            if (category == null)
            {
                category = new TrackedEntry(itemType, "", 1, newPriority);
            }
            else
            {
                // A new entry that already exists only has its sequence updated, keeping whatever
                // the user has already typed or picked.
                category.setSequence(newPriority);
            }
        }

        cachedVersion = loadedVersion;
    }

    void refreshImageButtons()
    {
        // The list is filled once in buildImageButtons and does not change size afterwards, so the
        // count is read once.
        for (int i = 0, count = imageButtons.size(); i < count; i++)
        {
            updateImageButton(i);
        }
    }

    void updatePremiumVisibility()
    {
        boolean isEnabled = subscriptionManager.getEnabled() || subscriptionManager.isActive();
        // The premium title is hidden for item type 1, which has only free rows, and once premium
        // is unlocked; focus and clicks are turned off when unlocked so taps no longer open
        // billing.
        premiumTitleContainer.setVisibility(itemType == 1 || isEnabled ? View.GONE : View.VISIBLE);
        premiumTitleContainer.setFocusable(!isEnabled);
        premiumTitleContainer.setClickable(!isEnabled);
    }

    void onImageSelected(View view)
    {
        if (category == null)
        {
            return;
        }

        ImageButton imageButton = (ImageButton) view;
        // Converts the tapped button into its 0-based position; -1 means the view is not one of
        // the grid buttons, and it is ignored.
        int position = imageButtons.indexOf(imageButton);

        // Tapping the image that is already selected does nothing. Otherwise only two buttons are
        // redrawn, e.g. moving from image 5 to the third button sets image 3 and redraws positions
        // 4 and 2.
        if (position != -1 && position + 1 != category.getImage())
        {
            int oldPriority = category.getImage();
            category.setImage(position + 1);
            updateImageButton(oldPriority - 1);
            updateImageButton(position);
        }
    }

    @Override
    public void onStateChanged(SubscriptionManager subscriptionManager, int oldState, int newState)
    {
        // Intermediate subscription states are ignored; the lock and the title are recomputed only
        // once the state settles to active or inactive.
        if (newState == SubscriptionManager.STATE_INACTIVE || newState == SubscriptionManager.STATE_ACTIVE)
        {
            updatePremiumVisibility();
            updatePremiumLock();
        }
    }

    @Override
    public void onEnabledChanged(SubscriptionManager subscriptionManager, boolean enabled)
    {
    }

    void showMessage(int resourceId)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.app_name).setIcon(R.mipmap.ic_launcher)
                .setMessage(resourceId)
                .setNegativeButton(R.string.ok, null);
        builder.create().show();
    }

    void updateImageButton(int position)
    {
        ImageButton imageButton = imageButtons.get(position);
        int priority = position + 1;
        // Button position 2 stands for image 3, so it shows as checked when getImage() returns 3.
        boolean isChecked = category != null && priority == category.getImage();
        int checkedIconResourceId = IconResolver.getCheckedIconResourceId(this, priority, itemType, true);

        int iconResourceId = isChecked ? checkedIconResourceId : IconResolver.getIconResourceId(this, priority, itemType);
        Drawable checkedIconDrawable = ContextCompat.getDrawable(this, checkedIconResourceId);
        Drawable iconDrawable = isChecked ? checkedIconDrawable : ContextCompat.getDrawable(this, iconResourceId);
        StateListDrawable stateListDrawable = new StateListDrawable();
        // StateListDrawable uses the first matching entry and the empty state set matches every
        // state, so the pressed entry must be added first or the checked icon would never show on
        // press.
        stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, checkedIconDrawable);
        stateListDrawable.addState(new int[0], iconDrawable);

        imageButton.setImageDrawable(stateListDrawable);
        // Item type 1 uses the income backgrounds and every other type the expense ones, each with
        // a separate checked variant.
        imageButton.setBackgroundResource(itemType == 1 ?
                (isChecked ? R.drawable.category_income_button_background_checked : R.drawable.category_income_button_background) :
                (isChecked ? R.drawable.category_expense_button_background_checked : R.drawable.category_expense_button_background));
        // Without a loaded category there is nothing to set an image on, so the button stops
        // taking clicks.
        imageButton.setClickable(category != null);
    }

    public void onBackButtonClick(View view)
    {
        // When saveCategory fails the screen stays open, and the message it may have shown
        // explains why.
        if (canLeave())
        {
            closeScreen();
        }
    }

    @Override
    public void onBackPressed()
    {
        if (canLeave())
        {
            closeScreen();
        }
    }

    public void onClearButtonClick(View view)
    {
        nameEditText.setText(null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_category_editor);

        itemType = getIntent().getIntExtra("itemType", 0);
        // A missing id defaults to 0, which puts the screen in create mode and sets the Add title.
        categoryId = getIntent().getLongExtra("categoryId", 0L); // 0L for new category

        titleView = findViewById(R.id.ac_title_text_view);
        titleView.setText(categoryId == 0L ? R.string.add : R.string.edit);
        nameEditText = findViewById(R.id.ace_category_edit_text);

        // Every text change is written to the category's title, including the setText calls made
        // from fillNameField and onClearButtonClick. Without a category (it could not be read)
        // there is no title to write.
        nameEditText.addTextChangedListener(new TextWatcher()
        {
            public void afterTextChanged(Editable s)
            {
                if (category != null)
                {
                    category.setName(s.toString());
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }
        });

        // Done on the keyboard drops focus and hides the soft keyboard; returning false still lets
        // the default editor action run.
        nameEditText.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event)
            {
                if (actionId == EditorInfo.IME_ACTION_DONE)
                {
                    nameEditText.clearFocus();

                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(nameEditText.getWindowToken(), 0);
                }

                return false;
            }
        });

        imageTextView = findViewById(R.id.ace_category_image_text_view);
        premiumTitleContainer = findViewById(R.id.ace_premium_images_title_container);
        ImageView premiumImage = findViewById(R.id.ace_premium_images_lock_image_view);
        premiumTextView = findViewById(R.id.ace_premium_images_text_view);
        freeImagesContainer = findViewById(R.id.ace_free_images_container);
        premiumImagesContainer = findViewById(R.id.ace_premium_images_container);
        premiumClickableContainer = findViewById(R.id.ace_premium_images_clickable_container);

        // The buttons must exist before onResume, whose refreshImageButtons updates each of them
        // by index.
        buildImageButtons();

        subscriptionManager.refreshIfStale(this);
    }

    public void onDeleteButtonClick(View view)
    {
        if (category == null)
        {
            return;
        }

        // A new entry exists only in memory, so deleting it just closes the screen; confirmation
        // is asked only when it has unsaved changes.
        if (categoryId == 0L)   // just discard new category
        {
            if (category.getDirtyFlags() != 0)
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.delete_category_question).setIcon(R.mipmap.ic_launcher).setNegativeButton(R.string.delete, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        closeScreen();
                    }
                }).setNeutralButton(R.string.cancel, null);
                builder.create().show();
            }
            else
            {
                closeScreen();
            }
        }
        else
        {
            try
            {
                // The returned count decides between confirming and refusing: zero shows the
                // delete_last_category_info message and deletes nothing.
                final int count = database.countCategories(category.getId(), category.getItemType());

                if (count > 0)
                {
                    String title = getResources().getString(R.string.delete) + " '" + category.getName() + "'";
                    // The string name is built at runtime: "delete_income_info" for
                    // getItemType() 1, otherwise "delete_expense_info". If the resource is
                    // missing, getIdentifier returns 0 and getString throws
                    // Resources.NotFoundException.
                    String name = "delete_" + (category.getItemType() == 1 ? "income" : "expense") + "_info";
                    int resId = getResources().getIdentifier(name, "string", this.getPackageName());
                    String text = getResources().getString(resId);

                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    // The later setIcon call replaces the launcher icon, so this dialog shows the
                    // system alert icon.
                    builder.setTitle(title).setIcon(R.mipmap.ic_launcher).setMessage(text).setNegativeButton(R.string.delete, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            try
                            {
                                // If marking fails, the error is logged and the screen still
                                // closes.
                                database.markCategoryDeleted(category);
                                notifyDataChanged();
                            }
                            catch (DatabaseException e)
                            {
                                FileLogger.logException(e);
                            }

                            closeScreen();
                        }
                    }).setNeutralButton(R.string.cancel, null).setIcon(android.R.drawable.ic_dialog_alert);
                    builder.create().show();
                }
                else
                {
                    showMessage(R.string.delete_last_category_info);
                }
            }
            catch (DatabaseException e)
            {
                FileLogger.logException(e);
            }
        }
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
        // Fonts are applied here, after onCreate has set up the layout and looked up these views.
        FontManager.applyLightFont(this, imageTextView);
        FontManager.applyLightFont(this, premiumTextView);
    }

    public void onPremiumImageClickableContainerClick(View view)
    {
        // Uses the same unlock test as updatePremiumLock; billing opens only while premium is
        // locked.
        boolean isEnabled = subscriptionManager.getEnabled() || subscriptionManager.isActive();

        if (!isEnabled)
        {
            openBilling();
        }
    }

    public void onPremiumImagesTitleContainerClick(View view)
    {
        boolean isEnabled = subscriptionManager.getEnabled() || subscriptionManager.isActive();

        if (!isEnabled)
        {
            openBilling();
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle inState)
    {
        super.onRestoreInstanceState(inState);

        // The category must exist before the saved edits can be applied. The reloadCategory in
        // onResume then skips reading again unless the change count has moved, so these values are
        // kept.
        reloadCategory();

        if (category != null)
        {
            if (inState.containsKey("categoryNameKey"))
            {
                category.setName(inState.getString("categoryNameKey"));
            }

            if (inState.containsKey("categoryImageKey"))
            {
                category.setImage(inState.getInt("categoryImageKey"));
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        reloadCategory();
        fillNameField();
        refreshImageButtons();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (category != null)
        {
            // Only fields flagged dirty are saved, so a recreated screen takes its untouched
            // fields from the database instead of restoring old copies.
            if ((category.getDirtyFlags() & 8) != 0)
            {
                outState.putString("categoryNameKey", category.getName());
            }

            if ((category.getDirtyFlags() & 0x10) != 0)
            {
                outState.putInt("categoryImageKey", category.getImage());
            }
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Paired with removeListener in onStop, so subscription events reach the screen only while
        // it is started. The lock state is recomputed here because it may have changed while the
        // screen was stopped.
        subscriptionManager.addListener(this);
        updatePremiumVisibility();
        updatePremiumLock();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        subscriptionManager.removeListener(this);
    }

    void buildImageButtons()
    {
        // Item type 1 gets 8 images and any other type 56. Rows are ceil(count / 4): 2 rows for 8
        // and 14 rows for 56, so only types other than 1 have premium rows.
        int count = (itemType != 1) ? 56 : 8;
        int columnCount = 4;
        imageButtons = new ArrayList<>(count);
        // Above 240 dpi the spacing is 8 dp, otherwise 6 dp; it is converted to pixels by the
        // density, e.g. 8 × 3.0 = 24 px.
        boolean isHDPIEnabled = getResources().getDisplayMetrics().densityDpi > 240;

        final int padding = (int) ((isHDPIEnabled ? 8 : 6) * getResources().getDisplayMetrics().density);

        for (int row = 0; row < (count + columnCount - 1) / columnCount; row++)
        {
            LinearLayout linearLayout = new QuarterHeightLinearLayout(this);
            linearLayout.setOrientation(LinearLayout.HORIZONTAL);
            linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            linearLayout.setWeightSum(1.0f);
            linearLayout.setPadding(padding, 0, padding, 0);

            // The first two rows hold the free images, the rest are premium
            (row <= 1 ? freeImagesContainer : premiumImagesContainer).addView(linearLayout);

            // column is the overall button index, not the column within the row: row 3 covers
            // indices 12 to 15, and last is clamped to count - 1 for a partial final row.
            for (int column = row * columnCount, last = Math.min(columnCount * (row + 1) - 1, count - 1); column <= last; column++)
            {
                ImageButton imageButton = new SquareImageButton(this);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f / columnCount);
                layoutParams.setMargins(padding, padding, padding, padding);
                imageButton.setLayoutParams(layoutParams);

                // Premium buttons start disabled and dimmed; updatePremiumLock resets their
                // enabled state and alpha on every onStart.
                imageButton.setEnabled(row <= 1);
                imageButton.setAlpha(row <= 1 ? 1.0f : 0.5f);

                imageButton.setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View v)
                    {
                        onImageSelected(v);
                    }
                });

                linearLayout.addView(imageButton);
                imageButtons.add(imageButton);
            }

            Log.d("imageButton", "");
        }
    }

    boolean canLeave()
    {
        // A category that could not be read has nothing to save, so leaving is allowed.
        return category != null ? saveCategory() : true;
    }

    boolean saveCategory()
    {
        Preconditions.checkNotNull(category);

        // An entry with no dirty flags needs no write, and leaving is allowed at once.
        if (category.getDirtyFlags() != 0)
        {
            boolean hasValidName = category.getName() != null && category.getName().length() != 0;

            if (hasValidName)
            {
                try
                {
                    // Names must be unique within the same getItemType() group, excluding this
                    // category's own id.
                    boolean isUnique = database.isCategoryNameUnique(category.getName(), category.getItemType(), category.getId());

                    if (isUnique)
                    {
                        // An id of 0 means the entry has never been stored, so it is inserted
                        // rather than updated.
                        if (category.getId() == 0)  // new category
                        {
                            database.insertCategory(category);
                        }
                        else
                        {
                            database.updateCategory(category);
                        }

                        notifyDataChanged();
                        return true;
                    }
                    else
                    {
                        showMessage(R.string.category_same_name_info);
                    }
                }
                catch (DatabaseException e)
                {
                    FileLogger.logException(e);
                }
            }
            else
            {
                showMessage(R.string.category_empty_name_info);
            }

            // Reached on an empty name, a duplicate name or a database error; the database error
            // case shows no message.
            return false;
        }
        else
        {
            return true;
        }
    }

    void openBilling()
    {
        Intent intent = new Intent(this, BillingActivity.class);
        intent.putExtra("a", 6);
        openActivity(intent);
    }

    void fillNameField()
    {
        if (category != null)
        {
            // Called on every resume, so the field always shows the working copy's current name.
            nameEditText.setText(category.getName());
        }
        else
        {
            nameEditText.setText(null);
        }
    }

    void updatePremiumLock()
    {
        boolean isEnabled = subscriptionManager.getEnabled() || subscriptionManager.isActive();
        // INVISIBLE rather than GONE keeps the container's space in the layout once premium is
        // unlocked.
        premiumClickableContainer.setVisibility(isEnabled ? View.INVISIBLE : View.VISIBLE);

        // Walks the row layouts inside premiumImagesContainer, which buildImageButtons fills only
        // with premium buttons.
        for (int i = 0; i < premiumImagesContainer.getChildCount(); i++)
        {
            LinearLayout linearLayout = (LinearLayout) premiumImagesContainer.getChildAt(i);

            for (int j = 0; j < linearLayout.getChildCount(); j++)
            {
                ImageButton imageButton = (ImageButton) linearLayout.getChildAt(j);
                imageButton.setEnabled(isEnabled);
                imageButton.setAlpha(isEnabled ? 1.0f : 0.4f);
            }
        }
    }
}

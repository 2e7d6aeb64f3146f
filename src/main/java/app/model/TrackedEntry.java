package app.model;

import com.alreren.spender.utils.InputValidator;

/**
 * Keeps original copies of title, priority, amount and status. Each setter sets a change bit while
 * its value differs from the original.
 */
public class TrackedEntry {

    float amount = 0f;
    final long id;
    final int categoryId;
    String title;
    int priority;
    float originalAmount = 0f;
    String originalTitle;
    int originalPriority;
    int dirtyFlags = 0;
    int status;
    int originalStatus;

    private static final int CHANGE_AMOUNT = 1 << 5;
    private static final int CHANGE_TITLE = 1 << 3;
    private static final int CHANGE_PRIORITY = 1 << 4;
    private static final int CHANGE_STATUS = 1 << 6;

    /**
     * A new entry starts with id 0 and amount 0. Current and original values match, so no change
     * bits are set.
     */
    public TrackedEntry(int categoryId, String title, int priority, int status) {
        this.id = 0;
        this.categoryId = categoryId;
        this.title = title;
        this.originalTitle = title;
        this.priority = priority;
        this.originalPriority = priority;
        this.amount = 0f;
        this.originalAmount = 0f;
        this.status = status;
        this.originalStatus = status;
    }

    public TrackedEntry(long id, int categoryId, String title, int priority, float amount, int status) {
        this.id = id;
        this.categoryId = categoryId;
        this.title = title;
        this.originalTitle = title;
        this.priority = priority;
        this.originalPriority = priority;
        this.amount = amount;
        this.originalAmount = amount;
        this.status = status;
        this.originalStatus = status;
    }

    public float getAmount() {
        return amount;
    }

    /**
     * The bit tracks difference from the original, not whether a set happened. Setting the
     * original amount back clears CHANGE_AMOUNT.
     */
    public void setAmount(float amount) {
        if (amount != this.amount) {
            this.amount = amount;
            dirtyFlags = amount != originalAmount
                    ? dirtyFlags | CHANGE_AMOUNT
                    : dirtyFlags & ~CHANGE_AMOUNT;
        }
    }

    public void setPriority(int priority) {
        if (priority != this.priority) {
            this.priority = priority;
            dirtyFlags = this.priority != originalPriority
                    ? dirtyFlags | CHANGE_PRIORITY
                    : dirtyFlags & ~CHANGE_PRIORITY;
        }
    }

    /**
     * Titles are compared through InputValidator.areEqual rather than ==, both against the current
     * title and against the original.
     */
    public void setTitle(String title) {
        if (!InputValidator.areEqual(title, this.title)) {
            this.title = title;
            dirtyFlags = !InputValidator.areEqual(this.title, originalTitle)
                    ? dirtyFlags | CHANGE_TITLE
                    : dirtyFlags & ~CHANGE_TITLE;
        }
    }

    public int getDirtyFlags() {
        return dirtyFlags;
    }

    public void setStatus(int status) {
        if (status != this.status) {
            this.status = status;
            dirtyFlags = status != originalStatus
                    ? dirtyFlags | CHANGE_STATUS
                    : dirtyFlags & ~CHANGE_STATUS;
        }
    }

    public long getId() {
        return id;
    }

    public int getPriority() {
        return priority;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public String getTitle() {
        return title;
    }

    public int getStatus() {
        return status;
    }

    /**
     * Clears every change bit and makes the current status the new original. The other originals
     * keep their values.
     */
    public void resetBaseline() {
        dirtyFlags = 0;
        originalStatus = status;
    }

    public void commitChanges() {
        // a changed status is set back to its original value
        if ((dirtyFlags & CHANGE_STATUS) != 0) {
            status = originalStatus;
        }
        dirtyFlags = 0;
    }
}

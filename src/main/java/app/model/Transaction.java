package app.model;

import com.alreren.spender.utils.AmountFormatter;
import com.alreren.spender.utils.DateUtils;
import com.alreren.spender.utils.InputValidator;

import java.io.Serializable;
import java.util.Date;
import java.util.Locale;

/**
 * The original* fields and status hold the pending values. The plain fields and priority hold the
 * stored ones. Each setter compares pending against stored, and commitChanges copies pending into
 * stored.
 */
public class Transaction implements Serializable {

    long id;
    String title;
    String originalTitle;
    int priority;
    int status;
    float amount;
    float originalAmount;
    String note;
    String originalNote;
    String tag;
    String originalTag;
    float limit;
    float originalLimit;
    float balance;
    float originalBalance;
    Date date;
    Date originalDate;
    int count;
    int originalCount;
    boolean saved;
    int dirtyFlags = 0;

    private static final int CHANGE_TITLE = 1 << 2;
    private static final int CHANGE_STATUS = 1 << 3;
    private static final int CHANGE_AMOUNT = 1 << 4;
    private static final int CHANGE_DATE = 1 << 5;
    private static final int CHANGE_BALANCE = 1 << 6;
    private static final int CHANGE_LIMIT = 1 << 7;
    private static final int CHANGE_COUNT = 1 << 8;

    /**
     * Starts with id 0, no note or tag, and zero balance and limit.
     */
    public Transaction(String title, int priority, float amount, Date date, int count) {
        this(0, title, priority, null, null, amount, date, 0f, 0f, count);
    }

    /**
     * Status and priority both start from priority, so a new object has no pending status change.
     */
    public Transaction(long id, String title, int priority, String note, String tag, float amount, Date date, float balance, float limit, int count) {
        this.id = id;
        this.title = title;
        this.originalTitle = title;
        this.priority = priority;
        this.status = priority;
        this.note = note;
        this.originalNote = note;
        this.tag = tag;
        this.originalTag = tag;
        this.amount = amount;
        this.originalAmount = amount;
        this.date = date;
        this.originalDate = date;
        this.balance = balance;
        this.originalBalance = balance;
        this.limit = limit;
        this.originalLimit = limit;
        this.count = count;
        this.originalCount = count;
    }

    public float getOriginalLimit() {
        return originalLimit;
    }

    /**
     * The bit is set while the pending limit differs from the stored limit. Setting it back to the
     * stored value clears the bit.
     */
    public void setOriginalLimit(float originalLimit) {
        if (originalLimit != this.originalLimit) {
            this.originalLimit = originalLimit;
            dirtyFlags = this.originalLimit != limit
                    ? dirtyFlags | CHANGE_LIMIT
                    : dirtyFlags & ~CHANGE_LIMIT;
        }
    }

    public float getOriginalAmount() {
        return originalAmount;
    }

    /**
     * A float compared with !=: a NaN never equals anything, so a NaN always gets stored and
     * flagged.
     */
    public void setOriginalAmount(float originalAmount) {
        if (originalAmount != this.originalAmount) {
            this.originalAmount = originalAmount;
            dirtyFlags = this.originalAmount != amount
                    ? dirtyFlags | CHANGE_AMOUNT
                    : dirtyFlags & ~CHANGE_AMOUNT;
        }
    }

    public float getOriginalBalance() {
        return originalBalance;
    }

    public void setOriginalBalance(float originalBalance) {
        if (originalBalance != this.originalBalance) {
            this.originalBalance = originalBalance;
            dirtyFlags = this.originalBalance != balance
                    ? dirtyFlags | CHANGE_BALANCE
                    : dirtyFlags & ~CHANGE_BALANCE;
        }
    }

    /**
     * Compared through InputValidator.areEqual, not ==, so equal text in different String objects
     * leaves the bit clear.
     */
    public void setOriginalTitle(String originalTitle) {
        if (!InputValidator.areEqual(originalTitle, this.originalTitle)) {
            this.originalTitle = originalTitle;
            dirtyFlags = !InputValidator.areEqual(this.originalTitle, this.title)
                    ? dirtyFlags | CHANGE_TITLE
                    : dirtyFlags & ~CHANGE_TITLE;
        }
    }

    public Date getOriginalDate() {
        return originalDate;
    }

    /**
     * Date comparison goes through DateUtils.areDatesEqual on both checks.
     */
    public void setOriginalDate(Date originalDate) {
        if (!DateUtils.areDatesEqual(originalDate, this.originalDate)) {
            this.originalDate = originalDate;
            dirtyFlags = !DateUtils.areDatesEqual(this.originalDate, this.date)
                    ? dirtyFlags | CHANGE_DATE
                    : dirtyFlags & ~CHANGE_DATE;
        }
    }

    public int getOriginalCount() {
        return originalCount;
    }

    /**
     * saved is cleared on every call, even when the count does not change.
     */
    public void setOriginalCount(int originalCount) {
        if (originalCount != this.originalCount) {
            this.originalCount = originalCount;
            dirtyFlags = this.originalCount != count
                    ? dirtyFlags | CHANGE_COUNT
                    : dirtyFlags & ~CHANGE_COUNT;
        }
        // Runs outside the if, so the flag is reset by an unchanged count as well.
        this.saved = false;
    }

    /**
     * Built from the pending limit and tag. A null tag prints as an empty string after the
     * formatted amount.
     */
    public String getDisplayLabel() {
        return String.format(
                Locale.getDefault(),
                "%s %s",
                AmountFormatter.format(originalLimit),
                (originalTag == null ? "" : originalTag)
        );
    }

    public int getDirtyFlags() {
        return dirtyFlags;
    }

    public int getStatus() {
        return status;
    }

    /**
     * Status is compared with priority, which holds the stored status.
     */
    public void setStatus(int status) {
        if (status != this.status) {
            this.status = status;
            // a status other than the stored one drops the pending note and tag
            if (this.status != this.priority) {
                this.dirtyFlags |= CHANGE_STATUS;
                this.originalNote = null;
                this.originalTag = null;
            } else {
                this.dirtyFlags &= ~CHANGE_STATUS;
                this.originalNote = this.note;
                this.originalTag = this.tag;
            }
        }
    }

    public long getId() {
        return id;
    }

    /**
     * Changes the id without touching change bits.
     */
    public void setId(long id) {
        this.id = id;
    }

    public float getLimit() {
        return limit;
    }

    public float getBalance() {
        return balance;
    }

    public int getCount() {
        return count;
    }

    public String getOriginalTitle() {
        return originalTitle;
    }

    public boolean hasChanges() {
        return this.dirtyFlags != 0;
    }

    public boolean isCountFlagged() {
        return this.saved;
    }

    /**
     * The order matters: setOriginalCount clears saved, so saved has to be set after it.
     */
    public void setCountFlagged(int defaultCount) {
        setOriginalCount(defaultCount);
        this.saved = true;
    }

    /**
     * Copies every pending value into its stored field and clears all bits, so hasChanges returns
     * false afterwards.
     */
    public void commitChanges() {
        this.dirtyFlags = 0;
        this.title = this.originalTitle;
        this.priority = this.status;
        this.note = this.originalNote;
        this.tag = this.originalTag;
        this.amount = this.originalAmount;
        this.date = this.originalDate;
        this.balance = this.originalBalance;
        this.limit = this.originalLimit;
        this.count = this.originalCount;
    }

}

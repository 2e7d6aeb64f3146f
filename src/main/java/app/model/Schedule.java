/*
 * Editable schedule entry that tracks unsaved edits. Each tracked field has a savedXxx baseline
 * copy, and dirtyFlags holds one bit per field while the current value differs from that copy.
 * Setters update the field and recompute only their own bit. resetBaseline makes the current
 * values the new baseline. restoreBaseline returns to the baseline. Both leave dirtyFlags at 0, so
 * callers read getDirtyFlags to learn which fields were edited since the last reset.
 */
package app.model;

import app.util.Preconditions;
import com.alreren.spender.utils.InputValidator;

import java.util.Date;

public class Schedule {

    /**
     * Fields from here to date hold the current, editable values. The setters write these, and
     * restoreBaseline overwrites them.
     */
    long id;
    int itemType;
    float appCurrencyRate;
    int appCurrencyRatePrecision;
    float accountCurrencyRate;
    int accountCurrencyRatePrecision;
    long categoryId;
    long accountId;
    float amount;
    String note;
    int sequence;
    long transferId;
    Date date;
    /**
     * transferId and currencyId have saved copies that reset and restore handle, but there is no
     * change bit for them among the constants.
     */
    int currencyId;
    /**
     * Baseline copies, filled by the constructor and resetBaseline and read back by
     * restoreBaseline.
     */
    long savedCategoryId;
    long savedAccountId;
    long savedTransferId;
    float savedAmount;
    float savedAppCurrencyRate;
    int savedAppCurrencyRatePrecision;
    float savedAccountCurrencyRate;
    int savedAccountCurrencyRatePrecision;
    String savedNote;
    int savedSequence;
    int savedCurrencyId;
    Date savedDate;
    /**
     * Package-private, so code in app.model can write it directly without going through the
     * setters.
     */
    int dirtyFlags = 0;

    /**
     * Each bit is distinct. For example, setAmount(2f) with savedAmount 1f makes dirtyFlags contain
     * 64, and setAmount(1f) then clears it.
     */
    private static final int CHANGE_CATEGORY = 1 << 3;
    /**
     * Bits in use: 4 account, 8 category, 64 amount, 128 date, 512 app rate, 1024 its precision,
     * 2048 account rate, 4096 its precision, 8192 note, 16384 sequence. For example, a value of 72
     * means the category and the amount differ from their saved copies.
     */
    private static final int CHANGE_ACCOUNT = 1 << 2;
    private static final int CHANGE_AMOUNT = 1 << 6;
    private static final int CHANGE_APP_RATE = 1 << 9;
    private static final int CHANGE_APP_RATE_PRECISION = 1 << 10;
    private static final int CHANGE_ACCOUNT_RATE = 1 << 11;
    private static final int CHANGE_ACCOUNT_RATE_PRECISION = 1 << 12;
    private static final int CHANGE_NOTE = 1 << 13;
    private static final int CHANGE_SEQUENCE = 1 << 14;
    private static final int CHANGE_DATE = 1 << 7;

    /**
     * Id and item type have no saved copy and are not tracked. Every tracked field starts equal to
     * its saved copy, so dirtyFlags starts at 0.
     */
    public Schedule(long id, int itemType, long categoryId, long accountId, long transferId, float amount, Date date, int currencyId, float appCurrencyRate, int appCurrencyRatePrecision, float accountCurrencyRate, int accountCurrencyRatePrecision, String note, int sequence) {
        this.id = id;
        this.itemType = itemType;
        this.categoryId = categoryId;
        this.savedCategoryId = categoryId;
        this.accountId = accountId;
        this.savedAccountId = accountId;
        this.transferId = transferId;
        this.savedTransferId = transferId;
        this.amount = amount;
        this.savedAmount = amount;
        this.date = date;
        this.savedDate = date;
        this.currencyId = currencyId;
        this.savedCurrencyId = currencyId;
        this.appCurrencyRate = appCurrencyRate;
        this.savedAppCurrencyRate = appCurrencyRate;
        this.appCurrencyRatePrecision = appCurrencyRatePrecision;
        this.savedAppCurrencyRatePrecision = appCurrencyRatePrecision;
        this.accountCurrencyRate = accountCurrencyRate;
        this.savedAccountCurrencyRate = accountCurrencyRate;
        this.accountCurrencyRatePrecision = accountCurrencyRatePrecision;
        this.savedAccountCurrencyRatePrecision = accountCurrencyRatePrecision;
        this.note = note;
        this.savedNote = note;
        this.savedSequence = sequence;
        this.sequence = sequence;
    }

    public float getAppCurrencyRate() {
        return appCurrencyRate;
    }

    public void setAppCurrencyRate(float appCurrencyRate) {
        // The outer test skips setting a value equal to the current one. The inner test sets
        // CHANGE_APP_RATE only while the value differs from the baseline. With saved 1.5, setting
        // 2 sets the bit, and setting 1.5 again clears it.
        if (appCurrencyRate != this.appCurrencyRate) {
            this.appCurrencyRate = appCurrencyRate;
            this.dirtyFlags = this.appCurrencyRate != savedAppCurrencyRate
                    ? dirtyFlags | CHANGE_APP_RATE
                    : dirtyFlags & ~CHANGE_APP_RATE;
        }
    }

    public int getAppCurrencyRatePrecision() {
        return appCurrencyRatePrecision;
    }

    public void setAppCurrencyRatePrecision(int appCurrencyRatePrecision) {
        // Same pattern as the app rate, but on the precision and its own bit, 1024.
        if (appCurrencyRatePrecision != this.appCurrencyRatePrecision) {
            this.appCurrencyRatePrecision = appCurrencyRatePrecision;
            this.dirtyFlags = this.appCurrencyRatePrecision != savedAppCurrencyRatePrecision
                    ? dirtyFlags | CHANGE_APP_RATE_PRECISION
                    : dirtyFlags & ~CHANGE_APP_RATE_PRECISION;
        }
    }

    public float getAccountCurrencyRate() {
        return accountCurrencyRate;
    }

    public void setAccountCurrencyRate(float accountCurrencyRate) {
        // Float != comparison, so only an exact match with savedAccountCurrencyRate clears bit
        // 2048.
        if (accountCurrencyRate != this.accountCurrencyRate) {
            this.accountCurrencyRate = accountCurrencyRate;
            this.dirtyFlags = this.accountCurrencyRate != savedAccountCurrencyRate
                    ? dirtyFlags | CHANGE_ACCOUNT_RATE
                    : dirtyFlags & ~CHANGE_ACCOUNT_RATE;
        }
    }

    public int getAccountCurrencyRatePrecision() {
        return accountCurrencyRatePrecision;
    }

    public void setAccountCurrencyRatePrecision(int accountCurrencyRatePrecision) {
        if (accountCurrencyRatePrecision != this.accountCurrencyRatePrecision) {
            this.accountCurrencyRatePrecision = accountCurrencyRatePrecision;
            this.dirtyFlags = this.accountCurrencyRatePrecision != savedAccountCurrencyRatePrecision
                    ? dirtyFlags | CHANGE_ACCOUNT_RATE_PRECISION
                    : dirtyFlags & ~CHANGE_ACCOUNT_RATE_PRECISION;
        }
    }

    public long getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(long categoryId) {
        // Bit 8 stays set while the category id differs from savedCategoryId, however many sets
        // happen in between.
        if (categoryId != this.categoryId) {
            this.categoryId = categoryId;
            this.dirtyFlags = this.categoryId != savedCategoryId
                    ? dirtyFlags | CHANGE_CATEGORY
                    : dirtyFlags & ~CHANGE_CATEGORY;
        }
    }

    public long getAccountId() {
        return accountId;
    }

    public void setAccountId(long accountId) {
        // Bit 4 follows the account id the same way. getSavedAccountId still returns the baseline
        // account while this bit is set.
        if (accountId != this.accountId) {
            this.accountId = accountId;
            this.dirtyFlags = this.accountId != savedAccountId
                    ? dirtyFlags | CHANGE_ACCOUNT
                    : dirtyFlags & ~CHANGE_ACCOUNT;
        }
    }

    public float getAmount() {
        return amount;
    }

    public void setAmount(float amount) {
        if (amount != this.amount) {
            this.amount = amount;
            this.dirtyFlags = this.amount != savedAmount
                    ? dirtyFlags | CHANGE_AMOUNT
                    : dirtyFlags & ~CHANGE_AMOUNT;
        }
    }

    public void setDate(Date date) {
        // The new date must be non-null; the constructor does not check its date argument.
        Preconditions.checkNotNull(date);
        // Date.equals compares the millisecond value, so another Date object at the same instant
        // changes nothing and leaves bit 128 as it was.
        if (!date.equals(this.date)) {
            this.date = date;
            dirtyFlags = !this.date.equals(savedDate)
                    ? dirtyFlags | CHANGE_DATE
                    : dirtyFlags & ~CHANGE_DATE;
        }
    }

    public int getDirtyFlags() {
        return dirtyFlags;
    }

    public int getCurrencyId() {
        return currencyId;
    }

    public Date getDate() {
        // The null check is done on read because the constructor accepts any date.
        Preconditions.checkNotNull(date);
        return date;
    }

    public void setNote(String note) {
        // Both comparisons, with the current note and with savedNote, go through
        // InputValidator.areEqual rather than a reference comparison.
        if (!InputValidator.areEqual(note, this.note)) {
            this.note = note;
            dirtyFlags = !InputValidator.areEqual(this.note, savedNote)
                    ? dirtyFlags | CHANGE_NOTE
                    : dirtyFlags & ~CHANGE_NOTE;
        }
    }

    public long getId() {
        return id;
    }

    public float getSavedAccountCurrencyRate() {
        return savedAccountCurrencyRate;
    }

    public long getSavedAccountId() {
        return savedAccountId;
    }

    public float getSavedAmount() {
        return savedAmount;
    }

    public Date getSavedDate() {
        // savedDate comes from the constructor or resetBaseline, so it can only be null if the
        // date passed there was null.
        Preconditions.checkNotNull(savedDate);
        return savedDate;
    }

    public String getNote() {
        return note;
    }

    public int getSequence() {
        return sequence;
    }

    public void setSequence(int sequence) {
        // Bit 16384 is set while the sequence differs from savedSequence. Setting it back to the
        // saved sequence clears the bit.
        if (sequence != this.sequence) {
            this.sequence = sequence;
            dirtyFlags = this.sequence != savedSequence
                    ? dirtyFlags | CHANGE_SEQUENCE
                    : dirtyFlags & ~CHANGE_SEQUENCE;
        }
    }

    public long getTransferId() {
        return transferId;
    }

    public int getItemType() {
        return itemType;
    }

    public void resetBaseline() {
        // Clearing first is safe because every current value is copied into its saved copy below,
        // so no field differs afterwards. Later setters compare against these new baselines.
        dirtyFlags = 0;
        savedCategoryId = categoryId;
        savedAccountId = accountId;
        savedTransferId = transferId;
        savedAmount = amount;
        savedNote = note;
        savedDate = date;
        savedSequence = sequence;
        savedCurrencyId = currencyId;
        savedAppCurrencyRate = appCurrencyRate;
        savedAppCurrencyRatePrecision = appCurrencyRatePrecision;
        savedAccountCurrencyRate = accountCurrencyRate;
        savedAccountCurrencyRatePrecision = accountCurrencyRatePrecision;
    }

    public void restoreBaseline() {
        // When no bit is set, every field with a change bit already equals its saved copy, so the
        // copy-back is skipped.
        if (dirtyFlags != 0) {
            categoryId = savedCategoryId;
            accountId = savedAccountId;
            transferId = savedTransferId;
            amount = savedAmount;
            note = savedNote;
            date = savedDate;
            sequence = savedSequence;
            currencyId = savedCurrencyId;
            appCurrencyRate = savedAppCurrencyRate;
            appCurrencyRatePrecision = savedAppCurrencyRatePrecision;
            accountCurrencyRate = savedAccountCurrencyRate;
            accountCurrencyRatePrecision = savedAccountCurrencyRatePrecision;
        }
        // Cleared whether or not the fields were copied, so getDirtyFlags reads 0 after this call.
        dirtyFlags = 0;
    }
}

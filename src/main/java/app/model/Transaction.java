package app.model;

import com.alreren.spender.utils.AmountFormatter;
import com.alreren.spender.utils.DateUtils;
import com.alreren.spender.utils.InputValidator;

import java.io.Serializable;
import java.util.Date;
import java.util.Locale;

/**
 * An account. The plain fields hold the pending values and the matching savedXxx fields the
 * stored ones. Each setter compares pending against stored, and commitChanges copies pending into
 * stored.
 */
public class Transaction implements Serializable {

    long id;
    String savedName;
    String name;
    int savedCurrencyId;
    int currencyId;
    float savedAppCurrencyRate;
    float appCurrencyRate;
    String savedCurrencyCode;
    String currencyCode;
    String savedCurrencySymbol;
    String currencySymbol;
    float savedBalance;
    float balance;
    float savedOffset;
    float offset;
    Date savedAppCurrencyRateDate;
    Date appCurrencyRateDate;
    int savedSequence;
    int sequence;
    boolean moved;
    int dirtyFlags = 0;

    private static final int CHANGE_NAME = 1 << 2;
    private static final int CHANGE_CURRENCY = 1 << 3;
    private static final int CHANGE_APP_RATE = 1 << 4;
    private static final int CHANGE_APP_RATE_DATE = 1 << 5;
    private static final int CHANGE_OFFSET = 1 << 6;
    private static final int CHANGE_BALANCE = 1 << 7;
    private static final int CHANGE_SEQUENCE = 1 << 8;

    /**
     * Starts with id 0, no currency code or symbol, and zero offset and balance.
     */
    public Transaction(String name, int currencyId, float appCurrencyRate, Date appCurrencyRateDate, int sequence) {
        this(0, name, currencyId, null, null, appCurrencyRate, appCurrencyRateDate, 0f, 0f, sequence);
    }

    /**
     * Pending and stored values both start from the arguments, so a new object has no pending
     * change.
     */
    public Transaction(long id, String name, int currencyId, String currencyCode, String currencySymbol, float appCurrencyRate, Date appCurrencyRateDate, float offset, float balance, int sequence) {
        this.id = id;
        this.savedName = name;
        this.name = name;
        this.savedCurrencyId = currencyId;
        this.currencyId = currencyId;
        this.savedCurrencyCode = currencyCode;
        this.currencyCode = currencyCode;
        this.savedCurrencySymbol = currencySymbol;
        this.currencySymbol = currencySymbol;
        this.savedAppCurrencyRate = appCurrencyRate;
        this.appCurrencyRate = appCurrencyRate;
        this.savedAppCurrencyRateDate = appCurrencyRateDate;
        this.appCurrencyRateDate = appCurrencyRateDate;
        this.savedOffset = offset;
        this.offset = offset;
        this.savedBalance = balance;
        this.balance = balance;
        this.savedSequence = sequence;
        this.sequence = sequence;
    }

    public float getBalance() {
        return balance;
    }

    /**
     * The bit is set while the pending balance differs from the stored balance. Setting it back to
     * the stored value clears the bit.
     */
    public void setBalance(float balance) {
        if (balance != this.balance) {
            this.balance = balance;
            dirtyFlags = this.balance != savedBalance
                    ? dirtyFlags | CHANGE_BALANCE
                    : dirtyFlags & ~CHANGE_BALANCE;
        }
    }

    public float getAppCurrencyRate() {
        return appCurrencyRate;
    }

    /**
     * A float compared with !=: a NaN never equals anything, so a NaN always gets stored and
     * flagged.
     */
    public void setAppCurrencyRate(float appCurrencyRate) {
        if (appCurrencyRate != this.appCurrencyRate) {
            this.appCurrencyRate = appCurrencyRate;
            dirtyFlags = this.appCurrencyRate != savedAppCurrencyRate
                    ? dirtyFlags | CHANGE_APP_RATE
                    : dirtyFlags & ~CHANGE_APP_RATE;
        }
    }

    public float getOffset() {
        return offset;
    }

    public void setOffset(float offset) {
        if (offset != this.offset) {
            this.offset = offset;
            dirtyFlags = this.offset != savedOffset
                    ? dirtyFlags | CHANGE_OFFSET
                    : dirtyFlags & ~CHANGE_OFFSET;
        }
    }

    /**
     * Compared through InputValidator.areEqual, not ==, so equal text in different String objects
     * leaves the bit clear.
     */
    public void setName(String name) {
        if (!InputValidator.areEqual(name, this.name)) {
            this.name = name;
            dirtyFlags = !InputValidator.areEqual(this.name, this.savedName)
                    ? dirtyFlags | CHANGE_NAME
                    : dirtyFlags & ~CHANGE_NAME;
        }
    }

    public Date getAppCurrencyRateDate() {
        return appCurrencyRateDate;
    }

    /**
     * Date comparison goes through DateUtils.areDatesEqual on both checks.
     */
    public void setAppCurrencyRateDate(Date appCurrencyRateDate) {
        if (!DateUtils.areDatesEqual(appCurrencyRateDate, this.appCurrencyRateDate)) {
            this.appCurrencyRateDate = appCurrencyRateDate;
            dirtyFlags = !DateUtils.areDatesEqual(this.appCurrencyRateDate, this.savedAppCurrencyRateDate)
                    ? dirtyFlags | CHANGE_APP_RATE_DATE
                    : dirtyFlags & ~CHANGE_APP_RATE_DATE;
        }
    }

    public int getSequence() {
        return sequence;
    }

    /**
     * moved is cleared on every call, even when the sequence does not change.
     */
    public void setSequence(int sequence) {
        if (sequence != this.sequence) {
            this.sequence = sequence;
            dirtyFlags = this.sequence != savedSequence
                    ? dirtyFlags | CHANGE_SEQUENCE
                    : dirtyFlags & ~CHANGE_SEQUENCE;
        }
        // Runs outside the if, so the flag is reset by an unchanged sequence as well.
        this.moved = false;
    }

    /**
     * Built from the pending balance and currency symbol. A null symbol prints as an empty string
     * after the formatted balance.
     */
    public String getDisplayLabel() {
        return String.format(
                Locale.getDefault(),
                "%s %s",
                AmountFormatter.format(balance),
                (currencySymbol == null ? "" : currencySymbol)
        );
    }

    public int getDirtyFlags() {
        return dirtyFlags;
    }

    public int getCurrencyId() {
        return currencyId;
    }

    /**
     * The currency id is compared with savedCurrencyId, which holds the stored currency id.
     */
    public void setCurrencyId(int currencyId) {
        if (currencyId != this.currencyId) {
            this.currencyId = currencyId;
            // a currency other than the stored one drops the pending currency code and symbol
            if (this.currencyId != this.savedCurrencyId) {
                this.dirtyFlags |= CHANGE_CURRENCY;
                this.currencyCode = null;
                this.currencySymbol = null;
            } else {
                this.dirtyFlags &= ~CHANGE_CURRENCY;
                this.currencyCode = this.savedCurrencyCode;
                this.currencySymbol = this.savedCurrencySymbol;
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

    public float getSavedBalance() {
        return savedBalance;
    }

    public float getSavedOffset() {
        return savedOffset;
    }

    public int getSavedSequence() {
        return savedSequence;
    }

    public String getName() {
        return name;
    }

    public boolean hasChanges() {
        return this.dirtyFlags != 0;
    }

    public boolean isMoved() {
        return this.moved;
    }

    /**
     * The order matters: setSequence clears moved, so moved has to be set after it.
     */
    public void moveTo(int sequence) {
        setSequence(sequence);
        this.moved = true;
    }

    /**
     * Copies every pending value into its stored field and clears all bits, so hasChanges returns
     * false afterwards.
     */
    public void commitChanges() {
        this.dirtyFlags = 0;
        this.savedName = this.name;
        this.savedCurrencyId = this.currencyId;
        this.savedCurrencyCode = this.currencyCode;
        this.savedCurrencySymbol = this.currencySymbol;
        this.savedAppCurrencyRate = this.appCurrencyRate;
        this.savedAppCurrencyRateDate = this.appCurrencyRateDate;
        this.savedOffset = this.offset;
        this.savedBalance = this.balance;
        this.savedSequence = this.sequence;
    }

}

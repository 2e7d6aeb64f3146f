/*
 * Immutable, serializable record of one transaction in a report: amount, rate, currency, category,
 * account, note and time. compareTo sorts records newest first. hasTransfer flags records that
 * carry a transfer id.
 */
package app.model.report;

import java.io.Serializable;

public class TransactionRecord implements Comparable<TransactionRecord>, Serializable {
    public final long id;
    public final int type;
    public final String categoryName;
    public final long transferId;
    public final int categoryImage;
    public final float amount;
    public final float rate;
    public final String currency;
    public final int accountCurrencyId;
    public final String note;
    /**
     * The timestamp that compareTo sorts by.
     */
    public final long time;
    public final String accountName;

    public TransactionRecord(long id, int type, long categoryId,
                             String categoryName, int categoryImage, long transferId,
                             float amount, int currencyId, float rate,
                             String currency, String currencySymbol,
                             String note, long time,
                             String accountName, int accountCurrencyId, float accountCurrencyRate
    ) {
        this.id = id;
        this.type = type;
        this.categoryName = categoryName;
        this.categoryImage = categoryImage;
        this.transferId = transferId;
        this.amount = amount;
        this.accountCurrencyId = accountCurrencyId;
        this.rate = rate;
        this.note = note;
        this.currency = currency;
        this.time = time;
        this.accountName = accountName;
    }

    @Override
    public int compareTo(TransactionRecord another) {
        long a = this.time;
        long b = another.time;
        // A later time returns -1, so sorting puts the newest record first. Records with equal
        // times compare 0 whatever their ids.
        if (a > b) return -1;
        if (a < b) return 1;

        return 0;
    }

    public boolean hasTransfer() {
        // A transferId of 0 means the record has no linked transfer.
        return transferId != 0;
    }
}

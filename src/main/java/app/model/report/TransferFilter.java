/*
 * Four constant filter modes with no fields or behaviour of their own.
 */
package app.model.report;

public enum TransferFilter {
    WITHOUT_TRANSFER,
    ONLY_INCOME,
    ONLY_EXPENSE,
    ALL
}

/*
 * Carries the status code and message of one billing call; callers test isSuccess rather than
 * comparing codes themselves.
 */
package app.billing.subscription;

/**
 * The answer of the billing service to one call. Response code 0 is success; -1005 means the user
 * cancelled a purchase.
 */
public class BillingResult {

    int responseCode;
    String message;

    public BillingResult(int responseCode, String message) {
        this.responseCode = responseCode;
        this.message = message;
    }

    /**
     * Any nonzero code, the cancel code included, counts as a failure.
     */
    public boolean isSuccess() {
        return responseCode == 0;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getMessage() {
        return message;
    }
}

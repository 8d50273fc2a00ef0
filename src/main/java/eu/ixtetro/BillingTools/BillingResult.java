package eu.ixtetro.BillingTools;

/**
 * Outcome of a billing operation: Google Play's response code (0 is success) or one of
 * BillingService's own negative codes, with a message.
 */
public class BillingResult {

    private final int response;
    private final String message;

    public BillingResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public boolean isSuccess() {
        // Only 0 is success; Play's other codes and every negative code here count as failures.
        return response == BillingService.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "BillingResult: " + message + " (response " + response + ")";
    }
}

/*
 * Wraps a billing response code with a readable message. It classifies the code as success (0),
 * cancelled (1 or -1005) or failure (any non-zero code).
 */
package com.sec.free.vpn.billing.util;

public class OperationResult {
    String message;
    int responseCode;

    public OperationResult(int code, String message) {
        responseCode = code;
        // A null or whitespace-only message falls back to the code's description. Otherwise, for
        // example, "Timeout" becomes "Timeout (response: <description>)".
        if (message == null || message.trim().length() == 0) {
            this.message = BillingHelper.getResponseDescription(code);
        } else {
            this.message = message + " (response: " + BillingHelper.getResponseDescription(code) + ")";
        }
    }

    public String getMessage() {
        return message;
    }

    public int getResponse() {
        return responseCode;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    public boolean isSuccess() {
        return responseCode == 0;
    }

    public boolean isCancelled() {
        return responseCode == 1 ||
                responseCode == -1005;
    }

    @Override
    public String toString() {
        return "IabResult: " + getMessage();
    }
}

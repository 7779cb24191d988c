// Stand-in for the billing kit: the error answer of its call.
package com.solsalor.fdk;

public class BillingServiceInitErrorResult extends ErrorResult {
    BillingServiceInitErrorResult(int responseCode, String message) {
        super(responseCode, message);
    }
}

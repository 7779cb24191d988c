// Stand-in for the billing kit: the error answer of its call.
package com.solsalor.fdk;

public class QueryIncompletePurchasesErrorResult extends ErrorResult {
    QueryIncompletePurchasesErrorResult(int responseCode, String message) {
        super(responseCode, message);
    }
}

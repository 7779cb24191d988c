// Stand-in for the billing kit: the error answer of its call.
package com.solsalor.fdk;

public class InitStartupFlowErrorResult extends ErrorResult {
    InitStartupFlowErrorResult(int responseCode, String message) {
        super(responseCode, message);
    }
}

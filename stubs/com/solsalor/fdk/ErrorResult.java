// Stand-in for the billing kit: why a call failed.
package com.solsalor.fdk;

public class ErrorResult {
    private final int responseCode;
    private final String message;

    ErrorResult(int responseCode, String message) {
        this.responseCode = responseCode;
        this.message = message;
    }

    public int responseCode() {
        return responseCode;
    }

    public String message() {
        return message;
    }
}

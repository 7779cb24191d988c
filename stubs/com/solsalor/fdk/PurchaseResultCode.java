// Stand-in for the billing kit: how a purchase ended.
package com.solsalor.fdk;

public enum PurchaseResultCode {
    SUCCESS,
    PENDING,
    INCOMPLETE,
    USER_CANCELLED,
    ERROR
}

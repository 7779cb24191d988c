// Stand-in for the billing kit: the incomplete purchases held when the call was answered.
package com.solsalor.fdk;

import java.util.List;

public class PurchaseSuccessResult {
    private final List<PurchaseResult> purchases;

    PurchaseSuccessResult(List<PurchaseResult> purchases) {
        this.purchases = purchases;
    }

    public List<PurchaseResult> getPurchases() {
        return purchases;
    }
}

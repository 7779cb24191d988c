// Stand-in for the billing kit: the incomplete purchases held when the call was answered.
package com.solsalor.fdk;

import java.util.List;

public class QueryIncompletePurchasesSuccessResult {
    private final List<PurchaseResult> purchases;

    QueryIncompletePurchasesSuccessResult(List<PurchaseResult> purchases) {
        this.purchases = purchases;
    }

    public List<PurchaseResult> getPurchases() {
        return purchases;
    }
}

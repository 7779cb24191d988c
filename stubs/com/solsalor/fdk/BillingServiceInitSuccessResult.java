// Stand-in for the billing kit: the created service, the items asked for and the incomplete purchases.
package com.solsalor.fdk;

import java.util.List;

public class BillingServiceInitSuccessResult {
    private final BillingService billingService;
    private final List<Item> items;
    private final List<PurchaseResult> purchases;

    BillingServiceInitSuccessResult(BillingService billingService, List<Item> items, List<PurchaseResult> purchases) {
        this.billingService = billingService;
        this.items = items;
        this.purchases = purchases;
    }

    public BillingService getBillingService() {
        return billingService;
    }

    public List<Item> getItems() {
        return items;
    }

    public List<PurchaseResult> getPurchases() {
        return purchases;
    }
}

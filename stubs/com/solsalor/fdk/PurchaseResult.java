// Stand-in for the billing kit: how a purchase ended; a paid one stays incomplete until finishTransaction().
package com.solsalor.fdk;

public class PurchaseResult {
    private final PurchaseResultCode resultCode;
    private final ItemDefinition itemDefinition;
    private final Purchase purchase;
    private final String description;

    PurchaseResult(PurchaseResultCode resultCode, ItemDefinition itemDefinition, Purchase purchase, String description) {
        this.resultCode = resultCode;
        this.itemDefinition = itemDefinition;
        this.purchase = purchase;
        this.description = description;
    }

    public PurchaseResultCode getResultCode() {
        return resultCode;
    }

    public ItemDefinition getItemDefinition() {
        return itemDefinition;
    }

    public Purchase getPurchase() {
        return purchase;
    }

    public String getDescription() {
        return description;
    }

    public void finishTransaction() {
        BillingService.incompletePurchases.remove(this);
    }

    @Override
    public String toString() {
        return resultCode + " " + itemDefinition.getItemId();
    }
}

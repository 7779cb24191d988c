// Stand-in for the billing kit: receives the final result of each purchase on a service.
package com.solsalor.fdk;

public interface PurchaseListener {
    void processPurchase(PurchaseResult result);
}

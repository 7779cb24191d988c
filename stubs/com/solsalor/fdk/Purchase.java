// Stand-in for the billing kit: a purchase of an item.
package com.solsalor.fdk;

import java.util.Date;

public interface Purchase {
    String getOrderId();

    String getDeveloperPayload();

    Item getItem();

    String getProvider();

    String getPurchaseJson();

    Date getPurchaseTime();

    String getSignature();

    String getToken();
}

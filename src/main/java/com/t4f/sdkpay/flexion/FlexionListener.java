package com.t4f.sdkpay.flexion;

import com.solsalor.fdk.Item;
import com.solsalor.fdk.Purchase;

import java.util.List;

/**
 * Handed to FlexionSDK.initialize by the game; every callback runs on the UI thread.
 */
public interface FlexionListener {
    void onInitCallBack(int code, String message, String callback);

    void onGetProductListCallBack(int code, String message, List<Item> items);

    void onBuyItemCallBack(int code, String message, Purchase purchase);
}

package com.solsalor.fdk.activity.event;

import android.os.Bundle;

/**
 * The billing app's answer to the purchase flow that started at {@code start}.
 */
public class PurchaseFinishedEvent {
    private final long start;
    private final int resultCode;
    private final Bundle extras;

    public PurchaseFinishedEvent(long start, int resultCode, Bundle extras) {
        this.start = start;
        this.resultCode = resultCode;
        this.extras = extras;
    }

    public long getStart() {
        return start;
    }

    public int getResultCode() {
        return resultCode;
    }
}

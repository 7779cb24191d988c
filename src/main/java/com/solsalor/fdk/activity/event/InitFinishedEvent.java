package com.solsalor.fdk.activity.event;

import android.content.Intent;

/**
 * The billing app's answer to the startup flow that started at {@code start}.
 */
public class InitFinishedEvent {
    private final long start;
    private final String mode;
    private final int resultCode;
    private final Intent data;

    public InitFinishedEvent(long start, String mode, int resultCode, Intent data) {
        this.start = start;
        this.mode = mode;
        this.resultCode = resultCode;
        this.data = data;
    }

    public long getStart() {
        return start;
    }

    public String getMode() {
        return mode;
    }

    public int getResultCode() {
        return resultCode;
    }
}

/*
 * Calls FlexionSDK's entry points before initAndSetUp and checks what FlexionSDKTest's shared
 * listener records. That list starts empty only because this class runs alone.
 */
package com.t4f.sdkpay.flexion;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Runs in a JVM of its own (surefire reuses no fork), so FlexionSDK starts with no setup and no service. */
@RunWith(RobolectricTestRunner.class)
public class FlexionSDKBeforeSetUpTest {
    @Test
    public void callsBeforeSetUpAndWithoutAServiceReportTheirErrors() {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        FlexionSDK.initialize(game, FlexionSDKTest.listener);
        // Passes no activity or listener, yet the expected second event still reaches the first
        // listener, so the SDK keeps the listener from the first call.
        FlexionSDK.initialize(null, null);
        FlexionSDK.buyItem("a", "p");
        FlexionSDK.getProductList(new ArrayList<>());
        System.clearProperty("billing.catalog");
        // With billing.catalog cleared, even a known id gives -1 and no items.
        FlexionSDK.getProductList(new ArrayList<>(List.of("a")));
        assertEquals(List.of("init -1 initStartupFlow failed.", "init 0 Native Already Initialized! Start QueryPurchase!",
                "buy 10", "list -1 []", "list -1 []"), FlexionSDKTest.events);
    }
}

/*
 * Tests FlexionSDK end to end against the billing app run in Robolectric. events and listener are
 * static and package-visible so that FlexionSDKBeforeSetUpTest records into the same list; setUp
 * clears it. answer() completes each activity-based flow by hand. payAndListIncomplete works
 * through the billing kit directly to create or inspect the purchases that FlexionSDK must then
 * find. The catalog written once for the class holds a and b, so c is unknown throughout.
 */
package com.t4f.sdkpay.flexion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.solsalor.fdk.BillingAppActivity;
import com.solsalor.fdk.BillingService;
import com.solsalor.fdk.BillingServiceInitSuccessResult;
import com.solsalor.fdk.FLX;
import com.solsalor.fdk.ItemDefinition;
import com.solsalor.fdk.ItemType;
import com.solsalor.fdk.PurchaseResult;
import com.solsalor.fdk.QueryIncompletePurchasesSuccessResult;
import com.solsalor.fdk.activity.FlexionProxyActivity;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FlexionSDKTest {
    static final List<String> events = new ArrayList<>();
    static final FlexionListener listener = new FlexionListener() {
        @Override
        public void onInitCallBack(int code, String message, String callback) {
            events.add("init " + code + " " + message);
        }

        @Override
        public void onGetProductListCallBack(int code, String message, List<com.solsalor.fdk.Item> items) {
            List<String> ids = new ArrayList<>();
            if (items != null) {
                items.forEach(item -> ids.add(item.getId() + " " + item.getPrice()));
            }
            events.add("list " + code + " " + ids);
        }

        @Override
        public void onBuyItemCallBack(int code, String message, com.solsalor.fdk.Purchase purchase) {
            // purchase is null on failure, so such events carry only the code, as in buy 10.
            events.add("buy " + code + (purchase == null ? "" : " " + purchase.getItem().getId() + " " + purchase.getDeveloperPayload()));
        }
    };
    private Activity game;

    @BeforeClass
    public static void writeCatalog() throws Exception {
        File catalog = File.createTempFile("catalog", ".json");
        Files.writeString(catalog.toPath(), "{\"a\": {\"title\": \"A\", \"description\": \"Item A\", \"price\": \"$1.00\","
                + " \"micros\": 1000000, \"currency\": \"USD\"}, \"b\": {\"title\": \"B\", \"description\": \"Item B\","
                + " \"price\": \"$2.00\", \"micros\": 2000000, \"currency\": \"USD\"}}");
        // The billing app reads its items from the file this property names.
        System.setProperty("billing.catalog", catalog.getPath());
    }

    @Before
    public void setUp() {
        events.clear();
        game = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Plays the system's part: runs the proxy that the game started and hands it the billing app's answer,
     * or resultCode where the test answers in its place. */
    static void answer(Activity game, Integer resultCode) {
        FlexionProxyActivity proxy = Robolectric.buildActivity(FlexionProxyActivity.class,
                shadowOf(game).getNextStartedActivity()).setup().get();
        // This intent both starts the billing app and, when passed to receiveResult, identifies
        // the request being answered.
        Intent request = shadowOf(proxy).getNextStartedActivityForResult().intent;
        ShadowActivity app = shadowOf(Robolectric.buildActivity(BillingAppActivity.class, request).setup().get());
        // With resultCode null, the billing app's own code is sent. In both cases its result data
        // goes with it.
        shadowOf(proxy).receiveResult(request, resultCode == null ? app.getResultCode() : resultCode, app.getResultIntent());
    }

    /** Pays for the items through the kit itself, with a listener that leaves the purchases incomplete. */
    private List<PurchaseResult> payAndListIncomplete(String... ids) {
        BillingService[] kit = new BillingService[1];
        // The purchase listener discards results, so purchases made here stay incomplete until
        // FlexionSDK reports them or they are consumed.
        FLX.createBillingService(game).purchaseListener(result -> { })
                .onSuccess((BillingServiceInitSuccessResult result) -> kit[0] = result.getBillingService()).start();
        for (String id : ids) {
            kit[0].purchase(ItemDefinition.of(ItemType.IN_APP, id)).start();
            // RESULT_OK overrides the billing app's own code, so each purchase succeeds.
            answer(game, Activity.RESULT_OK);
        }
        List<PurchaseResult> incomplete = new ArrayList<>();
        kit[0].queryIncompletePurchases()
                .onSuccess((QueryIncompletePurchasesSuccessResult result) -> incomplete.addAll(result.getPurchases())).start();
        return incomplete;
    }

    /** One test: FlexionSDK keeps its activity and billing service in static fields from the first calls on,
     * and Robolectric gives every test a new instrumentation, so later tests could not route the flows. */
    @Test
    public void startupListBuyAndConsumeRunThroughOneService() {
        FlexionSDK.initAndSetUp(game);
        answer(game, null);
        FlexionSDK.initialize(game, listener);
        // The startup was answered before initialize, so success is reported once.
        assertEquals(List.of("init 0 initStartupFlow success"), events);

        // creating the service finishes and reports the purchases left incomplete
        assertEquals(1, payAndListIncomplete("a").size());
        events.clear();
        FlexionSDK.getProductList(new ArrayList<>(List.of("a", "b", "c")));
        // Of a, b and c, only the catalog's two come back with prices. The incomplete purchase of
        // a is then reported as a buy with a null payload.
        assertEquals(List.of("list 0 [a $1.00, b $2.00]", "buy 0 a null"), events);
        // Reporting that purchase also completed it, so none are left.
        assertEquals(0, payAndListIncomplete().size());

        events.clear();
        FlexionSDK.buyItem("c", "p0");
        FlexionSDK.buyItem("a", "p1");
        answer(game, null);
        FlexionSDK.buyItem("b", "p2");
        FlexionSDK.buyItem("b", "p3");
        answer(game, Activity.RESULT_OK);
        // Events come in call order. c reports 10 at once, and a reports 2 from the billing app's
        // own answer. The second b reports 1 before any answer, while the buy with p2 is still
        // waiting. That buy, answered RESULT_OK, reports 0 with its payload p2.
        assertEquals(List.of("buy 10", "buy 2", "buy 1", "buy 0 b p2"), events);

        // Leaves a and b incomplete; consuming a must leave only b.
        payAndListIncomplete("a", "b");
        FlexionSDK.consumePurchase("a");
        List<PurchaseResult> left = payAndListIncomplete();
        assertEquals(1, left.size());
        assertEquals("b", left.get(0).getItemDefinition().getItemId());

        events.clear();
        String catalog = System.getProperty("billing.catalog");
        // A path with no file makes the catalog unreadable. The property is restored before
        // asserting, so a failure cannot leave it broken.
        System.setProperty("billing.catalog", catalog + ".missing");
        FlexionSDK.getProductList(new ArrayList<>(List.of("a")));
        System.setProperty("billing.catalog", catalog);
        assertEquals(List.of("list -1 []"), events);
    }

    @Test
    public void paymentChannelIsTheManifestsChannel() {
        // Needs no initAndSetUp; the channel comes from the activity passed in.
        assertEquals("flexion", FlexionSDK.getPaymentChannel(game));
        assertNull(FlexionSDK.getPaymentChannel(null));
    }
}

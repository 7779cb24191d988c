// Stand-in for the billing kit's entry point. Flows run through the project's own
// FlexionProxyActivity and EventBus against the stand-in BillingAppActivity; item details come
// from the JSON catalog that the system property "billing.catalog" names, read on each request.
package com.solsalor.fdk;

import android.app.Activity;
import android.content.Intent;

import com.solsalor.fdk.activity.FlexionProxyActivity;
import com.solsalor.fdk.activity.event.InitFinishedEvent;
import com.solsalor.fdk.eventbus.EventBus;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class FLX {
    static final int CATALOG_UNAVAILABLE = 3;
    static final int ITEM_UNAVAILABLE = 4;

    public static StartupFlow initStartupFlow() {
        return new StartupFlow();
    }

    public static BillingServiceRequest createBillingService(Activity activity) {
        return new BillingServiceRequest(activity);
    }

    public static class StartupFlow extends Request<InitStartupFlowSuccessResult, InitStartupFlowErrorResult> {
        private Activity activity;

        public StartupFlow activity(Activity activity) {
            this.activity = activity;
            return this;
        }

        @Override
        public void start() {
            long start = System.nanoTime();
            EventBus.getInstance().subscribe(InitFinishedEvent.class, event -> {
                if (event.getStart() != start) {
                    return;
                }
                if (event.getResultCode() == Activity.RESULT_OK) {
                    onSuccess.accept(new InitStartupFlowSuccessResult());
                } else {
                    onError.accept(new InitStartupFlowErrorResult(event.getResultCode(),
                            "The " + event.getMode() + " flow ended with result code " + event.getResultCode()));
                }
            });
            launch(activity, new Intent(activity, BillingAppActivity.class), "startup", 7531, start);
        }
    }

    public static class BillingServiceRequest extends Request<BillingServiceInitSuccessResult, BillingServiceInitErrorResult> {
        private final Activity activity;
        private List<ItemDefinition> itemDefinitions = new ArrayList<>();
        private PurchaseListener purchaseListener;

        BillingServiceRequest(Activity activity) {
            this.activity = activity;
        }

        public BillingServiceRequest itemDefinitions(List<ItemDefinition> itemDefinitions) {
            this.itemDefinitions = itemDefinitions;
            return this;
        }

        public BillingServiceRequest purchaseListener(PurchaseListener purchaseListener) {
            this.purchaseListener = purchaseListener;
            return this;
        }

        @Override
        public void start() {
            List<Item> items;
            try {
                items = readCatalog(itemDefinitions);
            } catch (Exception e) {
                onError.accept(new BillingServiceInitErrorResult(CATALOG_UNAVAILABLE, "No catalog: " + e));
                return;
            }
            onSuccess.accept(new BillingServiceInitSuccessResult(new BillingService(activity, purchaseListener), items,
                    new ArrayList<>(BillingService.incompletePurchases)));
        }
    }

    /** Starts the proxy activity, which hands {@code target} to the billing app. */
    static void launch(Activity activity, Intent target, String mode, int requestCode, long start) {
        activity.startActivity(new Intent(activity, FlexionProxyActivity.class)
                .putExtra("startupFlowStarted", start)
                .putExtra("startupFlowMode", mode)
                .putExtra("TARGET_INTENT", target)
                .putExtra("FDK_REQUEST_CODE", requestCode));
    }

    /** The catalog's details of the items asked for; ids it lacks are left out. */
    static List<Item> readCatalog(List<ItemDefinition> itemDefinitions) throws IOException, JSONException {
        String file = System.getProperty("billing.catalog");
        JSONObject catalog = new JSONObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
        List<Item> items = new ArrayList<>();
        for (ItemDefinition definition : itemDefinitions) {
            JSONObject item = catalog.optJSONObject(definition.getItemId());
            if (item != null) {
                items.add(new Item(definition.getItemId(), item.getString("title"), item.getString("description"),
                        item.getString("price"), item.getLong("micros"), item.getString("currency")));
            }
        }
        return items;
    }
}

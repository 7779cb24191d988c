// Stand-in for the billing kit's service: item details from the catalog, purchases through the
// stand-in billing app, which takes no payment. Paid purchases stay incomplete until finished.
package com.solsalor.fdk;

import android.app.Activity;
import android.content.Intent;

import com.solsalor.fdk.activity.event.PurchaseFinishedEvent;
import com.solsalor.fdk.eventbus.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class BillingService {
    static final List<PurchaseResult> incompletePurchases = new CopyOnWriteArrayList<>();
    private final Activity activity;
    private final PurchaseListener purchaseListener;

    BillingService(Activity activity, PurchaseListener purchaseListener) {
        this.activity = activity;
        this.purchaseListener = purchaseListener;
    }

    public Request<RefreshItemDefinitionsSuccessResult, RefreshItemDefinitionsErrorResult> refreshItemDefinitions(
            List<ItemDefinition> itemDefinitions) {
        return new Request<RefreshItemDefinitionsSuccessResult, RefreshItemDefinitionsErrorResult>() {
            @Override
            public void start() {
                try {
                    onSuccess.accept(new RefreshItemDefinitionsSuccessResult(FLX.readCatalog(itemDefinitions)));
                } catch (Exception e) {
                    onError.accept(new RefreshItemDefinitionsErrorResult(FLX.CATALOG_UNAVAILABLE, "No catalog: " + e));
                }
            }
        };
    }

    public Request<QueryIncompletePurchasesSuccessResult, QueryIncompletePurchasesErrorResult> queryIncompletePurchases() {
        return new Request<QueryIncompletePurchasesSuccessResult, QueryIncompletePurchasesErrorResult>() {
            @Override
            public void start() {
                onSuccess.accept(new QueryIncompletePurchasesSuccessResult(new ArrayList<>(incompletePurchases)));
            }
        };
    }

    public PurchaseRequest purchase(ItemDefinition itemDefinition) {
        return new PurchaseRequest(itemDefinition);
    }

    public class PurchaseRequest extends Request<PurchaseSuccessResult, PurchaseErrorResult> {
        private final ItemDefinition itemDefinition;
        private String developerPayload;

        PurchaseRequest(ItemDefinition itemDefinition) {
            this.itemDefinition = itemDefinition;
        }

        public PurchaseRequest developerPayload(String developerPayload) {
            this.developerPayload = developerPayload;
            return this;
        }

        @Override
        public void start() {
            List<Item> items;
            try {
                items = FLX.readCatalog(Collections.singletonList(itemDefinition));
            } catch (Exception e) {
                onError.accept(new PurchaseErrorResult(FLX.CATALOG_UNAVAILABLE, "No catalog: " + e));
                return;
            }
            if (items.isEmpty()) {
                onError.accept(new PurchaseErrorResult(FLX.ITEM_UNAVAILABLE, "No item " + itemDefinition.getItemId()));
                return;
            }
            long start = System.nanoTime();
            EventBus.getInstance().subscribe(PurchaseFinishedEvent.class, event -> {
                if (event.getStart() == start) {
                    purchaseListener.processPurchase(result(event.getResultCode(), items.get(0)));
                }
            });
            FLX.launch(activity, new Intent(activity, BillingAppActivity.class).putExtra("itemId", itemDefinition.getItemId()),
                    "purchase", 7331, start);
            onSuccess.accept(new PurchaseSuccessResult(new ArrayList<>(incompletePurchases)));
        }

        private PurchaseResult result(int resultCode, Item item) {
            if (resultCode == Activity.RESULT_CANCELED) {
                return new PurchaseResult(PurchaseResultCode.USER_CANCELLED, itemDefinition, null, "Cancelled, not paid");
            }
            if (resultCode != Activity.RESULT_OK) {
                return new PurchaseResult(PurchaseResultCode.ERROR, itemDefinition, null,
                        "The billing app answered result code " + resultCode);
            }
            PurchaseResult paid = new PurchaseResult(PurchaseResultCode.SUCCESS, itemDefinition,
                    new PaidPurchase(item, developerPayload), null);
            incompletePurchases.add(paid);
            return paid;
        }
    }

    /** A paid purchase; the stand-in billing app signs nothing, so it has no signature or token. */
    private static class PaidPurchase implements Purchase {
        private final String orderId = UUID.randomUUID().toString();
        private final Date purchaseTime = new Date();
        private final Item item;
        private final String developerPayload;

        PaidPurchase(Item item, String developerPayload) {
            this.item = item;
            this.developerPayload = developerPayload;
        }

        @Override
        public String getOrderId() {
            return orderId;
        }

        @Override
        public String getDeveloperPayload() {
            return developerPayload;
        }

        @Override
        public Item getItem() {
            return item;
        }

        @Override
        public String getProvider() {
            return null;
        }

        @Override
        public String getPurchaseJson() {
            return null;
        }

        @Override
        public Date getPurchaseTime() {
            return purchaseTime;
        }

        @Override
        public String getSignature() {
            return null;
        }

        @Override
        public String getToken() {
            return null;
        }
    }
}

/*
 * Wraps an in-app billing library behind static methods that report results to one FlexionListener
 * on the UI thread of the Activity saved by initialize. initAndSetUp runs the library's startup
 * flow and only records success in isSetUpSDKSuccess. initialize later reads that flag to answer
 * the listener, so the flow must have succeeded before the first initialize call for it to report
 * success. getProductList creates the BillingService on first use, registering
 * FlexionPurchaseListener for purchase outcomes, or refreshes item definitions on the existing
 * one, and caches the returned items in mSkuDetailsList. buyItem needs both that cache and the
 * service, and the isBuying flag rejects a second purchase until a result clears it;
 * consumePurchase finishes incomplete transactions for one item id.
 */
package com.t4f.sdkpay.flexion;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.solsalor.fdk.BillingService;
import com.solsalor.fdk.BillingServiceInitErrorResult;
import com.solsalor.fdk.BillingServiceInitSuccessResult;
import com.solsalor.fdk.FLX;
import com.solsalor.fdk.InitStartupFlowErrorResult;
import com.solsalor.fdk.InitStartupFlowSuccessResult;
import com.solsalor.fdk.Item;
import com.solsalor.fdk.ItemDefinition;
import com.solsalor.fdk.ItemType;
import com.solsalor.fdk.Purchase;
import com.solsalor.fdk.PurchaseErrorResult;
import com.solsalor.fdk.PurchaseListener;
import com.solsalor.fdk.PurchaseResult;
import com.solsalor.fdk.PurchaseResultCode;
import com.solsalor.fdk.PurchaseSuccessResult;
import com.solsalor.fdk.QueryIncompletePurchasesErrorResult;
import com.solsalor.fdk.QueryIncompletePurchasesSuccessResult;
import com.solsalor.fdk.RefreshItemDefinitionsErrorResult;
import com.solsalor.fdk.RefreshItemDefinitionsSuccessResult;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FlexionSDK {

    private static final String TAG = "T4F."+FlexionSDK.class.getSimpleName();
    private static final int PERIOD = 30000;
    /**
     * Created by the first successful createBillingService in getProductList and reused
     * afterwards; while it is null, buyItem fails with -1 and consumePurchase does nothing.
     */
    private static BillingService billingService;

    /**
     * Appended to on every successful product query and not cleared in this class; buyItem
     * searches it by id, so it must hold at least one item before any purchase.
     */
    private static final List<Item> mSkuDetailsList = new ArrayList<>();
    /**
     * Replaced only when initialize receives a non-null listener; every callback helper drops its
     * result with an error log while this or mActivity is null.
     */
    private static FlexionListener flexionListener;
    private static Activity mActivity;
    /**
     * Set by the first initialize call; every later call reports code 0 without looking at
     * isSetUpSDKSuccess.
     */
    private static boolean isInit;
    /**
     * Set only in the startup flow's success callback; the first initialize reads it once, so if
     * the flow had not succeeded by then the listener gets -1 and later calls still get 0.
     */
    private static boolean isSetUpSDKSuccess = false;
    /**
     * Purchase guard: set just before a purchase starts, cleared by the purchase error callback,
     * by FlexionPurchaseListener and by the first initialize.
     */
    private static boolean isBuying = false;
    public static final int IAS_ERROR_NO_ERROR = 0;
    public static final int IAS_ERROR_PAYMENT_IS_PAYING = 1;
    public static final int IAS_ERROR_PAYMENT_IS_CANCEL = 2;
    public static final int IAS_ERROR_JSON_ERROR = 6;
    public static final int IAS_ERROR_CANCEL_ORDER_FAILURE = 7;
    public static final int IAS_ERROR_CREATE_ORDER_FAILURE = 8;
    public static final int PAY_CP_PRODUCT_NOT_EXIST = 10;
    public static final int PAY_CP_CHANNEL_NOT_EXIST = 11;
    /**
     * Generic failure code, used for a null billing service, purchase errors, pending purchases
     * and unrecognised result codes.
     */
    public static final int IAS_ERROR_UNKNOWN_ERROR = -1;


    /**
     * 初始化FlexionSDK
     *
     * @param activity activity
     * @param listener 监听器
     */
    public static void initialize(final Activity activity, final FlexionListener listener) {
        Log.d(TAG, "initialize");
        if (listener != null) {
            FlexionSDK.flexionListener = listener;
        }
        if (activity != null) {
            FlexionSDK.mActivity = activity;
        }
        // The reported result depends only on the two flags; initialize does not start the startup
        // flow itself.
        if (isInit) {
            initCallback(0, "Native Already Initialized! Start QueryPurchase!", "");
        } else {
            isInit = true;
            isBuying = false;
            if(isSetUpSDKSuccess){
                initCallback(0, "initStartupFlow success", "");
            }else {
                initCallback(-1, "initStartupFlow failed.", "");
            }
        }
    }


    /**
     * Starts the flow asynchronously and returns at once, so isSetUpSDKSuccess is still false
     * right after this call.
     */
    public static void initAndSetUp(Activity activity){
        Log.d(TAG, "initAndSetUp: ");
        FLX.initStartupFlow()
                .activity(activity)
                .onSuccess(( InitStartupFlowSuccessResult result)->{
                    Log.d(TAG, "initAndSetUp:  success");
                    isSetUpSDKSuccess = true;
                })
                .onError((InitStartupFlowErrorResult result)->{
                    // The retry starts a fresh flow with the same activity straight from the error
                    // callback.
                    Log.d(TAG, "initAndSetUp failed: "+result.message());
                    // retry until the startup flow succeeds
                    initAndSetUp(activity);
                })
                .start();
    }

    /**
     * 获取商品列表
     *
     * @param productList 商品SKU列表
     */
    public static void getProductList(ArrayList<String> productList) {
        Log.d(TAG, "getProductList"+"，" + productList);
        // A null or empty list is reported as -1 with a null item list before any billing call is
        // made.
        if(productList == null || productList.size() == 0){
            getProductListCallback(-1, "", null);
            return;
        }

        // Every SKU is requested as an in-app item, e.g. ["a", "b"] becomes two IN_APP
        // definitions.
        List<ItemDefinition> itemDefinitions = new ArrayList<>();
        for (String s: productList) {
            itemDefinitions.add(ItemDefinition.of(ItemType.IN_APP, s));
        }
        // With an existing service only the definitions are refreshed; otherwise the service is
        // created here, so the first successful product query is what makes buyItem possible.
        if(billingService != null){
            billingService
                    .refreshItemDefinitions(itemDefinitions)
                    .onSuccess (( RefreshItemDefinitionsSuccessResult result)-> {
                        Log.d(TAG, "getProductList: success" );
                        // we have details of the items
                        for(Item item : result.getItems()) {
                            if(item != null){
                                Log.d(TAG, "item != null");
                                if(mSkuDetailsList!=null){
                                    mSkuDetailsList.add(item);
                                }
                                Log.d(TAG, item.getTitle()+","+item.getDescription()+","+item.getPrice()+","+item.getPriceAmountMicros()+","+item.getPriceCurrencyCode());
                            }else {
                                Log.d(TAG, "item == null");
                            }
                        }
                        getProductListCallback(0, "Get Product List Success", mSkuDetailsList);
                    })
                    .onError( (RefreshItemDefinitionsErrorResult result)-> {
                        Log.d(TAG, "getProductList: failed with"+result.message());
                        getProductListCallback(-1, "Get Product List Failed, responseCode: " + result.responseCode() + ",desc: " + result.message(), null);
                    })
                    .start();
        }else {
            // Passes the Activity saved by initialize, which is null if initialize never received
            // one.
            FLX.createBillingService (mActivity)
                    .itemDefinitions(itemDefinitions)
                    .purchaseListener(new FlexionPurchaseListener())
                    .onSuccess( (BillingServiceInitSuccessResult result)-> {
                        Log.d(TAG, "getProductList: success" );
                        // Stored before the items are processed so any later call takes the
                        // refresh branch.
                        billingService = result.getBillingService();
                        // we have details of the items
                        for(Item item : result.getItems()) {
                            if(item != null){
                                Log.d(TAG, "item != null");
                                if(mSkuDetailsList!=null){
                                    mSkuDetailsList.add(item);
                                }
                                Log.d(TAG, item.getTitle()+","+item.getDescription()+","+item.getPrice()+","+item.getPriceAmountMicros()+","+item.getPriceCurrencyCode());
                            }else {
                                Log.d(TAG, "item == null");
                            }
                        }
                        getProductListCallback(0, "Get Product List Success", mSkuDetailsList);

                        // Every purchase returned with service creation is finished whatever its
                        // code; only SUCCESS and INCOMPLETE ones reach the buy callback, with code
                        // 0, after the product list callback has been posted.
                        for(PurchaseResult purchaseResult : result.getPurchases()) {
                            Log.d(TAG, "未完成订单: purchaseResult: "+purchaseResult.toString());
                            purchaseResult.finishTransaction();
                            if(purchaseResult.getResultCode() == PurchaseResultCode.SUCCESS||purchaseResult.getResultCode() == PurchaseResultCode.INCOMPLETE){
                                buyItemListCallback(IAS_ERROR_NO_ERROR, "Flexion queryUnConsumeItem success", purchaseResult.getPurchase());
                            }
                        }
                    }).onError( (BillingServiceInitErrorResult result)-> {
                Log.d(TAG, "getProductList: failed with"+result.message());
                getProductListCallback(-1, "Get Product List Failed. responseCode: " + result.responseCode() + ",desc: " + result.message(), null);
            }).start();
        }
    }

    /**
     * 购买商品
     *
     * @param productId        商品SKU
     * @param developerPayload 发展商产服务器信息
     */
    public static void buyItem(String productId, String developerPayload) {
        Log.d(TAG, "buyItem");
        // Checks run in this order: empty cache gives 10, no service gives -1, purchase in
        // progress gives 1, each with a null purchase.
        if (mSkuDetailsList == null || mSkuDetailsList.size() == 0) {
            buyItemListCallback(PAY_CP_PRODUCT_NOT_EXIST, "mSkuDetailsList is empty!", null);
            return;
        }
        if (billingService == null) {
            buyItemListCallback(IAS_ERROR_UNKNOWN_ERROR, "billingService is null!", null);
            return;
        }
        if (isBuying) {
            buyItemListCallback(IAS_ERROR_PAYMENT_IS_PAYING, "isBuying is true!", null);
            return;
        }
        Log.d(TAG, "buyItem ProductId: " + productId);
        Item productDetail = null;
        String currentProductId;
        // There is no break, so if several cached items share the id the last one is kept; only
        // its presence matters because the purchase is built from productId.
        for (Item item: mSkuDetailsList) {
            currentProductId = item.getId();
            Log.d(TAG, "currentProductId: " + currentProductId);
            if (currentProductId.equals(productId)) {
                productDetail = item;
            }
        }
        if (productDetail == null) {
            buyItemListCallback(PAY_CP_PRODUCT_NOT_EXIST, "productId: " + productId + " not exist!", null);
            return;
        }

        // Set before the purchase starts so a second buyItem is rejected until the error callback
        // or FlexionPurchaseListener clears it.
        isBuying = true;
        billingService.purchase(ItemDefinition.of(ItemType.IN_APP, productId))
                .developerPayload(developerPayload)
                .onSuccess( (PurchaseSuccessResult result)-> {
                    Log.d(TAG, "支付回调,启动成功.");
                    // Same handling as the purchases returned in getProductList: each one is
                    // finished, and SUCCESS or INCOMPLETE results are reported with code 0.
                    for(PurchaseResult purchaseResult : result.getPurchases()) {
                        Log.d(TAG, "未完成订单: purchaseResult: "+purchaseResult.toString());
                        purchaseResult.finishTransaction();
                        if(purchaseResult.getResultCode() == PurchaseResultCode.SUCCESS||purchaseResult.getResultCode() == PurchaseResultCode.INCOMPLETE) {
                            buyItemListCallback(IAS_ERROR_NO_ERROR, "Flexion queryUnConsumeItem success", purchaseResult.getPurchase());
                        }
                    }
                })
                .onError( (PurchaseErrorResult result)-> {
                    isBuying = false;
                    Log.d(TAG, "onError: 支付回调, 支付失败: " + result.message() );
                    // The placeholder carries the developer payload as its order id, and its other
                    // getters return null.
                    buyItemListCallback(IAS_ERROR_UNKNOWN_ERROR, result.message(),
                            new EmptyPurchase(developerPayload)); // return default implementation with just interesting fields

                } )
                .start();
    }

    /**
     * 消耗已购买商品
     *
     * @param itemId 商品SKU
     */
    public static void consumePurchase(String itemId) {
        Log.d(TAG, "consumePurchase");
        // Without a service nothing is queried and no callback is sent.
        if (billingService == null) {
            return;
        }
        billingService.queryIncompletePurchases()
                .onSuccess(( QueryIncompletePurchasesSuccessResult result)-> {
                    // Every incomplete purchase whose item id equals itemId is finished; neither
                    // branch reports anything to the listener.
                    for(PurchaseResult purchaseResult : result.getPurchases()) {
                        if(purchaseResult.getItemDefinition().getItemId().equals(itemId)) {
                            purchaseResult.finishTransaction();
                        }
                    }
                })
                .onError( (QueryIncompletePurchasesErrorResult result)-> {
                    Log.d(TAG, "consumePurchase: error" + result.message());
                } )
                .start();
    }

    /**
     * All three callback helpers follow this pattern: log, drop the result if the listener or
     * Activity is null, otherwise post the call to the Activity's UI thread; initialize always
     * passes an empty callback string.
     */
    private static void initCallback(final int code, final String message, final String callback) {
        Log.d(TAG, "code: " + code + ",message: " + message);
        if (flexionListener == null) {
            Log.e(TAG, "Null FlexionListener");
            return;
        }
        if (mActivity == null) {
            Log.e(TAG, "Null Activity");
            return;
        }
        mActivity.runOnUiThread(()->flexionListener.onInitCallBack(code, message, callback));
    }

    /**
     * items is null on failure and on success is the cache list itself, not a copy.
     */
    private static void getProductListCallback(int code, final String message, List<Item> items) {
        Log.d(TAG, "code: " + code + ",message: " + message);
        if (flexionListener == null) {
            Log.e(TAG, "Null FlexionListener");
            return;
        }
        if (mActivity == null) {
            Log.e(TAG, "Null Activity");
            return;
        }
        mActivity.runOnUiThread(()->flexionListener.onGetProductListCallBack(code, message, items));
    }

    /**
     * purchase is null for most failures and an EmptyPurchase for purchase errors.
     */
    private static void buyItemListCallback(int code, final String msg, Purchase purchase) {
        Log.d(TAG, "code: " + code + ",message: " + msg);
        if (flexionListener == null) {
            Log.e(TAG, "Null FlexionListener");
            return;
        }
        if (mActivity == null) {
            Log.e(TAG, "Null Activity");
            return;
        }
        mActivity.runOnUiThread(()-> flexionListener.onBuyItemCallBack(code, msg, purchase));
    }

    /**
     * Reads the CHANNEL string from the application's manifest meta-data; returns null for a null
     * activity or a missing key, and the catch turns a missing meta-data bundle or a lookup
     * failure into null.
     */
    public static String getPaymentChannel(Activity activity) {
        try {
            if (activity == null) {
                Log.d(TAG, "Fail get flexion pay payment channel while activity null.");
                return null;
            }
            ApplicationInfo applicationInfo = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
            return applicationInfo.metaData.getString("CHANNEL");
        } catch (Exception e) {
            Log.d(TAG, "Exception get flexion pay payment channel. e=" + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }
    /**
     * Placeholder Purchase for the error path of buyItem; only getOrderId returns a value.
     */
    private static class EmptyPurchase implements Purchase {

        private final String mOrderId;

        /**
         * buyItem passes the developer payload here, so getOrderId returns that payload.
         */
        public EmptyPurchase(String orderId) {
            mOrderId = orderId;
        }

        @Override
        public String getOrderId() {
            return mOrderId;
        }

        @Override
        public String getDeveloperPayload() {
            return null;
        }

        @Override
        public Item getItem() {
            return null;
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
            return null;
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

    /**
     * Registered on the service created in getProductList; each result clears isBuying and is
     * finished before its code is mapped to a listener code.
     */
    private static class FlexionPurchaseListener implements PurchaseListener {
        @Override
        public void processPurchase(PurchaseResult result) {
            isBuying = false;
            result.finishTransaction();
            // SUCCESS and INCOMPLETE map to 0 with the purchase; PENDING and unknown codes map to
            // -1, and USER_CANCELLED maps to 2, all with a null purchase.
            if(result.getResultCode()== PurchaseResultCode.SUCCESS){
                Log.d(TAG, "onPending: 支付回调, 支付成功...");
                buyItemListCallback(IAS_ERROR_NO_ERROR, "Flexion buyItem success", result.getPurchase());
            }else if(result.getResultCode()==PurchaseResultCode.PENDING){
                Log.d(TAG, "onPending: 支付回调, 支付进行中...");
                buyItemListCallback(IAS_ERROR_UNKNOWN_ERROR, "Flexion purchase pending", null);
            }else if(result.getResultCode()== PurchaseResultCode.USER_CANCELLED){
                Log.d(TAG, "onUserCanceled: 支付回调, 用户取消");
                buyItemListCallback(IAS_ERROR_PAYMENT_IS_CANCEL, "Flexion purchase cancel", null);
            }else if(result.getResultCode()==PurchaseResultCode.INCOMPLETE) {
                Log.d(TAG, "onUserCanceled: 支付回调, INCOMPLETE");
                buyItemListCallback(IAS_ERROR_NO_ERROR, "Flexion buyItem success,but status is INCOMPLETE", result.getPurchase());
            }else {
                Log.d(TAG, "onUserCanceled: 支付回调, 支付错误");
                // The library's description is appended so the listener sees why the purchase
                // failed.
                buyItemListCallback(IAS_ERROR_UNKNOWN_ERROR, "Flexion purchase error,"+result.getDescription(), null);
            }
        }
    }
}

/*
 * Connects in-app billing to the native game code. initialize parses a JSON config into product
 * items and a SKU list, then creates the billing helper; once setup succeeds, it queries the
 * inventory with SKU details. The inventory listener stores the inventory, starts consuming owned
 * consumable purchases, and sends the product details as JSON through notifyInAppEventType.
 * buyProductIdentifier either reports a restore for an owned non-consumable or launches the
 * purchase flow. That result comes back through onActivityResult and the purchase listener, and
 * consumables also pass through the consume listener before success is reported. All state is
 * static and shared, so initialize must run before purchases, and release drops the helper.
 */
package com.gg.iap;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.util.Log;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Inventory;
import com.android.vending.billing.util.Purchase;
import com.android.vending.billing.util.SkuDetails;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the activity-result listener so that Cocos2dxHelper forwards results here; initialize
 * registers the singleton for this.
 */
public class InAppManager implements PreferenceManager.OnActivityResultListener {
    private static final String TAG = "InAppManager";
    private static IabHelper mHelper;
    private static Inventory mInventory = null;
    /**
     * Keyed by product id, not by the config name, and filled by initialize; if two config entries
     * share an id, the later item replaces the earlier one.
     */
    private static Map<String, IapItem>mItems = new HashMap<String, IapItem>();

    /**
     * Configured product ids in config iteration order; this list drives the inventory query and
     * the order in which getAllProductInfos2Json visits products.
     */
    private static List<String> skuToQuery = new ArrayList<String>();

    /**
     * Passed to launchPurchaseFlow; the helper compares it against the requestCode forwarded
     * through onActivityResult.
     */
    static final int RC_REQUEST = 10001; // arbitrary request code

    private static boolean queryFinished = false;

    private volatile static InAppManager instance = null;
    private static BroadcastReceiver promoReceiver = null;

    /**
     * Event codes sent as iType to the native notifyInAppEventType, each paired with a string
     * parameter.
     */
    static final int GET_PRODUCT = 0;
    static final int GET_PRODUCT_FAIL = 1;
    static final int PURCHASE_SUCCESS = 2;
    static final int PURCHASE_FAILURE = 3;
    static final int PURCHASE_CANCEL = 4;
    static final int PURCHASE_RESTORED = 5;
    static final int PURCHASE_REFUNED = 6;
    static final int PURCHASE_SUCCESS_SIGNATURE = 7;
    /**
     * Stored in IapItem.type; only items marked CONSUMABLE are consumed after purchase or after an
     * inventory query.
     */
    static final int CONSUMABLE = 0;
    static final int NON_CONSUMABLE = 1;

    public static Cocos2dxActivity getActivity() {
        return (Cocos2dxActivity) Cocos2dxActivity.getContext();
    }

    public static void runOnGLThread(Runnable r) {
        getActivity().runOnGLThread(r);
    }

    /**
     * Double-checked creation under the class lock; volatile makes the fully built instance
     * visible to other threads.
     */
    public static InAppManager getInstance() {
        if (instance == null) {
            synchronized (InAppManager.class) {
                if (instance == null) {
                    instance = new InAppManager();
                }
            }
        }
        return instance;
    }

    /**
     * Clears only the singleton reference; the static helper, items, SKU list and inventory are
     * kept.
     */
    public void destroy() {
        instance = null;
    }

    /**
     * Expects a config shaped like
     * {"android":{"iap":{"key":...,"items":{name:{"id":...,"type":...}}}}}; each entry under items
     * becomes an IapItem.
     */
    public static void initialize(String jsonConfigStr, boolean bDebug) {
        InAppManager.getInstance();
        Cocos2dxHelper.addOnActivityResultListener(InAppManager.instance);
        // If parsing fails before "key" is read, the helper is still created, using this initial
        // value.
        String key= "";
        try {
            JSONObject obj = new JSONObject(jsonConfigStr);
            JSONObject core = obj.getJSONObject("android");
            JSONObject iap = core.getJSONObject("iap");
            key = iap.getString("key");
            JSONObject items = iap.getJSONObject("items");
            // Clears earlier SKUs so that repeated calls do not query the same ids twice; mItems
            // is not cleared, only overwritten per id.
            skuToQuery.clear();
            for (int i = 0; i < items.names().length(); i++)
            {
                IapItem item = new IapItem();
                item.name = items.names().getString(i);
                JSONObject obj2 = items.getJSONObject(item.name);
                item.productId = obj2.getString("id");
                skuToQuery.add(item.productId);
                if (obj2.has("type"))
                {
                    String type = obj2.getString("type");
                    // Any type starting with "non", e.g. "non-consumable", gives NON_CONSUMABLE;
                    // "consumable", any other text or a missing type gives CONSUMABLE.
                    if (type.startsWith("non"))
                        item.type = NON_CONSUMABLE;
                    else
                        item.type = CONSUMABLE;
                }
                else
                {
                    item.type = CONSUMABLE;
                }

                mItems.put(item.productId, item);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Log.d(TAG, "Creating IAB helper.");
        mHelper = new IabHelper(getActivity(), key);
        if (mHelper == null)
        {
            Log.d(TAG, "mhelper is null");
        }

        mHelper.enableDebugLogging(bDebug);
        
        Log.d(TAG, "Starting setup.");
        // Setup completes asynchronously; only a successful setup leads to the inventory query,
        // which asks for SKU details (true) for the configured ids.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                Log.d(TAG, "Setup finished.");

                if (!result.isSuccess()) {
                    Log.e(TAG, "Problem setting up in-app billing: " + result);
                    return;
                }

                // release may have cleared the helper before this callback runs.
                if (mHelper == null)
                    return;

                Log.d(TAG, "Setup successful. Querying inventory.");
                try {
                    mHelper.queryInventoryAsync(true, skuToQuery, null, mGotInventoryListener);
                } catch (IabHelper.IabAsyncInProgressException e) {
                    Log.d(TAG, "Error querying inventory. Another async operation in progress.");
                }
            }
        });
    }

    /**
     * Builds an object keyed by config item name, with each value holding that SKU's details JSON.
     * For example, skuToQuery ["pack1"] with pack1 named "coins" gives {"coins":{...}}; ids with
     * no details are skipped.
     */
    static String getAllProductInfos2Json() {
        if (mInventory == null)
        {
            Log.d(TAG, "getAllProductInfos2Json :: mInventory null.");
        }
        Map<String, SkuDetails> detailsMap = mInventory.getAllSku();
        JSONObject root = new JSONObject();
        for (int i = 0; i < skuToQuery.size(); ++i) {
            SkuDetails details = detailsMap.get(skuToQuery.get(i));
            if (details != null) {
                try {
                    root.put(mItems.get(skuToQuery.get(i)).name, new JSONObject(details.getJsonSkuDetails()));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return root.toString();
    }

    /**
     * Serves both the setup-time query and requestProductsData; on failure it only logs, so no
     * GET_PRODUCT event is sent.
     */
    static IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.d(TAG, "Query inventory finished.");
            if (result.isFailure()) {
                // Handle failure
                Log.e(TAG, "Failed to query inventory: " + result);
            } else {
                // Set only on success; buyProductIdentifier relies on this inventory to find
                // existing purchases.
                mInventory = inventory;

                if (mInventory == null)
                {
                    Log.d(TAG, "onQueryInventoryFinished :: mInventory null.");
                    return;
                }

                Log.d(TAG, "Query inventory was successful.");

                // Each owned consumable is handed to consumeAsync; its outcome, including the
                // success events, arrives later in mConsumeFinishedListener.
                for (int i = 0; i < mInventory.getAllPurchases().size(); ++i) {
                    Purchase p = mInventory.getAllPurchases().get(i);
                    if (p != null && verifyDeveloperPayload(p)) {
                        // 消耗品
                        if (isConsumable(p)) {
                            try {
                                mHelper.consumeAsync(p, mConsumeFinishedListener);
                            } catch (IabHelper.IabAsyncInProgressException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

                // Sent while the consumes started above may still be running, so GET_PRODUCT can
                // reach native code before their results.
                String productsData = getAllProductInfos2Json();
                notifyInAppEventType(GET_PRODUCT, productsData);
            }
        }
    };

    /**
     * Failures become PURCHASE_FAILURE with a message chosen by response code: user cancel,
     * response 7, helper verification failure, or a generic message.
     */
    static IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {

        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            if (result.isFailure()) {
                // Oh noes, there was a problem.
                if (result.getResponse() == IabHelper.BILLING_RESPONSE_RESULT_USER_CANCELED) {
                    notifyInAppEventType(PURCHASE_FAILURE, "已取消購買。");
                } else if(result.getResponse() == 7) {
                    notifyInAppEventType(PURCHASE_FAILURE, "已經購買的商品。");
                } else if(result.getResponse() == IabHelper.IABHELPER_VERIFICATION_FAILED) {
                    notifyInAppEventType(PURCHASE_FAILURE, "認證失敗。");
                } else {
                    notifyInAppEventType(PURCHASE_FAILURE, "購買失敗。");
                }
                return;
            }

            // verifyDeveloperPayload returns true, so this check always passes. After it, purchase
            // state 1 sends PURCHASE_CANCEL and state 2 sends PURCHASE_REFUNED.
            if (!verifyDeveloperPayload(purchase)) {
                Log.e(TAG, "Error purchasing. Authenticity verification failed.");
                return;
            }

            // Check that pending transactions are not refunded or canceled.
            if (purchase.getPurchaseState() == 1) {
                // Handle canceled transactions, if necessary.
                Log.d(TAG, "Purchase canceled.");
                notifyInAppEventType(PURCHASE_CANCEL, "取消付款的商品。");
            } else if (purchase.getPurchaseState() == 2) {
                // Handle refunded transactions, if necessary.
                notifyInAppEventType(PURCHASE_REFUNED, "已退款的商品。");
                Log.d(TAG, "Purchase refunded.");
            } else if (isConsumable(purchase)) {
                // Consumables get no event here; success is reported only after the consume
                // listener sees the consume succeed.
                try {
                    mHelper.consumeAsync(purchase, mConsumeFinishedListener);
                } catch (IabHelper.IabAsyncInProgressException e) {
                    e.printStackTrace();
                }
            }
            else {
                // 绑定成功
                notifyInAppEventType(PURCHASE_SUCCESS_SIGNATURE, purchase.getSignature());
                // Non-consumables are reported at once. The signature event goes out first, and
                // this event carries the original purchase JSON.
                notifyInAppEventType(PURCHASE_SUCCESS, purchase.getOriginalJson());
            }
        }
    };

    /**
     * Looks up the purchase's SKU in mItems, so the SKU must be one of the configured product ids.
     */
    static boolean isConsumable(Purchase p) {
        return mItems.get(p.getSku()).type == CONSUMABLE;
    }

    /**
     * Always returns true, so every payload check in this class passes.
     */
    static boolean verifyDeveloperPayload(Purchase p) {
        return true;
    }

    /**
     * Consume results come from both the inventory listener and the purchase listener; the
     * handling is posted to the GL thread, so native events are sent from there.
     */
    static IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(final Purchase purchase,
                                      final IabResult result) {
            runOnGLThread(new Runnable() {
                public void run() {
                    if (result.isFailure()) {
                        // Handle error
                        Log.e(TAG, "Error consuming: " + result);

                        // Response -1005 is reported with the same cancel message that the
                        // purchase listener uses for a user cancel.
                        if (result.getResponse() == -1005) {
                            notifyInAppEventType(PURCHASE_FAILURE, "已取消購買。");
                        } else if (result.getResponse() == IabHelper.IABHELPER_VERIFICATION_FAILED) {
                            notifyInAppEventType(PURCHASE_FAILURE, "認證失敗。");
                        } else {
                            notifyInAppEventType(PURCHASE_FAILURE, "購買失敗。");
                        }
                        return;
                    }
                    if (!verifyDeveloperPayload(purchase)) {
                        Log.e(TAG,
                                "Error consuming. Authenticity verification failed.");
                        return;
                    }

                    // Check that pending transactions are not refunded or
                    // canceled.
                    if (purchase.getPurchaseState() == 1) {
                        // Handle canceled transactions, if necessary.
                        notifyInAppEventType(PURCHASE_CANCEL, "取消付款的商品。");
                        Log.d(TAG, "Consume canceled.");
                    } else if (purchase.getPurchaseState() == 2) {
                        // Handle refunded transactions, if necessary.
                        notifyInAppEventType(PURCHASE_REFUNED, "已退款的商品。");
                        Log.d(TAG, "Consume refunded.");
                    } else {
                        // Same event pair and order as a non-consumable purchase: signature first,
                        // then the original JSON.
                        notifyInAppEventType(PURCHASE_SUCCESS_SIGNATURE, purchase.getSignature());
                        notifyInAppEventType(PURCHASE_SUCCESS, purchase.getOriginalJson());
                        Log.d(TAG, "Consume successful.");
                    }
                }
            });
        }
    };

    /**
     * call purchase product
     *
     * @param productID
     *            product id
     */

    public static void buyProductIdentifier(final String productID, final String payload) {
        // Runs on the GL thread. It returns without any event if the helper is gone or no
        // inventory query has succeeded yet.
        runOnGLThread(new Runnable() {
            @Override
            public void run() {
                if (mHelper == null)
                    return;
                if (mInventory == null)
                    return;

                Purchase premiumPurchase = mInventory.getPurchase(productID);
                if (premiumPurchase != null && verifyDeveloperPayload(premiumPurchase)) {
                    // An owned (state 0) non-consumable is reported as PURCHASE_RESTORED with the
                    // product id, and no purchase flow starts; an owned consumable goes through a
                    // new purchase flow.
                    if (premiumPurchase.getPurchaseState() == 0
                            && isConsumable(premiumPurchase) == false) {
                        Log.d(TAG, "Restoring product");
                        notifyInAppEventType(PURCHASE_RESTORED, productID);
                    }
                    else {
                        try {
                            // If launching fails with either exception, nothing is sent to native
                            // code; IllegalStateException is dropped without logging.
                            mHelper.launchPurchaseFlow(getActivity(), productID, RC_REQUEST, mPurchaseFinishedListener, payload);
                        } catch (IabHelper.IabAsyncInProgressException e) {
                            e.printStackTrace();
                        } catch (IllegalStateException e) {
                        }
                    }
                }
                else {
                    try {
                        mHelper.launchPurchaseFlow(getActivity(), productID, RC_REQUEST,
                                mPurchaseFinishedListener, payload);
                    } catch (IabHelper.IabAsyncInProgressException e) {
                        e.printStackTrace();
                    } catch (IllegalStateException e) {
                    }
                }

            }
        });
    }

    /**
     * Request for product datas
     */
    static void requestProductsData() {
        // Re-queries through the same listener, so owned consumables are consumed again and a new
        // GET_PRODUCT event is sent.
        if (skuToQuery == null) {
            return;
        }
        try {
            mHelper.queryInventoryAsync(mGotInventoryListener);
        } catch (IabHelper.IabAsyncInProgressException e) {
            e.printStackTrace();
        }
    }

    /**
     * must call, in the end, release the equal resources that occupy
     */
    public static void release() {
        // The helper is set to null even if dispose throws; setup callbacks and
        // buyProductIdentifier then return early.
        Log.d(TAG, "Destroying helper.");
        if (mHelper != null) {
            try {
                mHelper.dispose();
            } catch (IabHelper.IabAsyncInProgressException e) {
                e.printStackTrace();
            }
        }
        mHelper = null;
    }

    /**
     * Returns true only when the helper claims the result, which is how a finished purchase flow
     * reaches mPurchaseFinishedListener.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {

        // Pass on the activity result to the helper for handling
        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled, so handle it ourselves (here's where you'd
            // perform any handling of activity results not related to in-app
            // billing...

            return false;
        } else {
            Log.d(TAG, "onActivityResult handled by IABUtil.");
        }
        return true;
    }

    /**
     * Implemented natively; every event in this class goes through it as a code plus a string.
     */
    private static native void notifyInAppEventType(int iType, String param);

    private static native void notifyInAppEventStr(String strType, String param);
}

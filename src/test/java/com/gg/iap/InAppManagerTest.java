/*
 * Tests InAppManager against the stub billing helper and the recording shadow of its native
 * callback. Each test gets a new AppActivity and a new initialize whose config holds a fresh RSA
 * public key, so purchase data signed here with the matching private key passes the stub's check.
 * receiveResult runs the whole result path before it returns, so events can be checked right after
 * each step.
 */
package com.gg.iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;

import org.cocos2dx.cpp.AppActivity;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class InAppManagerTest {
    /**
     * Made once per class because RSA key generation is slow.
     */
    private static KeyPair keys;
    private ShadowActivity activity;

    @BeforeClass
    public static void makeKeys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        keys = generator.generateKeyPair();
    }

    @Before
    public void start() {
        activity = shadowOf(Robolectric.setupActivity(AppActivity.class));
        // getEncoded gives the X.509 form that the stub helper reads with X509EncodedKeySpec. The
        // recorder is not cleared here, so the GET_PRODUCT event from initialize is left for the
        // tests that check it; the other tests clear first.
        InAppManager.initialize("{\"android\":{\"iap\":{\"key\":\""
                + Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP)
                + "\",\"items\":{\"gem\":{\"id\":\"com.zw.gem\"},"
                + "\"vip\":{\"id\":\"com.zw.vip\",\"type\":\"non-consumable\"}}}}}", false);
    }

    /**
     * Types come first, then their parameters: assertEvents(A, B, "x", "y") gives n = 2, types [A,
     * B] and params ["x", "y"]; no arguments expects no events. Clears the recorder for the next
     * check.
     */
    private static void assertEvents(Object... typesThenParams) {
        int n = typesThenParams.length / 2;
        assertEquals(Arrays.asList(typesThenParams).subList(0, n), ShadowInAppManager.types);
        assertEquals(Arrays.asList(typesThenParams).subList(n, 2 * n), ShadowInAppManager.params);
        ShadowInAppManager.clear();
    }

    /** Buys sku and answers the store's screen with resultCode and data. */
    private void buy(String sku, int resultCode, Intent data) {
        InAppManager.buyProductIdentifier(sku, "payload");
        ShadowActivity.IntentForResult screen = activity.getNextStartedActivityForResult();
        // Also checks that InAppManager asked the store for this SKU.
        assertEquals(sku, screen.intent.getStringExtra("ITEM_ID"));
        activity.receiveResult(screen.intent, resultCode, data);
    }

    private static String sign(String data) throws Exception {
        // The same algorithm the stub helper verifies with. These RSA signatures are
        // deterministic, so signing the same data twice gives the same string, as
        // buyPaidAndReported needs.
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(keys.getPrivate());
        signature.update(data.getBytes("UTF-8"));
        return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
    }

    /** Buys sku, answered with purchase data in state, signed with signature or else our key. */
    private String buyPaid(String sku, int state, String signature) throws Exception {
        // For example, buyPaid("com.zw.gem", 0, null) sends
        // {"productId":"com.zw.gem","purchaseState":0} with our signature.
        String data = "{\"productId\":\"" + sku + "\",\"purchaseState\":" + state + "}";
        buy(sku, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", data)
                .putExtra("INAPP_DATA_SIGNATURE", signature == null ? sign(data) : signature));
        return data;
    }

    /** Buys sku with a signed purchase and checks that it is reported as bought. */
    private void buyPaidAndReported(String sku) throws Exception {
        ShadowInAppManager.clear();
        String data = buyPaid(sku, 0, null);
        assertEvents(InAppManager.PURCHASE_SUCCESS_SIGNATURE, InAppManager.PURCHASE_SUCCESS, sign(data), data);
    }

    private static void assertProducts() throws Exception {
        assertEquals(Arrays.asList(InAppManager.GET_PRODUCT), ShadowInAppManager.types);
        // Products are keyed by item name from the config, each with its store productId.
        JSONObject products = new JSONObject(ShadowInAppManager.params.get(0));
        assertEquals("com.zw.gem", products.getJSONObject("gem").getString("productId"));
        assertEquals("com.zw.vip", products.getJSONObject("vip").getString("productId"));
        ShadowInAppManager.clear();
    }

    @Test
    public void initializeSendsProductsByItemName() throws Exception {
        assertProducts();
    }

    @Test
    public void refreshSendsProductsAgain() throws Exception {
        ShadowInAppManager.clear();
        InAppManager.requestProductsData();
        assertProducts();
    }

    @Test
    public void cancelledBuyFails() {
        ShadowInAppManager.clear();
        buy("com.zw.gem", Activity.RESULT_CANCELED, null);
        assertEvents(InAppManager.PURCHASE_FAILURE, "已取消購買。");
    }

    @Test
    public void paidConsumableIsConsumedThenReported() throws Exception {
        buyPaidAndReported("com.zw.gem");
        InAppManager.requestProductsData();
        assertProducts();
    }

    @Test
    public void paidNonConsumableIsReportedThenRestored() throws Exception {
        buyPaidAndReported("com.zw.vip");
        // vip is not consumed, so the stub still lists it as owned and the refresh passes that on;
        // buying it again then reports PURCHASE_RESTORED without opening a store screen.
        InAppManager.requestProductsData();
        ShadowInAppManager.clear();
        InAppManager.buyProductIdentifier("com.zw.vip", "payload");
        assertNull(activity.getNextStartedActivityForResult());
        assertEvents(InAppManager.PURCHASE_RESTORED, "com.zw.vip");
    }

    @Test
    public void releaseStopsBuying() {
        ShadowInAppManager.clear();
        InAppManager.release();
        InAppManager.buyProductIdentifier("com.zw.gem", "payload");
        assertNull(activity.getNextStartedActivityForResult());
        assertEvents();
    }

    @Test
    public void storeFailuresAreReported() throws Exception {
        ShadowInAppManager.clear();
        // A valid signature over "{}" rather than over the data sent, so verification fails.
        buyPaid("com.zw.gem", 0, sign("{}"));
        assertEvents(InAppManager.PURCHASE_FAILURE, "認證失敗。");
        // A nonzero response code is passed on by the stub and reported as a failure with its own
        // message.
        buy("com.zw.vip", Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 7));
        assertEvents(InAppManager.PURCHASE_FAILURE, "已經購買的商品。");
    }

    @Test
    public void cancelledOrRefundedPurchasesAreReported() throws Exception {
        ShadowInAppManager.clear();
        // Both purchases are correctly signed, so only purchaseState picks the event.
        buyPaid("com.zw.gem", 1, null);
        assertEvents(InAppManager.PURCHASE_CANCEL, "取消付款的商品。");
        buyPaid("com.zw.vip", 2, null);
        assertEvents(InAppManager.PURCHASE_REFUNED, "已退款的商品。");
    }
}

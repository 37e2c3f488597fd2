/*
 * Opens the store with one SKU before launch, asks for prices, then completes a purchase by
 * handing the activity a result under IAP.RC_REQUEST. It then checks the record sent to the page
 * and the Swrve, Facebook and consume log lines. The purchase is repeated with a cancelled result,
 * which must add no second record.
 */
package com.drametor.luckystreak;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;

import com.google.iap.IabHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Base64;

/**
 * In-app purchases with an open store: queryStore answers the store's prices; a purchase sends the
 * page its record, logs it to Swrve and Facebook and consumes it; a cancelled one sends nothing.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppRun.PageShadow.class)
public class PurchaseTest {

    @Test
    public void answersPricesAndCompletesAPurchase() throws Exception {
        // Opened before launch so that the app's billing setup finds an open store.
        IabHelper.openStore("coins_1", "$1.99", "1990000", "USD");
        FullscreenActivity activity = AppRun.launch().get();
        AppRun.waitForPage();

        AppRun.call("{\"action\":\"queryStore\",\"skus\":\"coins_1,other\"}");
        JSONObject inventory = AppRun.lastMessage("endpoint", "inventory");
        assertEquals("store", inventory.getString("action"));
        assertEquals("{\"sku\":\"coins_1\",\"price\":\"$1.99\",\"currency\":\"USD\"}",
                inventory.getJSONArray("items").join(""));

        String page = "{\"action\":\"purchase\",\"sku\":\"coins_1\",\"coins\":\"5000\",\"tickets\":\"3\"}";
        AppRun.call(page);
        // developerPayload carries the page's purchase message, which is how coins 5000 and
        // tickets 3 reach the Swrve rewards line.
        String data = new JSONObject().put("productId", "coins_1").put("purchaseToken", "tok")
                .put("orderId", "o1").put("packageName", "pkg").put("developerPayload", page).toString();
        activity.onActivityResult(IAP.RC_REQUEST, Activity.RESULT_OK, new Intent()
                .putExtra(IabHelper.EXTRA_PURCHASE_DATA, data).putExtra(IabHelper.EXTRA_SIGNATURE, "sig"));

        JSONObject record = AppRun.lastMessage("endpoint", "purchase");
        assertEquals("completed", record.getString("status"));
        assertEquals("coins_1", record.getString("sku"));
        assertEquals("tok", record.getString("token"));
        assertEquals("pkg", record.getString("packageName"));
        // The receipt is the purchase data Base64-encoded, and decoding it gives back the exact
        // JSON string.
        assertEquals(data, new String(Base64.getDecoder().decode(record.getString("receipt"))));
        assertEquals("sig", record.getString("signature"));
        // The 1.99 USD comes from the price and currency given to openStore.
        assertEquals(1, AppRun.logged("SwrveSDK", "iap: 1 x coins_1 1.99 USD rewards: SwrveIAPRewards{coins=5000, tickets=3}"));
        assertEquals(1, AppRun.logged("AppEventsLogger", "logPurchase: 1.99 USD"));
        assertEquals(1, AppRun.logged("IabHelper", "consumeAsync: coins_1"));

        // A cancelled purchase sends the page nothing.
        AppRun.call(page);
        activity.onActivityResult(IAP.RC_REQUEST, Activity.RESULT_CANCELED, new Intent());
        AppRun.waitFor("the page", () -> true);
        // Still one purchase message, so the cancelled result sent nothing.
        assertEquals(1, AppRun.sentWith("purchase").size());
    }
}

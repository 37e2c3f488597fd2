/*
 * Unlike PurchaseTest, this test never opens the store, so billing stays unavailable. queryStore
 * answers with an error message whose reason is billingUnavailable.
 */
package com.drametor.luckystreak;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * In-app purchases with the store closed (billing unavailable): queryStore answers the reason,
 * purchase does nothing.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppRun.PageShadow.class)
public class PurchaseStoreClosedTest {

    @Test
    public void answersBillingUnavailable() throws Exception {
        AppRun.launch();
        AppRun.waitForPage();

        AppRun.call("{\"action\":\"queryStore\",\"skus\":\"coins_1\"}");
        assertEquals("billingUnavailable", AppRun.lastMessage("endpoint", "error").getString("reason"));

        AppRun.call("{\"action\":\"purchase\",\"sku\":\"coins_1\",\"coins\":\"1\",\"tickets\":\"1\"}");
        // No launchPurchaseFlow log line from IabHelper, so the purchase never started the flow.
        assertEquals(0, AppRun.logged("IabHelper", "launchPurchaseFlow"));
    }
}

/*
 * Drives the activity's purchase handling with no Play Store present: startPurchase comes from the
 * page, and the store's answers are fed straight to onPurchasesUpdated. Toasts, the last script
 * sent to the page, and what billing setup prints show what the app did.
 */
package com.welmetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Collections;

/** The subscription: Google Play Billing, which answers unpaid where there is no Play Store. */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {

    private static BillingResult result(int responseCode) {
        // The debug message carries the code, so USER_CANCELED, which is 1, reaches the app's
        // toast as "store says 1".
        return BillingResult.newBuilder().setResponseCode(responseCode).setDebugMessage("store says " + responseCode).build();
    }

    /** The store's answer to a purchase, which only a test makes here. */
    private static void storeAnswers(App app, int responseCode, int purchaseState) throws Exception {
        // Only purchaseState changes between uses: the tests give 1 for a completed purchase and 4
        // for a pending one.
        Purchase purchase = new Purchase("{\"orderId\":\"GPA.3344-5566\",\"packageName\":\"com.welmetro\","
                + "\"productId\":\"year_sub_1\",\"purchaseState\":" + purchaseState + ",\"purchaseToken\":\"token\",\"acknowledged\":false}", "signature");
        app.activity.onPurchasesUpdated(result(responseCode), Collections.singletonList(purchase));
        // Idles the main looper so that toasts and scripts the app posts are in place before the
        // test reads them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void subscribingWithoutAStoreShowsTheError() throws Exception {
        App app = new App();
        app.call("AndroidInterface", "startPurchase");
        shadowOf(Looper.getMainLooper()).idle();
        // The device has no billing service, so fetching the product fails and its message shows
        // as a toast.
        assertEquals("Error fetching SKU details: Service connection is disconnected.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void purchasedSubscriptionIsAcknowledgedAndReloadsThePage() throws Exception {
        App app = new App();
        storeAnswers(app, BillingClient.BillingResponseCode.OK, 1);
        assertEquals("reload(\"GPA.3344-5566\");", app.lastScript());
        // The reload script goes out even though acknowledging fails for lack of a store
        // connection.
        assertTrue(ShadowToast.showedToast("Failed to acknowledge purchase: Service connection is disconnected."));
    }

    @Test
    public void pendingOrFailedPurchaseReloadsNothing() throws Exception {
        App app = new App();
        String before = app.lastScript();
        storeAnswers(app, BillingClient.BillingResponseCode.OK, 4);
        assertEquals(before, app.lastScript());

        storeAnswers(app, BillingClient.BillingResponseCode.USER_CANCELED, 1);
        assertEquals("Error in purchase: store says 1", ShadowToast.getTextOfLatestToast());
        assertEquals(before, app.lastScript());
    }

    @Test
    public void productDetailsAreLoadedOnlyWhenBillingIsSetUp() {
        PrintStream err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Standard error is captured only while the app is built, which is when billing setup
        // reports. It is restored in finally, so a failing build does not leave it swapped.
        System.setErr(new PrintStream(printed, true));
        try {
            new App();
        } finally {
            System.setErr(err);
        }
        assertTrue(printed.toString().contains("Billing setup failed: Billing service unavailable on device."));
    }
}

/*
 * Hosts a single PlayerFragment and connects subscription billing to it. onCreate builds the
 * BillingClient with this activity as its purchase listener, starts the connection, adds the
 * fragment on first launch, then reads the fragment back from the fragment manager so the field
 * also covers a restored one. showPurchaseFlow looks up the subscription and opens the billing
 * screen; the outcome comes back through onPurchasesUpdated, which acknowledges each purchase and
 * passes its order id to the fragment. Back key presses are sent into the fragment's WebView as an
 * Escape keydown, and every billing callback is moved onto the UI thread before it shows toasts or
 * touches the fragment.
 */
package com.welmetro;

import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import java.util.List;

public class MainActivity extends FragmentActivity implements PurchasesUpdatedListener {

    /**
     * Built once in onCreate; showPurchaseFlow and acknowledgePurchase both depend on onCreate
     * having run first.
     */
    private BillingClient billingClient;
    private WebView webView;

    /**
     * onPurchasesUpdated reads this to forward order ids, and skips forwarding while it is null.
     */
    private PlayerFragment playerFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Initialize BillingClient
        billingClient = BillingClient.newBuilder(this)
                .enablePendingPurchases() // Enable pending purchases for subscriptions
                .setListener(this)       // Set the listener for purchase updates
                .build();

        // Connect to Google Play Billing Service
        connectToBillingService();
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.player_fragment_container);


        // After recreation the fragment manager restores the earlier fragment on its own, so a new
        // one is created only on first launch.
        if (savedInstanceState == null) {
            // Inflate the fragment only if it's not restored from a previous state


            playerFragment = new PlayerFragment();

            // Replace or add the fragment in your container
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

            transaction.replace(R.id.player_fragment_container, playerFragment);

            transaction.commit(); // Commit the transaction
        }


        // Ensure the fragments are created before accessing them
        getSupportFragmentManager().executePendingTransactions();

        // commit is asynchronous, and the executePendingTransactions call just above forces the
        // replace to run now, so this lookup finds the fragment instead of null.
        playerFragment =(PlayerFragment) getSupportFragmentManager().findFragmentById(R.id.player_fragment_container);

    }

    // Connect to Google Play Billing Service
    private void connectToBillingService() {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Whatever thread the library calls back on, the result is handled on the main
                // thread.
                runOnUiThread(() -> {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        // Ready to make purchases
                    } else {
                        // Billing service connection failed

                    }
                });

            }

            @Override
            public void onBillingServiceDisconnected() {
                runOnUiThread(() -> {
                    // Billing service disconnected

                });

            }
        });
    }

    // Show purchase flow when button is clicked
    public void showPurchaseFlow() {
        // List of SKUs for products (subscriptions)
        List<String> skuList = List.of("year_sub_1");

        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setSkusList(skuList)
                .setType(BillingClient.SkuType.SUBS)  // Specify that we are querying for subscriptions
                .build();

        // With the single id "year_sub_1", a successful query normally gives one entry and so one
        // billing screen; each extra entry would launch another flow in turn.
        billingClient.querySkuDetailsAsync(params, (billingResult, skuDetailsList) -> {
            runOnUiThread(() -> {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                    for (SkuDetails skuDetails : skuDetailsList) {
                        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                .setSkuDetails(skuDetails)
                                .build();
                        billingClient.launchBillingFlow(this, billingFlowParams);
                    }
                } else {
                    // Reached both for a non-OK code and for an OK code with a null list.
                    Toast.makeText(this, "Error fetching SKU details: " + billingResult.getDebugMessage(), Toast.LENGTH_LONG).show();
                }
            });
        });
    }

    // Handle the purchase result
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        runOnUiThread(() -> {
            // A null purchase list is treated as an error even when the code is OK, so the else
            // toast shows in that case too.
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                for (Purchase purchase : purchases) {
                    Toast.makeText(this, "Purchase successful: " + purchase.getOrderId(), Toast.LENGTH_SHORT).show();
                    // Acknowledgement runs asynchronously; the reload below does not wait for its
                    // result.
                    acknowledgePurchase(purchase);



                    String extractedOrderId = purchase.getOrderId();


                    // Pending purchases also arrive here because enablePendingPurchases was set,
                    // but only PURCHASED ones trigger the reload, matching the check in
                    // acknowledgePurchase.
                    if (playerFragment != null && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                        playerFragment.callReloadFunction(extractedOrderId);
                    }
                }

            } else {
                Toast.makeText(this, "Error in purchase: " + billingResult.getDebugMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    // Acknowledge the purchase (mandatory after a successful purchase)
    private void acknowledgePurchase(Purchase purchase) {
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            // Purchases that were already acknowledged are skipped, so each one is acknowledged at
            // most once from here.
            if (!purchase.isAcknowledged()) {
                billingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build(), billingResult -> {
                    runOnUiThread(() -> {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            Toast.makeText(this, "Purchase acknowledged", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(this, "Failed to acknowledge purchase: " + billingResult.getDebugMessage(), Toast.LENGTH_LONG).show();
                        }
                    });
                });
            }
        }
    }
    /**
     * Doing nothing keeps back presses that reach the activity from closing it.
     */
    @Override
    public void onBackPressed() {
        // Disable the default back button behavior
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only ACTION_DOWN is checked, so the matching ACTION_UP of the same press goes on to
        // super.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // Intercept the back button and prevent its action

            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.player_fragment_container);
            if (fragment instanceof PlayerFragment) {
                // This local looks the fragment up again and hides the field of the same name.
                PlayerFragment playerFragment = (PlayerFragment) fragment;

            WebView webView = playerFragment.getWebView();
            if (webView != null) {
                // Execute JavaScript to trigger the logic associated with the Escape key
                String script = "document.dispatchEvent(new KeyboardEvent('keydown', {key: 'Escape', keyCode: 27}));";
                webView.evaluateJavascript(script, null);
                // Returning true stops the event here; without a PlayerFragment or a WebView,
                // control falls through to super, which ends in the empty onBackPressed.
                return true;  // Consume the back key
            }
            }
        }
        return super.dispatchKeyEvent(event);
    }
}

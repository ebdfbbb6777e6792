/*
 * Wraps the Play BillingClient for one-time in-app products that are consumed right after
 * purchase. init must run first, since it creates billingClient. Until then purchaseItem fails
 * with a NullPointerException. purchaseItem looks up the SKU, launches the billing flow and
 * records the book id in latestPurchasedBookId. The purchase listener set up in init later reads
 * that id, consumes the purchase and, once consumption succeeds, has PostDataHelper validate it
 * for that book. When the connection is set up, purchases that are already owned are consumed
 * without validation.
 */
package com.syrelia.app.utils;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.syrelia.app.sync.PostDataHelper;

import java.util.Collections;
import java.util.List;

public class IAPService {

    private static final String TAG = LogUtils.makeLogTag(IAPService.class);

    private static IAPService instance;

    /**
     * Book id of the purchase in progress, used when the purchase update arrives.
     */
    private String latestPurchasedBookId = null;

    /**
     * Null until init runs, and calling init again replaces it with a new client.
     */
    private BillingClient billingClient;

    private IAPService() { }

    /**
     * Lazily created single instance; creation is not synchronized.
     */
    public static IAPService getInstance() {
        if (instance == null)
            instance = new IAPService();
        return instance;
    }

    public void init(FragmentActivity activity) {
        billingClient = BillingClient.newBuilder(activity)
                .enablePendingPurchases()
                .setListener(new PurchasesUpdatedListener() {
                    @Override
                    public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> purchases) {
                        int responseCode = billingResult.getResponseCode();
                        // Canceled or failed purchases, or a null list, leave
                        // latestPurchasedBookId untouched.
                        if (responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
                            for (Purchase purchase : purchases) {
                                // The stored id is cleared after the first purchase, so only that
                                // purchase is validated. For example, with two purchases in one
                                // update the first is validated with the book id, and the second
                                // is consumed with null and never validated.
                                consumePurchase(purchase, latestPurchasedBookId, activity);
                                latestPurchasedBookId = null;
                            }
                        }
                    }
                })
                .build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Runs each time setup finishes, so any purchase still owned from an earlier
                // session is consumed before it can block a new purchase of the same SKU.
                billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> list) {
                        for (Purchase purchase : list) {
                            // With a null book id and activity, consumePurchase only consumes the
                            // purchase and skips server validation.
                            consumePurchase(purchase, null, null);
                        }
                    }
                });
            }

            @Override
            public void onBillingServiceDisconnected() {
                // A lost connection is only logged and not re-established.
                LogUtils.LOGD(TAG, "onBillingServiceDisconnected");
            }
        });
    }

    public void purchaseItem(Activity activity, final String skuItem,
                             final String bookId, final String cid) {
        SkuDetailsParams.Builder skuDetailsBuilder = SkuDetailsParams.newBuilder()
                .setSkusList(Collections.singletonList(skuItem))
                .setType(BillingClient.SkuType.INAPP);
        billingClient.querySkuDetailsAsync(skuDetailsBuilder.build(), new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> skuDetails) {
                int responseCode = result.getResponseCode();
                if (responseCode == BillingClient.BillingResponseCode.OK) {
                    // Only the first entry whose SKU matches skuItem is used, after which the
                    // method returns. If nothing matches, or the query is not OK, nothing happens.
                    for (SkuDetails details : skuDetails) {
                        if (details.getSku().equals(skuItem)) {
                            // Retrieve a value for "skuDetails" by calling querySkuDetailsAsync().
                            BillingFlowParams.Builder flowParamsBuilder = BillingFlowParams.newBuilder()
                                    .setSkuDetails(details);
                            BillingResult responseResult = billingClient.launchBillingFlow(activity, flowParamsBuilder.build());


                            // Set after launchBillingFlow returns, because the purchase result
                            // arrives later through the listener registered in init.
                            latestPurchasedBookId = bookId;

                            // ALREADY_OWNED means an earlier purchase of this SKU was never
                            // consumed. That purchase is found and consumed with this bookId, so
                            // it is validated for the current book. The stored id is cleared so
                            // that a later update does not reuse it.
                            if (responseResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                                latestPurchasedBookId = null;
                                billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, new PurchasesResponseListener() {
                                    @Override
                                    public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> list) {
                                        for (Purchase purchase : list) {
                                            if (purchase.getSkus().contains(skuItem)) {
                                                consumePurchase(purchase, bookId, activity);
                                                break;
                                            }
                                        }
                                    }
                                });
                            } else if (responseResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                                // Any other non-OK launch code is only recorded; no purchase is
                                // made and the stored book id is kept.
                                FirebaseCrashlytics.getInstance()
                                        .recordException(new IllegalStateException("Could not consume launch billing flow. Response Code: " + responseResult.getResponseCode()));
                            }

                            return;
                        }
                    }
                }
            }
        });


    }


    /**
     * Consumes by purchase token so the product can be bought again. On success, validation is
     * sent only when both activity and bookId are non-null. A failed consume is recorded with its
     * response code.
     */
    private void consumePurchase(Purchase purchase, String bookId, Activity activity) {
        ConsumeParams consumeParams = ConsumeParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .build();
        billingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String s) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    if (activity != null && bookId != null) {
                        PostDataHelper.getInst()
                                .validatePurchase(activity, bookId, purchase.getOriginalJson(), purchase.getSignature());
                    }
                } else {
                    FirebaseCrashlytics.getInstance()
                            .recordException(new IllegalStateException("Could not consume purchase. Response Code: " + billingResult.getResponseCode()));
                }
            }
        });
    }


}

/*
 * Once the billing connection is set up, checks whether the ad-removal item, whose id comes from
 * the iapp_id string, is owned, and if so marks ads as removed on the app. Purchases the client
 * currently holds are checked first, stopping at the first match; the purchase history is asked
 * for asynchronously only when none matches.
 */
package com.sylanix.apps.en.world.history

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult

/**
 * Listener for billing client connection
 *
 */
class BillingSetupListener(private val activity: BookReaderActivity) : BillingClientStateListener {

    /**
     * A disconnect is ignored, with no retry.
     */
    override fun onBillingServiceDisconnected() {}

    override fun onBillingSetupFinished(result: BillingResult) {
        // A setup result other than OK skips both checks, so ads stay as they were.
        if (BillingClient.BillingResponseCode.OK == result.responseCode) {
            // Check ad removed.
            val result = activity.billingClient.queryPurchases(BillingClient.SkuType.INAPP)
            // The !! throws if the client returns no purchase list.
            val purchases = result.purchasesList!!
            for (purchase1 in purchases) {
                if (purchase1.sku == activity.resources.getString(R.string.iapp_id)) {
                    activity.app.setAdsRemoved()
                    return
                }
            }
            // This runs later in a callback, and a failed or null history leaves ads as they were.
            activity.billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP) { historyResult, purchaseHistoryRecords ->
                if (BillingClient.BillingResponseCode.OK == historyResult.responseCode && purchaseHistoryRecords != null) {
                    for (purchase_record in purchaseHistoryRecords) {
                        if (purchase_record.sku == activity.resources.getString(R.string.iapp_id)) {
                            activity.app.setAdsRemoved()
                            break
                        }
                    }
                }
            }
        }
    }
}

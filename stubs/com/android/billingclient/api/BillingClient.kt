// Stand-in for Play Billing 3.x (com.android.billingclient.api): answers unpaid; only a test may record a purchase.
@file:Suppress("UNUSED_PARAMETER")
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

class BillingClient private constructor() {

    object BillingResponseCode {
        const val OK = 0
        const val ITEM_UNAVAILABLE = 4
    }

    object SkuType {
        const val INAPP = "inapp"
    }

    class Builder internal constructor() {
        fun enablePendingPurchases() = this
        /** Never called back: no purchase flow can complete here. */
        fun setListener(listener: PurchasesUpdatedListener) = this
        fun build() = BillingClient()
    }

    var isReady = false
        private set

    /** Always connects; the listener hears OK on the main looper, as from the real service. */
    fun startConnection(listener: BillingClientStateListener) {
        post {
            isReady = true
            listener.onBillingSetupFinished(ok)
        }
    }

    /** Closes the connection: the client is no longer ready. */
    fun endConnection() {
        isReady = false
    }

    fun queryPurchases(skuType: String) = Purchase.PurchasesResult(purchasedSkus.map { Purchase(it) })

    fun queryPurchaseHistoryAsync(skuType: String, listener: PurchaseHistoryResponseListener) {
        post { listener.onPurchaseHistoryResponse(ok, purchasedSkus.map { PurchaseHistoryRecord(it) }) }
    }

    fun querySkuDetailsAsync(params: SkuDetailsParams, listener: SkuDetailsResponseListener) {
        post { listener.onSkuDetailsResponse(ok, emptyList()) }
    }

    fun launchBillingFlow(activity: Activity, params: BillingFlowParams) =
        BillingResult(BillingResponseCode.ITEM_UNAVAILABLE, "Nothing can be bought here.")

    fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener) {
        post { listener.onAcknowledgePurchaseResponse(ok) }
    }

    private fun post(action: () -> Unit) {
        Handler(Looper.getMainLooper()).post(action)
    }

    companion object {
        private val ok = BillingResult(BillingResponseCode.OK, "")
        private val purchasedSkus = mutableListOf<String>()

        fun newBuilder(context: Context) = Builder()

        /** Test hook: from now on this JVM owns [sku] (queryPurchases and the history list it as PURCHASED). */
        fun recordPurchaseForTest(sku: String) {
            purchasedSkus.add(sku)
        }

        fun clearPurchasesForTest() {
            purchasedSkus.clear()
        }
    }
}

class BillingResult(val responseCode: Int, val debugMessage: String)

/** An owned, acknowledged purchase recorded by a test. */
class Purchase(val sku: String) {
    val purchaseState = PurchaseState.PURCHASED
    val isAcknowledged = true
    val purchaseToken = "local-token-$sku"

    object PurchaseState {
        const val PURCHASED = 1
    }

    class PurchasesResult(val purchasesList: List<Purchase>?)
}

class PurchaseHistoryRecord(val sku: String)

/** Never handed out: no product is offered here. */
class SkuDetails private constructor()

/** The stand-in reads no parameters: no product is offered here. */
class SkuDetailsParams private constructor() {
    class Builder internal constructor() {
        fun setSkusList(skusList: List<String>) = this
        fun setType(type: String) = this
        fun build() = SkuDetailsParams()
    }

    companion object {
        fun newBuilder() = Builder()
    }
}

class BillingFlowParams private constructor() {
    class Builder internal constructor() {
        fun setSkuDetails(skuDetails: SkuDetails) = this
        fun build() = BillingFlowParams()
    }

    companion object {
        fun newBuilder() = Builder()
    }
}

class AcknowledgePurchaseParams private constructor() {
    class Builder internal constructor() {
        fun setPurchaseToken(purchaseToken: String) = this
        fun build() = AcknowledgePurchaseParams()
    }

    companion object {
        fun newBuilder() = Builder()
    }
}

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)
    fun onBillingServiceDisconnected()
}

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?)
}

fun interface PurchaseHistoryResponseListener {
    fun onPurchaseHistoryResponse(billingResult: BillingResult, purchaseHistoryRecordList: List<PurchaseHistoryRecord>?)
}

fun interface SkuDetailsResponseListener {
    fun onSkuDetailsResponse(billingResult: BillingResult, skuDetailsList: List<SkuDetails>?)
}

fun interface AcknowledgePurchaseResponseListener {
    fun onAcknowledgePurchaseResponse(billingResult: BillingResult)
}

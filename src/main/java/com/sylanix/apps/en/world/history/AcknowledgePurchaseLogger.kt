/*
 * Logs each purchase-acknowledgement result's response code and debug message at debug level under
 * the WHILOGS tag, as one shared, stateless listener.
 */
package com.sylanix.apps.en.world.history

import android.util.Log
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingResult

object AcknowledgePurchaseLogger : AcknowledgePurchaseResponseListener {
    override fun onAcknowledgePurchaseResponse(billingResult: BillingResult) {
        Log.d("WHILOGS", "billingResult: ${billingResult.responseCode}, ${billingResult.debugMessage}")
    }
}

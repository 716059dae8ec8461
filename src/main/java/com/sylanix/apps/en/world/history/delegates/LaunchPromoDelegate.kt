/*
 * Callback for a tap on a promotion, given the promoted app's id.
 */
package com.sylanix.apps.en.world.history.delegates

interface LaunchPromoDelegate {
    fun promoClicked(appId: String)
}

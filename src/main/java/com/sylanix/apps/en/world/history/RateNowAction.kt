/*
 * Passes the activity and this app's package name to openPlayStore, whether called as a function
 * or through openPlayStoreListing.
 */
package com.sylanix.apps.en.world.history

/**
 * Action to invoke Rate Now
 *
 */
class RateNowAction(private val activity: BookReaderActivity) : Function0<Unit> {

    override fun invoke() {
        openPlayStoreListing()
    }

    fun openPlayStoreListing() {
        openPlayStore(activity, activity.packageName)
    }
}

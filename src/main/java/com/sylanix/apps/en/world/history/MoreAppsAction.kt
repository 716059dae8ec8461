package com.sylanix.apps.en.world.history

/**
 * Listener for Opening the More Apps Play Store Channel
 *
 */
class MoreAppsAction(private val activity: BookReaderActivity) : Function0<Unit> {

    /**
     * The action can be passed anywhere a () -> Unit is expected.
     */
    override fun invoke() {
        openMoreApps()
    }

    fun openMoreApps() {
        openPlayStoreChannel(activity)
    }
}

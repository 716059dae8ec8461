package com.sylanix.apps.en.world.history

import android.view.View

/**
 * Listens to the 'More Apps' Button
 *
 */
class MoreAppsClickListener(private val moreApps: MoreAppsAction) : View.OnClickListener {

    /**
     * This opens the same channel as invoke() does.
     */
    override fun onClick(v: View) {
        moreApps.openMoreApps()
    }
}

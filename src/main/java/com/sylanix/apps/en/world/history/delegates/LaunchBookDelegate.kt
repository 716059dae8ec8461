/*
 * Callback for a tap on the row at position, passed together with its whole category.
 */
package com.sylanix.apps.en.world.history.delegates

import com.sylanix.apps.en.world.history.data.CategoryData

interface LaunchBookDelegate {
    fun bookClicked(category: CategoryData, position: Int)
}

/*
 * Holds the base address that book cover and download paths are appended to.
 */
package com.sylanix.apps.en.world.history

object AppConstants {
    const val ContentURL = "https://files.example/"
}

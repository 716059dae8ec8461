/*
 * The parsed store: its categories in JSON order.
 */
package com.sylanix.apps.en.world.history.data

class StoreData(var categories: MutableList<CategoryData> = mutableListOf())

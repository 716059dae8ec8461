/*
 * A store category: its title and its rows, which may be books or plain pages.
 */
package com.sylanix.apps.en.world.history.data

class CategoryData(var title: String = "", var pageData: MutableList<PagerData> = mutableListOf())

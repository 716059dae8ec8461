package com.sylanix.apps.en.world.history.data

/**
 * A row of a store category; a plain page has only a title and a description.
 */
open class PagerData(var title: String = "", var desc: String = "")

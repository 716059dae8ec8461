package com.sylanix.apps.en.world.history.data

/**
 * A store book. downloadSize is the zip size in KB.
 */
class BookData(
    val id: Int,
    title: String,
    desc: String,
    val author: String,
    val published: String,
    val tags: List<String>,
    val comments: List<String>,
    val downloadSize: Int
) : PagerData(title, desc)

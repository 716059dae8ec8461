package com.sylanix.apps.en.world.history.data

/**
 * Contents of a downloaded book's book.json.
 */
class BookMeta(val id: Int, val title: String, val sections: List<SectionMeta>)

class SectionMeta(val title: String, val chapters: List<String>)

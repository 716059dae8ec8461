/*
 * Maps integer article codes to enum entries; no entry has code 10.
 */
package com.sylanix.apps.en.world.history

enum class ArticleType(val value: Int) {
    Type1(1),
    Type2(2),
    Type3(3),
    Type4(4),
    Type5(5),
    Type6(6),
    Type7(7),
    Type8(8),
    Type9(9),
    Type11(11),
    Type12(12),
    Type13(13),
    Type14(14);

    companion object {
        /**
         * Scans all entries on each call and returns null for any unknown code, such as 10.
         */
        fun of(value: Int): ArticleType? = ArticleType.values().find { it.value == value }
    }
}

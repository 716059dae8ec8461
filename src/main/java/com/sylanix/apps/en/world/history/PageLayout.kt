package com.sylanix.apps.en.world.history

enum class PageLayout(val value: Int) {
    Day(0),
    Night(1),
    Sepia(2),
    DarkGrey(3),
    LiteGrey(4),
    Green(5),
    ClassicPaper(6);

    companion object {
        /**
         * values() returns a new array on each call, so it is cached once here.
         */
        private val VALUES = values()

        //Function to get PageLayout from int value
        fun of(value: Int) = VALUES.find { it.value == value }
    }
}

/*
 * Lists ten command kinds naming heading, text, image and line-break elements.
 */
package com.sylanix.apps.en.world.history

enum class CommandType {
    ChapterTitle,
    ChapterPageHeading,
    ChapterDesc,
    Paragraph,
    Header1,
    Header2,
    Header3,
    Image,
    ImageCR,
    NewLine
}

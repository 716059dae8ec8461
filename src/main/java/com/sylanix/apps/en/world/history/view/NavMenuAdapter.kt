/*
 * Feeds the drawer's expandable list from bookMeta: each section is a group and its chapter titles
 * are the children, and rows are inflated once and then reused through convertView. The current
 * position is held as section and chapter ids counted from 1, while list positions count from 0.
 * The setters only store the ids and do not notify the list, so the highlight moves when rows are
 * bound again.
 */
package com.sylanix.apps.en.world.history.view

import android.app.Activity
import android.graphics.Color
import android.graphics.Typeface
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.sylanix.apps.en.world.history.R
import com.sylanix.apps.en.world.history.data.BookMeta

/**
 * The drawer's sections (groups) and their chapters (children); the chapter being read is bold on
 * the accent colour. Section and chapter ids count from 1.
 */
class NavMenuAdapter(private val activity: Activity, private val bookMeta: BookMeta, private var currentSection: Int, private var currentChapter: Int)
    : BaseExpandableListAdapter() {

    fun setSectionId(sectionId: Int) { currentSection = sectionId }

    fun setChapterId(chapterId: Int) { currentChapter = chapterId }

    override fun getGroupCount() = bookMeta.sections.size

    override fun getChildrenCount(groupPosition: Int) = bookMeta.sections[groupPosition].chapters.size

    override fun getGroup(groupPosition: Int) = bookMeta.sections[groupPosition]

    override fun getChild(groupPosition: Int, childPosition: Int) = bookMeta.sections[groupPosition].chapters[childPosition]

    override fun getGroupId(groupPosition: Int) = groupPosition.toLong()

    /**
     * Child ids repeat in every group (child 0 of each section has id 0), which fits hasStableIds
     * returning false.
     */
    override fun getChildId(groupPosition: Int, childPosition: Int) = childPosition.toLong()

    override fun hasStableIds() = false

    override fun isChildSelectable(groupPosition: Int, childPosition: Int) = true

    override fun getGroupView(groupPosition: Int, isExpanded: Boolean, convertView: View?, parent: ViewGroup?): View {
        val view = convertView ?: activity.layoutInflater.inflate(R.layout.nav_menu_group, parent, false)
        view.findViewById<TextView>(R.id.nav_menu_group_title).text = bookMeta.sections[groupPosition].title
        return view
    }

    override fun getChildView(groupPosition: Int, childPosition: Int, isLastChild: Boolean, convertView: View?, parent: ViewGroup?): View {
        val view = convertView ?: activity.layoutInflater.inflate(R.layout.nav_menu_child, parent, false)
        // Positions are shifted by one to match the ids: currentSection 2 and currentChapter 1
        // mark group 1, child 0.
        val current = groupPosition + 1 == currentSection && childPosition + 1 == currentChapter
        view.findViewById<TextView>(R.id.nav_menu_child_title).also {
            it.text = getChild(groupPosition, childPosition)
            // Both branches set the typeface and the background, because a reused row may last
            // have shown the current chapter.
            it.setTypeface(null, if (current) Typeface.BOLD else Typeface.NORMAL)
            it.setBackgroundColor(if (current) ContextCompat.getColor(activity, R.color.colorAccent) else Color.TRANSPARENT)
        }
        return view
    }
}

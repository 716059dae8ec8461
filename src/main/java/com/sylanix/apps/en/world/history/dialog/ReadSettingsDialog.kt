/*
 * Reader settings dialog. onCreate fills three radio groups from string arrays, and callers then
 * set the checked choices, change handlers and brightness. Choices travel as child indexes both
 * ways: setDialog checks the child at an index, and handlers receive the index of the checked
 * child. Brightness reports each seek-bar value through onProgress and commits through the apply
 * button.
 */
package com.sylanix.apps.en.world.history.dialog

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.SeekBar
import com.sylanix.apps.en.world.history.R

/**
 * Font size (0..4), font face (0..2), background (PageLayout value 0..6) and brightness.
 * Each choice is the radio button at that index of its group.
 */
class ReadSettingsDialog(activity: Activity) : Dialog(activity) {

    /**
     * A getter, so the groups are looked up on each access and exist only after onCreate. Their
     * order (sizes, faces, backgrounds) matches the arrays and the argument order of setDialog and
     * setHandlers.
     */
    private val groups
        get() = listOf(R.id.dialog_read_settings_sizes, R.id.dialog_read_settings_faces,
            R.id.dialog_read_settings_backgrounds).map { findViewById<RadioGroup>(it) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        content(R.layout.dialog_read_settings)
        // zip pairs each string array with its group in order, adding one RadioButton per entry.
        listOf(R.array.dialog_font_sizes, R.array.dialog_font_faces, R.array.dialog_backgrounds).zip(groups) { names, group ->
            context.resources.getStringArray(names).forEach { group.addView(RadioButton(context).apply { text = it }) }
        }
    }

    fun setDialog(fontSize: Int, fontFace: Int, background: Int) {
        // An out-of-range index makes getChildAt return null, so that group is left unchanged.
        groups.zip(listOf(fontSize, fontFace, background)) { group, index -> (group.getChildAt(index) as? RadioButton)?.isChecked = true }
    }

    /**
     * Call this after setDialog, because checking a button after handlers are set runs the
     * handler.
     */
    fun setHandlers(onSize: (Int) -> Unit, onFace: (Int) -> Unit, onBackground: (Int) -> Unit) {
        groups.zip(listOf(onSize, onFace, onBackground)) { group, handler ->
            group.setOnCheckedChangeListener { g, id -> handler(g.indexOfChild(g.findViewById(id))) }
        }
    }

    /** [progress] 0..255, -1 (unknown) shows 0. */
    fun setBrightness(progress: Int, onProgress: (Int) -> Unit, onApply: () -> Unit) {
        findViewById<SeekBar>(R.id.dialog_read_settings_brightness).apply {
            // A negative value such as -1 shows as 0, before the listener is attached, so
            // onProgress is not called for it.
            this.progress = progress.coerceAtLeast(0)
            setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                // Fires for user drags and for programmatic changes alike.
                override fun onProgressChanged(seekBar: SeekBar, value: Int, fromUser: Boolean) = onProgress(value)
                override fun onStartTrackingTouch(seekBar: SeekBar) {}
                override fun onStopTrackingTouch(seekBar: SeekBar) {}
            })
        }
        button(R.id.dialog_read_settings_apply, onApply)
    }
}

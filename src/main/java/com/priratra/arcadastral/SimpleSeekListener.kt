/*
 * Runs onChange on every progress change, including programmatic ones because fromUser is ignored,
 * and regenerates the mission only when the user releases the thumb.
 */
package com.priratra.arcadastral

import android.widget.SeekBar

class SimpleSeekListener(
    private val onChange: () -> Unit,
    private val mainActivity: MainActivity
) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) = onChange()
    override fun onStartTrackingTouch(seekBar: SeekBar?) = Unit
    override fun onStopTrackingTouch(seekBar: SeekBar?) = mainActivity.regenerateMission()
}

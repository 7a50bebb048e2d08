/*
 * The round button of the scanner's top bar: a solid circle with a text mark for its kind, ✕ to
 * close and ⚡ for the torch. setActive shows the torch's on state as the view's activated state:
 * the circle turns white and the mark dark.
 */
package app.moss.mobile.scanner

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.widget.TextView

class ScannerCircleIconButton(context: Context, kind: IconKind) : TextView(context) {
  enum class IconKind { CLOSE, TORCH }

  init {
    text = when (kind) {
      IconKind.CLOSE -> "✕"
      IconKind.TORCH -> "⚡"
    }
    gravity = Gravity.CENTER
    setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
    val states = arrayOf(intArrayOf(android.R.attr.state_activated), intArrayOf())
    setTextColor(ColorStateList(states, intArrayOf(0xFF18181B.toInt(), Color.WHITE)))
    background = GradientDrawable().apply {
      shape = GradientDrawable.OVAL
      color = ColorStateList(states, intArrayOf(Color.WHITE, 0x8A18181B.toInt()))
    }
  }

  fun setActive(active: Boolean) {
    isActivated = active
  }
}

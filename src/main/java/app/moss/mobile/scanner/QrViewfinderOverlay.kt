/*
 * Draws the viewfinder over the camera preview: the screen dimmed around a rounded square window,
 * white corner marks, a scan line that sweeps down and up the window while the sweep runs, and a
 * ring where the user tapped to focus, shown for a moment. The window's centre sits 43% down the
 * view, where the activity's periodic refocus aims.
 */
package app.moss.mobile.scanner

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.os.SystemClock
import android.view.View
import kotlin.math.min

class QrViewfinderOverlay(context: Context) : View(context) {
  private val density = resources.displayMetrics.density
  private val dimPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0x99000000.toInt() }
  private val cornerPaint = strokePaint(Color.WHITE, 4f).apply { strokeCap = Paint.Cap.ROUND }
  private val sweepPaint = strokePaint(0xE64ADE80.toInt(), 2f)
  private val ringPaint = strokePaint(Color.WHITE, 2f)
  private val windowRect = RectF()
  private val dimPath = Path().apply { fillType = Path.FillType.EVEN_ODD }
  private var focusRingX = 0f
  private var focusRingY = 0f
  private var focusRingVisible = false
  private val hideFocusRing = Runnable {
    focusRingVisible = false
    invalidate()
  }
  /** uptimeMillis when the sweep started; -1 while it is stopped. */
  private var sweepStartedAtMs = -1L
  /** Redraws about 60 times a second for as long as the sweep runs. */
  private val sweepFrame = object : Runnable {
    override fun run() {
      invalidate()
      postDelayed(this, 16L)
    }
  }

  fun setScanSweepRunning(running: Boolean) {
    removeCallbacks(sweepFrame)
    if (running) {
      if (sweepStartedAtMs < 0L) sweepStartedAtMs = SystemClock.uptimeMillis()
      post(sweepFrame)
    } else {
      sweepStartedAtMs = -1L
    }
    invalidate()
  }

  /**
   * Shows the ring centred on the view point for 800 ms; a new tap moves it and restarts the time.
   */
  fun showFocusRing(x: Float, y: Float) {
    focusRingX = x
    focusRingY = y
    focusRingVisible = true
    removeCallbacks(hideFocusRing)
    postDelayed(hideFocusRing, 800L)
    invalidate()
  }

  override fun onDraw(canvas: Canvas) {
    val w = width.toFloat()
    val h = height.toFloat()
    val side = min(w, h) * 0.7f
    val cx = w / 2f
    val cy = h * 0.43f
    windowRect.set(cx - side / 2f, cy - side / 2f, cx + side / 2f, cy + side / 2f)
    val radius = 20f * density
    dimPath.rewind()
    dimPath.addRect(0f, 0f, w, h, Path.Direction.CW)
    dimPath.addRoundRect(windowRect, radius, radius, Path.Direction.CW)
    canvas.drawPath(dimPath, dimPaint)

    // Each corner mark is an L of two arms pointing into the window.
    val arm = side * 0.15f
    for (x in floatArrayOf(windowRect.left, windowRect.right)) {
      for (y in floatArrayOf(windowRect.top, windowRect.bottom)) {
        val dx = if (x == windowRect.left) arm else -arm
        val dy = if (y == windowRect.top) arm else -arm
        canvas.drawLine(x, y, x + dx, y, cornerPaint)
        canvas.drawLine(x, y, x, y + dy, cornerPaint)
      }
    }

    if (sweepStartedAtMs >= 0L) {
      // The line goes down the window in 2 s and back up in the next 2 s.
      val phase = (SystemClock.uptimeMillis() - sweepStartedAtMs) % 4_000L / 2_000f
      val position = if (phase <= 1f) phase else 2f - phase
      val y = windowRect.top + radius + (windowRect.height() - radius * 2f) * position
      canvas.drawLine(windowRect.left + radius, y, windowRect.right - radius, y, sweepPaint)
    }

    if (focusRingVisible) {
      canvas.drawCircle(focusRingX, focusRingY, 28f * density, ringPaint)
    }
  }

  private fun strokePaint(color: Int, widthDp: Float) = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    this.color = color
    style = Paint.Style.STROKE
    strokeWidth = widthDp * density
  }
}

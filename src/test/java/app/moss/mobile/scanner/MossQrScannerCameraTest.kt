/*
 * Runs the activity on StandInCamera's back camera with permission granted, checking what needs a
 * bound camera: the torch and zoom buttons, pinch zoom, tap to focus with its ring, and reading a
 * live frame. State is read from CameraX through boundCamera and waited for, since the camera
 * works on its own threads. @Before treats the torch button turning visible as the sign that
 * binding is done.
 */
package app.moss.mobile.scanner

import android.Manifest
import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Color
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.params.MeteringRectangle
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.camera.camera2.impl.Camera2ImplConfig
import androidx.camera.core.TorchState
import androidx.camera.core.impl.CameraControlInternal
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import app.moss.mobile.scanner.MossQrScannerActivity.Companion as Scanner
import app.moss.mobile.scanner.ScannerHost.shownText
import app.moss.mobile.scanner.ScannerHost.views
import app.moss.mobile.scanner.ScannerHost.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class MossQrScannerCameraTest {
  private lateinit var activity: MossQrScannerActivity

  @Before
  fun openOnStandInCamera() {
    val app = RuntimeEnvironment.getApplication()
    shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
    StandInCamera.add(app)
    activity = ScannerHost.launch().get()
    waitUntil { torchButton().visibility == View.VISIBLE }
  }

  @After
  fun shutDownCameraX() {
    ProcessCameraProvider.shutdown().get(10, TimeUnit.SECONDS)
  }

  @Test
  fun cameraBindsWithTorchAndZoomButtons() {
    assertFalse(shownText(activity, "Couldn't open the camera. Paste a link or pick a photo instead."))
    assertTrue(torchButton().isShown)
    assertTrue(zoomButton().isShown)
  }

  @Test
  fun torchTogglesWithItsButtonState() {
    // This is CameraX's torch-state LiveData, updated from the camera's thread, hence the waits.
    val torch = StandInCamera.boundCamera(activity).cameraInfo.torchState
    torchButton().performClick()
    waitUntil { torch.value == TorchState.ON }
    assertTrue(torchButton().isActivated)
    assertEquals("Flashlight on", torchButton().contentDescription)
    torchButton().performClick()
    waitUntil { torch.value == TorchState.OFF }
    assertFalse(torchButton().isActivated)
    assertEquals("Flashlight", torchButton().contentDescription)
  }

  @Test
  fun zoomButtonAndPinchZoomWithinRange() {
    val zoom = StandInCamera.boundCamera(activity).cameraInfo.zoomState
    zoomButton().performClick()
    // Each click toggles between 1x and 2x, and the button text follows the zoom ratio.
    waitUntil { zoom.value?.zoomRatio == 2f && zoomButton().text == "2x" }
    zoomButton().performClick()
    waitUntil { zoom.value?.zoomRatio == 1f && zoomButton().text == "1x" }

    pinchOut()
    val once = zoom.value!!.zoomRatio
    // Read straight after one pinch: the spread from 200 to 1000 px raises the ratio past 2 but
    // not to 6.
    assertTrue("$once", once > 2f && once < 6f)
    pinchOut()
    // A second pinch settles on exactly 6, below the camera's 8x top, and the button then reads
    // 6x.
    waitUntil { zoom.value?.zoomRatio == 6f }
    assertEquals("6x", zoomButton().text)
  }

  @Test
  fun tapFocusesThereWithARingAndTheCentreIsRefocused() {
    val overlay = views(activity).filterIsInstance<QrViewfinderOverlay>().single()
    val before = ScannerHost.render(overlay)
    tap(100f, 150f)
    val after = ScannerHost.render(overlay)
    // The ring, 28 dp in radius (28 px at density 1), passes 28 px right of the tap.
    assertTrue(before.getPixel(100 + 28, 150) != after.getPixel(100 + 28, 150))
    // A pixel away from the tap is the same in both renders, so only the area near the ring
    // changes.
    assertEquals(before.getPixel(40, 400), after.getPixel(40, 400))
    // The camera applies each focus action on its own thread, so the test waits for it.
    waitUntil { focusRegion() != null }
    val tapRegion = focusRegion()

    // The tap's action cancels itself after 3 s; the periodic refocus then aims at the centre.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5_500))
    // The region must differ from the tap's; waitUntil gives the camera thread time after the
    // clock moves 5.5 s.
    waitUntil { focusRegion().let { it != null && it != tapRegion } }
  }

  @Test
  fun liveFrameWithCodeReturnsItsText() {
    val blank = StandInCamera.frameOf(Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GRAY) })
    StandInCamera.deliver(activity, blank)
    // The analyzer closes a frame it finds no code in and leaves the screen open.
    waitUntil { blank.closed }
    assertFalse(activity.isFinishing)

    val frame = StandInCamera.frameOf(ScannerHost.qrBitmap("moss-pairing-code-7"))
    StandInCamera.deliver(activity, frame)
    // A frame with a code finishes the screen, and that frame is closed as well.
    waitUntil { activity.isFinishing }
    assertTrue(frame.closed)
    assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
    assertEquals(Scanner.ACTION_SCANNED, shadowOf(activity).resultIntent.getStringExtra(Scanner.EXTRA_ACTION))
    assertEquals("moss-pairing-code-7", shadowOf(activity).resultIntent.getStringExtra(Scanner.EXTRA_DATA))
  }

  /** The autofocus region the camera's session now asks for, if any. */
  private fun focusRegion(): MeteringRectangle? {
    // Reads the capture options of the camera's current session config, where CameraX keeps its
    // metering regions.
    val control = StandInCamera.boundCamera(activity).cameraControl as CameraControlInternal
    val options = Camera2ImplConfig(control.sessionConfig.implementationOptions)
    // Only the first rectangle is taken, as the camera allows one autofocus region; the result is
    // null when none is set.
    return options.getCaptureRequestOption(CaptureRequest.CONTROL_AF_REGIONS, null)?.firstOrNull()
  }

  private fun torchButton() = views(activity).filterIsInstance<ScannerCircleIconButton>()[1]

  /**
   * The zoom label is the only plain TextView whose text ends in x, such as 1x.
   */
  private fun zoomButton() = views(activity).filterIsInstance<TextView>().single { it.text.endsWith("x") && it !is ScannerCircleIconButton }

  private fun preview() = views(activity).filterIsInstance<PreviewView>().single()

  private fun tap(x: Float, y: Float) {
    val down = SystemClock.uptimeMillis()
    // Down and up at one point, 50 ms apart, which the preview takes as a tap.
    preview().dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0))
    preview().dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0))
    shadowOf(Looper.getMainLooper()).idle()
  }

  /** Two fingers moving apart from 200 px to 1000 px, past the detector's minimum span. */
  private fun pinchOut() {
    val preview = preview()
    val down = SystemClock.uptimeMillis()
    val ids = arrayOf(MotionEvent.PointerProperties().apply { id = 0 }, MotionEvent.PointerProperties().apply { id = 1 })
    // Pointers sit either side of x 160 at y 200, gap apart; copyOf(count) passes only pointer 0's
    // id for one-finger events.
    fun event(action: Int, t: Long, gap: Float, count: Int = 2) = MotionEvent.obtain(
      down, down + t, action, count, ids.copyOf(count),
      Array(count) { i -> MotionEvent.PointerCoords().apply { x = 160f + (if (i == 0) -gap else gap) / 2; y = 200f } },
      0, 0, 1f, 1f, 0, 0, 0, 0,
    )
    preview.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 0, 200f, 1))
    // The second finger goes down with pointer index 1 packed into the action; the gap starts at
    // 200 px.
    preview.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10, 200f))
    for (step in 1..8) {
      // Each step widens the gap by 100 px, to 300 at the first and 1000 at the eighth, 20 ms
      // apart.
      preview.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, 10L + step * 20, 200f + step * 100))
      // Lets the camera's zoom state reach the activity between moves, as it does on a device.
      repeat(5) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
      }
    }
    preview.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 200, 1000f))
    preview.dispatchTouchEvent(event(MotionEvent.ACTION_UP, 210, 1000f, 1))
    // Lets the last zoom update reach the main thread before the test reads it.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
  }
}

/*
 * Launches MossQrScannerActivity through ScannerHost with no camera added and drives it as a user
 * would. It checks the labels, the results the screen finishes with, the camera-error fallback,
 * and that the viewfinder sweep follows the lifecycle. CameraX keeps one camera provider per
 * process, so it is shut down after each test.
 */
package app.moss.mobile.scanner

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import androidx.camera.lifecycle.ProcessCameraProvider
import app.moss.mobile.scanner.MossQrScannerActivity.Companion as Scanner
import app.moss.mobile.scanner.ScannerHost.clickText
import app.moss.mobile.scanner.ScannerHost.launch
import app.moss.mobile.scanner.ScannerHost.shownText
import app.moss.mobile.scanner.ScannerHost.views
import app.moss.mobile.scanner.ScannerHost.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class MossQrScannerActivityTest {
  /**
   * The default camera error text, shown both without permission and without a camera.
   */
  private val cameraError = "Couldn't open the camera. Paste a link or pick a photo instead."

  @After
  fun shutDownCameraX() {
    ProcessCameraProvider.shutdown().get(10, TimeUnit.SECONDS)
  }

  @Test
  fun opensWithDefaultLabelsOrThoseGivenAsExtras() {
    val defaults = launch().get()
    for (label in listOf("Point the camera at the code on your computer", "Scan from photo", "Paste a link instead")) {
      assertTrue(label, shownText(defaults, label))
    }
    val buttons = views(defaults).filterIsInstance<ScannerCircleIconButton>()
    // Order matters: index 0 is the close button and index 1 the torch, which other tests rely on.
    assertEquals(listOf("Cancel", "Flashlight"), buttons.map { it.contentDescription })
    assertTrue(views(defaults).any { it is QrViewfinderOverlay && it.isShown })

    val given = launch(
      Intent()
        .putExtra(Scanner.EXTRA_HINT, "Vise")
        .putExtra(Scanner.EXTRA_GALLERY_LABEL, "Photo")
        .putExtra(Scanner.EXTRA_PASTE_LABEL, "Coller")
        .putExtra(Scanner.EXTRA_CANCEL_LABEL, "Annuler")
        .putExtra(Scanner.EXTRA_TORCH_OFF_LABEL, "Lampe")
        .putExtra(Scanner.EXTRA_CAMERA_ERROR_LABEL, "Pas de caméra"),
    ).get()
    // The camera error label shows at once, as this launch has no camera permission.
    for (label in listOf("Vise", "Photo", "Coller", "Pas de caméra")) assertTrue(label, shownText(given, label))
    // The cancel and torch-off labels become the circle buttons' content descriptions.
    assertEquals(listOf("Annuler", "Lampe"), views(given).filterIsInstance<ScannerCircleIconButton>().map { it.contentDescription })
  }

  @Test
  fun withoutCameraPermissionOrCameraTheErrorLabelShows() {
    // Without permission, the error is already shown when setup returns.
    assertTrue(shownText(launch().get(), cameraError))

    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
    val noCamera = launch().get()
    // With permission granted but no camera registered, the test waits for the error because
    // CameraX binds asynchronously; the screen stays open.
    waitUntil { shownText(noCamera, cameraError) }
    assertFalse(noCamera.isFinishing)
  }

  @Test
  fun photoWithCodeReturnsItsText() {
    val activity = launch().get()
    clickText(activity, "Scan from photo")
    assertEquals("image/*", shadowOf(activity).peekNextStartedActivityForResult().intent.type)
    // pickPhoto answers that same pending request with a content URI of the PNG.
    ScannerHost.pickPhoto(activity, ScannerHost.encode(ScannerHost.qrBitmap("https://moss.example/pair/42")))
    waitUntil { activity.isFinishing }
    assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
    assertEquals(Scanner.ACTION_SCANNED, shadowOf(activity).resultIntent.getStringExtra(Scanner.EXTRA_ACTION))
    assertEquals("https://moss.example/pair/42", shadowOf(activity).resultIntent.getStringExtra(Scanner.EXTRA_DATA))
  }

  @Test
  fun photoWithoutCodeSaysSoAndStaysOpen() {
    val activity = launch().get()
    clickText(activity, "Scan from photo")
    val blank = Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GRAY) }
    ScannerHost.pickPhoto(activity, ScannerHost.encode(blank))
    // A grey image with no code keeps the screen open and shows a message instead.
    waitUntil { shownText(activity, "No QR code found in this photo.") }
    assertFalse(activity.isFinishing)
  }

  @Test
  fun pasteAndCloseFinishTheScreen() {
    val paste = launch().get()
    clickText(paste, "Paste a link instead")
    // Paste finishes synchronously, with no waiting, and leaves EXTRA_DATA unset.
    assertTrue(paste.isFinishing)
    assertEquals(Activity.RESULT_OK, shadowOf(paste).resultCode)
    assertEquals(Scanner.ACTION_PASTE, shadowOf(paste).resultIntent.getStringExtra(Scanner.EXTRA_ACTION))
    assertNull(shadowOf(paste).resultIntent.getStringExtra(Scanner.EXTRA_DATA))

    val close = launch().get()
    // The first circle button is close, and it finishes with RESULT_CANCELED.
    views(close).filterIsInstance<ScannerCircleIconButton>().first().performClick()
    assertTrue(close.isFinishing)
    assertEquals(Activity.RESULT_CANCELED, shadowOf(close).resultCode)
  }

  @Test
  fun scanSweepRunsWhileResumed() {
    val controller = launch()
    val overlay = views(controller.get()).filterIsInstance<QrViewfinderOverlay>().single()
    // The sweep runs after setup, stops on pause and starts again on resume.
    assertTrue(keepsRedrawing(overlay))
    controller.pause()
    assertFalse(keepsRedrawing(overlay))
    controller.resume()
    assertTrue(keepsRedrawing(overlay))
  }

  private fun keepsRedrawing(overlay: QrViewfinderOverlay): Boolean {
    // Runs frames already due first, so an invalidate from before the window doesn't count.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    shadowOf(overlay).clearWasInvalidated()
    // A running sweep posts a frame every 16 ms, so about six invalidates fall in these 100 ms; a
    // stopped one posts none.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    return shadowOf(overlay).wasInvalidated()
  }
}

/*
 * The host's part around the scanner, for its tests and start: what Android does before it launches
 * the activity (it creates ML Kit's init provider), and what a person or the system does to it.
 */
package app.moss.mobile.scanner

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.mlkit.common.internal.MlKitInitProvider
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream

object ScannerHost {
  private var mlKitStarted = false

  /** Creates ML Kit's init provider, once: ML Kit keeps its context for the whole process. */
  fun startMlKit() {
    if (!mlKitStarted) {
      Robolectric.setupContentProvider(MlKitInitProvider::class.java, "app.moss.mobile.mlkitinitprovider")
      mlKitStarted = true
    }
  }

  fun launch(intent: Intent = Intent()): ActivityController<MossQrScannerActivity> {
    startMlKit()
    return Robolectric.buildActivity(MossQrScannerActivity::class.java, intent).setup()
  }

  /** Runs the main looper until the condition holds, while worker threads do their part. */
  fun waitUntil(timeoutMs: Long = 30_000, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
      check(System.currentTimeMillis() < deadline) { "timed out waiting" }
      shadowOf(Looper.getMainLooper()).idle()
      Thread.sleep(10)
    }
  }

  fun views(activity: Activity): List<View> {
    val all = mutableListOf<View>()
    fun visit(view: View) {
      all += view
      if (view is ViewGroup) for (i in 0 until view.childCount) visit(view.getChildAt(i))
    }
    visit(activity.window.decorView)
    return all
  }

  fun shownText(activity: Activity, text: String) =
    views(activity).any { it is TextView && it.text.toString() == text && it.isShown }

  fun clickText(activity: Activity, text: String) {
    views(activity).single { it is TextView && it.text.toString() == text }.performClick()
  }

  /** Answers the photo picker with the image, as the system picker does: by a content:// URI. */
  fun pickPhoto(activity: Activity, image: ByteArray) {
    val request = shadowOf(activity).nextStartedActivityForResult
    val uri = Uri.parse("content://media/picked/${System.nanoTime()}")
    shadowOf(activity.contentResolver).registerInputStream(uri, ByteArrayInputStream(image))
    shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
  }

  fun qrBitmap(text: String, size: Int = 240, margin: Int = 4): Bitmap {
    val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size, mapOf(EncodeHintType.MARGIN to margin))
    val pixels = IntArray(size * size) { if (matrix[it % size, it / size]) Color.BLACK else Color.WHITE }
    return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888)
  }

  fun encode(bitmap: Bitmap, format: Bitmap.CompressFormat = Bitmap.CompressFormat.PNG): ByteArray =
    ByteArrayOutputStream().also { bitmap.compress(format, 100, it) }.toByteArray()

  fun render(view: View): Bitmap =
    Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
}

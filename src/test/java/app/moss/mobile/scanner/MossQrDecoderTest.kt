/*
 * Checks MossQrDecoder's entry points: decoding a picked image by URI, the bitmap path with its
 * fallback, reading a camera Y plane with ZXing, and picking a barcode's text. Most tests give the
 * decoder findsNothing, so any text returned cannot come from ML Kit, and seen records what the
 * decoder handed to it. JUnit builds a new instance per test, so seen starts empty.
 */
package app.moss.mobile.scanner

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import androidx.exifinterface.media.ExifInterface
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.barcode.common.internal.BarcodeSource
import com.google.mlkit.vision.common.InputImage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayInputStream
import java.io.File
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class MossQrDecoderTest {
  private val context = RuntimeEnvironment.getApplication().also { ScannerHost.startMlKit() }

  /** An ML Kit scanner that finds nothing, recording the images it is given. */
  private val seen = mutableListOf<InputImage>()
  /**
   * Answers process with a completed Task of no barcodes and records its image; other methods get
   * null.
   */
  private val findsNothing = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(BarcodeScanner::class.java)) { _, method, args ->
    when (method.name) {
      "process" -> Tasks.forResult(emptyList<Barcode>()).also { seen += args[0] as InputImage }
      else -> null
    }
  } as BarcodeScanner

  @Test
  fun decodeUriReadsContentImagesUprightAndGivesNullForAnEmptyStream() {
    val content = Uri.parse("content://media/picked/1")
    shadowOf(context.contentResolver).registerInputStream(content, ByteArrayInputStream(ScannerHost.encode(ScannerHost.qrBitmap("content-code"))))
    assertEquals("content-code", MossQrDecoder.decodeUri(context, content))

    // Stored 240 wide and 120 high; EXIF says to turn it a quarter, so it is read 120 by 240.
    val stored = Bitmap.createBitmap(240, 120, Bitmap.Config.ARGB_8888).apply {
      eraseColor(Color.WHITE)
      // The 120-px code sits at x 60, with 60 px of white either side.
      Canvas(this).drawBitmap(ScannerHost.qrBitmap("turned-code", 120), 60f, 0f, null)
    }
    val jpeg = File(context.cacheDir, "turned.jpg").apply { writeBytes(ScannerHost.encode(stored, Bitmap.CompressFormat.JPEG)) }
    ExifInterface(jpeg).apply {
      setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_ROTATE_90.toString())
      saveAttributes()
    }
    // findsNothing finds no barcode, so the text comes from the fallback; seen's first image, 120
    // by 240, shows the EXIF turn was applied before ML Kit saw it.
    assertEquals("turned-code", MossQrDecoder.decodeUri(context, Uri.fromFile(jpeg), findsNothing))
    assertEquals(120 to 240, seen.first().width to seen.first().height)

    val empty = Uri.parse("content://media/picked/2")
    shadowOf(context.contentResolver).registerInputStream(empty, ByteArrayInputStream(ByteArray(0)))
    assertNull(MossQrDecoder.decodeUri(context, empty))
  }

  @Test
  fun decodeBitmapWithFallbackFindsACodeCroppedToTheEdge() {
    // 25 modules at 8 px fill 200 px exactly; shrunk to 45 px, ZXing reads it only with a quiet zone.
    val tight = Bitmap.createScaledBitmap(ScannerHost.qrBitmap("https://moss.example/pair/42", 200, margin = 0), 45, 45, true)
    assertEquals("https://moss.example/pair/42", MossQrDecoder.decodeBitmapWithFallback(tight, findsNothing))
    // Two process calls were made for this one bitmap, and both found nothing.
    assertEquals(2, seen.size)
  }

  @Test
  fun decodeYPlaneReadsPaddedRowsAndInterleavedSamples() {
    val picture = ScannerHost.qrBitmap("plane-code", 160)
    val reader = MossQrDecoder.createZxingReader()
    // Stride 192 leaves 32 padding bytes after each 160-sample row; the buffer is 192 × 159 + 160
    // = 30688 bytes, with no padding after the last row.
    assertEquals("plane-code", MossQrDecoder.decodeYPlaneWithZxing(StandInCamera.frameOf(picture, rowStride = 192), reader))
    // Pixel stride 2 puts an unused byte after each sample, so 160 samples span the full 320-byte
    // row.
    assertEquals("plane-code", MossQrDecoder.decodeYPlaneWithZxing(StandInCamera.frameOf(picture, rowStride = 320, pixelStride = 2), reader))
  }

  @Test
  fun extractBarcodeTextPrefersRawThenDisplayThenBytesSkippingBlanks() {
    // The Int getters return 0, since a Java proxy that returns null for a primitive result
    // throws.
    fun barcode(raw: String?, display: String?, bytes: ByteArray?) = Barcode(
      Proxy.newProxyInstance(javaClass.classLoader, arrayOf(BarcodeSource::class.java)) { _, method, _ ->
        when (method.name) {
          "getRawValue" -> raw
          "getDisplayValue" -> display
          "getRawBytes" -> bytes
          "getFormat", "getValueType" -> 0
          else -> null
        }
      } as BarcodeSource,
    )
    assertEquals("raw", MossQrDecoder.extractBarcodeText(barcode("raw", "display", "bytes".toByteArray())))
    assertEquals("display", MossQrDecoder.extractBarcodeText(barcode(" ", "display", "bytes".toByteArray())))
    // Raw is null and display is empty, so the raw bytes are read as text.
    assertEquals("bytes", MossQrDecoder.extractBarcodeText(barcode(null, "", "bytes".toByteArray())))
    // Bytes holding only a space are blank too, so nothing is left to return.
    assertNull(MossQrDecoder.extractBarcodeText(barcode(null, null, " ".toByteArray())))
  }
}

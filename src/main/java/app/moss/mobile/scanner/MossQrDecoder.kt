/*
 * Turns camera frames and image URIs into QR code text, trying ML Kit before ZXing. decodeUri
 * reads the image bytes and decodes a bitmap whose longest side is capped at 2560 pixels, using
 * BitmapFactory or, on API 28+, ImageDecoder. It then fixes the EXIF orientation and passes the
 * result to decodeBitmapWithFallback. That method runs ML Kit synchronously, then ZXing on the RGB
 * pixels, and repeats both on a white-padded copy. Camera frames skip ML Kit here:
 * decodeYPlaneWithZxing packs the luminance plane and hands it to the same ZXing routine. Callers
 * supply the scanner and reader, and the ZXing routine resets the reader after each attempt so it
 * can be reused.
 */
package app.moss.mobile.scanner

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ImageDecoder
import android.graphics.Matrix
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.annotation.RequiresApi
import androidx.camera.core.ImageProxy
import androidx.exifinterface.media.ExifInterface
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.ZoomSuggestionOptions
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.LuminanceSource
import com.google.zxing.MultiFormatReader
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.GlobalHistogramBinarizer
import com.google.zxing.common.HybridBinarizer
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.InputStream
import java.util.EnumMap
import java.util.concurrent.TimeUnit
import kotlin.math.max

/** Shared QR decode pipeline: ML Kit with ZXing fallback. */
object MossQrDecoder {
    private const val TAG = "MossQrDecoder"
    /**
     * Upper bound on the longest decoded side. The BitmapFactory path halves the image until both
     * sides fit, while ImageDecoder scales it proportionally.
     */
    private const val MAX_IMAGE_DIM = 2560
    /**
     * How long each ML Kit call may block the calling thread before the attempt gives way to
     * ZXing.
     */
    private const val MLKIT_TIMEOUT_SECONDS = 4L
    /** Quiet-zone padding added for the [decodeBitmapWithFallback] retry. */
    private const val QUIET_ZONE_PADDING_PX = 32

    /**
     * Limits detection to QR codes. Zoom suggestions are enabled only when a callback is given,
     * and the max ratio is clamped up to 1 (0.5 becomes 1).
     */
    fun createMlkitScanner(
        maxZoomRatio: Float = 4f,
        onZoomSuggested: ((Float) -> Boolean)? = null,
    ): BarcodeScanner {
        val options = BarcodeScannerOptions.Builder()
            .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
        onZoomSuggested?.let { callback ->
            options.setZoomSuggestionOptions(
                ZoomSuggestionOptions.Builder(callback)
                    .setMaxSupportedZoomRatio(maxZoomRatio.coerceAtLeast(1f))
                    .build(),
            )
        }
        return BarcodeScanning.getClient(options.build())
    }

    fun createZxingReader(): MultiFormatReader {
        // Restricts ZXing to QR, trades speed for accuracy with TRY_HARDER, and reads byte
        // segments as UTF-8.
        val hints = EnumMap<DecodeHintType, Any>(DecodeHintType::class.java)
        hints[DecodeHintType.POSSIBLE_FORMATS] = listOf(BarcodeFormat.QR_CODE)
        hints[DecodeHintType.TRY_HARDER] = true
        hints[DecodeHintType.CHARACTER_SET] = "UTF-8"
        // Also try the inverted image (light modules on a dark background).
        hints[DecodeHintType.ALSO_INVERTED] = true
        return MultiFormatReader().apply { setHints(hints) }
    }

    /**
     * Prefers rawValue, then displayValue, then the raw bytes read as UTF-8, skipping any blank
     * candidate. Returns null when all of them are absent or blank.
     */
    fun extractBarcodeText(barcode: Barcode): String? {
        barcode.rawValue?.takeIf { it.isNotBlank() }?.let { return it }
        barcode.displayValue?.takeIf { it.isNotBlank() }?.let { return it }
        barcode.rawBytes?.let { bytes ->
            val text = bytes.toString(Charsets.UTF_8)
            if (text.isNotBlank()) return text
        }
        return null
    }

    /** Decode using the plane-0 (Y / luminance) buffer directly. */
    fun decodeYPlaneWithZxing(imageProxy: ImageProxy, reader: MultiFormatReader): String? {
        // ZXing needs a packed width*height luma array, but the Y plane may pad rows (rowStride >
        // width) or interleave samples (pixelStride > 1).
        val planes = imageProxy.planes
        if (planes.isEmpty()) return null
        val width = imageProxy.width
        val height = imageProxy.height
        if (width <= 0 || height <= 0) return null

        val yPlane = planes[0]
        val rowStride = yPlane.rowStride
        val pixelStride = yPlane.pixelStride
        // Duplicating the buffer leaves the frame's own buffer position untouched, and rewind
        // starts reading at the first byte.
        val buffer = yPlane.buffer.duplicate().apply { rewind() }
        val pixels = ByteArray(width * height)

        // Already packed, so one bulk copy suffices. If the buffer is short, the trailing bytes
        // stay zero.
        if (pixelStride == 1 && rowStride == width) {
            buffer.get(pixels, 0, minOf(buffer.remaining(), pixels.size))
        } else {
            val row = ByteArray(rowStride)
            for (y in 0 until height) {
                // The last row of a plane is often shorter than rowStride, hence minOf. For
                // example, with width 640 and rowStride 704, each row reads 704 bytes and the
                // first 640 are kept.
                val read = minOf(rowStride, buffer.remaining())
                // Stops once the buffer is exhausted or a packed row can't supply a full width;
                // rows not filled stay zero.
                if (read <= 0 || (pixelStride == 1 && read < width)) break
                buffer.get(row, 0, read)
                val outOffset = y * width
                if (pixelStride == 1) {
                    System.arraycopy(row, 0, pixels, outOffset, width)
                } else {
                    // Takes every pixelStride-th byte. With stride 2 that means indexes 0, 2, 4
                    // and so on, stopping at the bytes actually read.
                    var inIndex = 0
                    for (x in 0 until width) {
                        if (inIndex < read) {
                            pixels[outOffset + x] = row[inIndex]
                            inIndex += pixelStride
                        } else break
                    }
                }
            }
        }

        // Uses the whole frame with no crop or horizontal flip.
        val source = PlanarYUVLuminanceSource(pixels, width, height, 0, 0, width, height, false)
        return decodeLuminanceWithZxing(source, reader)
    }

    /** ML Kit first, then ZXing on RGB pixels; retried once with quiet-zone padding. */
    fun decodeBitmapWithFallback(
        bitmap: Bitmap,
        mlkitScanner: BarcodeScanner,
        reader: MultiFormatReader = createZxingReader(),
    ): String? {
        decodeSingleBitmap(bitmap, mlkitScanner, reader)?.let { return it }

        // If the padded copy can't be made, the method returns null without a retry.
        val padded = padBitmapQuietZone(bitmap, QUIET_ZONE_PADDING_PX) ?: return null
        return try {
            decodeSingleBitmap(padded, mlkitScanner, reader)
        } finally {
            // Only the padded copy belongs to this method; the caller's bitmap is left alone.
            if (!padded.isRecycled) padded.recycle()
        }
    }

    private fun decodeSingleBitmap(
        bitmap: Bitmap,
        mlkitScanner: BarcodeScanner,
        reader: MultiFormatReader,
    ): String? {
        try {
            // Rotation 0, because bitmaps reaching here are already upright.
            val task = mlkitScanner.process(InputImage.fromBitmap(bitmap, 0))
            // Blocks for up to the timeout. A timeout, a task failure, or a call from the main
            // thread throws, which the catch below turns into a ZXing-only attempt.
            val barcodes = Tasks.await(task, MLKIT_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            for (barcode in barcodes) {
                extractBarcodeText(barcode)?.let { return it }
            }
        } catch (error: Throwable) {
            Log.w(TAG, "MLKit bitmap decode fallback: ${error.javaClass.simpleName}: ${error.message}")
        }

        val w = bitmap.width
        val h = bitmap.height
        if (w <= 0 || h <= 0) return null
        // getPixels fills one ARGB int per pixel, row by row, with stride w. This needs a software
        // bitmap.
        val pixels = IntArray(w * h)
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h)
        return decodeLuminanceWithZxing(RGBLuminanceSource(w, h, pixels), reader)
    }

    /**
     * Adds padPx of white on every side, so 300x200 with 32 becomes 364x264. Returns null for
     * empty bitmaps, a non-positive pad, or an allocation failure.
     */
    private fun padBitmapQuietZone(bitmap: Bitmap, padPx: Int): Bitmap? {
        if (bitmap.width <= 0 || bitmap.height <= 0 || padPx <= 0) return null
        return try {
            val padded = Bitmap.createBitmap(
                bitmap.width + padPx * 2,
                bitmap.height + padPx * 2,
                Bitmap.Config.ARGB_8888,
            )
            Canvas(padded).apply {
                drawColor(Color.WHITE)
                drawBitmap(bitmap, padPx.toFloat(), padPx.toFloat(), null)
            }
            padded
        } catch (_: Throwable) {
            null
        }
    }

    /** Decodes an image URI: ML Kit first, then ZXing on RGB pixels (EXIF orientation applied). */
    @Throws(FileNotFoundException::class)
    fun decodeUri(context: Context, uri: Uri, mlkitScanner: BarcodeScanner? = null): String? {
        // A scanner created here is closed in the outer finally; a scanner the caller passes in
        // stays open.
        val ownedScanner = mlkitScanner == null
        val scanner = mlkitScanner ?: createMlkitScanner()
        return try {
            // The whole stream is held in memory because the same bytes feed the bounds pass, the
            // decode and the EXIF read. A FileNotFoundException from openStream propagates to the
            // caller.
            val bytes = openStream(context, uri)?.use { it.readBytes() }
            if (bytes == null || bytes.isEmpty()) {
                Log.w(TAG, "Empty or unreadable image stream for scheme=${uri.scheme}")
                return null
            }

            var usedImageDecoder = false
            val bitmap = BitmapFactory.Options().run {
                // The first pass only fills outWidth and outHeight and allocates no pixels.
                inJustDecodeBounds = true
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size, this)
                if (outWidth <= 0 || outHeight <= 0) {
                    null
                } else {
                    // Doubles the sample size until both sides fit. For 6000x4000: 1 gives 6000, 2
                    // gives 3000, 4 gives 1500x1000, so 4 is used.
                    var sampleSize = 1
                    while (outWidth / sampleSize > MAX_IMAGE_DIM || outHeight / sampleSize > MAX_IMAGE_DIM) {
                        sampleSize *= 2
                    }
                    BitmapFactory.Options().apply {
                        inSampleSize = sampleSize
                        inPreferredConfig = Bitmap.Config.ARGB_8888
                    }.let { options ->
                        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
                    }
                }
            } ?: if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // Reached when the bounds pass or the full decode yields nothing. The flag records
                // the decoder so orientation isn't applied twice.
                decodeWithImageDecoder(bytes)?.also { usedImageDecoder = true }
            } else {
                null
            }

            if (bitmap == null) {
                Log.w(TAG, "Unable to decode bitmap (${bytes.size} bytes)")
                return null
            }

            // ImageDecoder bitmaps already have EXIF orientation applied; avoid double-rotating.
            val oriented = if (usedImageDecoder) {
                bitmap
            } else {
                // May return the same bitmap when no transform is needed or the transform fails.
                applyExifOrientationFromBytes(bytes, bitmap)
            }
            try {
                val result = decodeBitmapWithFallback(oriented, scanner)
                if (result == null) {
                    Log.w(TAG, "No QR found in image ${oriented.width}x${oriented.height}")
                }
                result
            } finally {
                // Both bitmaps were created here. The identity check keeps a bitmap from being
                // recycled twice when no rotated copy was made.
                if (oriented !== bitmap && !oriented.isRecycled) oriented.recycle()
                if (!bitmap.isRecycled) bitmap.recycle()
            }
        } finally {
            // Errors from close are swallowed so they can't replace the decode result or an
            // exception already in flight.
            if (ownedScanner) {
                try {
                    scanner.close()
                } catch (_: Throwable) {
                    // ignore
                }
            }
        }
    }

    @RequiresApi(Build.VERSION_CODES.P)
    private fun decodeWithImageDecoder(imageBytes: ByteArray): Bitmap? {
        // A runtime guard matching the annotation, so a call below API 28 returns null.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return null
        return try {
            val source = ImageDecoder.createSource(imageBytes)
            ImageDecoder.decodeBitmap(source) { decoder, info, _ ->
                decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
                val w = info.size.width
                val h = info.size.height
                val maxSide = maxOf(w, h)
                // Proportional downscale, so 4000x3000 gives a scale of 0.64 and a target of
                // 2560x1920. max(1, …) keeps very thin images at least one pixel wide.
                if (maxSide > MAX_IMAGE_DIM && maxSide > 0) {
                    val scale = MAX_IMAGE_DIM.toFloat() / maxSide
                    decoder.setTargetSize(
                        max(1, (w * scale).toInt()),
                        max(1, (h * scale).toInt()),
                    )
                }
            }
        } catch (error: Throwable) {
            Log.w(TAG, "ImageDecoder fallback failed: ${error.javaClass.simpleName}: ${error.message}")
            null
        }
    }

    /**
     * Tries HybridBinarizer's local thresholds first, then GlobalHistogramBinarizer's single
     * threshold. Any exception, including not-found, or any blank text counts as a miss and moves
     * on to the next binarizer.
     */
    private fun decodeLuminanceWithZxing(
        source: LuminanceSource,
        reader: MultiFormatReader,
    ): String? {
        val binarizers = arrayOf(
            HybridBinarizer(source),
            GlobalHistogramBinarizer(source),
        )
        for (binarizer in binarizers) {
            var text: String? = null
            try {
                val bitmap = BinaryBitmap(binarizer)
                text = reader.decodeWithState(bitmap)?.text?.takeIf { it.isNotBlank() }
            } catch (_: Throwable) {
                text = null
            } finally {
                // Clears the state that decodeWithState keeps, so the next binarizer or the next
                // caller starts fresh.
                reader.reset()
            }
            if (text != null) return text
        }
        return null
    }

    @Throws(FileNotFoundException::class)
    private fun openStream(context: Context, uri: Uri): InputStream? {
        // File URIs are opened directly. An empty path falls through to the ContentResolver, which
        // may return null or throw FileNotFoundException.
        if (uri.scheme == "file") {
            uri.path?.takeIf { it.isNotEmpty() }?.let { path ->
                return File(path).inputStream()
            }
        }
        return context.contentResolver.openInputStream(uri)
    }

    private fun applyExifOrientationFromBytes(imageBytes: ByteArray, bitmap: Bitmap): Bitmap {
        // Unreadable or missing EXIF data counts as normal orientation.
        val orientation = try {
            ByteArrayInputStream(imageBytes).use { stream ->
                ExifInterface(stream).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL,
                )
            }
        } catch (_: Throwable) {
            ExifInterface.ORIENTATION_NORMAL
        }

        val matrix = Matrix()
        // Normal or unknown orientations return the input bitmap itself, without making a copy.
        when (orientation) {
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL ->
                matrix.postScale(-1f, 1f)
            ExifInterface.ORIENTATION_ROTATE_180 ->
                matrix.postRotate(180f)
            ExifInterface.ORIENTATION_FLIP_VERTICAL ->
                matrix.postScale(1f, -1f)
            // Transpose rotates 90° and then mirrors horizontally; transverse does the same with
            // 270°.
            ExifInterface.ORIENTATION_TRANSPOSE -> {
                matrix.postRotate(90f)
                matrix.postScale(-1f, 1f)
            }
            ExifInterface.ORIENTATION_ROTATE_90 ->
                matrix.postRotate(90f)
            ExifInterface.ORIENTATION_TRANSVERSE -> {
                matrix.postRotate(270f)
                matrix.postScale(-1f, 1f)
            }
            ExifInterface.ORIENTATION_ROTATE_270 ->
                matrix.postRotate(270f)
            else -> return bitmap
        }

        return try {
            // Filtering smooths the rotation. On failure, such as running out of memory, the
            // original bitmap is returned, and decodeUri's identity check then skips the extra
            // recycle.
            Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
        } catch (_: Throwable) {
            bitmap
        }
    }
}

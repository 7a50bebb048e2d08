/*
 * Stand-in for the phone's camera device, which these machines lack. add() puts a back camera with
 * a flash and a 1–8x zoom range into Robolectric's camera2 shadows, so CameraX binds to it and its
 * torch and zoom state follow the app's calls. Under Robolectric no frame ever reaches an
 * ImageReader, so deliver() does the camera pipeline's last step: it hands a frame to the analyzer
 * that the activity registered on its bound ImageAnalysis, on the executor the activity gave it.
 */
package app.moss.mobile.scanner

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.ImageFormat
import android.graphics.Rect
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.Image
import android.util.Range
import android.util.Size
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.camera.core.impl.TagBundle
import androidx.camera.core.impl.utils.ExifData
import androidx.camera.lifecycle.LifecycleCamera
import androidx.camera.lifecycle.ProcessCameraProvider
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.StreamConfigurationMapBuilder
import java.nio.ByteBuffer
import java.util.concurrent.Executor

object StandInCamera {
  fun add(context: Context) {
    val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
    Shadow.extract<ShadowCameraCharacteristics>(characteristics).apply {
      set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
      set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL)
      set(CameraCharacteristics.SENSOR_ORIENTATION, 90)
      set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, Rect(0, 0, 1920, 1080))
      set(
        CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
        StreamConfigurationMapBuilder.newBuilder()
          .addOutputSize(ImageFormat.YUV_420_888, Size(1280, 720))
          .addOutputSize(ImageFormat.YUV_420_888, Size(320, 240))
          .addOutputSize(ImageFormat.PRIVATE, Size(1280, 720))
          .addOutputSize(ImageFormat.PRIVATE, Size(320, 240))
          .build(),
      )
      set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true)
      set(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE, Range(1f, 8f))
      set(CameraCharacteristics.CONTROL_MAX_REGIONS_AF, 1)
      set(CameraCharacteristics.CONTROL_MAX_REGIONS_AE, 1)
    }
    shadowOf(context.getSystemService(CameraManager::class.java)).addCamera("0", characteristics)
  }

  /** The camera the activity bound; call on the main thread once its provider is ready. */
  fun boundCamera(activity: AppCompatActivity): LifecycleCamera =
    ProcessCameraProvider.getInstance(activity).get()
      .bindToLifecycle(activity, CameraSelector.DEFAULT_BACK_CAMERA) as LifecycleCamera

  fun deliver(activity: AppCompatActivity, frame: ImageProxy) {
    val analysis = boundCamera(activity).useCases.filterIsInstance<ImageAnalysis>().single()
    fun field(name: String) = ImageAnalysis::class.java.getDeclaredField(name).apply { isAccessible = true }.get(analysis)
    val executor = field("mSubscribedAnalyzerExecutor") as Executor
    val analyzer = field("mSubscribedAnalyzer") as ImageAnalysis.Analyzer
    executor.execute { analyzer.analyze(frame) }
  }

  /** A YUV frame whose Y plane holds the picture's luminance, laid out with the given strides. */
  fun frameOf(picture: Bitmap, rowStride: Int = picture.width, pixelStride: Int = 1): Frame {
    val w = picture.width
    val h = picture.height
    // As on real cameras, the last row ends at its last sample rather than at rowStride.
    val y = ByteArray(rowStride * (h - 1) + (w - 1) * pixelStride + 1)
    for (row in 0 until h) {
      for (col in 0 until w) {
        val c = picture.getPixel(col, row)
        y[row * rowStride + col * pixelStride] = ((Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000).toByte()
      }
    }
    return Frame(w, h, ByteBuffer.wrap(y), rowStride, pixelStride)
  }

  class Frame(
    private val frameWidth: Int,
    private val frameHeight: Int,
    private val yPlane: ByteBuffer,
    private val yRowStride: Int,
    private val yPixelStride: Int,
  ) : ImageProxy {
    @Volatile var closed = false
      private set
    private var crop = Rect(0, 0, frameWidth, frameHeight)
    private val plane = object : ImageProxy.PlaneProxy {
      override fun getRowStride() = yRowStride
      override fun getPixelStride() = yPixelStride
      override fun getBuffer(): ByteBuffer = yPlane
    }
    private val image = object : Image() {
      override fun getFormat() = ImageFormat.YUV_420_888
      override fun getWidth() = frameWidth
      override fun getHeight() = frameHeight
      override fun getTimestamp() = 0L
      override fun getTransform() = 0
      override fun getScalingMode() = 0
      override fun getPlanes(): Array<Plane> = arrayOf(object : Plane() {
        override fun getRowStride() = yRowStride
        override fun getPixelStride() = yPixelStride
        override fun getBuffer(): ByteBuffer = yPlane
      })
      override fun close() = Unit
    }
    private val info = object : ImageInfo {
      override fun getTagBundle(): TagBundle = TagBundle.emptyBundle()
      override fun getTimestamp() = 0L
      override fun getRotationDegrees() = 0
      override fun populateExifData(exifBuilder: ExifData.Builder) = Unit
    }

    override fun close() {
      closed = true
    }
    override fun getCropRect() = crop
    override fun setCropRect(rect: Rect?) {
      crop = rect ?: Rect(0, 0, frameWidth, frameHeight)
    }
    override fun getFormat() = ImageFormat.YUV_420_888
    override fun getWidth() = frameWidth
    override fun getHeight() = frameHeight
    override fun getPlanes() = arrayOf(plane)
    override fun getImageInfo() = info
    override fun getImage() = image
  }
}

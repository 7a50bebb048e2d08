/*
 * Runs a full-screen QR scanner that reads a code from the live camera or from a picked photo and
 * returns the text as the activity result. onCreate builds every view in code, takes optional
 * label overrides from intent extras, and starts CameraX only if camera permission is already
 * granted. A preview and an image-analysis use case share one resolution selector. Each analysis
 * frame tries ML Kit first and may fall back to ZXing. The first non-blank text passes through
 * deliverScan's one-shot atomic flag, which posts the result to the main thread and finishes.
 * Zoom, focus and delivery state are shared between the main thread and worker threads through
 * atomic fields.
 */
package app.moss.mobile.scanner

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Size
import android.util.TypedValue
import android.view.GestureDetector
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.OptIn
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ExperimentalGetImage
import androidx.camera.core.FocusMeteringAction
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.core.TorchState
import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.camera.core.resolutionselector.ResolutionStrategy
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.common.InputImage
import com.google.zxing.MultiFormatReader
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.min

class MossQrScannerActivity : AppCompatActivity() {
  /**
   * One thread, so camera frames are analyzed strictly one at a time, and the blocking ML Kit wait
   * in analyzeFrame never runs on the main thread.
   */
  private val analyzerExecutor = Executors.newSingleThreadExecutor()
  /**
   * Kept separate from the analyzer so decoding a picked photo never queues behind camera frames.
   */
  private val photoExecutor = Executors.newSingleThreadExecutor()
  private val mainHandler = Handler(Looper.getMainLooper())
  /**
   * Set exactly once, by deliverScan's compareAndSet, and never reset. Every async path checks it
   * so no work continues after a result has been chosen.
   */
  private val delivered = AtomicBoolean(false)
  /**
   * Defaults of 4, 1 and 1 apply until the zoomState observer replaces them with camera-reported
   * values. They are read on the analyzer thread inside the ML Kit zoom callback, hence the atomic
   * holders.
   */
  private val maxZoomRef = AtomicReference(4f)
  private val minZoomRef = AtomicReference(1f)
  private val currentZoomRef = AtomicReference(1f)
  /**
   * elapsedRealtime of the last pinch or zoom-button press. Within 3.5 s of it, the auto-zoom
   * callback declines to change zoom. Zero means no manual zoom has been recorded yet.
   */
  private val lastManualZoomAtMs = AtomicLong(0L)
  private val lastManualFocusAtMs = AtomicLong(0L)
  /**
   * Counts only the frames that reach the ZXing gate, not every frame delivered by the camera.
   */
  private val frameCounter = AtomicLong(0L)
  private var cameraProvider: ProcessCameraProvider? = null
  private var camera: Camera? = null
  private var mlkitScanner: BarcodeScanner? = null

  private lateinit var previewView: PreviewView
  private lateinit var overlayView: QrViewfinderOverlay
  private lateinit var statusText: TextView
  private lateinit var hintText: TextView
  private lateinit var galleryButton: TextView
  private lateinit var zoomButton: TextView
  private lateinit var torchButton: ScannerCircleIconButton
  private lateinit var topBar: LinearLayout
  private lateinit var bottomHud: LinearLayout
  private lateinit var pasteButton: TextView

  /**
   * English defaults, which onCreate replaces when the matching extra is present.
   */
  private var torchOnLabel: String = "Flashlight on"
  private var torchOffLabel: String = "Flashlight"
  private var cameraErrorLabel: String = "Couldn't open the camera. Paste a link or pick a photo instead."
  private var noQrInImageLabel: String = "No QR code found in this photo."
  private var scanningImageLabel: String = "Reading photo…"

  /**
   * Reschedules itself every 3.5 s until the activity is finishing or a result is delivered. A
   * refocus is skipped if the user tapped within the last 3.5 s, so a manual focus point holds at
   * least that long. onResume starts it and onPause stops it.
   */
  private val periodicFocusRunnable = object : Runnable {
    override fun run() {
      if (isFinishing || isDestroyed || delivered.get()) return
      val manualAgo = SystemClock.elapsedRealtime() - lastManualFocusAtMs.get()
      if (manualAgo >= 3_500L) {
        triggerCenterFocus()
      }
      mainHandler.postDelayed(this, 3_500L)
    }
  }

  /**
   * The uri is null when the picker is dismissed. runCatching turns any decode exception into
   * null, which shows the no-QR message. The state is checked again on the main thread because the
   * camera may have delivered, or the activity finished, while the photo was decoding.
   */
  private val pickImageLauncher = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
    if (uri == null || isFinishing || isDestroyed || delivered.get()) return@registerForActivityResult
    setStatusMessage(scanningImageLabel, error = false)
    photoExecutor.execute {
      val decoded = runCatching { MossQrDecoder.decodeUri(this@MossQrScannerActivity, uri) }.getOrNull()
      mainHandler.post {
        if (isFinishing || isDestroyed || delivered.get()) return@post
        if (decoded.isNullOrBlank()) {
          setStatusMessage(noQrInImageLabel, error = true)
        } else {
          deliverScan(decoded)
        }
      }
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Draws edge to edge behind transparent system bars. The insets listener below pads the top
    // bar and bottom HUD so the controls stay clear of the bars.
    WindowCompat.setDecorFitsSystemWindows(window, false)
    window.statusBarColor = Color.TRANSPARENT
    window.navigationBarColor = Color.TRANSPARENT
    WindowInsetsControllerCompat(window, window.decorView).apply {
      isAppearanceLightStatusBars = false
      isAppearanceLightNavigationBars = false
    }

    // Each label comes from its extra when present, otherwise from the default shown here or in
    // the field.
    val hint = intent.getStringExtra(EXTRA_HINT) ?: "Point the camera at the code on your computer"
    val galleryLabel = intent.getStringExtra(EXTRA_GALLERY_LABEL) ?: "Scan from photo"
    val pasteLabel = intent.getStringExtra(EXTRA_PASTE_LABEL) ?: "Paste a link instead"
    val cancelLabel = intent.getStringExtra(EXTRA_CANCEL_LABEL) ?: "Cancel"
    torchOnLabel = intent.getStringExtra(EXTRA_TORCH_ON_LABEL) ?: torchOnLabel
    torchOffLabel = intent.getStringExtra(EXTRA_TORCH_OFF_LABEL) ?: torchOffLabel
    cameraErrorLabel = intent.getStringExtra(EXTRA_CAMERA_ERROR_LABEL) ?: cameraErrorLabel
    noQrInImageLabel = intent.getStringExtra(EXTRA_NO_QR_IN_IMAGE_LABEL) ?: noQrInImageLabel
    scanningImageLabel = intent.getStringExtra(EXTRA_SCANNING_IMAGE_LABEL) ?: scanningImageLabel

    val root = FrameLayout(this).apply {
      setBackgroundColor(Color.BLACK)
      layoutParams = ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT,
      )
    }

    // FILL_CENTER crops the camera frame to fill the view, so analysis can see content at the
    // frame edges that the user does not.
    previewView = PreviewView(this).apply {
      implementationMode = PreviewView.ImplementationMode.COMPATIBLE
      scaleType = PreviewView.ScaleType.FILL_CENTER
      layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }
    root.addView(previewView)

    overlayView = QrViewfinderOverlay(this).apply {
      layoutParams = FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT,
      )
    }
    root.addView(overlayView)

    topBar = LinearLayout(this).apply {
      orientation = LinearLayout.HORIZONTAL
      gravity = Gravity.CENTER_VERTICAL
      layoutParams = FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT,
        Gravity.TOP,
      )
    }
    // Cancel returns RESULT_CANCELED with no data intent.
    val closeBtn = ScannerCircleIconButton(this, ScannerCircleIconButton.IconKind.CLOSE).apply {
      contentDescription = cancelLabel
      setOnClickListener {
        setResult(Activity.RESULT_CANCELED)
        finish()
      }
    }
    topBar.addView(closeBtn, LinearLayout.LayoutParams(dp(44), dp(44)))
    val spacer = View(this)
    topBar.addView(spacer, LinearLayout.LayoutParams(0, 1, 1f))
    // INVISIBLE rather than GONE keeps its 44dp slot in the row. startCamera makes it visible only
    // when the bound camera reports a flash unit.
    torchButton = ScannerCircleIconButton(this, ScannerCircleIconButton.IconKind.TORCH).apply {
      visibility = View.INVISIBLE
      contentDescription = torchOffLabel
      setOnClickListener { toggleTorch() }
    }
    topBar.addView(torchButton, LinearLayout.LayoutParams(dp(44), dp(44)))
    root.addView(topBar)

    bottomHud = LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL
      gravity = Gravity.CENTER_HORIZONTAL
      layoutParams = FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT,
        Gravity.BOTTOM,
      )
    }

    hintText = TextView(this).apply {
      text = hint
      setTextColor(Color.WHITE)
      setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
      gravity = Gravity.CENTER
      setShadowLayer(4f, 0f, 1f, 0x99000000.toInt())
    }
    hintText.layoutParams = LinearLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT,
      ViewGroup.LayoutParams.WRAP_CONTENT,
    ).apply { bottomMargin = dp(12) }
    bottomHud.addView(hintText)

    statusText = TextView(this).apply {
      visibility = View.GONE
      setTextColor(Color.WHITE)
      setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
      gravity = Gravity.CENTER
      setPadding(dp(14), dp(8), dp(14), dp(8))
    }
    statusText.layoutParams = LinearLayout.LayoutParams(
      ViewGroup.LayoutParams.WRAP_CONTENT,
      ViewGroup.LayoutParams.WRAP_CONTENT,
    ).apply { bottomMargin = dp(12) }
    bottomHud.addView(statusText)

    val actions = LinearLayout(this).apply {
      orientation = LinearLayout.HORIZONTAL
      gravity = Gravity.CENTER
    }
    galleryButton = makePillButton(galleryLabel) {
      setStatusMessage(null, error = false)
      pickImageLauncher.launch("image/*")
    }
    actions.addView(galleryButton, LinearLayout.LayoutParams(
      ViewGroup.LayoutParams.WRAP_CONTENT,
      dp(44),
    ).apply { marginEnd = dp(10) })

    // Hidden until the zoomState observer reports a maximum ratio above 1.15.
    zoomButton = makePillButton("1x") { toggleZoom() }.apply {
      visibility = View.GONE
    }
    actions.addView(zoomButton, LinearLayout.LayoutParams(
      ViewGroup.LayoutParams.WRAP_CONTENT,
      dp(44),
    ).apply { marginEnd = dp(10) })

    // Returns RESULT_OK with ACTION_PASTE and no EXTRA_DATA, so callers must branch on
    // EXTRA_ACTION rather than on the result code alone.
    pasteButton = makePillButton(pasteLabel) {
      setResult(Activity.RESULT_OK, Intent().putExtra(EXTRA_ACTION, ACTION_PASTE))
      finish()
    }
    actions.addView(pasteButton, LinearLayout.LayoutParams(
      ViewGroup.LayoutParams.WRAP_CONTENT,
      dp(44),
    ))
    bottomHud.addView(actions, LinearLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT,
      ViewGroup.LayoutParams.WRAP_CONTENT,
    ))

    root.addView(bottomHud)

    // The top bar takes the left, top and right insets, and the bottom HUD takes the left, right
    // and bottom ones. The insets are returned unconsumed.
    ViewCompat.setOnApplyWindowInsetsListener(root) { _, insets ->
      val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
      topBar.setPadding(dp(18) + bars.left, dp(14) + bars.top, dp(18) + bars.right, dp(12))
      bottomHud.setPadding(dp(20) + bars.left, dp(12), dp(20) + bars.right, dp(24) + bars.bottom)
      insets
    }

    setContentView(root)
    // Installed before the camera exists. The gesture handlers return early while camera is null.
    setupTouchControls()

    // Permission is only checked here, never requested. Without it the error label stays up and no
    // camera is bound, but the photo and paste buttons still work.
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
      startCamera()
    } else {
      setStatusMessage(cameraErrorLabel, error = true)
    }
  }

  override fun onResume() {
    super.onResume()
    overlayView.setScanSweepRunning(true)
    // Removing before posting keeps repeated resumes from stacking several copies of the
    // self-rescheduling runnable. The first automatic focus comes 1.5 s after resume.
    mainHandler.removeCallbacks(periodicFocusRunnable)
    mainHandler.postDelayed(periodicFocusRunnable, 1_500L)
  }

  override fun onPause() {
    overlayView.setScanSweepRunning(false)
    mainHandler.removeCallbacks(periodicFocusRunnable)
    super.onPause()
  }

  override fun onDestroy() {
    // Clears every pending post first, so no runnable touches views or the camera after teardown.
    mainHandler.removeCallbacksAndMessages(null)
    runCatching { cameraProvider?.unbindAll() }
    camera = null
    // A graceful shutdown with a 250 ms wait lets an in-flight frame reach its finally and close
    // its ImageProxy before shutdownNow interrupts the thread. The ML Kit scanner is closed only
    // after that.
    analyzerExecutor.shutdown()
    runCatching { analyzerExecutor.awaitTermination(250, TimeUnit.MILLISECONDS) }
    analyzerExecutor.shutdownNow()
    photoExecutor.shutdownNow()
    runCatching { mlkitScanner?.close() }
    mlkitScanner = null
    super.onDestroy()
  }

  /**
   * A 22dp corner radius on the 44dp-tall buttons used here gives fully rounded ends.
   */
  private fun makePillButton(label: String, onClick: () -> Unit): TextView {
    return TextView(this).apply {
      text = label
      setTextColor(Color.WHITE)
      setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
      gravity = Gravity.CENTER
      background = GradientDrawable().apply {
        shape = GradientDrawable.RECTANGLE
        cornerRadius = dp(22).toFloat()
        setColor(0x8A18181B.toInt())
        setStroke(dp(1), 0x3DFFFFFF)
      }
      setPadding(dp(16), 0, dp(16), 0)
      minWidth = dp(56)
      setOnClickListener { onClick() }
    }
  }

  /**
   * A null or blank message hides and clears the pill. Otherwise the background is rebuilt on each
   * call: dark red with a pink stroke for errors, dark grey otherwise.
   */
  private fun setStatusMessage(message: String?, error: Boolean) {
    if (message.isNullOrBlank()) {
      statusText.visibility = View.GONE
      statusText.text = ""
      return
    }
    statusText.text = message
    statusText.background = GradientDrawable().apply {
      shape = GradientDrawable.RECTANGLE
      cornerRadius = dp(12).toFloat()
      setColor(if (error) 0xCC7F1D1D.toInt() else 0xB318181B.toInt())
      setStroke(dp(1), if (error) 0x80FCA5A5.toInt() else 0x33FFFFFF)
    }
    statusText.visibility = View.VISIBLE
  }

  @Suppress("ClickableViewAccessibility")
  private fun setupTouchControls() {
    val scaleDetector = ScaleGestureDetector(this, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
      override fun onScale(detector: ScaleGestureDetector): Boolean {
        val cam = camera ?: return false
        val maxZoom = min(maxZoomRef.get(), 6f)
        // Multiplies the last camera-reported ratio by the pinch factor, then clamps to the
        // minimum and min(max, 6). For example, 2.0 × 1.1 gives 2.2, while 5.8 × 1.2 on an 8x
        // camera caps at 6. currentZoomRef is refreshed by the zoomState observer, not here.
        val next = (currentZoomRef.get() * detector.scaleFactor).coerceIn(minZoomRef.get(), maxZoom)
        lastManualZoomAtMs.set(SystemClock.elapsedRealtime())
        cam.cameraControl.setZoomRatio(next)
        return true
      }
    })
    val tapDetector = GestureDetector(this, object : GestureDetector.SimpleOnGestureListener() {
      override fun onSingleTapUp(e: MotionEvent): Boolean {
        focusAt(e.x, e.y, userTriggered = true)
        return true
      }
    })
    // The tap detector is fed only when no pinch is in progress, so lifting fingers after a pinch
    // is not taken as a tap. Returning true consumes every touch on the preview.
    previewView.setOnTouchListener { _, event ->
      scaleDetector.onTouchEvent(event)
      if (!scaleDetector.isInProgress) {
        tapDetector.onTouchEvent(event)
      }
      true
    }
  }

  /**
   * Does nothing until a camera is bound and the preview has been laid out. The metering point
   * factory maps view coordinates to the camera frame. Autofocus and auto-exposure are metered
   * there and auto-cancel after 3 s. Only user taps record the manual-focus time and show the
   * ring.
   */
  private fun focusAt(x: Float, y: Float, userTriggered: Boolean) {
    val cam = camera ?: return
    if (previewView.width <= 0 || previewView.height <= 0) return
    if (userTriggered) {
      lastManualFocusAtMs.set(SystemClock.elapsedRealtime())
      overlayView.showFocusRing(x, y)
    }
    // runCatching swallows exceptions thrown synchronously while building or starting the action.
    runCatching {
      val point = previewView.meteringPointFactory.createPoint(x, y)
      val action = FocusMeteringAction.Builder(
        point,
        FocusMeteringAction.FLAG_AF or FocusMeteringAction.FLAG_AE,
      ).setAutoCancelDuration(3, TimeUnit.SECONDS).build()
      cam.cameraControl.startFocusAndMetering(action)
    }
  }

  private fun triggerCenterFocus() {
    val w = previewView.width
    val h = previewView.height
    if (w <= 0 || h <= 0) return
    // Focuses horizontally centred and 43% down the view. For example, a 1080×2400 preview focuses
    // at (540, 1032). It is not user-triggered, so it never delays the periodic refocus.
    focusAt(w / 2f, h * 0.43f, userTriggered = false)
  }

  /**
   * Returns early with no camera or no flash unit. Otherwise the torch takes the opposite of the
   * camera's torch state, which closing the camera turns off, and the button state and the spoken
   * label follow it.
   */
  private fun toggleTorch() {
    val cam = camera ?: return
    if (!cam.cameraInfo.hasFlashUnit()) return
    val next = cam.cameraInfo.torchState.value != TorchState.ON
    cam.cameraControl.enableTorch(next)
    torchButton.setActive(next)
    torchButton.contentDescription = if (next) torchOnLabel else torchOffLabel
  }

  private fun toggleZoom() {
    val cam = camera ?: return
    val maxZoom = maxZoomRef.get()
    if (maxZoom <= 1.1f) return
    // Below 1.5x, jumps to 2x, capped at the maximum. Otherwise it returns to 1x. For example,
    // with an 8x camera, 1.0 goes to 2.0 and 2.3 goes to 1.0. The button label updates through the
    // zoomState observer.
    val next = if (currentZoomRef.get() < 1.5f) {
      min(2f, maxZoom)
    } else {
      min(1f, maxZoom)
    }
    lastManualZoomAtMs.set(SystemClock.elapsedRealtime())
    cam.cameraControl.setZoomRatio(next)
  }

  private fun updateZoomUi(zoomRatio: Float) {
    currentZoomRef.set(zoomRatio)
    // Ratios below 1.85 read "1x". Others show one decimal with a trailing ".0" dropped, so 2.0
    // shows "2x" and 2.34 shows "2.3x". Locale.US guarantees the "." separator that removeSuffix
    // relies on.
    val label = if (zoomRatio < 1.85f) {
      "1x"
    } else {
      String.format(Locale.US, "%.1f", zoomRatio).removeSuffix(".0") + "x"
    }
    // The text is reassigned only when it changes, because zoom state can update often during a
    // pinch.
    if (zoomButton.text.toString() != label) {
      zoomButton.text = label
    }
  }

  private fun startCamera() {
    val providerFuture = ProcessCameraProvider.getInstance(this)
    // The listener runs on the main executor, so it can touch views and bind to this lifecycle
    // directly.
    providerFuture.addListener({
      if (isFinishing || isDestroyed) return@addListener
      runCatching {
        val provider = providerFuture.get()
        cameraProvider = provider

        // Called with a target ratio. It returns false while a manual zoom is under 3.5 s old.
        // Otherwise it clamps the target to the minimum and min(max, 4), posts the zoom change to
        // the main thread and returns true. For example, a target of 5 on an 8x camera becomes 4.
        val scanner = MossQrDecoder.createMlkitScanner(4f) { targetZoom ->
          val recentlyAdjusted = SystemClock.elapsedRealtime() - lastManualZoomAtMs.get() < 3_500L
          if (recentlyAdjusted) return@createMlkitScanner false
          val maxZoom = min(maxZoomRef.get(), 4f)
          val desired = targetZoom.coerceIn(minZoomRef.get(), maxZoom)
          mainHandler.post {
            if (isFinishing || isDestroyed || delivered.get()) return@post
            camera?.cameraControl?.setZoomRatio(desired)
          }
          true
        }
        mlkitScanner = scanner
        val zxingReader = MossQrDecoder.createZxingReader()

        // Targets 1280×720, trying the closest larger size first and then smaller ones. Preview
        // and analysis share the selector.
        val resolutionSelector = ResolutionSelector.Builder()
          .setResolutionStrategy(
            ResolutionStrategy(Size(1280, 720), ResolutionStrategy.FALLBACK_RULE_CLOSEST_HIGHER_THEN_LOWER),
          )
          .build()

        val preview = Preview.Builder()
          .setResolutionSelector(resolutionSelector)
          .build()
          .also { it.setSurfaceProvider(previewView.surfaceProvider) }

        // KEEP_ONLY_LATEST drops frames while the analyzer is busy, so a slow ML Kit wait of up to
        // 1.5 s does not build a backlog.
        val analysis = ImageAnalysis.Builder()
          .setResolutionSelector(resolutionSelector)
          .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
          .build()
          .also { usecase ->
            usecase.setAnalyzer(analyzerExecutor) { imageProxy ->
              analyzeFrame(imageProxy, scanner, zxingReader)
            }
          }

        // Prefers the back camera, then the front, then an unfiltered selector.
        val selector = when {
          provider.hasCamera(CameraSelector.DEFAULT_BACK_CAMERA) -> CameraSelector.DEFAULT_BACK_CAMERA
          provider.hasCamera(CameraSelector.DEFAULT_FRONT_CAMERA) -> CameraSelector.DEFAULT_FRONT_CAMERA
          else -> CameraSelector.Builder().build()
        }

        // Unbinding first means binding again never leaves earlier use cases attached to the
        // provider.
        provider.unbindAll()
        camera = provider.bindToLifecycle(this, selector, preview, analysis)
        torchButton.visibility = if (camera?.cameraInfo?.hasFlashUnit() == true) View.VISIBLE else View.INVISIBLE

        // Keeps the zoom bounds, the button's visibility and its label in step with the camera.
        // This covers changes made by pinch, by the zoom button and by auto-zoom.
        camera?.cameraInfo?.zoomState?.observe(this) { state ->
          if (state != null) {
            maxZoomRef.set(state.maxZoomRatio)
            minZoomRef.set(state.minZoomRatio)
            zoomButton.visibility = if (state.maxZoomRatio > 1.15f) View.VISIBLE else View.GONE
            updateZoomUi(state.zoomRatio)
          }
        }

        // When frames start flowing, any old status message is cleared and the centre is focused
        // once.
        previewView.previewStreamState.observe(this) { state ->
          if (state == PreviewView.StreamState.STREAMING) {
            setStatusMessage(null, error = false)
            triggerCenterFocus()
          }
        }
      }.onFailure {
        // Any exception in the setup block, including getting the provider or binding, shows the
        // camera error label.
        setStatusMessage(cameraErrorLabel, error = true)
      }
    }, ContextCompat.getMainExecutor(this))
  }

  /**
   * Runs on the analyzer thread. The finally closes the ImageProxy on every path, including the
   * early returns, and CameraX needs that close before it delivers the next frame.
   */
  @OptIn(ExperimentalGetImage::class)
  private fun analyzeFrame(
    imageProxy: ImageProxy,
    scanner: BarcodeScanner,
    zxingReader: MultiFormatReader,
  ) {
    try {
      if (delivered.get()) return
      val mediaImage = imageProxy.image ?: return
      val rotation = imageProxy.imageInfo.rotationDegrees
      var mlkitRan = false
      try {
        val mlkitInput = InputImage.fromMediaImage(mediaImage, rotation)
        // Blocks for up to 1.5 s. A timeout or any error leaves mlkitRan false, so ZXing then runs
        // on this frame regardless of the counter.
        val barcodes = Tasks.await(
          scanner.process(mlkitInput),
          1_500L,
          TimeUnit.MILLISECONDS,
        )
        // The first barcode that yields text wins, and the frame ends there.
        for (barcode in barcodes) {
          MossQrDecoder.extractBarcodeText(barcode)?.let { text ->
            deliverScan(text)
            return
          }
        }
        mlkitRan = true
      } catch (_: Throwable) {
      }
      // After a clean ML Kit miss, ZXing only runs on every fourth frame
      val n = frameCounter.incrementAndGet()
      if (mlkitRan && n % 4L != 0L) return
      // The frame is still open here, since it is closed only in the finally.
      val text = MossQrDecoder.decodeYPlaneWithZxing(imageProxy, zxingReader)
      if (text != null) {
        deliverScan(text)
      }
    } finally {
      imageProxy.close()
    }
  }

  /**
   * Trimmed blank text is ignored without setting the flag, so later frames can still deliver.
   * compareAndSet lets exactly one caller win across the analyzer, photo and main threads. The
   * winner posts the haptic feedback, the result and finish to the main thread.
   */
  private fun deliverScan(value: String) {
    val text = value.trim()
    if (text.isEmpty()) return
    if (!delivered.compareAndSet(false, true)) return
    mainHandler.post {
      if (isFinishing || isDestroyed) return@post
      overlayView.performHapticFeedback(HapticFeedbackConstants.CONFIRM)
      setResult(Activity.RESULT_OK, Intent().putExtra(EXTRA_ACTION, ACTION_SCANNED).putExtra(EXTRA_DATA, text))
      finish()
    }
  }

  /**
   * Truncates toward zero. For example, at density 2.75, 44 becomes 121 pixels.
   */
  private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

  /**
   * The result carries EXTRA_ACTION set to ACTION_SCANNED with the text in EXTRA_DATA, or
   * ACTION_PASTE with no data. The other keys are optional label overrides read in onCreate.
   */
  companion object {
    const val EXTRA_ACTION = "action"
    const val EXTRA_DATA = "data"
    const val EXTRA_HINT = "hint"
    const val EXTRA_GALLERY_LABEL = "galleryLabel"
    const val EXTRA_PASTE_LABEL = "pasteLabel"
    const val EXTRA_CANCEL_LABEL = "cancelLabel"
    const val EXTRA_TORCH_ON_LABEL = "torchOnLabel"
    const val EXTRA_TORCH_OFF_LABEL = "torchOffLabel"
    const val EXTRA_CAMERA_ERROR_LABEL = "cameraErrorLabel"
    const val EXTRA_NO_QR_IN_IMAGE_LABEL = "noQrInImageLabel"
    const val EXTRA_SCANNING_IMAGE_LABEL = "scanningImageLabel"
    const val ACTION_SCANNED = "scanned"
    const val ACTION_PASTE = "paste"
  }
}

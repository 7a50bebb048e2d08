/*
 * Starts the app's native parts in their hosts, Robolectric playing Android and the stand-in in
 * stubs/ playing React Native (see README). Not a test: surefire's default includes skip this name.
 *   mvn -q test -Dtest=MossAppStart#scanner -Dphoto=code.png   (or -Dframe=code.png for a camera frame)
 *   mvn -q test -Dtest=MossAppStart#updater -Durl=… -DfileName=… -Dsha256=… -Dsize=…
 */
package app.moss.mobile

import android.Manifest
import android.content.pm.ApplicationInfo
import android.graphics.BitmapFactory
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.camera.lifecycle.ProcessCameraProvider
import app.moss.mobile.scanner.MossQrScannerActivity
import app.moss.mobile.scanner.ScannerCircleIconButton
import app.moss.mobile.scanner.ScannerHost
import app.moss.mobile.scanner.StandInCamera
import app.moss.mobile.updater.MossAppUpdaterModule
import app.moss.mobile.updater.MossAppUpdaterPackage
import app.moss.mobile.updater.RecordingPromise
import com.facebook.react.bridge.ReactApplicationContext
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MossAppStart {
  private val app = RuntimeEnvironment.getApplication()

  @Test
  fun scanner() {
    val frame = System.getProperty("frame")
    val photo = System.getProperty("photo")
    val image = File(requireNotNull(frame ?: photo) { "give -Dphoto=<image file> or -Dframe=<image file>" }).readBytes()
    if (frame != null) {
      shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
      StandInCamera.add(app)
    }
    val activity = ScannerHost.launch().get()
    val views = ScannerHost.views(activity)
    // The screen's texts in order: the hint, then the status message.
    val status = views.filterIsInstance<TextView>().filter { it !is ScannerCircleIconButton }[1]
    if (frame != null) {
      // The torch button shows once the camera is bound.
      ScannerHost.waitUntil { views.filterIsInstance<ScannerCircleIconButton>()[1].visibility == View.VISIBLE }
      val shot = StandInCamera.frameOf(BitmapFactory.decodeByteArray(image, 0, image.size))
      StandInCamera.deliver(activity, shot)
      ScannerHost.waitUntil { activity.isFinishing || shot.closed }
      // Runs the result the analyzer may have posted just before it closed the frame.
      shadowOf(Looper.getMainLooper()).idle()
    } else {
      ScannerHost.clickText(activity, "Scan from photo")
      ScannerHost.pickPhoto(activity, image)
      ScannerHost.waitUntil { activity.isFinishing || (status.isShown && status.text != "Reading photo…") }
    }
    if (activity.isFinishing) {
      val result = shadowOf(activity).resultIntent
      println("result ${shadowOf(activity).resultCode} action=${result?.getStringExtra(MossQrScannerActivity.EXTRA_ACTION)} data=${result?.getStringExtra(MossQrScannerActivity.EXTRA_DATA)}")
    } else {
      println("open, showing: ${if (status.isShown) status.text else "(no message)"}")
    }
    ProcessCameraProvider.shutdown()
  }

  @Test
  fun updater() {
    fun arg(name: String) = requireNotNull(System.getProperty(name)) { "give -D$name=…" }
    // A debug build, in which plain HTTP to this machine is allowed; install permission granted
    // in the settings, as a person would.
    app.applicationInfo.flags = app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
    shadowOf(app.packageManager).setCanRequestPackageInstalls(true)

    val reactContext = ReactApplicationContext(app)
    val module = MossAppUpdaterPackage().createNativeModules(reactContext).single() as MossAppUpdaterModule
    reactContext.deviceEventListeners.add { name, data -> println("event $name $data") }
    module.addListener("MossAppUpdaterProgress")

    println("getAppVersion: " + RecordingPromise().also { module.getAppVersion(it) }.await())
    val download = RecordingPromise().also {
      module.downloadAndVerifyApk(arg("url"), arg("fileName"), arg("sha256"), arg("size").toDouble(), it)
    }.await()
    println("downloadAndVerifyApk: $download")
    if (download.code != null) return
    val path = download.map()["path"] as String
    println("installApk: " + RecordingPromise().also { module.installApk(path, it) }.await())
    val installer = shadowOf(app).nextStartedActivity
    println("started: ${installer.action} ${installer.data}")
  }
}

/*
 * Robolectric tests drive the updater native module through its package, playing the JS side with
 * RecordingPromise and a device-event listener on the context. Before each test a local HTTP
 * server starts on a free port. It serves a seeded random APK, an endpoint that stalls, and a
 * redirect chain, and the app is marked debuggable. Download results are checked against the
 * SHA-256 and size of those same bytes, and against the moss-updates folder under cacheDir. After
 * each test, any stalled handler is released before the server stops.
 */
package app.moss.mobile.updater

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.net.Uri
import android.provider.Settings
import app.moss.mobile.scanner.ScannerHost
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableMap
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
class MossAppUpdaterModuleTest {
  private val app = RuntimeEnvironment.getApplication()
  private val reactContext = ReactApplicationContext(app)
  private val module = MossAppUpdaterPackage().createNativeModules(reactContext).single() as MossAppUpdaterModule
  /**
   * The fixed seed gives the same 200,000 bytes on every run, so the slow mode sends 200 pieces of
   * 1,000 bytes with a 20 ms pause after each, about four seconds in all.
   */
  private val apk = Random(7).nextBytes(200_000)
  private val apkSha = sha256(apk)
  private val updates = File(app.cacheDir, "moss-updates")
  /**
   * Counted down once the stall handler is reached, so the cancel test knows the download is
   * blocked inside the request.
   */
  private val requested = CountDownLatch(1)
  /**
   * Lets the stall handler finish; stop counts it down so the handler never waits out its 30
   * seconds.
   */
  private val release = CountDownLatch(1)
  private lateinit var server: HttpServer
  private lateinit var base: String

  @Before
  fun serve() {
    // Port 0 takes any free port, and base is then built from the port actually bound.
    server = HttpServer.create(InetSocketAddress(0), 0)
    server.createContext("/app.apk") { exchange ->
      exchange.sendResponseHeaders(200, apk.size.toLong())
      exchange.responseBody.use { body ->
        // ?slow sends the file in small pieces, so a cancel can land mid-download.
        val piece = if (exchange.requestURI.query == "slow") 1_000 else apk.size
        for (start in apk.indices step piece) {
          body.write(apk, start, minOf(piece, apk.size - start))
          body.flush()
          if (piece < apk.size) Thread.sleep(20)
        }
      }
    }
    server.createContext("/stall") { exchange ->
      // Holds the response back, so the download stays blocked reading it.
      requested.countDown()
      release.await(30, TimeUnit.SECONDS)
      exchange.close()
    }
    server.createContext("/redirect") { exchange ->
      // /redirect/N redirects N more times, then to the file over the IPv6 loopback.
      val left = exchange.requestURI.path.substringAfterLast('/').toInt()
      // For /redirect/2 the chain is /redirect/1, /redirect/0, then the file on [::1], three
      // redirects in all; /redirect/5 makes six, which the error test expects to be rejected.
      val next = if (left > 0) "/redirect/${left - 1}" else "http://[::1]:${server.address.port}/app.apk"
      exchange.responseHeaders.add("Location", next)
      exchange.sendResponseHeaders(302, -1)
      exchange.close()
    }
    server.start()
    base = "http://localhost:${server.address.port}"
    // Tests run debuggable by default; with the flag cleared, the error test expects this
    // plain-HTTP localhost download to fail.
    setDebuggable(true)
  }

  @After
  fun stop() {
    // Released before stopping so a still-blocked stall handler returns at once.
    release.countDown()
    server.stop(0)
  }

  @Test
  fun getAppVersionGivesTheManifestVersion() {
    val version = RecordingPromise().also { module.getAppVersion(it) }.await().map()
    assertEquals("1.0", version["versionName"])
    assertEquals(1, version["buildNumber"])
  }

  @Test
  fun installPermissionIsReadAndItsSettingsOpen() {
    shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
    assertEquals(false, RecordingPromise().also { module.canRequestPackageInstalls(it) }.await().value)
    shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
    assertEquals(true, RecordingPromise().also { module.canRequestPackageInstalls(it) }.await().value)

    module.openInstallPermissionSettings(RecordingPromise())
    val intent = shadowOf(app).nextStartedActivity
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, intent.action)
    assertEquals(Uri.parse("package:app.moss.mobile"), intent.data)
  }

  @Test
  fun downloadFollowsRedirectsVerifiesAndReportsProgress() {
    updates.mkdirs()
    val old = File(updates, "old.apk").apply { writeText("old") }
    val progress = CopyOnWriteArrayList<Double>()
    reactContext.deviceEventListeners.add { name, data ->
      if (name == "MossAppUpdaterProgress") progress += (data as WritableMap).toHashMap()["progress"] as Double
    }
    // Progress events are only expected while a listener is registered; after removeListeners(1)
    // the list must stay empty.
    module.addListener("MossAppUpdaterProgress")

    val result = download("$base/redirect/2").map()
    val file = File(result["path"] as String)
    // Canonical forms are compared so that two spellings of the same folder still count as equal.
    assertEquals(updates.canonicalFile, file.canonicalFile.parentFile)
    assertEquals(apkSha, result["sha256"])
    assertEquals(apk.size.toDouble(), result["size"])
    assertTrue(file.readBytes().contentEquals(apk))
    // A file already in the folder is expected to be gone after a new download succeeds.
    assertFalse(old.exists())
    assertEquals(1.0, progress.last(), 0.0)

    module.removeListeners(1)
    progress.clear()
    // A null code means the promise resolved.
    assertNull(download("$base/app.apk").code)
    assertTrue(progress.isEmpty())
  }

  @Test
  fun downloadErrorsRejectAndLeaveNoFile() {
    // A name with a path part, a malformed hash, a wrong hash, a wrong size, a 404 and too many
    // redirects are each expected to reject, and no file may remain afterwards.
    assertEquals("E_INVALID_FILENAME", download("$base/app.apk", name = "../app.apk").code)
    assertEquals("E_INVALID_HASH", download("$base/app.apk", sha = "abc").code)
    assertEquals("E_DOWNLOAD_FAILED", download("$base/app.apk", sha = sha256(byteArrayOf(1))).code)
    assertEquals("E_DOWNLOAD_FAILED", download("$base/app.apk", size = 5.0).code)
    assertEquals("E_DOWNLOAD_FAILED", download("$base/missing.apk").code)
    assertEquals("E_DOWNLOAD_FAILED", download("$base/redirect/5").code)
    setDebuggable(false)
    assertEquals("E_DOWNLOAD_FAILED", download("$base/app.apk").code)
    assertTrue(updates.listFiles().isNullOrEmpty())
  }

  @Test
  fun cancelDownloadRejectsTheDownloadAsCancelled() {
    val promise = RecordingPromise()
    module.downloadAndVerifyApk("$base/app.apk?slow", "app.apk", apkSha, apk.size.toDouble(), promise)
    val part = File(updates, "app.apk.part")
    // Waits until the partial file holds bytes, so the cancel lands mid-transfer rather than
    // before the request starts.
    ScannerHost.waitUntil(10_000) { part.length() > 0L }
    module.cancelDownload(RecordingPromise())
    assertEquals("E_CANCELLED", promise.await().code)
    assertFalse(part.exists())

    val blocked = RecordingPromise()
    module.downloadAndVerifyApk("$base/stall", "app.apk", apkSha, apk.size.toDouble(), blocked)
    // Confirms the server is holding the response, so this cancel must break a blocked read.
    assertTrue(requested.await(10, TimeUnit.SECONDS))
    module.cancelDownload(RecordingPromise())
    assertEquals("E_CANCELLED", blocked.await().code)
  }

  @Test
  fun installApkStartsTheInstallerThroughTheFileProvider() {
    val path = download("$base/app.apk").map()["path"] as String

    shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
    // A missing install permission resolves with a status rather than rejecting.
    assertEquals("needs_permission", RecordingPromise().also { module.installApk(path, it) }.await().map()["status"])

    shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
    val outside = File(app.cacheDir, "outside.apk").apply { writeBytes(apk) }
    // A valid APK outside the updates folder is refused.
    assertEquals("E_INVALID_APK", RecordingPromise().also { module.installApk(outside.path, it) }.await().code)

    assertEquals("launched", RecordingPromise().also { module.installApk(path, it) }.await().map()["status"])
    val intent = shadowOf(app).nextStartedActivity
    assertEquals(Intent.ACTION_VIEW, intent.action)
    // The file is handed to the installer as a content URI under the file-provider authority, not
    // as a file path.
    assertEquals("content://app.moss.mobile.updater.fileprovider/moss_updates/app.apk", intent.data.toString())
    assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
  }

  /**
   * Defaults describe a valid request, so each call changes only the argument under test.
   */
  private fun download(url: String, name: String = "app.apk", sha: String = apkSha, size: Double = apk.size.toDouble()) =
    RecordingPromise().also { module.downloadAndVerifyApk(url, name, sha, size, it) }.await()

  private fun setDebuggable(debuggable: Boolean) {
    val info = app.applicationInfo
    // Only the FLAG_DEBUGGABLE bit of the app's shared ApplicationInfo is set or cleared.
    info.flags = if (debuggable) info.flags or ApplicationInfo.FLAG_DEBUGGABLE else info.flags and ApplicationInfo.FLAG_DEBUGGABLE.inv()
  }

  /**
   * Lowercase hex with two digits per byte, 64 characters for SHA-256.
   */
  private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
}

/*
 * Exposes an Android updater to React Native JavaScript. It reports the installed version, checks
 * and opens the per-app "install unknown apps" permission, downloads an APK over HTTPS with every
 * redirect checked, and launches the system installer. Downloads run on one background thread,
 * which checks the downloaded file's SHA-256 and optionally its size before renaming it into a
 * cache directory. The volatile cancel flag and connection fields are shared between bridge calls
 * and the worker, and let cancelDownload stop a running transfer. The expected order is
 * downloadAndVerifyApk first, then installApk with the path it returned, because installApk
 * rejects files outside that cache directory.
 */
package app.moss.mobile.updater

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * One instance owns one executor and tracks at most one active download through the two volatile
 * fields below.
 */
class MossAppUpdaterModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    /**
     * With a single thread, downloads run one at a time in submission order. A new request waits
     * behind a running one, but it first flags the running one to cancel.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Counts JavaScript subscriptions so that emitProgress can skip building events when nobody
     * listens.
     */
    private val listenerCount = AtomicInteger(0)

    /**
     * Holds the flag of the newest download. Both cancelDownload and a new download set it, and it
     * is read and cleared on the worker thread, hence volatile.
     */
    @Volatile
    private var activeCancelFlag: AtomicBoolean? = null

    /**
     * Holds the connection the worker currently has open, so that cancelDownload can disconnect it
     * and unblock a pending connect or read.
     */
    @Volatile
    private var activeConnection: HttpURLConnection? = null

    override fun getName(): String = "MossAppUpdater"

    // React Native calls this when it tears the module down; the thread ends once its queue is done.
    override fun invalidate() {
        executor.shutdown()
    }

    /**
     * Byte counts are sent as doubles so that sizes past 2 GiB don't overflow an Int. For example,
     * 512000 of 1024000 bytes gives progress 0.5, and a total of 0 or -1 (unknown) gives -1.0.
     */
    private fun emitProgress(receivedBytes: Long, totalBytes: Long) {
        if (listenerCount.get() <= 0 || !reactContext.hasActiveReactInstance()) return

        val payload = Arguments.createMap().apply {
            putDouble("receivedBytes", receivedBytes.toDouble())
            putDouble("totalBytes", totalBytes.toDouble())
            // Clamping covers a server that sends more than the expected total: 1100 of 1000
            // reports 1.0.
            val fraction = if (totalBytes > 0L) {
                (receivedBytes.toDouble() / totalBytes.toDouble()).coerceIn(0.0, 1.0)
            } else {
                -1.0
            }
            putDouble("progress", fraction)
        }

        reactContext
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit("MossAppUpdaterProgress", payload)
    }

    @ReactMethod
    fun addListener(eventName: String) {
        // The event name is ignored, so the count covers every subscription regardless of event.
        listenerCount.incrementAndGet()
    }

    @ReactMethod
    fun removeListeners(count: Int) {
        // Floors at zero so that extra removals can't make the count negative.
        listenerCount.updateAndGet { previous -> maxOf(0, previous - count) }
    }

    @ReactMethod
    fun getAppVersion(promise: Promise) {
        try {
            val packageManager = reactContext.packageManager
            val packageName = reactContext.packageName
            // From API 33 the flags-object overload is used; older releases take the int overload.
            val packageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                packageManager.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(0))
            } else {
                @Suppress("DEPRECATION")
                packageManager.getPackageInfo(packageName, 0)
            }

            val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // toInt keeps only the low 32 bits of longVersionCode, which is the plain
                // versionCode part.
                packageInfo.longVersionCode.toInt()
            } else {
                @Suppress("DEPRECATION")
                packageInfo.versionCode
            }

            val map = Arguments.createMap().apply {
                // Falls back to "1.0.0" when the manifest has no versionName.
                putString("versionName", packageInfo.versionName ?: "1.0.0")
                putInt("buildNumber", versionCode)
            }

            promise.resolve(map)
        } catch (error: Exception) {
            promise.reject("E_APP_VERSION", error.message, error)
        }
    }

    @ReactMethod
    fun canRequestPackageInstalls(promise: Promise) {
        try {
            // Before API 26 there is no per-app install permission to check, so true is reported.
            val canInstall = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                reactContext.packageManager.canRequestPackageInstalls()
            } else {
                true
            }
            promise.resolve(canInstall)
        } catch (error: Exception) {
            promise.reject("E_INSTALL_PERM", error.message, error)
        }
    }

    @ReactMethod
    fun openInstallPermissionSettings(promise: Promise) {
        try {
            // On older releases nothing is opened, yet the promise still resolves true.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).apply {
                    data = Uri.parse("package:" + reactContext.packageName)
                    // NEW_TASK is required because the activity is started from an application
                    // context rather than an activity.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                reactContext.startActivity(intent)
            }
            promise.resolve(true)
        } catch (error: Exception) {
            promise.reject("E_OPEN_INSTALL_SETTINGS", error.message, error)
        }
    }

    @ReactMethod
    fun cancelDownload(promise: Promise) {
        // Resolves true whether or not a download is running. The worker notices the flag at its
        // next check, or through the I/O error the disconnect causes.
        activeCancelFlag?.set(true)
        try {
            activeConnection?.disconnect()
        } catch (_: Exception) {
        }
        promise.resolve(true)
    }

    @ReactMethod
    fun downloadAndVerifyApk(urlStr: String, fileName: String, expectedSha256: String, expectedSize: Double, promise: Promise) {
        // The name must start with a letter or digit, contain no path separators and end in .apk:
        // "moss-1.2.apk" passes, "../x.apk" fails.
        if (!SAFE_APK_NAME.matches(fileName)) {
            promise.reject("E_INVALID_FILENAME", "Invalid APK filename")
            return
        }

        // Normalizing lets callers pass uppercase hex or surrounding spaces.
        val expectedHash = expectedSha256.trim().lowercase(Locale.US)
        if (!SHA256_HEX.matches(expectedHash)) {
            promise.reject("E_INVALID_HASH", "Invalid expected sha256")
            return
        }

        // Flags any earlier download to cancel before this request's flag replaces it.
        activeCancelFlag?.set(true)
        val cancelFlag = AtomicBoolean(false)
        activeCancelFlag = cancelFlag

        // Everything below runs on the worker thread, and the promise is settled only there.
        executor.execute {
            val updateDir = updatesDirectory()
            // Data goes to a .part file first, so the final name only appears after verification
            // passes.
            val tempFile = File(updateDir, fileName + ".part")
            val finalFile = File(updateDir, fileName)
            var conn: HttpURLConnection? = null

            try {
                var currentUrl = URL(urlStr)
                if (!isAllowedDownloadUrl(currentUrl)) {
                    throw SecurityException("APK download URL must use HTTPS.")
                }
                // Counts hops; the sixth redirect throws.
                var redirects = 0

                // Redirects are followed manually so every hop is checked against the allowed URLs.
                while (true) {
                    if (cancelFlag.get()) throw InterruptedException("Download cancelled")

                    val candidate = currentUrl.openConnection() as HttpURLConnection
                    candidate.requestMethod = "GET"
                    // Automatic redirects are turned off so that each hop passes through the
                    // loop's URL check.
                    candidate.instanceFollowRedirects = false
                    candidate.connectTimeout = 15_000
                    candidate.readTimeout = 60_000
                    candidate.setRequestProperty("Accept", "application/vnd.android.package-archive,application/octet-stream,*/*")
                    conn = candidate
                    activeConnection = candidate

                    // Reading responseCode blocks until the connection is made and the headers
                    // arrive.
                    val responseCode = candidate.responseCode
                    if (responseCode in 300..399) {
                        val location = candidate.getHeaderField("Location")
                            ?: throw IllegalStateException("Redirect $responseCode missing Location header")
                        candidate.disconnect()
                        redirects += 1
                        if (redirects > 5) throw IllegalStateException("Too many redirects")
                        currentUrl = URL(currentUrl, location)
                        if (!isAllowedDownloadUrl(currentUrl)) {
                            throw SecurityException("Redirected APK download URL must use HTTPS.")
                        }
                        continue
                    }

                    if (responseCode !in 200..299) {
                        throw IllegalStateException("HTTP $responseCode downloading update")
                    }

                    break
                }

                // conn is non-null here because the loop only exits normally after assigning it. A
                // positive expectedSize takes priority, otherwise Content-Length is used, which is
                // -1 when unknown.
                val totalBytes = conn!!.contentLengthLong.let { reported ->
                    if (expectedSize > 0.0) expectedSize.toLong() else reported
                }

                val digest = MessageDigest.getInstance("SHA-256")
                val buffer = ByteArray(32 * 1024)
                var downloaded = 0L
                var lastProgressEmitMs = 0L

                if (tempFile.exists()) tempFile.delete()

                // The digest is updated with exactly the bytes written, so the hash covers the
                // stored file.
                conn.inputStream.use { input ->
                    FileOutputStream(tempFile).use { output ->
                        while (true) {
                            if (cancelFlag.get()) throw InterruptedException("Download cancelled")
                            val read = input.read(buffer)
                            // read returns -1 at end of stream.
                            if (read <= 0) break
                            output.write(buffer, 0, read)
                            digest.update(buffer, 0, read)
                            downloaded += read

                            // Progress events are throttled to one per 150 ms.
                            val now = System.currentTimeMillis()
                            // Because lastProgressEmitMs starts at 0, the first chunk always
                            // emits.
                            if (now - lastProgressEmitMs >= 150) {
                                emitProgress(downloaded, totalBytes)
                                lastProgressEmitMs = now
                            }
                        }
                        output.flush()
                    }
                }

                // Catches a cancel that arrived after the final read.
                if (cancelFlag.get()) throw InterruptedException("Download cancelled")

                // A non-positive expectedSize skips the size check; otherwise the double is
                // truncated to a byte count.
                if (expectedSize > 0) {
                    val expected = expectedSize.toLong()
                    if (downloaded != expected) {
                        throw IllegalStateException("Downloaded size mismatch: $downloaded vs $expected")
                    }
                }

                // Produces lowercase two-digit hex per byte, matching the normalized expected
                // hash.
                val actualSha256 = digest.digest().joinToString("") { "%02x".format(Locale.US, it) }
                if (actualSha256 != expectedHash) {
                    throw SecurityException("APK SHA-256 verification failed.")
                }

                // Sends a final event with progress exactly 1.0.
                emitProgress(downloaded, downloaded)

                // Remove older downloads, keeping only the freshly verified partial file.
                updateDir.listFiles()?.forEach { file ->
                    if (file.name != tempFile.name && file.isFile) {
                        file.delete()
                    }
                }

                if (finalFile.exists()) {
                    finalFile.delete()
                }

                // renameTo can fail, and copy plus delete is the fallback.
                if (!tempFile.renameTo(finalFile)) {
                    tempFile.copyTo(finalFile, overwrite = true)
                    tempFile.delete()
                }

                val result = Arguments.createMap().apply {
                    putString("path", finalFile.absolutePath)
                    putString("sha256", actualSha256)
                    putDouble("size", downloaded.toDouble())
                }

                promise.resolve(result)
            } catch (cancelled: InterruptedException) {
                tempFile.delete()
                promise.reject("E_CANCELLED", "Download cancelled", cancelled)
            } catch (error: Exception) {
                tempFile.delete()
                // A cancel disconnects, which makes a blocked read throw an I/O error.
                if (cancelFlag.get()) promise.reject("E_CANCELLED", "Download cancelled", error)
                else promise.reject("E_DOWNLOAD_FAILED", error.message ?: "Download failed", error)
            } finally {
                // Identity checks stop a finishing older download from clearing fields that a
                // newer one has already set.
                if (activeConnection === conn) activeConnection = null
                if (activeCancelFlag === cancelFlag) activeCancelFlag = null
                try { conn?.disconnect() } catch (_: Exception) {}
            }
        }
    }

    @ReactMethod
    fun installApk(apkPath: String, promise: Promise) {
        try {
            // Resolves with a status rather than rejecting, so JavaScript can send the user to
            // openInstallPermissionSettings.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !reactContext.packageManager.canRequestPackageInstalls()) {
                promise.resolve(
                    Arguments.createMap().apply {
                        putString("status", "needs_permission")
                    }
                )
                return
            }

            // Only APKs inside the updater cache directory may be installed.
            val updateDir = updatesDirectory().canonicalFile
            // Canonical paths resolve ".." and symlinks before the prefix test. Appending the
            // separator keeps a sibling such as "moss-updates-x" from matching.
            val apkFile = File(apkPath).canonicalFile
            if (!apkFile.path.startsWith(updateDir.path.trimEnd(File.separatorChar) + File.separator) ||
                !apkFile.exists() ||
                !apkFile.name.endsWith(".apk")
            ) {
                promise.reject("E_INVALID_APK", "Verified APK not found in updater cache.")
                return
            }

            val authority = reactContext.packageName + ".updater.fileprovider"
            // getUriForFile throws IllegalArgumentException if no provider with this authority
            // covers the file, which ends in E_INSTALL_FAILED.
            val uri = FileProvider.getUriForFile(reactContext, authority, apkFile)
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                // The read grant lets the installer open the content URI.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }

            reactContext.startActivity(intent)

            promise.resolve(
                Arguments.createMap().apply {
                    putString("status", "launched")
                }
            )
        } catch (error: Exception) {
            promise.reject("E_INSTALL_FAILED", error.message ?: "Failed to launch installer", error)
        }
    }

    /**
     * Creates the directory under the app cache on demand; the result of mkdirs is not checked.
     */
    private fun updatesDirectory(): File {
        val dir = File(reactContext.cacheDir, "moss-updates")
        if (!dir.exists()) {
            dir.mkdirs()
        }
        return dir
    }

    private fun isDebuggableBuild(): Boolean {
        return (reactContext.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
    }

    // HTTPS is always allowed; plain HTTP only to loopback hosts in debuggable builds.
    private fun isAllowedDownloadUrl(url: URL): Boolean {
        val protocol = url.protocol.lowercase(Locale.US)
        if (protocol == "https") return true
        if (protocol != "http" || !isDebuggableBuild()) return false

        val host = url.host.lowercase(Locale.US)
        return host == "127.0.0.1" || host == "localhost" || host == "10.0.2.2" || host == "[::1]"
    }

    companion object {
        private val SAFE_APK_NAME = Regex("^[A-Za-z0-9][A-Za-z0-9._-]*\\.apk$")
        /**
         * Exactly 64 lowercase hex characters, the form that the normalized input and the computed
         * digest share.
         */
        private val SHA256_HEX = Regex("^[0-9a-f]{64}$")
    }
}

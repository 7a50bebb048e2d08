/*
 * Records how one bridge promise settled, so a test can block until the module answers. Either
 * resolve or reject counts the latch down, and await then returns the same object for chained
 * reads.
 */
package app.moss.mobile.updater

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.WritableMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** The JS side of one promise: records how it settled. */
class RecordingPromise : Promise {
  private val settled = CountDownLatch(1)
  /**
   * Volatile because the module may settle the promise from another thread than the one that reads
   * it.
   */
  @Volatile var value: Any? = null
  @Volatile var code: String? = null
  @Volatile var message: String? = null

  override fun resolve(value: Any?) {
    this.value = value
    settled.countDown()
  }

  override fun reject(code: String, message: String?) = reject(code, message, null)

  override fun reject(code: String, message: String?, throwable: Throwable?) {
    this.code = code
    this.message = message
    settled.countDown()
  }

  fun await(): RecordingPromise {
    // Fails the test after 30 seconds instead of hanging if the promise never settles.
    check(settled.await(30, TimeUnit.SECONDS)) { "promise never settled" }
    return this
  }

  /**
   * Works only after a resolve with a WritableMap.
   */
  fun map(): Map<String, Any?> = (value as WritableMap).toHashMap()

  override fun toString() = if (code != null) "rejected $code: $message" else "resolved ${value}"
}

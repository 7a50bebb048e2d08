/*
 * Stand-in for React Native's bridge (com.facebook.react.bridge), whose native runtime and JS
 * engine can't run on a JVM. It holds only what MossAppUpdaterModule and its package use. The host
 * plays the JS side: it implements Promise, listens on ReactApplicationContext for device events
 * and reads results through WritableMap.toHashMap.
 */
package com.facebook.react.bridge

import android.content.Context
import android.content.ContextWrapper
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.util.concurrent.CopyOnWriteArrayList

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class ReactMethod

interface Promise {
  fun resolve(value: Any?)
  fun reject(code: String, message: String?)
  fun reject(code: String, message: String?, throwable: Throwable?)
}

interface WritableMap {
  fun putString(key: String, value: String?)
  fun putInt(key: String, value: Int)
  fun putDouble(key: String, value: Double)
  fun toHashMap(): HashMap<String, Any?>
}

object Arguments {
  @JvmStatic
  fun createMap(): WritableMap = object : WritableMap {
    private val values = LinkedHashMap<String, Any?>()
    override fun putString(key: String, value: String?) { values[key] = value }
    override fun putInt(key: String, value: Int) { values[key] = value }
    override fun putDouble(key: String, value: Double) { values[key] = value }
    override fun toHashMap() = HashMap(values)
    override fun toString() = values.toString()
  }
}

interface NativeModule {
  fun getName(): String
  fun invalidate() {}
}

abstract class ReactContextBaseJavaModule(reactContext: ReactApplicationContext) : NativeModule

/** The app's Context, as React Native's is; emitted device events go to each host listener. */
class ReactApplicationContext(context: Context) : ContextWrapper(context.applicationContext) {
  val deviceEventListeners = CopyOnWriteArrayList<(eventName: String, data: Any?) -> Unit>()

  private val deviceEventEmitter = object : DeviceEventManagerModule.RCTDeviceEventEmitter {
    override fun emit(eventName: String, data: Any?) {
      deviceEventListeners.forEach { it(eventName, data) }
    }
  }

  /** The host is running for as long as this context lives. */
  fun hasActiveReactInstance(): Boolean = true

  fun <T> getJSModule(moduleInterface: Class<T>): T = moduleInterface.cast(deviceEventEmitter)
}

/* Stand-in for React Native's DeviceEventManagerModule: only its JS event emitter interface. */
package com.facebook.react.modules.core

class DeviceEventManagerModule private constructor() {
  interface RCTDeviceEventEmitter {
    fun emit(eventName: String, data: Any?)
  }
}

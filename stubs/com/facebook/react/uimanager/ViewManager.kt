/* Stand-in for React Native's ViewManager, named by ReactPackage; this project has none. */
package com.facebook.react.uimanager

abstract class ViewManager<T : android.view.View, C>

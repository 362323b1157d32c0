package com.norrenix

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/** Registers NorrenixView with React Native: an app adds this package to its React Native packages. */
class NorrenixPackage : ReactPackage {
    /**
     * Only a view manager is registered, and there are no native modules.
     */
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> = emptyList()

    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
        listOf(NorrenixViewManager(reactContext))
}

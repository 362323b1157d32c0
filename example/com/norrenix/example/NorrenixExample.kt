package com.norrenix.example

import com.norrenix.NorrenixPackage
import com.norrenix.NorrenixViewManager
import com.norrenix.ReactHost
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Does React Native's part for one NorrenixView, under Robolectric: React Native's runtime itself can't run
 * on a JVM. Run it with `mvn -q test -Dtest=NorrenixExample`.
 */
@RunWith(RobolectricTestRunner::class)
class NorrenixExample {
    @Test
    fun run() {
        val host = ReactHost()
        val manager = NorrenixPackage().createViewManagers(host.reactContext).single() as NorrenixViewManager
        // View id 7 is also the fragment's tag and the target of its events.
        val view = host.createView(manager, 7, emptyMap())
        manager.updateProperties(
            view,
            host.propsOf(
                mapOf(
                    "deviceId" to "device-42", "language" to "en", "exerciseId" to "breathing-3",
                    "primaryColor" to "#0A84FF", "ballColor" to "#FF9F0A", "norrenixBackgroundColor" to "#101820"
                )
            )
        )
        // The "create" command commits the fragment. idleFrames runs that transaction and some
        // frames, so fragmentOf can find it.
        host.dispatchCreate(manager, view)
        host.idleFrames()

        val fragment = host.fragmentOf(view)!!
        println("Flutter route: ${fragment.initialRoute}")
        val answer = object : MethodChannel.Result {
            override fun success(result: Any?) = println("Dart got: success")

            override fun notImplemented() = println("Dart got: not implemented")
        }
        // This plays the Dart side on the channel the fragment listens to. The event it causes
        // shows up in host.emitter below.
        fragment.flutterEngine!!.dartExecutor.binaryMessenger
            .sendFromDart("com.norrenix/game/results", MethodCall("onEnd", "{\"score\":87,\"completed\":true}"), answer)
        host.emitter.events.forEach { (viewId, name, event) -> println("JavaScript event: view $viewId $name $event") }

        manager.onDropViewInstance(view)
        // This lets the removing transaction run before isAdded is read.
        host.idleFrames()
        println("Dropped: fragment still added = ${fragment.isAdded}")
    }
}

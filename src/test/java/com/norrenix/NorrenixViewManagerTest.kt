package com.norrenix

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NorrenixViewManagerTest {
    private val host = ReactHost()
    private val manager = NorrenixPackage().createViewManagers(host.reactContext).single() as NorrenixViewManager

    /**
     * This parses a route like "…/?deviceId=d&languageCode=en" into keys and values. A value is
     * whatever follows the first "=".
     */
    private fun routeOf(view: FrameLayout): Map<String, String> =
        host.fragmentOf(view)!!.initialRoute!!.substringAfter("/?").split("&").associate { it.substringBefore("=") to it.substringAfter("=") }

    /** Adds a child to the view that counts how often the per-frame layout lays it out. */
    private fun layoutCounter(view: FrameLayout): () -> Int {
        var layouts = 0
        view.addView(object : View(view.context) {
            // A parent calls layout() on this child, so this counts every layout pass the child
            // gets.
            override fun layout(l: Int, t: Int, r: Int, b: Int) { layouts++; super.layout(l, t, r, b) }
        })
        return { layouts }
    }

    @Test
    fun packageRegistersTheViewManagerWithItsCommandAndEvents() {
        assertEquals("NorrenixView", manager.name)
        // Command "create" has id 1, the id that dispatchCreate sends.
        assertEquals(mapOf("create" to 1), manager.commandsMap)
        val events = manager.exportedCustomDirectEventTypeConstants
        assertEquals(mapOf("registrationName" to "onEnd"), events["onEnd"])
        assertEquals(mapOf("registrationName" to "onError"), events["onError"])
    }

    @Test
    fun viewFillsItsParent() {
        val view = host.createView(manager, 11, emptyMap())
        assertEquals(11, view.id)
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, view.layoutParams.width)
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, view.layoutParams.height)
    }

    @Test
    fun routeHoldsEachPropWithTheFirstValueWinning() {
        // This maps prop names to route keys. Three of them are renamed: setDetails, language and
        // norrenixBackgroundColor.
        val routeKeys = mapOf(
            "deviceId" to "deviceId", "setDetails" to "setsDetails", "language" to "languageCode",
            "primaryColor" to "primaryColor", "secondaryColor" to "secondaryColor", "tertiaryColor" to "tertiaryColor",
            "quaternaryColor" to "quaternaryColor", "primaryButtonColor" to "primaryButtonColor",
            "primaryButtonTextColor" to "primaryButtonTextColor", "secondaryButtonColor" to "secondaryButtonColor",
            "secondaryButtonTextColor" to "secondaryButtonTextColor", "linkButtonTextColor" to "linkButtonTextColor",
            "borderColor" to "borderColor", "curveColor" to "curveColor", "ballColor" to "ballColor",
            "norrenixBackgroundColor" to "backgroundColor", "exerciseId" to "exerciseId"
        )
        val view = host.createView(manager, 21, routeKeys.keys.associateWith { "first-$it" })
        // The update comes after creation, so its "second-" values must not reach the route.
        manager.updateProperties(view, host.propsOf(routeKeys.keys.associateWith { "second-$it" }))
        val other = host.createView(manager, 22, mapOf("deviceId" to "other-device"))

        host.dispatchCreate(manager, view)
        host.dispatchCreate(manager, other)
        host.idleFrames()

        val route = routeOf(view)
        routeKeys.forEach { (prop, key) -> assertEquals(key, "first-$prop", route[key]) }
        assertEquals("other-device", routeOf(other)["deviceId"])
        // A prop that is never given shows up in the route as the text "null".
        assertEquals("null", routeOf(other)["exerciseId"])
    }

    @Test
    fun createPutsTheFragmentIntoTheViewSizedToIt() {
        // This size differs from the default 300×200, so the check proves the fragment took this
        // view's size.
        val view = host.createView(manager, 31, mapOf("exerciseId" to "e-7"), width = 280, height = 180)
        host.dispatchCreate(manager, view)
        host.idleFrames()

        val fragmentView = host.fragmentOf(view)!!.requireView()
        assertSame(view, fragmentView.parent)
        assertEquals(280, fragmentView.width)
        assertEquals(180, fragmentView.height)
    }

    @Test
    fun secondCreateReplacesTheFragment() {
        val view = host.createView(manager, 41, emptyMap())
        // once gets a single create and is the baseline for how often a frame lays out.
        val once = host.createView(manager, 42, emptyMap())
        host.dispatchCreate(manager, view)
        host.dispatchCreate(manager, once)
        host.idleFrames()
        val first = host.fragmentOf(view)
        host.dispatchCreate(manager, view)
        host.idleFrames()

        assertNotSame(first, host.fragmentOf(view))
        // The replaced fragment is removed and its view is gone, leaving the new one as the only
        // child.
        assertEquals(false, first!!.isAdded)
        assertEquals(1, view.childCount)
        val twiceLaidOut = layoutCounter(view)
        val onceLaidOut = layoutCounter(once)
        host.idleFrames()
        assertTrue(onceLaidOut() > 0)
        // Equal counts mean the second create left one per-frame layout, not two. The check above
        // shows that layout runs at all.
        assertEquals(onceLaidOut(), twiceLaidOut())
    }

    @Test
    fun unknownCommandIsIgnoredAndMissingArgsFail() {
        val view = host.createView(manager, 51, emptyMap())
        // Only "1" is a command, so "2" commits nothing.
        manager.receiveCommand(view, "2", JavaOnlyArray.of(view.id))
        host.idleFrames()
        assertNull(host.fragmentOf(view))
        assertThrows(IllegalArgumentException::class.java) { manager.receiveCommand(view, "1", null) }
    }

    @Test
    fun dartResultsReachJavaScriptAsTheViewsEvents() {
        val view = host.createView(manager, 61, emptyMap())
        host.dispatchCreate(manager, view)
        host.idleFrames()
        val messenger = host.fragmentOf(view)!!.flutterEngine!!.dartExecutor.binaryMessenger
        val answers = mutableListOf<String>()
        val result = object : MethodChannel.Result {
            override fun success(result: Any?) { answers += "success" }
            override fun notImplemented() { answers += "notImplemented" }
        }

        messenger.sendFromDart("com.norrenix/game/results", MethodCall("onEnd", "{\"score\":87}"), result)
        messenger.sendFromDart("com.norrenix/game/results", MethodCall("onError", "timeout"), result)
        // onPause is neither an end nor an error, so it makes no event and is answered not
        // implemented.
        messenger.sendFromDart("com.norrenix/game/results", MethodCall("onPause", null), result)

        // Events keep the order of the calls and carry the argument text as "data".
        assertEquals(
            listOf(
                Triple(61, "onEnd", JavaOnlyMap.of("data", "{\"score\":87}")),
                Triple(61, "onError", JavaOnlyMap.of("data", "timeout"))
            ),
            host.emitter.events
        )
        assertEquals(listOf("success", "success", "notImplemented"), answers)
    }

    @Test
    fun dropRemovesTheFragmentAndForgetsTheProps() {
        val view = host.createView(manager, 71, mapOf("deviceId" to "old"))
        host.dispatchCreate(manager, view)
        host.idleFrames()
        val fragment = host.fragmentOf(view)!!

        manager.onDropViewInstance(view)
        host.idleFrames()
        assertTrue(!fragment.isAdded)
        assertEquals(0, view.childCount)
        val laidOut = layoutCounter(view)
        host.idleFrames()
        // No layout happens over several frames, which shows the drop ended the per-frame layout.
        assertEquals(0, laidOut())

        // The dropped view leaves the root before a view with the same id 71 is made. Getting
        // "new" back shows the old props were not kept.
        host.root.removeView(view)
        val again = host.createView(manager, 71, mapOf("deviceId" to "new"))
        host.dispatchCreate(manager, again)
        host.idleFrames()
        assertEquals("new", routeOf(again)["deviceId"])
    }
}

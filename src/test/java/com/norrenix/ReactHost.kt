package com.norrenix

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.FragmentActivity
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.JavaScriptModule
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.touch.JSResponderHandler
import com.facebook.react.uimanager.ReactStylesDiffMap
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.events.RCTEventEmitter
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowChoreographer
import java.time.Duration

/**
 * React Native's part under Robolectric, for the tests and the example: its runtime and JavaScript engine
 * can't load on a JVM. Arguments' native maps become JavaOnlyMap (this shadow is set in
 * robolectric.properties), and JavaScript is an RCTEventEmitter that records each event it receives.
 */
@Implements(Arguments::class)
class ShadowArguments {
    companion object {
        @JvmStatic
        @Implementation
        fun createMap(): WritableMap = JavaOnlyMap()
    }
}

class RecordingEventEmitter : RCTEventEmitter {
    val events = mutableListOf<Triple<Int, String, WritableMap?>>()

    /**
     * Events are kept in the order received, and touches are dropped.
     */
    override fun receiveEvent(targetTag: Int, eventName: String, event: WritableMap?) {
        events += Triple(targetTag, eventName, event)
    }

    override fun receiveTouches(eventName: String, touches: WritableArray, changedIndices: WritableArray) {}
}

/** A React context whose current activity is a resumed FragmentActivity holding a React root view. */
class ReactHost {
    init {
        // A frame then comes only as the looper's clock moves on, so a frame callback that posts itself
        // again, as the manager's layout callback does, can't keep the looper busy forever.
        ShadowChoreographer.setPaused(true)
    }

    /**
     * setup() runs the activity through to resumed, so fragment transactions on it can run.
     */
    val activity: FragmentActivity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
    val emitter = RecordingEventEmitter()
    val reactContext = object : BridgeReactContext(activity.application) {
        // Every JavaScript module asked for is the emitter. Asking for an interface the emitter
        // does not implement makes cast throw ClassCastException.
        override fun <T : JavaScriptModule> getJSModule(jsInterface: Class<T>): T = jsInterface.cast(emitter)
    }.apply { onHostResume(activity) }

    /** Like React Native's root, it neither measures nor lays out its children: React Native's layout does. */
    val root = object : ViewGroup(activity) {
        override fun onMeasure(widthSpec: Int, heightSpec: Int) =
            setMeasuredDimension(MeasureSpec.getSize(widthSpec), MeasureSpec.getSize(heightSpec))

        // Children keep the bounds that createView gives them.
        override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {}
    }.also { activity.setContentView(it) }

    /** Creates the view with its props and lays it out at the given size, as React Native's UI manager does. */
    fun createView(manager: NorrenixViewManager, id: Int, props: Map<String, String>, width: Int = 300, height: Int = 200): FrameLayout {
        val view = manager.createView(id, ThemedReactContext(reactContext, activity), propsOf(props), null, JSResponderHandler())
        root.addView(view)
        // The root lays nothing out, so the view is measured and placed here by hand.
        view.measure(exactly(width), exactly(height))
        view.layout(0, 0, width, height)
        return view
    }

    fun propsOf(props: Map<String, String>) = ReactStylesDiffMap(JavaOnlyMap().apply { props.forEach { (name, value) -> putString(name, value) } })

    fun dispatchCreate(manager: NorrenixViewManager, view: FrameLayout) {
        // Command "1" is "create", and its one argument is the view id.
        manager.receiveCommand(view, "1", JavaOnlyArray.of(view.id))
    }

    /** The fragment that "create" committed into the view, found by the tag the manager gives it. */
    fun fragmentOf(view: FrameLayout) =
        activity.supportFragmentManager.findFragmentByTag(view.id.toString()) as NorrenixFragment?

    /** Runs what the main looper has due, such as fragment transactions, and then a few frames. */
    fun idleFrames() {
        val looper = shadowOf(Looper.getMainLooper())
        // Each round runs what is due, then moves the clock 16 ms so the paused choreographer
        // delivers a frame. Three rounds let work posted by a frame run too.
        repeat(3) {
            looper.idle()
            looper.idleFor(Duration.ofMillis(16))
        }
    }

    private fun exactly(size: Int) = View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY)
}

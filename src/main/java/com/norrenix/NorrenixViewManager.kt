/*
 * Hosts a Flutter screen, as a NorrenixFragment, inside a React Native view. Each @ReactProp
 * setter stores its string in a NorrenixState kept in fragmentMap under the view id, and only
 * fills a field that is still null. The "create" command reads those values once into an initial
 * route and commits the fragment into the view's container, so props must arrive before it.
 * "create" also starts a Choreographer loop that sizes the container's children to the container
 * on every frame. onDropViewInstance stops that loop, removes the fragment and forgets the view's
 * state.
 */
package com.norrenix

import android.util.Log
import android.view.Choreographer
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.fragment.app.FragmentActivity

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.common.MapBuilder
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.ViewGroupManager
import com.facebook.react.uimanager.annotations.ReactProp

/**
 * reactContext is used only to reach the current activity, whose fragment manager hosts each
 * fragment.
 */
class NorrenixViewManager internal constructor(private val reactContext: ReactApplicationContext) :
    ViewGroupManager<FrameLayout>() {
    /**
     * Entries are created by whichever setter or "create" call first touches a view id, and are
     * removed only in onDropViewInstance.
     */
    private val fragmentMap: MutableMap<Int, NorrenixState> = mutableMapOf()
    private val engineId = "norrenix_flutter_engine"
    /**
     * Handed to every fragment built in createFragment.
     */
    private val resultChannel = "com.norrenix/game/results"
    /** The per-frame layout callback running for each React Native view id. */
    private val frameCallbacks: MutableMap<Int, Choreographer.FrameCallback> = mutableMapOf()

    override fun getName(): String {
        // JS refers to this component by REACT_CLASS, "NorrenixView".
        return REACT_CLASS
    }

    override fun createViewInstance(context: ThemedReactContext): FrameLayout {
        // Fills its parent; the Flutter content is placed later by createFragment and sized by
        // manuallyLayoutChildren.
        val frameLayout = FrameLayout(context)
        frameLayout.layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
        )
        return frameLayout
    }

    override fun getCommandsMap(): Map<String, Int> {
        // Maps the command name to COMMAND_CREATE (1); receiveCommand matches on that number.
        return mapOf(
            "create" to COMMAND_CREATE
        )
    }

    override fun getExportedCustomDirectEventTypeConstants(): Map<String, Map<String, String>> {
        // Each key is a native event name and registrationName is the JS handler prop it reaches;
        // for example, an event sent as "setDeviceId" arrives in JS as onDeviceIdChange, while
        // onEnd and onError keep the same name on both sides.
        return MapBuilder.builder<String, Map<String, String>>().put(
            COMMAND_DEVICEID, MapBuilder.of("registrationName", "onDeviceIdChange")
        ).put(
            COMMAND_PRIMARYCOLOR, MapBuilder.of("registrationName", "onPrimaryColorChange")
        ).put(
            COMMAND_SECONDARYCOLOR, MapBuilder.of("registrationName", "onSecondaryColorChange")
        ).put(
            COMMAND_TERTIARYCOLOR, MapBuilder.of("registrationName", "onTertiaryColorChange")
        ).put(
            COMMAND_QUATERNARYCOLOR, MapBuilder.of("registrationName", "onQuaternaryColorChange")
        ).put(
            COMMAND_SETDETAILS, MapBuilder.of("registrationName", "onSetDetailsChange")
        ).put(
            COMMAND_PRIMARYBUTTONCOLOR, MapBuilder.of("registrationName", "onPrimaryButtonColorChange")
        ).put(
            COMMAND_PRIMARYBUTTONTEXTCOLOR, MapBuilder.of("registrationName", "onPrimaryButtonTextColorChange")
        ).put(
            COMMAND_SECONDARYBUTTONCOLOR, MapBuilder.of("registrationName", "onSecondaryButtonColorChange")
        ).put(
            COMMAND_SECONDARYBUTTONTEXTCOLOR,
            MapBuilder.of("registrationName", "onSecondaryButtonTextColorChange")
        ).put(
            COMMAND_LINKBUTTONTEXTCOLOR, MapBuilder.of("registrationName", "onLinkButtonTextColorChange")
        ).put(
            COMMAND_BORDERCOLOR, MapBuilder.of("registrationName", "onBorderColorChange")
        ).put(
            COMMAND_CURVECOLOR, MapBuilder.of("registrationName", "onCurveColorChange")
        ).put(
            COMMAND_BALLCOLOR, MapBuilder.of("registrationName", "onBallColorChange")
        ).put(
            COMMAND_NORRENIXBACKGROUNDCOLOR,
            MapBuilder.of("registrationName", "onNorrenixBackgroundColorChange")
        ).put(
            COMMAND_EXERCISEID, MapBuilder.of("registrationName", "onExerciseIdChange")
        ).put(
            COMMAND_LANGUAGE, MapBuilder.of("registrationName", "onLanguageChange")
        ).put(
            "onEnd", MapBuilder.of("registrationName", "onEnd")
        ).put(
            "onError", MapBuilder.of("registrationName", "onError")
        ).build()
    }

    private fun createFragment(root: FrameLayout, reactNativeViewId: Int) {
        // Throws if no view with this id exists under root.
        val parentView = root.findViewById<ViewGroup>(reactNativeViewId)!!
        // Starts, or restarts, the per-frame layout loop for the container before the fragment is
        // added to it.
        setupLayout(parentView)

        // With no state for this id, every value below is null.
        val deviceId = fragmentMap[reactNativeViewId]?.deviceId
        val setDetails = fragmentMap[reactNativeViewId]?.setDetails
        val primaryColor = fragmentMap[reactNativeViewId]?.primaryColor
        val secondaryColor = fragmentMap[reactNativeViewId]?.secondaryColor
        val tertiaryColor = fragmentMap[reactNativeViewId]?.tertiaryColor
        val quaternaryColor = fragmentMap[reactNativeViewId]?.quaternaryColor
        val primaryButtonColor = fragmentMap[reactNativeViewId]?.primaryButtonColor
        val primaryButtonTextColor = fragmentMap[reactNativeViewId]?.primaryButtonTextColor
        val secondaryButtonColor = fragmentMap[reactNativeViewId]?.secondaryButtonColor
        val secondaryButtonTextColor = fragmentMap[reactNativeViewId]?.secondaryButtonTextColor
        val linkButtonTextColor = fragmentMap[reactNativeViewId]?.linkButtonTextColor
        val borderColor = fragmentMap[reactNativeViewId]?.borderColor
        val curveColor = fragmentMap[reactNativeViewId]?.curveColor
        val ballColor = fragmentMap[reactNativeViewId]?.ballColor
        val norrenixBackgroundColor = fragmentMap[reactNativeViewId]?.norrenixBackgroundColor
        val exerciseId = fragmentMap[reactNativeViewId]?.exerciseId
        val language = fragmentMap[reactNativeViewId]?.language

        // Initial route passed to the Flutter side, carrying all configured props
        val queryString =
            "/?deviceId=$deviceId&setsDetails=$setDetails&languageCode=$language&screenWidthInSeconds=&curveWidth=&primaryColor=$primaryColor&secondaryColor=$secondaryColor&tertiaryColor=$tertiaryColor&quaternaryColor=$quaternaryColor&primaryButtonColor=$primaryButtonColor&primaryButtonTextColor=$primaryButtonTextColor&secondaryButtonColor=$secondaryButtonColor&secondaryButtonTextColor=$secondaryButtonTextColor&linkButtonTextColor=$linkButtonTextColor&borderColor=$borderColor&curveColor=$curveColor&ballColor=$ballColor&backgroundColor=$norrenixBackgroundColor&exerciseId=$exerciseId"

        // Create the Flutter fragment for this view
        val flutterFragment =
            NorrenixFragment.createBuilder()
                .initialRoute(queryString).build<NorrenixFragment>()

        flutterFragment.attachContext(root.context)
        flutterFragment.setContainerId(root.id)
        // The fragment is given the channel name before it is committed.
        flutterFragment.resultChannel = resultChannel
        // Keeps any props already collected and only swaps in the new fragment, so a repeated
        // "create" drops the reference to the earlier one.
        if (fragmentMap[reactNativeViewId] == null) {
            fragmentMap[reactNativeViewId] = NorrenixState(fragment = flutterFragment)

        } else {
            fragmentMap[reactNativeViewId]?.fragment = flutterFragment

        }
        // Throws if there is no current activity or it is not a FragmentActivity.
        val activity = reactContext.currentActivity as FragmentActivity
        // replace() removes whatever fragment already sits in the container with this id, and the
        // view id string becomes the fragment tag; commit() schedules the change rather than
        // running it at once.
        activity.supportFragmentManager.beginTransaction()
            .replace(reactNativeViewId, flutterFragment, reactNativeViewId.toString()).commit()
    }

    override fun receiveCommand(root: FrameLayout, commandId: String, args: ReadableArray?) {
        // args must hold the view id at index 0; a null args throws IllegalArgumentException.
        super.receiveCommand(root, commandId, args)
        val reactNativeViewId = requireNotNull(args).getInt(0)
        // commandId is parsed with toInt, so it must arrive as the numeric string, such as "1"; a
        // non-numeric id throws NumberFormatException, and other numbers are ignored.
        when (commandId.toInt()) {
            COMMAND_CREATE -> createFragment(root, reactNativeViewId)
        }
    }

    /**
     * Every setter follows the same rule: make the view's state if none exists, otherwise fill the
     * field only while it is null. So deviceId "a" followed by "b" leaves "a", and a value sent
     * after "create" never reaches the route, which is built once.
     */
    @ReactProp(name = "deviceId")
    fun setDeviceId(view: ViewGroup, value: String) {
        if (fragmentMap[view.id] == null) {
            fragmentMap[view.id] = NorrenixState(deviceId = value)
        } else if (fragmentMap[view.id]?.deviceId == null) {
            fragmentMap[view.id]?.deviceId = value
        }
    }

    /**
     * Sent in the route as primaryColor.
     */
    @ReactProp(name = "primaryColor")
    fun setPrimaryColor(view: ViewGroup, value: String) {
        if (fragmentMap[view.id] == null) {
            fragmentMap[view.id] = NorrenixState(primaryColor = value)
        } else if (fragmentMap[view.id]?.primaryColor == null) {
            fragmentMap[view.id]?.primaryColor = value
        }
    }

    @ReactProp(name = "secondaryColor")
    fun setSecondaryColor(view: ViewGroup, value: String) {
        if (fragmentMap[view.id] == null) {
            fragmentMap[view.id] = NorrenixState(secondaryColor = value)
        } else if (fragmentMap[view.id]?.secondaryColor == null) {
            fragmentMap[view.id]?.secondaryColor = value
        }
    }

    @ReactProp(name = "tertiaryColor")
    fun setTertiaryColor(view: ViewGroup, value: String) {
        if (fragmentMap[view.id] == null) {
            fragmentMap[view.id] = NorrenixState(tertiaryColor = value)
        } else if (fragmentMap[view.id]?.tertiaryColor == null) {
            fragmentMap[view.id]?.tertiaryColor = value
        }
    }

    @ReactProp(name = "quaternaryColor")
    fun setQuaternaryColor(view: ViewGroup, value: String) {
        if (fragmentMap[view.id] == null) {
            fragmentMap[view.id] = NorrenixState(quaternaryColor = value)
        } else if (fragmentMap[view.id]?.quaternaryColor == null) {
            fragmentMap[view.id]?.quaternaryColor = value
        }
    }

    /**
     * Stored as setDetails but sent in the route as setsDetails.
     */
    @ReactProp(name = "setDetails")
    fun setSetDetails(view: ViewGroup, value: String) {
        if (fragmentMap[view.id] == null) {
            fragmentMap[view.id] = NorrenixState(setDetails = value)
        } else if (fragmentMap[view.id]?.setDetails == null) {
            fragmentMap[view.id]?.setDetails = value
        }
    }

    @ReactProp(name = "primaryButtonColor")
    fun setPrimaryButtonColor(view: ViewGroup, value: String) {
        if (fragmentMap[view.id] == null) {
            fragmentMap[view.id] = NorrenixState(primaryButtonColor = value)
        } else if (fragmentMap[view.id]?.primaryButtonColor == null) {
            fragmentMap[view.id]?.primaryButtonColor = value
        }
    }

    /**
     * Like the other button colors, it goes into the route under its own name.
     */
    @ReactProp(name = "primaryButtonTextColor")
    fun setPrimaryButtonTextColor(view: ViewGroup, value: String) {
        if (fragmentMap[view.id] == null) {
            fragmentMap[view.id] = NorrenixState(primaryButtonTextColor = value)
        } else if (fragmentMap[view.id]?.primaryButtonTextColor == null) {
            fragmentMap[view.id]?.primaryButtonTextColor = value
        }
    }

    @ReactProp(name = "secondaryButtonColor")
    fun setSecondaryButtonColor(view: ViewGroup, value: String) {
        if (fragmentMap[view.id] == null) {
            fragmentMap[view.id] = NorrenixState(secondaryButtonColor = value)
        } else if (fragmentMap[view.id]?.secondaryButtonColor == null) {
            fragmentMap[view.id]?.secondaryButtonColor = value
        }
    }

    @ReactProp(name = "secondaryButtonTextColor")
    fun setSecondaryButtonTextColor(view: ViewGroup, value: String) {
        if (fragmentMap[view.id] == null) {
            fragmentMap[view.id] = NorrenixState(secondaryButtonTextColor = value)
        } else if (fragmentMap[view.id]?.secondaryButtonTextColor == null) {
            fragmentMap[view.id]?.secondaryButtonTextColor = value
        }
    }

    @ReactProp(name = "linkButtonTextColor")
    fun setLinkButtonTextColor(view: ViewGroup, value: String) {
        if (fragmentMap[view.id] == null) {
            fragmentMap[view.id] = NorrenixState(linkButtonTextColor = value)
        } else if (fragmentMap[view.id]?.linkButtonTextColor == null) {
            fragmentMap[view.id]?.linkButtonTextColor = value
        }
    }

    @ReactProp(name = "borderColor")
    fun setBorderColor(view: ViewGroup, value: String) {
        if (fragmentMap[view.id] == null) {
            fragmentMap[view.id] = NorrenixState(borderColor = value)
        } else if (fragmentMap[view.id]?.borderColor == null) {
            fragmentMap[view.id]?.borderColor = value
        }
    }

    @ReactProp(name = "curveColor")
    fun setCurveColor(view: ViewGroup, value: String) {
        if (fragmentMap[view.id] == null) {
            fragmentMap[view.id] = NorrenixState(curveColor = value)
        } else if (fragmentMap[view.id]?.curveColor == null) {
            fragmentMap[view.id]?.curveColor = value
        }
    }

    /**
     * Sent in the route as ballColor.
     */
    @ReactProp(name = "ballColor")
    fun setBallColor(view: ViewGroup, value: String) {
        if (fragmentMap[view.id] == null) {
            fragmentMap[view.id] = NorrenixState(ballColor = value)
        } else if (fragmentMap[view.id]?.ballColor == null) {
            fragmentMap[view.id]?.ballColor = value
        }
    }

    /**
     * Sent in the route under the shorter name backgroundColor.
     */
    @ReactProp(name = "norrenixBackgroundColor")
    fun setNorrenixBackgroundColor(view: ViewGroup, value: String) {
        if (fragmentMap[view.id] == null) {
            fragmentMap[view.id] = NorrenixState(norrenixBackgroundColor = value)
        } else if (fragmentMap[view.id]?.norrenixBackgroundColor == null) {
            fragmentMap[view.id]?.norrenixBackgroundColor = value
        }
    }

    /**
     * Becomes the last parameter of the route.
     */
    @ReactProp(name = "exerciseId")
    fun setExerciseId(view: ViewGroup, value: String) {
        if (fragmentMap[view.id] == null) {
            fragmentMap[view.id] = NorrenixState(exerciseId = value)
        } else if (fragmentMap[view.id]?.exerciseId == null) {
            fragmentMap[view.id]?.exerciseId = value
        }
    }

    /**
     * Sent in the route as languageCode.
     */
    @ReactProp(name = "language")
    fun setLanguage(view: ViewGroup, value: String) {
        if (fragmentMap[view.id] == null) {
            fragmentMap[view.id] = NorrenixState(language = value)
        } else if (fragmentMap[view.id]?.language == null) {
            fragmentMap[view.id]?.language = value
        }
    }

    /**
     * Removes the view's layout loop first, so no further frame touches the dropped view, even
     * when the early return below finds no state.
     */
    override fun onDropViewInstance(view: FrameLayout) {
        super.onDropViewInstance(view)
        // Stops the per-frame layout that "create" started for this view
        frameCallbacks.remove(view.id)?.let { Choreographer.getInstance().removeFrameCallback(it) }
        // Clean up Flutter fragment
        val state = fragmentMap[view.id] ?: return

        try {
            // parentFragmentManager throws IllegalStateException when the fragment is not attached
            // to a manager, which is caught and logged. When props were set but "create" never
            // ran, there is no fragment and nothing is committed.
            state.fragment?.parentFragmentManager?.beginTransaction()?.remove(state.fragment!!)?.commit()
        } catch (e: IllegalStateException) {
            Log.i("com.reactlibrary", "Parent fragment manager not available")
        }
        // Runs whether or not the removal succeeded, so the state of a dropped view id is never
        // reused.
        fragmentMap.remove(view.id)
    }

    companion object {
        private const val REACT_CLASS = "NorrenixView"
        /**
         * Must match the number receiveCommand compares against.
         */
        private const val COMMAND_CREATE = 1

        /**
         * These strings are used only as event keys in getExportedCustomDirectEventTypeConstants,
         * not as command ids.
         */
        private const val COMMAND_DEVICEID = "setDeviceId"
        private const val COMMAND_PRIMARYCOLOR = "setPrimaryColor"
        private const val COMMAND_SECONDARYCOLOR = "setSecondaryColor"
        private const val COMMAND_TERTIARYCOLOR = "setTertiaryColor"
        private const val COMMAND_QUATERNARYCOLOR = "setQuaternaryColor"
        private const val COMMAND_SETDETAILS = "setSetDetails"
        private const val COMMAND_PRIMARYBUTTONCOLOR = "setPrimaryButtonColor"
        private const val COMMAND_PRIMARYBUTTONTEXTCOLOR = "setPrimaryButtonTextColor"
        private const val COMMAND_SECONDARYBUTTONCOLOR = "setSecondaryButtonColor"
        private const val COMMAND_SECONDARYBUTTONTEXTCOLOR = "setSecondaryButtonTextColor"
        private const val COMMAND_LINKBUTTONTEXTCOLOR = "setLinkButtonTextColor"
        private const val COMMAND_BORDERCOLOR = "setBorderColor"
        private const val COMMAND_CURVECOLOR = "setCurveColor"
        private const val COMMAND_BALLCOLOR = "setBallColor"
        private const val COMMAND_NORRENIXBACKGROUNDCOLOR = "setNorrenixBackgroundColor"
        private const val COMMAND_EXERCISEID = "setExerciseId"
        private const val COMMAND_LANGUAGE = "setLanguage"
    }

    /**
     * The callback posts itself again on every frame until the view is dropped. A repeated "create"
     * removes the callback it started before, so one runs per view.
     */
    private fun setupLayout(view: ViewGroup) {
        // doFrame reposts "this", the same object stored in frameCallbacks, so removeFrameCallback
        // with the stored instance ends the loop.
        val frameCallback = object : Choreographer.FrameCallback {
            override fun doFrame(frameTimeNanos: Long) {
                // Fabricated content is measured and placed by hand because nothing else lays out
                // these native children.
                manuallyLayoutChildren(view)
                // Lets global-layout listeners on the view tree see the new child sizes on each
                // pass.
                view.viewTreeObserver.dispatchOnGlobalLayout()
                Choreographer.getInstance().postFrameCallback(this)
            }
        }
        // put() returns the callback already stored for this id, which is cancelled so a repeated
        // "create" leaves a single loop running.
        frameCallbacks.put(view.id, frameCallback)?.let { Choreographer.getInstance().removeFrameCallback(it) }
        Choreographer.getInstance().postFrameCallback(frameCallback)
    }

    /**
     * Forces each direct child to exactly the container's measured size at its top-left corner: a
     * container measured at 1080 by 600 gives each child 1080 by 600, laid out at (0, 0, 1080,
     * 600).
     */
    private fun manuallyLayoutChildren(view: ViewGroup) {
        // Before the container is first measured these are 0, so the children stay 0 by 0 until a
        // later frame.
        val width = view.measuredWidth
        val height = view.measuredHeight

        for (i in 0 until view.childCount) {
            val child = view.getChildAt(i)
            child.measure(
                View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY)
            )
            // Uses the child's measured size, which after an EXACTLY spec equals the container's
            // width and height.
            child.layout(0, 0, child.measuredWidth, child.measuredHeight)
        }
    }
}

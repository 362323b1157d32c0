package com.norrenix

import android.content.Context
import android.view.View

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactContext
import com.facebook.react.uimanager.events.RCTEventEmitter

import io.flutter.embedding.android.FlutterFragment
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

/**
 * The Flutter screen of one NorrenixView. The manager hands it the view's React context, the view id and the
 * results channel before committing it; the Flutter side reports how the exercise ended on that channel, and
 * each "onEnd" or "onError" call reaches JavaScript as that view's event of the same name.
 */
class NorrenixFragment : FlutterFragment() {
    /**
     * This must be a ReactContext by the time Dart calls, because the handler casts it.
     */
    private var reactContext: Context? = null
    private var containerId = View.NO_ID
    internal var resultChannel = ""

    fun attachContext(context: Context) {
        reactContext = context
    }

    fun setContainerId(id: Int) {
        containerId = id
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        // The channel name is read when the engine is configured, so resultChannel has to be set
        // before the fragment is attached.
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, resultChannel).setMethodCallHandler { call, result ->
            when (call.method) {
                "onEnd", "onError" -> {
                    val event = Arguments.createMap()
                    // Null arguments give null data, and anything else goes as its toString.
                    event.putString("data", call.arguments?.toString())
                    (reactContext as ReactContext).getJSModule(RCTEventEmitter::class.java)
                        .receiveEvent(containerId, call.method, event)
                    result.success(null)
                }
                else -> result.notImplemented()
            }
        }
    }

    companion object {
        /**
         * The builder instantiates NorrenixFragment, so the engine gets this class's
         * configureFlutterEngine.
         */
        fun createBuilder(): NewEngineFragmentBuilder = NewEngineFragmentBuilder(NorrenixFragment::class.java)
    }
}

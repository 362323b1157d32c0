// Stand-in for Flutter's Android embedding (io.flutter.embedding.android.FlutterFragment), which no registry
// reached here serves. Flutter's renderer and Dart runtime are not rebuilt: the fragment keeps its initial
// route, makes its engine on attach and hands it to configureFlutterEngine as Flutter does, and shows a plain
// view where Flutter would draw.
package io.flutter.embedding.android

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import io.flutter.embedding.engine.FlutterEngine

open class FlutterFragment : Fragment() {
    var flutterEngine: FlutterEngine? = null
        private set

    /** The route the Flutter app opens first, as the builder put it into the fragment's arguments. */
    val initialRoute: String?
        get() = arguments?.getString(ARG_INITIAL_ROUTE)

    /**
     * This stub never destroys the engine. Flutter's fragment destroys an engine it made itself
     * when it detaches.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        val engine = FlutterEngine()
        flutterEngine = engine
        configureFlutterEngine(engine)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        View(inflater.context)

    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}

    open class NewEngineFragmentBuilder(private val fragmentClass: Class<out FlutterFragment>) {
        private var initialRoute = "/"

        fun initialRoute(initialRoute: String): NewEngineFragmentBuilder = apply { this.initialRoute = initialRoute }

        fun <T : FlutterFragment> build(): T {
            @Suppress("UNCHECKED_CAST")
            val fragment = fragmentClass.getDeclaredConstructor().newInstance() as T
            fragment.arguments = Bundle().apply { putString(ARG_INITIAL_ROUTE, initialRoute) }
            return fragment
        }
    }

    private companion object {
        const val ARG_INITIAL_ROUTE = "initial_route"
    }
}

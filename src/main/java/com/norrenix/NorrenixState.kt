/*
 * Holds, for one React Native view, the Flutter fragment and the string props gathered for it.
 * NorrenixViewManager keeps one per view id, fills fields from its prop setters, and reads them
 * once when building the fragment's initial route.
 */
package com.norrenix

import io.flutter.embedding.android.FlutterFragment

/**
 * Every field defaults to null, so a setter can create an instance holding just the one prop it
 * received.
 */
data class NorrenixState(
    var fragment: FlutterFragment? = null,
    var deviceId: String? = null,
    var primaryColor: String? = null,
    var secondaryColor: String? = null,
    var tertiaryColor: String? = null,
    var quaternaryColor: String? = null,
    var setDetails: String? = null,
    var primaryButtonColor: String? = null,
    var primaryButtonTextColor: String? = null,
    var secondaryButtonColor: String? = null,
    var secondaryButtonTextColor: String? = null,
    var linkButtonTextColor: String? = null,
    var borderColor: String? = null,
    var curveColor: String? = null,
    var ballColor: String? = null,
    var norrenixBackgroundColor: String? = null,
    var exerciseId: String? = null,
    var language: String? = null
)

/*
 * Holds one process-wide, nullable slot for the uni-app JS callback.
 */
package com.example.mylibrary

import io.dcloud.feature.uniapp.bridge.UniJSCallback

object BusinessModule {
    var webPayCallback: UniJSCallback? = null
}

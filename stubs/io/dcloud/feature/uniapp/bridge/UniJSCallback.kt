// Stand-in for the uni-app host SDK's JS callback type, which no registry serves; the host hands it in.
package io.dcloud.feature.uniapp.bridge

fun interface UniJSCallback {
    fun invokeAndKeepAlive(data: Any?)
}

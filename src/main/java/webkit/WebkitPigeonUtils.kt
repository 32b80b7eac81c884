/*
 * Error replies for the webview channels: a WebViewError keeps its own code, message and details,
 * and anything else falls back to PigeonUtils.
 */
package webkit

import android.support.v4.media.session.PigeonUtils
import webview.WebViewError

object WebkitPigeonUtils {
    fun wrapError(e: Throwable): List<Any?> =
        if (e is WebViewError) arrayListOf(e.code, e.message, e.details) else PigeonUtils.wrapError(e)

    fun createConnectionError(channelName: String) =
        WebViewError("channel-error", "Unable to establish connection on channel: '$channelName'.", "")
}

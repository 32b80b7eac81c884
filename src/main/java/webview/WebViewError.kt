/*
 * A Throwable with a string code and optional details beside its message.
 */
package webview

class WebViewError(val code: String, message: String, val details: String?) : Throwable(message)

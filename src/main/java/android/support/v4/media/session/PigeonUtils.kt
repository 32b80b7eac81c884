/*
 * Error replies use the exception's simple class name as code and its cause's toString, or null,
 * as details.
 */
package android.support.v4.media.session

// Builds the reply lists of the channels: a success is [value], an error [code, message, details].
object PigeonUtils {
    fun wrapResult(value: Any?): List<Any?> = arrayListOf(value)

    fun wrapError(e: Throwable): List<Any?> = arrayListOf(e.javaClass.simpleName, e.message, e.cause?.toString())
}

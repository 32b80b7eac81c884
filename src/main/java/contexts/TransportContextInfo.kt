/*
 * A transport context record, made through a Builder that sets backend name, priority and optional
 * extras bytes.
 */
package contexts

import priorities.Priority

class TransportContextInfo(val backendName: String, val priority: Priority, val extras: ByteArray?) {
    class Builder {
        private var name: String? = null
        var priority: Priority? = null
        var extras: ByteArray? = null

        fun setBackendName(backendName: String) = apply { name = backendName }

        /**
         * Throws if the backend name or priority was never set.
         */
        fun build() = TransportContextInfo(name!!, priority!!, extras)
    }

    companion object {
        fun newBuilder() = Builder()
    }
}

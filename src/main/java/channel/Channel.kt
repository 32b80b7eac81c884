/*
 * Interfaces for dispatching a channel message with its reply listener and for creating instances.
 */
package channel

import replies.MessageReply

interface Dispatcher {
    fun dispatch(input: Any?, listener: MessageReply)
}

interface Instantiator {
    fun createInstance(it: Any?)
}

/*
 * Declared as a fun interface, so a lambda can take each reply.
 */
package replies

// Handed in by the host: takes the reply list of one channel message.
fun interface MessageReply {
    fun send(reply: Any?)
}

package callbacks

import replies.MessageReply
import results.ResultReply

// Replies [value] on success and the error reply on failure.
class MessagingReplyCallback(listener: MessageReply, n: Int) : ResultReply(ArrayList(), listener, n)

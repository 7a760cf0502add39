package app.task

import E0.a_2

/**
 * Hands the reply of a WebViewClient call (kind 25 client certificate, 26 request loading) to its
 * handler.
 */
class ReplyAction(val kind: Int, val handler: ReplyHandler) : a_2.Reply {
    override fun reply(reply: Any?) {
        handler.reply(reply)
    }
}

package app.task

/**
 * A channel call's reply: kept, and handed on to [callback] when there is one.
 */
class ReplyHandler(kind: Int, val callback: ResultCallback? = null) : ResultCallback(kind) {
    override fun reply(reply: Any?) {
        super.reply(reply)
        callback?.reply(reply)
    }
}

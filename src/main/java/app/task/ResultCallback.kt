package app.task

import E0.a_2

/**
 * Keeps the reply that a channel call gets back.
 */
open class ResultCallback(val kind: Int) : a_2.Reply {
    var result: Any? = null

    override fun reply(reply: Any?) {
        result = reply
    }
}

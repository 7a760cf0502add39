package app.task

import F0.f

/**
 * One API of the WebView bridge. [channelApi] is the registrar that all of them share: the
 * engine's messenger, the instance registry and the message codec.
 */
class ChannelApi(val channelApi: Registrar) {
    class Registrar(val binaryMessenger: f, val instanceManager: InstanceRegistry, private val codec: Any?) {
        fun codec(): Any? = codec
    }
}

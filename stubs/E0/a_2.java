// Stand-in for the Flutter engine's message channel (the engine is the host; it hands in the messenger).
package E0;

/**
 * A named message channel: l() sends a message through the messenger and hands the answer to the reply.
 */
public final class a_2 {
    /** Receives the other side's answer to a message. */
    public interface Reply {
        void reply(Object reply);
    }

    private final F0.f messenger;
    private final String name;
    private final Object codec;

    public a_2(F0.f messenger, String name, Object codec) {
        this.messenger = messenger;
        this.name = name;
        this.codec = codec;
    }

    public void l(Object message, Reply reply) {
        // The codec is never applied, unlike Flutter, which encodes the message.
        messenger.send(name, message, reply);
    }
}

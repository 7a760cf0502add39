// Stand-in for the Flutter engine's binary messenger (the engine is the host; it hands this in).
package F0;

/**
 * Delivers a message on a named channel to the Flutter side; the answer goes to the reply.
 */
public interface f {
    void send(String channel, Object message, E0.a_2.Reply reply);
}

// Stand-in for the Flutter engine's message reply.
package app.channel;

public interface MessageReply {
    void reply(Object message);
}

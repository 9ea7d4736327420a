// Stand-in for the Flutter engine's basic message handler.
package messaging;

import app.channel.MessageReply;

public interface MessageHandler {
    void onMessage(Object message, MessageReply reply);
}

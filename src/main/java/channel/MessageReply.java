package channel;

// Receives the framework's reply to a key event message.
public interface MessageReply {
    void onKeyEventHandled(Object message);
}

package keys;

// Told whether the framework handled a key event.
public interface KeyEventCallback {
    void complete(boolean handled);
}

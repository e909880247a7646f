package app.util;

// Told about the state of a camera capture session.
public interface Callback {
}

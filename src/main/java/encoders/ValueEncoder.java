package encoders;

// Writes a value into an encoder's output.
public interface ValueEncoder {
    void encode(Object value, Object output);
}

package seek;

// Converts a time in microseconds to a position within a stream.
public interface TimeConverter {
    long toClampedTime(long timeUs);
}

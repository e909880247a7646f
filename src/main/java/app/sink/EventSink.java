package app.sink;

// Where a text processor's events go.
public interface EventSink {
}

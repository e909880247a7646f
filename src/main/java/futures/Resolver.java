package futures;

// Starts an asynchronous operation that completes the completer; returns a label for it.
public interface Resolver {
    Object runAsync(Completer completer);
}

package futures;

import java.util.concurrent.CompletableFuture;

// Completes the future that an asynchronous operation hands back.
public class Completer {
    public final CompletableFuture<Object> future = new CompletableFuture<>();

    // Only the first set or setException takes effect; later ones return false.
    public boolean set(Object value) {
        return future.complete(value);
    }

    public boolean setException(Throwable error) {
        return future.completeExceptionally(error);
    }
}

package app.stream

import V6.B_2
import V6.q_2
import V6.w_2

class StreamWriteJob(
    fileSystem: q_2,
    path: B_2
) : StreamWriteBase(fileSystem, path) {

    suspend fun writeTo(value: Any?) {
        if (scope.closed.get()) {
            throw IllegalStateException("This scope has already been closed.")
        }
        // The file is opened only after the closed check, so a closed scope never creates or
        // truncates it.
        val sink = fileSystem.g(path)
        sink.use {
            V6.b_2.b(w_2.b(sink)).use { buffered ->
                y0.h_2.b(value, buffered)
                // The file handle is flushed while the buffered sink is still open.
                sink.flush()
            }
        }
    }
}

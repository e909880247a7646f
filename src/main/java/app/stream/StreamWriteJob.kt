/*
 * Serializes a value as text into the file at path through a buffered Okio sink, and refuses to
 * write once the shared scope is closed.
 */
package app.stream

import okio.Path
import okio.FileSystem
import okio.buffer

class StreamWriteJob(
    fileSystem: FileSystem,
    path: Path
) : StreamWriteBase(fileSystem, path) {

    suspend fun writeTo(value: Any?) {
        // Checked before the file is opened, so nothing is touched after close.
        if (scope.closed.get()) {
            throw IllegalStateException("This scope has already been closed.")
        }
        val sink = fileSystem.openReadWrite(path)
        sink.use {
            sink.sink().buffer().use { buffered ->
                TextSerializer.writeTo(value, buffered)
                // The file handle is flushed while the buffered sink is still open.
                sink.flush()
            }
        }
    }
}

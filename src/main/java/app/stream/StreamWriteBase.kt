package app.stream

import okio.FileSystem
import okio.Path
import java.util.concurrent.atomic.AtomicBoolean

// The file a stream scope reads or writes, and whether the scope is closed.
open class StreamWriteBase(
    val fileSystem: FileSystem,
    val path: Path
) {
    // Once closed, a scope refuses further reads and writes.
    class Scope {
        val closed = AtomicBoolean(false)
    }

    val scope = Scope()

    fun close() {
        scope.closed.set(true)
    }
}

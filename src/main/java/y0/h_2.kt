package y0

import okio.BufferedSink

// The stream writer's value serializer, kept under the name the code uses for it (a DataStore
// serializer's writeTo): it writes the value's text as UTF-8.
object h_2 {
    fun b(value: Any?, sink: BufferedSink) {
        sink.writeUtf8(value.toString())
    }
}

package app.stream

import okio.BufferedSink

// The stream writer's value serializer: it writes the value's text as UTF-8.
object TextSerializer {
    fun writeTo(value: Any?, sink: BufferedSink) {
        sink.writeUtf8(value.toString())
    }
}

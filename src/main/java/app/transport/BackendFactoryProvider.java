/*
 * Serves several unrelated roles, each chosen by the constructor, through two untyped fields.
 * Built from an InstanceFactory and a Provider, it acts as an injection factory whose get returns
 * a new BackendRegistry. Built with no arguments, it serializes events into a reused buffer. Built
 * with a text cache, it checks whether a paint can draw a span's characters. Each method casts
 * primary and secondary to the types its own constructor stored, so calling it on an instance
 * built another way throws ClassCastException. The static helper deletes a whole glyph span on a
 * single delete key press.
 */
package app.transport;

import app.flatbuffer.Table;

import app.sink.EventSink;

import com.google.android.datatransport.runtime.dagger.internal.InstanceFactory;

import app.util.Callback;

import android.content.Context;
import android.hardware.camera2.CameraCaptureSession;
import android.text.Editable;
import android.text.Selection;
import android.text.TextPaint;
import android.view.KeyEvent;

import app.graphics.FontSupport;
import androidx.core.graphics.PaintCompat;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

import javax.inject.Provider;

import app.encoding.Encoder;

import com.google.android.datatransport.runtime.dagger.internal.Factory;

import app.emoji.GlyphSpan;
import app.emoji.SpanState;
import app.emoji.TextCache;
import app.emoji.TextCacheKey;

import app.events.Event;

public final class BackendFactoryProvider implements Factory {
    /**
     * What these two fields hold depends on the constructor used; each method casts them back to
     * the types it expects.
     */
    public final Object primary;
    public final Object secondary;

    public BackendFactoryProvider(InstanceFactory contextHolder, Provider provider) {
        this.primary = contextHolder;
        this.secondary = provider;
    }

    /**
     * The buffer starts at 512 bytes and grows as needed. Every serialize call on this instance
     * reuses it, together with the data stream that writes into it.
     */
    public BackendFactoryProvider() {
        this.primary = new ByteArrayOutputStream(512);
        this.secondary = new DataOutputStream((OutputStream) this.primary);
    }

    public BackendFactoryProvider(CameraCaptureSession session, Callback callback) {
        this.primary = session;
        this.secondary = callback;
    }

    /**
     * Only the event sink and the text cache are kept; hasGlyphCoverage reads the cache back from
     * secondary.
     */
    public BackendFactoryProvider(EventSink eventSink, Encoder encoder, TextCache textCache) {
        this.primary = eventSink;
        this.secondary = textCache;
    }

    /**
     * Returns true only when it deleted a whole GlyphSpan. It gives up when any modifier key is
     * held, when there is no selection, or when the selection is a range rather than a caret.
     */
    public static boolean deleteSpanOnBackspace(Editable editable, KeyEvent keyEvent, boolean forwardDelete) {
        if (!KeyEvent.metaStateHasNoModifiers(keyEvent.getMetaState())) {
            return false;
        }
        int selectionStart = Selection.getSelectionStart(editable);
        int selectionEnd = Selection.getSelectionEnd(editable);
        if (selectionStart == -1 || selectionEnd == -1 || selectionStart != selectionEnd) {
            return false;
        }
        GlyphSpan[] glyphSpanArr = (GlyphSpan[]) editable.getSpans(selectionStart, selectionEnd, GlyphSpan.class);
        if (glyphSpanArr == null || glyphSpanArr.length <= 0) {
            return false;
        }
        for (GlyphSpan glyphSpan : glyphSpanArr) {
            int spanStart = editable.getSpanStart(glyphSpan);
            int spanEnd = editable.getSpanEnd(glyphSpan);
            // The caret must touch the span on the side being deleted, or sit inside it. With a
            // span over 5..7, backspace at caret 7 deletes 5..7, forward delete at caret 5 deletes
            // it, and caret 6 deletes it either way. Only the first matching span is removed.
            if ((forwardDelete && spanStart == selectionStart) || ((!forwardDelete && spanEnd == selectionStart) || (selectionStart > spanStart && selectionStart < spanEnd))) {
                editable.delete(spanStart, spanEnd);
                return true;
            }
        }
        return false;
    }

    @Override // com.google.android.datatransport.runtime.dagger.internal.Factory
    public Object get() {
        Context application = (Context) ((InstanceFactory) this.primary).get();
        Object config = ((Provider) this.secondary).get();
        return new BackendRegistry(application, (BackendConfig) config);
    }

    /**
     * The layout is the name's bytes, a 0 byte, the tag (or nothing when it is null), a 0 byte,
     * the timestamp and uptime as 8-byte big-endian longs, then the payload. writeBytes keeps only
     * the low byte of each char. For name "ab" with a null tag, the output is 'a','b',0,0, then 16
     * bytes of longs, then the payload.
     */
    public byte[] serialize(Event event) {
        DataOutputStream dataOutputStream = (DataOutputStream) this.secondary;
        ByteArrayOutputStream byteArrayOutputStream = (ByteArrayOutputStream) this.primary;
        // Clears the previous event's bytes so that the output holds only this event.
        byteArrayOutputStream.reset();
        try {
            dataOutputStream.writeBytes(event.name);
            dataOutputStream.writeByte(0);
            String tag = event.tag;
            dataOutputStream.writeBytes(tag == null ? "" : tag);
            dataOutputStream.writeByte(0);
            dataOutputStream.writeLong(event.timestamp);
            dataOutputStream.writeLong(event.uptime);
            dataOutputStream.write(event.payload);
            dataOutputStream.flush();
            return byteArrayOutputStream.toByteArray();
        } catch (IOException e) {
            // IOException is rethrown unchecked, so callers don't need to handle it.
            throw new RuntimeException(e);
        }
    }

    /**
     * The result is cached in spanState.state: 0 means not yet checked, 2 means the paint can draw
     * the text and 1 means it cannot. Only the first call for a span does the work, and later
     * calls just read the cache.
     */
    public boolean hasGlyphCoverage(CharSequence charSequence, int start, int end, SpanState spanState) {
        if (spanState.state == 0) {
            TextCacheKey textCacheKey = (TextCacheKey) this.secondary;
            Table table = spanState.table();
            int offset = table.__offset(8);
            if (offset != 0) {
                ((ByteBuffer) table.bb).getShort(offset + table.bb_pos);
            }
            TextCache textCache = (TextCache) textCacheKey;
            // Each thread gets one StringBuilder, created on first use and cleared before each
            // use, so no new builder is made per call.
            ThreadLocal threadLocal = TextCache.builders;
            if (threadLocal.get() == null) {
                threadLocal.set(new StringBuilder());
            }
            StringBuilder sb = (StringBuilder) threadLocal.get();
            sb.setLength(0);
            // Copies the characters from start up to but not including end.
            while (start < end) {
                sb.append(charSequence.charAt(start));
                start++;
            }
            TextPaint paint = textCache.paint;
            String text = sb.toString();
            int flags = FontSupport.flags;
            // 2 = the paint can draw the text, 1 = it cannot
            spanState.state = PaintCompat.hasGlyph(paint, text) ? 2 : 1;
        }
        return spanState.state == 2;
    }
}

/*
 * Robolectric tests that each build a small input, pass it through one library entry point and
 * compare the exact result. The @Before hook adds camera "0" to the shadow CameraManager, which
 * the camera session and availability tests then find. ProbeChannelHandler and DispatchRunnable
 * are both built from a target plus an integer kind, and the kind picks the role the target plays.
 * Replies records what the continuations and the kind-5 dispatch report.
 */
package app;

import static java.util.Arrays.asList;
import static java.util.Collections.*;
import static kotlinx.coroutines.BuildersKt.runBlocking;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ServiceInfo;
import android.graphics.*;
import android.hardware.camera2.CameraManager;
import android.media.*;
import android.os.*;
import android.text.*;
import android.view.*;
import android.widget.TextView;

import app.bridge.*;
import app.camera.*;
import app.crypto.keyset.*;
import app.emoji.*;
import app.probe.ProbeChannelHandler;
import app.runner.DispatchRunnable;
import app.transport.*;
import app.transport.BackendResponse;
import app.util.*;

import com.google.android.datatransport.runtime.backends.BackendResponse.Status;
import com.google.android.datatransport.runtime.backends.TransportBackendDiscovery;
import com.google.android.datatransport.runtime.dagger.internal.InstanceFactory;
import com.google.crypto.tink.proto.Keyset;
import com.google.crypto.tink.shaded.protobuf.GeneratedMessageLite;

import com.app.jiyun.Replies;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.CompletableFuture;

import kotlin.Unit;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.*;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

/** The first commit's library code: each public call computing from its own input. */
@RunWith(RobolectricTestRunner.class)
public class LibraryCodeTest {
    /**
     * runBlocking is given the empty context, so each coroutine runs on the calling test thread.
     */
    private static final EmptyCoroutineContext NONE = EmptyCoroutineContext.INSTANCE;
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final CameraManager cameras = ctx.getSystemService(CameraManager.class);
    /**
     * JUnit builds a new test instance for every method, so each test starts with its own empty
     * Replies.
     */
    private final Replies replies = new Replies();

    @Before
    public void addCamera() {
        // Only id "0" exists, so the session for "9" later fails to open and the availability
        // query returns exactly ["0"].
        shadowOf(cameras).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
    }

    /**
     * A fake plane with pixel stride 1, holding the given bytes in order; flip() sets position 0
     * and limit to the byte count so the converter reads every byte.
     */
    private static Image.Plane plane(int rowStride, int... bytes) {
        ByteBuffer b = ByteBuffer.allocate(bytes.length);
        for (int x : bytes) b.put((byte) x);
        b.flip();
        return new Image.Plane() {
            public int getRowStride() { return rowStride; }
            public int getPixelStride() { return 1; }
            public ByteBuffer getBuffer() { return b; }
        };
    }

    /**
     * Kind 0 makes the handler take the role that fits the type of target, as each call in
     * probeChannelHandlerRoles shows.
     */
    private static ProbeChannelHandler h(Object target) {
        return new ProbeChannelHandler(target, 0);
    }

    private static void run(Object target, int kind) {
        new DispatchRunnable(target, kind).run();
    }

    @Test
    public void nv21FromBitmapAndPlanes() {
        Bitmap red = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        ByteBuffer out = ImageToYuvConverter.toNv21Buffer(new vision.InputFrame(red));
        // A 2x2 bitmap gives 2*2*3/2 = 6 bytes of NV21; pure red gives luma 82 at index 0 and V
        // 240 at index 4, the first chroma byte.
        assertEquals(asList(6, 82, 240), asList(out.capacity(), out.get(0) & 255, out.get(4) & 255));
        // Format 35 is ImageFormat.YUV_420_888: the eight Y bytes are copied first, then chroma
        // goes in V,U order, taking V from the third plane (30, 31) and U from the second (20,
        // 21).
        Image.Plane[] planes = {plane(4, 1, 2, 3, 4, 5, 6, 7, 8), plane(2, 20, 21), plane(2, 30, 31)};
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 30, 20, 31, 21},
                ImageToYuvConverter.toNv21Buffer(new vision.InputFrame(planes, 4, 2, 35)).array());
        // Format 256 is ImageFormat.JPEG, which the conversion refuses with a VisionException; the
        // test expects error code 13.
        vision.InputFrame jpeg = new vision.InputFrame(planes, 4, 2, 256);
        Exception e = assertThrows(Exception.class, () -> ImageToYuvConverter.toNv21Buffer(jpeg));
        assertEquals(13, ((errors.VisionException) e).errorCode);
    }

    @Test
    public void parcelsTextMapsSingletonsEncodersAndLoadStats() {
        Parcel p = Parcel.obtain();
        new StringIntPairParcel(7, "a", null).writeToParcel(p, 0);
        new StringPairParcel("x", "y").writeToParcel(p, 0);
        // Rewinding to 0 lets the two CREATORs read back, in write order, what the two
        // writeToParcel calls appended; the null second string must survive the round trip.
        p.setDataPosition(0);
        StringIntPairParcel si = StringIntPairParcel.CREATOR.createFromParcel(p);
        StringPairParcel sp = StringPairParcel.CREATOR.createFromParcel(p);
        assertEquals(asList(7, "a", null, "x", "y"), asList(si.count, si.first, si.second, sp.first, sp.second));

        assertEquals("radix 40 was not in valid range 2..36",
                assertThrows(IllegalArgumentException.class, () -> RadixUtils.checkRadix(40)).getMessage());
        assertTrue(RadixUtils.charsEqualIgnoreCase('a', 'A', true) && !RadixUtils.charsEqualIgnoreCase('a', 'A', false));
        assertTrue(RadixUtils.isWhitespaceOrSpace('\u00A0') && !RadixUtils.isWhitespaceOrSpace('x'));

        EmptyMap map = new EmptyMap();
        assertTrue(map.entries().isEmpty() && map.keys().isEmpty() && map.equals(new EmptyMap()));
        // The == checks expect entries() and keys() to return the same view each time, not a new
        // collection per call.
        assertTrue(map.entries() == map.entries() && map.keys() == map.keys());

        assertTrue(SingletonProvider.getFirstSingleton() == SingletonProvider.getFirstSingleton()
                && SingletonProvider.getSecondSingleton() == SingletonProvider.getSecondSingleton()
                && SingletonProvider.getThirdSingleton() == SingletonProvider.getThirdSingleton());
        // The dispatcher must post to the main looper, so its handler's looper is compared with
        // Looper.getMainLooper().
        assertSame(Looper.getMainLooper(), SingletonProvider.getMainThreadDispatcher().handler.getLooper());

        List<?> registered = support.FieldDescriptors.registered;
        int start = registered.size();
        encoders.ValueEncoder[] all = {FiveSlotHandler.INSTANCE, FourSlotHandler.INSTANCE, ThreeSlotHandler.INSTANCE,
                TwoSlotHandler.INSTANCE, TwoSlotHandlerB.INSTANCE, UnsupportedOperationHandler.INSTANCE};
        StringBuilder tags = new StringBuilder();
        for (Object m : registered.subList(start, registered.size())) {
            tags.append(((FieldTag) ((Map<?, ?>) m).get(FieldTag.class)).tag());
        }
        // The tags run 1..5, 1..4, 1..3, then 1..2 three times, so the six handlers register
        // 5+4+3+2+2+2 = 18 descriptors.
        assertEquals("123451234123121212", tags.toString());
        for (encoders.ValueEncoder e : all) assertThrows(RuntimeException.class, () -> e.encode("v", null));

        selection.TrackChoice choice = new selection.TrackChoice(0, new media.TrackGroupInfo(3), 0, null, 0);
        // Long.MAX_VALUE is later than any current time, so track 1 stays excluded; the stats come
        // out as 3 tracks with 1 excluded.
        choice.excludedUntilMs[1] = Long.MAX_VALUE;
        loading.FallbackCounts c = LoadStatsCalculator.calculateStats(choice);
        assertEquals(asList(3, 1), asList(c.numberOfTracks, c.numberOfExcludedTracks));
    }

    @Test
    public void transportSerialisesBuildsBackendsAndEditsGlyphs() {
        assertArrayEquals(new byte[] {'n', 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 2, 9},
                new BackendFactoryProvider().serialize(new app.events.Event("n", null, 1L, 2L, new byte[] {9})));

        ServiceInfo info = new ServiceInfo();
        info.packageName = ctx.getPackageName();
        info.name = TransportBackendDiscovery.class.getName();
        info.metaData = new Bundle();
        // Discovery reads the metadata key after "backend:" as the factory class and the value as
        // the backend name, so "cct" resolves while "unknown" yields null.
        info.metaData.putString("backend:com.google.android.datatransport.cct.CctBackendFactory", "cct");
        shadowOf(ctx.getPackageManager()).addOrUpdateService(info);
        BackendRegistry registry = (BackendRegistry) new BackendFactoryProvider((InstanceFactory) InstanceFactory.create(ctx),
                () -> new BackendConfig(ctx, () -> 1L, () -> 2L)).get();
        Object cct = registry.getBackend("cct");
        // Asking for the same name twice must return the same cached instance.
        assertTrue(cct != null && cct == registry.getBackend("cct") && registry.getBackend("unknown") == null);

        SpannableStringBuilder text = new SpannableStringBuilder("ab\uD83D\uDE00c");
        text.setSpan(new GlyphSpan(), 2, 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The cursor sits right after the surrogate pair the span covers at 2..4, so one DEL
        // removes the whole span and leaves "abc".
        Selection.setSelection(text, 4);
        assertTrue(BackendFactoryProvider.deleteSpanOnBackspace(text, new KeyEvent(0, KeyEvent.KEYCODE_DEL), false));
        assertEquals("abc", text.toString());

        // A table whose vtable (4 bytes) sits just before it and holds no fields.
        ByteBuffer table = ByteBuffer.allocate(8).order(java.nio.ByteOrder.LITTLE_ENDIAN).putShort(0, (short) 4).putInt(4, 4);
        SpanState state = new SpanState(new app.flatbuffer.Table(table, 4));
        TextCache cache = new TextCache();
        // The range 1..2 of "xa" is just "a"; state becomes 2 when the cache's paint has a glyph
        // for "a" and 1 otherwise, and the method returns true only for 2.
        boolean covered = new BackendFactoryProvider(null, null, cache).hasGlyphCoverage("xa", 1, 2, state);
        assertEquals(androidx.core.graphics.PaintCompat.hasGlyph(cache.paint, "a") ? 2 : 1, state.state);
        assertEquals(state.state == 2, covered);

        // BackendResponse compares by value: the same status and number are equal, a different
        // status is not.
        assertEquals(new BackendResponse(Status.OK, 5), new BackendResponse(Status.OK, 5));
        assertNotEquals(new BackendResponse(Status.OK, 5), new BackendResponse(Status.FATAL_ERROR, 5));
    }

    @Test
    public void keysetsEnumsStreamAndContinuations() throws Exception {
        Keyset empty = Keyset.getDefaultInstance();
        for (GeneratedMessageLite.Builder b : new GeneratedMessageLite.Builder[] {new KeysetMessageC(empty),
                new KeysetMessageE(empty), new KeysetMessageF(empty), new KeysetMessageG(empty)}) {
            // Each builder is made from the empty default Keyset, so its default instance is that
            // same object and a cloned build equals it.
            assertSame(empty, b.getDefaultInstanceForType());
            assertEquals(empty, b.clone().build());
        }
        Field entries = app.state.ThreadState.class.getDeclaredField("entries");
        entries.setAccessible(true);
        // The private static entries field must list the enum constants in the order values()
        // gives.
        assertEquals(asList(app.state.ThreadState.values()), entries.get(null));
        assertEquals("[NONE, LEFT, RIGHT, BOTH]", Arrays.toString(app.probe.EdgeSide.values()));

        File file = File.createTempFile("stream", ".txt");
        app.stream.StreamWriteJob job = new app.stream.StreamWriteJob(okio.FileSystem.SYSTEM, okio.Path.get(file));
        runBlocking(NONE, (scope, c) -> job.writeTo("hello", c));
        assertEquals("hello", new String(Files.readAllBytes(file.toPath())));
        job.close();
        // After close() the job refuses more writes with IllegalStateException, and the file keeps
        // only "hello".
        assertThrows(IllegalStateException.class, () -> runBlocking(NONE, (scope, c) -> job.writeTo("again", c)));

        Object[] values = {"n", "p", "r", singletonMap("k", 1), "s", "t"};
        Function2[] blocks = {new ProbeSuccessContinuationN(replies, "n", null),
                new ProbeSuccessContinuationP(replies, "p", null), new ProbeSuccessContinuationR(replies, "r", null),
                new SuccessCallbackMap(replies, singletonMap("k", 1), null),
                new SuccessCallbackString(replies, "s", null), new SuccessCallbackText(replies, "t", null)};
        // Each block is run to completion and must leave its own value in replies.value, in the
        // order of the values array.
        for (int i = 0; i < blocks.length; i++) {
            runBlocking(NONE, blocks[i]);
            assertEquals(values[i], replies.value);
        }
    }

    @Test
    public void dispatchRunnableKinds() {
        int[] n = new int[1];
        run((app.runner.Drainable) () -> n[0]++, 0);
        run((Function0<Unit>) () -> { n[0] += 10; return Unit.INSTANCE; }, 2);
        // Kind 0 drains the Drainable (+1) and kind 2 invokes the Function0 (+10), so the counter
        // reads 11.
        assertEquals(11, n[0]);
        CompletableFuture<Object> failed = new CompletableFuture<>();
        failed.completeExceptionally(new RuntimeException("boom"));
        run(failed, 1);
        // Kind 1 waits on the future; its failure is logged once under ErrorLogger instead of
        // being thrown.
        assertEquals(1, ShadowLog.getLogsForTag("ErrorLogger").size());
        io.flutter.plugin.platform.m_2 platform = new io.flutter.plugin.platform.m_2();
        platform.flag = true;
        run(platform, 3);
        assertFalse(platform.flag);
        app.sync.PendingCounter counter = new app.sync.PendingCounter(2, () -> n[0] = -1);
        run(counter, 4);
        // The counter starts at 2, so the second kind-4 run reaches 0 and runs the action that
        // sets n to -1; a third run throws IllegalStateException.
        run(counter, 4);
        assertEquals(-1, n[0]);
        assertThrows(IllegalStateException.class, () -> run(counter, 4));
        run(replies, 5);
        assertEquals(singletonList("notImplemented"), replies.kinds);

        Handler main = new Handler(Looper.getMainLooper());
        CameraSession session = new CameraSession(cameras, "0", main, ReopenState.REOPENING);
        run(new CameraReopenTask(new ReopenController(session, true)), 7);
        // The reopen is posted to the main handler, so the looper must be idled before the state
        // reads OPENED.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ReopenState.OPENED, session.state);
        // Kind 6 closes the device, after which createCaptureRequest throws IllegalStateException.
        run(session.device, 6);
        assertThrows(IllegalStateException.class, () -> session.device.createCaptureRequest(1));
        assertThrows(IllegalStateException.class, () -> run(new CameraReopenTask(new ReopenController(session, false)), 7));
        CameraSession missing = new CameraSession(cameras, "9", main, ReopenState.REOPENING_QUIRK);
        // Camera "9" was never added, so the open fails: the session falls back to PENDING_OPEN
        // and records the error.
        run(new CameraReopenTask(new ReopenController(missing, false)), 7);
        assertTrue(missing.state == ReopenState.PENDING_OPEN && missing.lastError != null);

        List<app.camera.Listener> told = new ArrayList<>();
        ListenerQueue queue = new ListenerQueue();
        queue.pending.add(told::add);
        run(queue, 8);
        // Each told::add creates a distinct listener object, so the set holds two; one drained
        // listener plus two notified ones gives three entries.
        run(new LinkedHashSet<app.camera.Listener>(asList(told::add, told::add)), 9);
        assertTrue(queue.pending.isEmpty() && told.size() == 3);

        Throwable[] failure = new Throwable[1];
        run(new EmojiLoader(ctx, new EmojiConfig(), "/no/such/font.ttf", new EmojiCallback() {
            public void onLoaded(app.emoji.MetadataRepo repo) { }
            public void onFailed(Throwable error) { failure[0] = error; }
        }), 13);
        // The font path does not exist, so the loader reports failure through onFailed with a
        // message ending in the result code 1.
        assertEquals("fetchFonts result is not OK. (1)", failure[0].getMessage());
    }

    @Test
    public void probeChannelHandlerRoles() throws Exception {
        assertSame(okhttp3.EventListener.NONE, h(okhttp3.EventListener.NONE).create(null));
        ProbeChannelHandler views = h(new Class[] {TextView.class});
        assertTrue(views.isInstanceOfAny(new TextView(ctx)) && !views.isInstanceOfAny(new View(ctx)));

        MediaFormat eac3 = MediaFormat.createAudioFormat("audio/eac3", 48000, 6);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("c2.eac3").setCapabilities(
                MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(eac3).build()).build());
        ProbeChannelHandler joc = h(new media.TrackFormat("audio/eac3-joc", null, -1, -1, -1));
        // An E-AC-3 JOC track falls back to the audio/eac3 decoder, which scores 1 when the codec
        // list holds that decoder name and 0 for a name it lacks.
        assertEquals(1, joc.matchesCandidate(new codec.CodecInfo("c2.eac3", "audio/eac3")));
        assertEquals(0, joc.matchesCandidate(new codec.CodecInfo("c2.absent", "audio/eac3")));

        boolean[] handled = new boolean[1];
        // The inner handler wraps the callback and the outer handler passes the reply to it; the
        // "handled" field of the JSON reaches the callback as true.
        h(h((keys.KeyEventCallback) v -> handled[0] = v)).onKeyEventHandled(new JSONObject("{\"handled\":true}"));
        assertTrue(handled[0]);
        List<?> choices = h(null).buildSelections(1, new media.TrackGroupInfo(2), new int[] {4, 3});
        // buildSelections takes each track's support from trackFlags, so the choice at index 1
        // carries 3.
        assertEquals(3, ((selection.TrackChoice) choices.get(1)).support);
        values.MappedValue mapped = new values.MappedValue() { };
        assertSame(mapped, h((Function1<Object, Object>) v -> v).apply(mapped));

        camera.ZslControl zsl = new camera.ZslControl(1);
        boolean[] closed = new boolean[1];
        // With a buffer of one frame, the test expects the first frame closed and only one frame
        // held after the second arrives; an acquire that throws IllegalStateException is logged
        // once under ZslControlImpl.
        h(zsl).onImageAvailable(() -> () -> closed[0] = true);
        h(zsl).onImageAvailable(() -> () -> { });
        h(zsl).onImageAvailable(() -> { throw new IllegalStateException("closed"); });
        assertTrue(closed[0] && zsl.imageBuffer.frames.size() == 1);
        assertEquals(1, ShadowLog.getLogsForTag("ZslControlImpl").size());

        ProbeChannelHandler seek = h(new seek.StreamInfo(44100, 1000000L));
        // 2,500,000 us at 44,100 Hz is 2.5 * 44,100 = 110,250 samples; 60 s gives 2,646,000, past
        // the 1,000,000 total, so it is clamped to the last sample, 999,999.
        assertEquals(asList(110250L, 999999L), asList(seek.toClampedTime(2500000L), seek.toClampedTime(60000000L)));

        futures.Completer update = new futures.Completer();
        // Kind 14 runs the configurator on the direct executor, so the future is already complete
        // with 1L when get() is called.
        new ProbeChannelHandler(new camera.SessionConfigurator(Runnable::run), 14).runAsync(update);
        assertEquals(1L, update.future.get());
        futures.Completer available = new futures.Completer();
        new ProbeChannelHandler(new imaging.CameraAvailabilitySource(cameras, Runnable::run), 18).runAsync(available);
        assertEquals(singletonList("0"), available.future.get());
    }

    @Test
    public void webViewProviderReportsTheHostsAnswer() {
        // The test expects the provider factory lookup to fail with ClassNotFoundException when
        // run under Robolectric.
        assertThrows(ClassNotFoundException.class, WebViewProviderLoader::createProviderFactoryHandler);
    }
}

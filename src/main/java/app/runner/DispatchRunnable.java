/*
 * Runs one of several unrelated actions, chosen by an integer kind and applied to a target object
 * that the chosen branch casts to its own type. Most branches make one short call: draining,
 * waiting on a future, invoking a callback, flushing or notifying listeners, counting down,
 * closing or reopening a camera, and adjusting the status bar. Three branches are longer: a
 * blocking loop that receives socket descriptors from local clients and asks the VPN service to
 * protect them, a keepalive round that reposts itself, and the default branch, which loads an
 * emoji font and reports the result to a callback. The branches share no state with each other,
 * only the fields and locks of their own target objects.
 */
package app.runner;

import app.emoji.MetadataRepo;

import kotlin.jvm.internal.Intrinsics;

import java.util.concurrent.Future;

import androidx.core.util.Preconditions;
import app.util.EmojiCallback;
import app.util.FontFileLoader;
import app.util.MetadataReader;
import kotlin.ResultKt;

import android.content.Context;
import android.graphics.Typeface;
import android.hardware.camera2.CameraDevice;
import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.VpnService;
import android.os.Handler;
import android.os.Process;
import android.os.Trace;
import android.system.Os;
import android.util.Log;

import io.flutter.plugin.common.MethodChannel;

import com.app.jiyun.HysteriaVpnService;
import com.app.jiyun.MainActivity;

import io.flutter.plugin.platform.m_2;

import java.io.FileDescriptor;
import java.lang.reflect.Field;
import java.net.DatagramSocket;
import java.nio.MappedByteBuffer;
import java.util.LinkedHashSet;

import app.sync.PendingCounter;

import app.camera.EmojiConfig;
import app.camera.ListenerQueue;
import app.camera.Listener;
import app.camera.ReopenState;
import app.camera.CameraReopenTask;

import app.bridge.KeepaliveResult;
import app.bridge.NativeKeepalive;

import app.bridge.ProbeFileLog;

import app.common.LogHelper;

import app.errors.ErrorLogger;

import app.font.FontResult;

import app.typeface.TypefaceFactory;

import app.emoji.EmojiLoader;

import kotlin.jvm.functions.Function0;

// Runnable whose action is picked by kind; target is the object it works on.
public final class DispatchRunnable implements Runnable {
    /**
     * Selects the branch in run(): values 0 to 12 have their own branches, and any other value
     * runs the emoji loading branch. The target must have the type that branch casts to, or run()
     * throws ClassCastException.
     */
    public final int kind;
    public final Object target;

    /**
     * Takes the target first and the kind second, the reverse of the field order; case 12 uses
     * this constructor to schedule its next round with the same target.
     */
    public DispatchRunnable(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * Holds the queue's lock across both the dispatch and the clear, so no item can be added
     * between them. Clearing in finally means a batch whose dispatch throws is still dropped
     * rather than delivered again on the next flush. An empty queue skips the dispatch entirely.
     */
    private final void flushPending() {
        ListenerQueue listenerQueue = (ListenerQueue) this.target;
        synchronized (listenerQueue.lock) {
            if (!listenerQueue.pending.isEmpty()) {
                try {
                    listenerQueue.dispatch(listenerQueue.pending);
                } finally {
                    listenerQueue.pending.clear();
                }
            }
        }
    }

    @Override
    public final void run() {
        int kind = this.kind;
        Object target = this.target;
        switch (kind) {
            case 0:
                ((Drainable) target).drain();
                return;
            case 1:
                // Waits on the future only to surface its failure. A cancelled future is skipped
                // because get() would throw CancellationException for it. Otherwise get() blocks
                // this thread until the future completes, and any exception it raises is reported
                // instead of propagated.
                Future pendingFuture = (Future) target;
                if (!pendingFuture.isCancelled()) {
                    try {
                        pendingFuture.get();
                        return;
                    } catch (Exception e) {
                        ErrorLogger.report(e);
                        return;
                    }
                }
                return;
            case 2:
                ((Function0) target).invoke();
                return;
            case 3:
                ((m_2) target).e(false);
                return;
            case 4:
                // Each run counts one item down, and the callback fires only when the count
                // reaches exactly zero. For example, a count of 2 needs two runs, and the second
                // run calls onReady. A count that goes below zero means more runs than items, so
                // the branch throws with the new value.
                PendingCounter pendingCounter = (PendingCounter) target;
                int remaining = pendingCounter.pendingCount - 1;
                pendingCounter.pendingCount = remaining;
                if (remaining <= 0) {
                    if (remaining < 0) {
                        throw new IllegalStateException(String.valueOf(pendingCounter.pendingCount));
                    }
                    pendingCounter.callback.onReady();
                    return;
                }
                return;
            case 5:
                ((MethodChannel.Result) target).notImplemented();
                return;
            case 6:
                ((CameraDevice) target).close();
                return;
            case 7:
                // A cancelled task does nothing. Otherwise the session must still be in one of the
                // two reopening states, and checkState throws IllegalStateException if it is not.
                // canReopen chooses between the asynchronous and the synchronous reopen.
                CameraReopenTask cameraReopenTask = (CameraReopenTask) target;
                if (!cameraReopenTask.cancelled) {
                    Preconditions.checkState(cameraReopenTask.controller.session.state == ReopenState.REOPENING || cameraReopenTask.controller.session.state == ReopenState.REOPENING_QUIRK, null);
                    if (cameraReopenTask.controller.canReopen()) {
                        cameraReopenTask.controller.session.reopenAsync(true);
                        return;
                    } else {
                        cameraReopenTask.controller.session.reopenSync(true);
                        return;
                    }
                }
                return;
            case 8:
                flushPending();
                return;
            case 9:
                // Visits the listeners in the set's insertion order and passes each listener
                // itself as the event argument. The getClass() call throws NullPointerException
                // for a null element before onEvent is reached.
                for (Listener listener : (LinkedHashSet<Listener>) target) {
                    listener.getClass();
                    listener.onEvent(listener);
                }
                return;
            case 10:
                // Serves SDK clients that pass socket fds over the local socket so they get protected from the TUN.
                LocalServerSocket localServerSocket = (LocalServerSocket) target;
                // The loop below blocks the thread that runs it. It ends only when that thread is
                // interrupted, when accept returns null, when accept throws, or when a session
                // throws a non-Exception Throwable.
                Log.i("HysteriaVpnService", "FD Control Server listening on: @bobo_vpn_fd_control");
                ProbeFileLog.writeLine("✅ FD Control(protect) server 已监听 @bobo_vpn_fd_control");
                while (!Thread.currentThread().isInterrupted()) {
                    try {
                        LocalSocket client = localServerSocket.accept();
                        if (client == null) {
                            break;
                        }
                        // The service instance is read again for each client. With no active
                        // service, the client is closed without any reply.
                        VpnService vpnService = HysteriaVpnService.instance;
                        if (vpnService == null) {
                            Log.w("HysteriaVpnService", "FD Control client 到来但 sActiveService=null，close");
                            try {
                                client.close();
                            } catch (Throwable closeError) {
                                ResultKt.createFailure(closeError);
                            }
                        } else {
                            try {
                                try {
                                    // Only this app's own processes (the SDK) may have sockets
                                    // protected; any other peer is closed like one that sent nothing.
                                    if (client.getPeerCredentials().getUid() != Process.myUid() || client.getInputStream().read() == -1) {
                                        client.close();
                                        try {
                                            client.close();
                                        } catch (Throwable closeError) {
                                            ResultKt.createFailure(closeError);
                                        }
                                    } else {
                                        // The descriptors returned here are the ones that arrived
                                        // together with the byte read in the check above, which is
                                        // why that read has to happen first. With no descriptors,
                                        // the client still gets the same one-byte reply as a
                                        // successful request.
                                        FileDescriptor[] ancillaryFileDescriptors = client.getAncillaryFileDescriptors();
                                        if (ancillaryFileDescriptors == null || ancillaryFileDescriptors.length == 0) {
                                            client.getOutputStream().write(1);
                                            client.getOutputStream().flush();
                                            try {
                                                client.close();
                                            } catch (Throwable closeError) {
                                                ResultKt.createFailure(closeError);
                                            }
                                        } else {
                                            Log.i("HysteriaVpnService", "Received " + ancillaryFileDescriptors.length + " FD(s) from UDS");
                                            ProbeFileLog.writeLine("SDK 请求 protect：收到 " + ancillaryFileDescriptors.length + " 个 socket fd");
                                            for (FileDescriptor fileDescriptor : ancillaryFileDescriptors) {
                                                Intrinsics.checkNotNull(fileDescriptor);
                                                // fd stays -1 if the reflective read fails. It is
                                                // then used only by protect(int) and the log lines,
                                                // while the fallback works from the FileDescriptor
                                                // object itself.
                                                int fd = -1;
                                                try {
                                                    // Android names the int field "descriptor"; a JDK host names it "fd".
                                                    Field declaredField = FileDescriptor.class.getDeclaredField(System.getProperty("java.vendor", "").contains("Android") ? "descriptor" : "fd");
                                                    declaredField.setAccessible(true);
                                                    fd = declaredField.getInt(fileDescriptor);
                                                } catch (Exception ignored) {
                                                }
                                                // Records whether either the int protect or the
                                                // socket fallback succeeded. An exception in either
                                                // step leaves it false and is logged below.
                                                boolean isProtected = false;
                                                try {
                                                    isProtected = vpnService.protect(fd);
                                                    if (!isProtected) {
                                                        Log.w("HysteriaVpnService", "protect(int=" + fd + ") false, fallback to DatagramSocket reflect");
                                                        // Put the received descriptor into a DatagramSocket's impl and protect that socket.
                                                        DatagramSocket datagramSocket = new DatagramSocket(null);
                                                        // Reads the DatagramSocket's private implementation
                                                        // object, which is the object that carries the
                                                        // descriptor the fallback will overwrite.
                                                        Field implField = DatagramSocket.class.getDeclaredField("impl");
                                                        implField.setAccessible(true);
                                                        Object impl = implField.get(datagramSocket);
                                                        Class<?> cls = impl.getClass();
                                                        Field field = null;
                                                        // Walk up the impl's class hierarchy until an "fd" field is found.
                                                        while (true) {
                                                            if (cls != null && field == null) {
                                                                try {
                                                                    // A lookup that fails moves the search to the
                                                                    // superclass. After Object, getSuperclass returns
                                                                    // null, and that ends the search.
                                                                    field = cls.getDeclaredField("fd");
                                                                } catch (Exception notFound) {
                                                                    cls = cls.getSuperclass();
                                                                }
                                                            } else {
                                                                // If no class in the hierarchy declares an "fd"
                                                                // field, the loop exits with field still null, so
                                                                // isProtected stays false.
                                                                if (field != null) {
                                                                    field.setAccessible(true);
                                                                    field.set(impl, fileDescriptor);
                                                                    isProtected = vpnService.protect(datagramSocket);
                                                                }
                                                                break;
                                                            }
                                                        }
                                                    }
                                                } catch (Exception protectError) {
                                                    Log.e("HysteriaVpnService", "Error protecting FD " + fd + ": " + protectError.getMessage());
                                                }
                                                if (isProtected) {
                                                    Log.i("HysteriaVpnService", "Successfully protected FD: " + fd);
                                                    ProbeFileLog.writeLine("  ✅ protect fd=" + fd + " 成功（该 socket 绕 TUN 走物理网卡）");
                                                } else {
                                                    Log.e("HysteriaVpnService", "All protection attempts failed for FD: " + fd);
                                                    ProbeFileLog.writeLine("  ❌ protect fd=" + fd + " 失败（socket 会被 TUN 吸回自环→QUIC 出不去）");
                                                }
                                                try {
                                                    // Each received descriptor is this process's own
                                                    // copy, so it is closed after the protect attempt
                                                    // whatever the outcome. The sender keeps its own
                                                    // descriptor for the same socket.
                                                    Os.close(fileDescriptor);
                                                } catch (Throwable closeError) {
                                                    ResultKt.createFailure(closeError);
                                                }
                                            }
                                            // The reply byte is sent once after all descriptors
                                            // are handled, whatever the result for each one. It
                                            // therefore means the request was processed, not that
                                            // every socket was protected.
                                            client.getOutputStream().write(1);
                                            client.getOutputStream().flush();
                                            try {
                                                client.close();
                                            } catch (Throwable closeError) {
                                                ResultKt.createFailure(closeError);
                                            }
                                        }
                                    }
                                } catch (Exception sessionException) {
                                    Log.e("HysteriaVpnService", "FD Control session error: " + sessionException.getMessage());
                                    try {
                                        client.close();
                                    } catch (Throwable closeError) {
                                        ResultKt.createFailure(closeError);
                                    }
                                }
                            } catch (Throwable sessionError) {
                                // A Throwable that is not an Exception also closes the client, but
                                // it is rethrown, which ends the loop and this run().
                                try {
                                    client.close();
                                } catch (Throwable closeError) {
                                    ResultKt.createFailure(closeError);
                                }
                                throw sessionError;
                            }
                        }
                    } catch (Exception acceptError) {
                        // Any failure in accept, or an Exception escaping the per-client handling,
                        // stops serving altogether instead of retrying.
                        LogHelper.logFailure("FD Control accept 异常退出: ", acceptError.getMessage(), "HysteriaVpnService");
                        break;
                    }
                }
                Log.w("HysteriaVpnService", "FD Control Server loop exited（不应发生；进程级单例应持续存活）");
                return;
            case 11:
                MainActivity mainActivity = (MainActivity) target;
                mainActivity.applyLightStatusBar("splashExited");
                return;
            case 12:
                // Performs one keepalive round, and only while running is set. The wake lock has a
                // 12000 ms timeout, so it lapses on its own if the finally block is never reached.
                // The finally block releases it as soon as the request finishes.
                NativeKeepalive nativeKeepalive = (NativeKeepalive) target;
                if (nativeKeepalive.running) {
                    nativeKeepalive.wakeLock.acquire(12000L);
                    try {
                        KeepaliveResult result = nativeKeepalive.requestKeepalive();
                        // Terminal results are broadcast and end the keepalive schedule.
                        if (result == null) {
                            // A null result counts as a transient network error, so control falls
                            // through to the rescheduling below.
                            Log.w("NativeKeepalive", "network error, will retry");
                        } else if (result.isVipExpired) {
                            Log.w("NativeKeepalive", "vip_expired → broadcast");
                            nativeKeepalive.broadcastStatus("vip_expired:".concat(result.message));
                            return;
                        } else if (result.isSessionRevoked) {
                            Log.w("NativeKeepalive", "session_revoked → broadcast");
                            nativeKeepalive.broadcastStatus("session_revoked");
                            return;
                        } else if (result.isNodeOffline) {
                            Log.w("NativeKeepalive", "node_offline_409 → broadcast");
                            nativeKeepalive.broadcastStatus("node_offline_409");
                            return;
                        } else {
                            // The new session id is stored on the keepalive before the update is
                            // broadcast.
                            String newUuid = result.newSessionUuid;
                            if (newUuid != null) {
                                nativeKeepalive.sessionUuid = newUuid;
                                Log.d("NativeKeepalive", "session_uuid updated → ".concat(newUuid));
                                nativeKeepalive.broadcastStatus("uuid_updated:" + result.newSessionUuid);
                            } else {
                                Log.d("NativeKeepalive", "ok node=".concat(nativeKeepalive.nodeId));
                            }
                        }
                        // running is checked again because it may have been cleared while the
                        // request was blocking. The next round is posted with the keepalive's lock
                        // object as its token, which lets callbacks queued under that token be
                        // removed together.
                        if (nativeKeepalive.running) {
                            Handler handler = nativeKeepalive.handler;
                            if (handler != null) {
                                handler.postDelayed(new DispatchRunnable(nativeKeepalive, 12), nativeKeepalive.lock, nativeKeepalive.intervalMs);
                            }
                        }
                        return;
                    } finally {
                        nativeKeepalive.wakeLock.release();
                    }
                }
                return;
            default:
                EmojiLoader emojiLoader = (EmojiLoader) target;
                Object lock = emojiLoader.lock;
                // A loader whose callback is already null does nothing. The lock is released
                // before fetchFonts, so the fetch runs without holding it.
                synchronized (lock) {
                    if (emojiLoader.callback == null) {
                        return;
                    }
                }
                try {
                    FontResult fontResult = emojiLoader.fetchFonts();
                    int statusCode = fontResult.statusCode;
                    if (statusCode == 2) {
                        synchronized (lock) {
                        }
                    }
                    // Any status other than 0 is turned into an exception, and the catch below
                    // reports it to onFailed.
                    if (statusCode != 0) {
                        throw new RuntimeException("fetchFonts result is not OK. (" + statusCode + ")");
                    }
                    MetadataRepo metadataRepo;
                    try {
                        Trace.beginSection("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface");
                        EmojiConfig emojiConfig = emojiLoader.config;
                        Context context = emojiLoader.context;
                        emojiConfig.getClass();
                        // The single fetched font is wrapped in a one-element array because
                        // TypefaceFactory.create takes an array of results.
                        FontResult[] fonts = {fontResult};
                        Typeface typeface = TypefaceFactory.create(context, fonts, 0);
                        MappedByteBuffer buffer = FontFileLoader.mapFile(emojiLoader.context, fontResult.path);
                        // A file that cannot be mapped, or a typeface that cannot be built, fails
                        // the load through the same onFailed path.
                        if (buffer == null || typeface == null) {
                            throw new RuntimeException("Unable to open file.");
                        }
                        // The trace sections are nested. Each finally block ends exactly the
                        // section begun before it, even when MetadataReader.read throws.
                        try {
                            Trace.beginSection("EmojiCompat.MetadataRepo.create");
                            metadataRepo = new MetadataRepo(typeface, MetadataReader.read(buffer));
                        } finally {
                            Trace.endSection();
                        }
                    } finally {
                        Trace.endSection();
                    }
                    // The callback is read again under the lock because it may have been cleared
                    // during loading. When it is null, the built metadata is simply dropped.
                    synchronized (lock) {
                        EmojiCallback emojiCallback = emojiLoader.callback;
                        if (emojiCallback != null) {
                            emojiCallback.onLoaded(metadataRepo);
                        }
                    }
                    // finish() runs on both the success path and the failure path, after the
                    // callback has been notified.
                    emojiLoader.finish();
                } catch (Throwable error) {
                    synchronized (lock) {
                        EmojiCallback emojiCallback = emojiLoader.callback;
                        if (emojiCallback != null) {
                            emojiCallback.onFailed(error);
                        }
                    }
                    emojiLoader.finish();
                }
                return;
        }
    }
}

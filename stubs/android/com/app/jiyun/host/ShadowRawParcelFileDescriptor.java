package com.app.jiyun.host;

import android.os.ParcelFileDescriptor;
import java.io.FileDescriptor;
import java.io.IOException;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowParcelFileDescriptor;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stands in for Android's ParcelFileDescriptor on raw OS fds, which Robolectric's own shadow (temp-file
 * backed) lacks: adoptFd/fromFd wrap a real fd, dup uses dup(2), detachFd hands the number out, close
 * closes it. File-backed PFDs (open, createPipe) keep Robolectric's behaviour.
 */
@Implements(ParcelFileDescriptor.class)
public class ShadowRawParcelFileDescriptor extends ShadowParcelFileDescriptor {
    @RealObject private ParcelFileDescriptor self;

    /** set for PFDs around a real fd (adoptFd, fromFd, dup) */
    private boolean raw;
    private boolean rawClosed;

    /** The real constructor registers the fd's owner through libcore calls the JDK lacks. */
    @Implementation
    protected void __constructor__(FileDescriptor fd, FileDescriptor commChannel) {
        if (fd == null) throw new NullPointerException("FileDescriptor must not be null");
        ReflectionHelpers.setField(self, "mFd", fd);
        ReflectionHelpers.setField(self, "mCommFd", commChannel);
    }

    @Implementation
    protected static ParcelFileDescriptor adoptFd(int fd) {
        ParcelFileDescriptor pfd = new ParcelFileDescriptor(FdNative.newFileDescriptor(fd));
        ((ShadowRawParcelFileDescriptor) Shadow.extract(pfd)).raw = true;
        return pfd;
    }

    @Implementation
    protected static ParcelFileDescriptor fromFd(int fd) throws IOException {
        return adoptFd(FdNative.dup(fd));
    }

    /** dup(2), not Robolectric's copy into a new temp file */
    @Implementation
    protected static ParcelFileDescriptor dup(FileDescriptor orig) throws IOException {
        return adoptFd(FdNative.dup(FdNative.fdOf(orig)));
    }

    @Implementation
    @Override
    protected ParcelFileDescriptor dup() throws IOException {
        return dup(getFileDescriptor());
    }

    @Implementation
    @Override
    protected FileDescriptor getFileDescriptor() {
        return raw ? ReflectionHelpers.getField(self, "mFd") : super.getFileDescriptor();
    }

    @Implementation
    @Override
    protected int getFd() {
        if (!raw) return super.getFd();
        if (rawClosed) throw new IllegalStateException("Already closed");
        return FdNative.fdOf(getFileDescriptor());
    }

    @Implementation
    protected int detachFd() {
        if (rawClosed || (!raw && (boolean) ReflectionHelpers.getField(this, "closed"))) {
            throw new IllegalStateException("Already closed");
        }
        FileDescriptor fdo = getFileDescriptor();
        int fd = FdNative.fdOf(fdo);
        FdNative.forget(fdo);
        if (raw) rawClosed = true; else ReflectionHelpers.setField(this, "closed", true);
        return fd;
    }

    @Implementation
    @Override
    protected void close() throws IOException {
        if (!raw) {
            super.close();
            return;
        }
        if (rawClosed) return;
        rawClosed = true;
        FileDescriptor fdo = getFileDescriptor();
        int fd = FdNative.fdOf(fdo);
        FdNative.forget(fdo);
        if (fd >= 0) FdNative.close(fd);
    }
}

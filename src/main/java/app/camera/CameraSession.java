package app.camera;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.os.Handler;

/**
 * One camera kept open through the host's CameraManager. A reopen asks the host to open it again:
 * the device arrives on handler and the state becomes OPENED; a refusal is kept in lastError and
 * the session waits in PENDING_OPEN.
 */
public class CameraSession {
    public final CameraManager cameraManager;
    public final String cameraId;
    public final Handler handler;
    public volatile ReopenState state;
    public volatile CameraDevice device;
    public volatile Exception lastError;

    public CameraSession(CameraManager cameraManager, String cameraId, Handler handler, ReopenState state) {
        this.cameraManager = cameraManager;
        this.cameraId = cameraId;
        this.handler = handler;
        this.state = state;
    }

    // Asks the host now.
    public void reopenSync(boolean fromScheduledReopen) {
        open();
    }

    // Asks the host from the session's handler.
    public void reopenAsync(boolean fromScheduledReopen) {
        handler.post(this::open);
    }

    private void open() {
        state = ReopenState.OPENING;
        try {
            cameraManager.openCamera(cameraId, new CameraDevice.StateCallback() {
                @Override
                public void onOpened(CameraDevice camera) {
                    device = camera;
                    state = ReopenState.OPENED;
                }

                @Override
                public void onDisconnected(CameraDevice camera) {
                    camera.close();
                    state = ReopenState.PENDING_OPEN;
                }

                @Override
                public void onError(CameraDevice camera, int error) {
                    camera.close();
                    lastError = new IllegalStateException("camera " + cameraId + " error " + error);
                    state = ReopenState.PENDING_OPEN;
                }
            }, handler);
        } catch (CameraAccessException | RuntimeException e) {
            lastError = e;
            state = ReopenState.PENDING_OPEN;
        }
    }
}

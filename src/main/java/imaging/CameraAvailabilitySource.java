package imaging;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;

// Reads which cameras are available from the host's CameraManager, on its executor.
public class CameraAvailabilitySource {
    public final Executor executor;
    public final CameraManager cameraManager;

    public CameraAvailabilitySource(CameraManager cameraManager, Executor executor) {
        this.cameraManager = cameraManager;
        this.executor = executor;
    }

    // The ids of the cameras the host reports now.
    public List<String> availableCameras() throws CameraAccessException {
        return Arrays.asList(cameraManager.getCameraIdList());
    }
}

package camera;

import futures.Completer;

import imaging.CameraAvailabilitySource;

/**
 * The work a camera Resolver schedules on its owner's executor. Kind 13 updates a
 * SessionConfigurator's session config and completes with the update id; kind 18 completes with
 * the cameras a CameraAvailabilitySource reports. A failure completes exceptionally.
 */
public final class CompleterTask implements Runnable {
    public final int kind;
    public final Object owner;
    public final Completer completer;

    public CompleterTask(int kind, Object owner, Completer completer) {
        this.kind = kind;
        this.owner = owner;
        this.completer = completer;
    }

    @Override
    public void run() {
        try {
            if (kind == 13) {
                completer.set(((SessionConfigurator) owner).updateSessionConfig());
            } else {
                completer.set(((CameraAvailabilitySource) owner).availableCameras());
            }
        } catch (Exception e) {
            completer.setException(e);
        }
    }
}

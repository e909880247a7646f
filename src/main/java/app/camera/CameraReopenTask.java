package app.camera;

// A reopen scheduled after a camera error; cancelling it before it runs makes it do nothing.
public class CameraReopenTask {
    public volatile boolean cancelled;
    public final ReopenController controller;

    public CameraReopenTask(ReopenController controller) {
        this.controller = controller;
    }
}

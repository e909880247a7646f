package app.camera;

// Decides how a scheduled reopen of its session runs: in active-resume mode it may reopen at once.
public class ReopenController {
    public final CameraSession session;
    public final boolean activeResume;

    public ReopenController(CameraSession session, boolean activeResume) {
        this.session = session;
        this.activeResume = activeResume;
    }

    public boolean canReopen() {
        return activeResume;
    }
}

package app.camera;

// Where a camera session is in its open cycle; the two REOPENING states wait for a scheduled reopen.
public enum ReopenState {
    PENDING_OPEN,
    OPENING,
    OPENED,
    REOPENING,
    REOPENING_QUIRK
}

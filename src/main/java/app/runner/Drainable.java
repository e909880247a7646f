package app.runner;

// Something that runs its queued work when drained.
public interface Drainable {
    void drain();
}

package selection;

import media.TrackGroupInfo;

/**
 * One track of a group, chosen under some parameters, with the support flags the renderer
 * reported. As a selection it spans the group's tracks, each excluded until its time in
 * excludedUntilMs (elapsed realtime; 0 means never excluded).
 */
public class TrackChoice {
    public final int rendererIndex;
    public final TrackGroupInfo group;
    public final int trackIndex;
    public final SelectionParameters parameters;
    public final int support;
    public final long[] excludedUntilMs;

    public TrackChoice(int rendererIndex, TrackGroupInfo group, int trackIndex, SelectionParameters parameters, int support) {
        this.rendererIndex = rendererIndex;
        this.group = group;
        this.trackIndex = trackIndex;
        this.parameters = parameters;
        this.support = support;
        this.excludedUntilMs = new long[group.length];
    }

    public int length() {
        return group.length;
    }

    public boolean isExcluded(int index, long nowMs) {
        return excludedUntilMs[index] > nowMs;
    }
}

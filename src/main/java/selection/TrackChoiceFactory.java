package selection;

import collect.ReadOnlyList;
import media.TrackGroupInfo;

// Builds the track choices of one group for a renderer.
public interface TrackChoiceFactory {
    ReadOnlyList buildSelections(int index, TrackGroupInfo group, int[] trackFlags);
}

package codec;

// Scores a decoder candidate for a track; 0 means unusable.
public interface CandidateScorer {
    int matchesCandidate(Object item);
}

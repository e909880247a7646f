package media;

// The format of one media track: its sample mime type and codecs string, and for video its size
// and frame rate (-1 when unknown).
public class TrackFormat {
    public final String sampleMimeType;
    public final String codecs;
    public final int width;
    public final int height;
    public final float frameRate;

    public TrackFormat(String sampleMimeType, String codecs, int width, int height, float frameRate) {
        this.sampleMimeType = sampleMimeType;
        this.codecs = codecs;
        this.width = width;
        this.height = height;
        this.frameRate = frameRate;
    }
}

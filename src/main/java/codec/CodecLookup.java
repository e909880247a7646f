package codec;

import media.TrackFormat;

// Decoder lookups by mime type.
public final class CodecLookup {
    private CodecLookup() {
    }

    /**
     * The mime type of a decoder that can also play the format, or null: E-AC-3 JOC plays on an
     * E-AC-3 decoder, and Dolby Vision on the HEVC or AVC decoder of its base layer (codecs dvhe/dvh1
     * or dvav/dva1).
     */
    public static String alternativeMimeType(TrackFormat format) {
        if ("audio/eac3-joc".equals(format.sampleMimeType)) {
            return "audio/eac3";
        }
        if ("video/dolby-vision".equals(format.sampleMimeType) && format.codecs != null) {
            if (format.codecs.startsWith("dvhe") || format.codecs.startsWith("dvh1")) {
                return "video/hevc";
            }
            if (format.codecs.startsWith("dvav") || format.codecs.startsWith("dva1")) {
                return "video/avc";
            }
        }
        return null;
    }
}

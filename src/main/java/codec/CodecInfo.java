package codec;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

import media.TrackFormat;

// One decoder of the host, by name, for one mime type.
public class CodecInfo {
    public final String name;
    public final String mimeType;

    public CodecInfo(String name, String mimeType) {
        this.name = name;
        this.mimeType = mimeType;
    }

    /**
     * Asks the host's codec list whether this decoder handles mimeType and, for a video format of
     * known size, that size (with checkPerformance, also at the format's frame rate).
     */
    public boolean isSupported(TrackFormat format, boolean checkPerformance) {
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos()) {
            if (info.isEncoder() || !info.getName().equals(name)) {
                continue;
            }
            for (String type : info.getSupportedTypes()) {
                if (!type.equalsIgnoreCase(mimeType)) {
                    continue;
                }
                MediaCodecInfo.VideoCapabilities video = info.getCapabilitiesForType(type).getVideoCapabilities();
                if (video == null || format.width <= 0 || format.height <= 0) {
                    return true;
                }
                return checkPerformance && format.frameRate > 0
                        ? video.areSizeAndRateSupported(format.width, format.height, format.frameRate)
                        : video.isSizeSupported(format.width, format.height);
            }
        }
        return false;
    }
}

// Stand-in for the device's MP4 extractor under Robolectric, whose MediaExtractor shadow reads no file:
// setDataSource(path) reads the first video track's sample entry in the file's stsd box (its codec and size)
// and the rotation in its tkhd box's matrix, and registers that track, with the file's bytes as its samples, before Robolectric's shadow opens the path.
package shadows;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

@Implements(MediaExtractor.class)
public class ShadowMp4MediaExtractor extends ShadowMediaExtractor {

    @Implementation
    @Override
    protected void setDataSource(String path) {
        super.setDataSource(path);
        File file = new File(path);
        if (getTrackCount() == 0 && file.isFile()) {
            byte[] bytes;
            try {
                bytes = Files.readAllBytes(file.toPath());
            } catch (IOException e) {
                // A read failure surfaces as UncheckedIOException, not as the checked IOException
                // that the device's setDataSource declares.
                throw new UncheckedIOException(e);
            }
            MediaFormat format = videoFormat(bytes);
            if (format != null) {
                // Only this one video track is registered and audio tracks never are, unlike a
                // device's extractor, which lists every track in the file.
                addTrack(DataSource.toDataSource(path), format, bytes);
                super.setDataSource(path);
            }
        }
    }

    /** The format of the first video track in an MP4 file, or null when it has none. */
    private static MediaFormat videoFormat(byte[] b) {
        int moov = child(b, 0, b.length, "moov");
        for (int trak = child(b, moov, "trak"); trak >= 0; trak = child(b, end(b, trak), end(b, moov), "trak")) {
            int mdia = child(b, trak, "mdia");
            int hdlr = child(b, mdia, "hdlr");
            int stsd = child(b, child(b, child(b, mdia, "minf"), "stbl"), "stsd");
            if (hdlr >= 0 && stsd >= 0 && "vide".equals(type(b, hdlr + 16))) {
                // A VisualSampleEntry: its fourcc after the size, then width and height at offsets 32 and 34.
                int entry = stsd + 16;
                // The format carries only mime, width, height and rotation, with none of the
                // duration or csd buffers that a device's extractor gives.
                MediaFormat format = MediaFormat.createVideoFormat(mime(type(b, entry + 4)), u16(b, entry + 32), u16(b, entry + 34));
                // The matrix's a and b (16.16 fixed point) after the version 0 or 1 header's times; a device sets only a rotation that is not 0.
                int tkhd = child(b, trak, "tkhd");
                if (tkhd >= 0) {
                    int matrix = tkhd + (b[tkhd + 8] == 1 ? 60 : 48);
                    int degrees = Math.floorMod((int) Math.round(Math.toDegrees(Math.atan2((int) u32(b, matrix + 4), (int) u32(b, matrix)))), 360);
                    if (degrees != 0) {
                        format.setInteger(MediaFormat.KEY_ROTATION, degrees);
                    }
                }
                return format;
            }
        }
        return null;
    }

    private static String mime(String fourcc) {
        switch (fourcc) {
            case "avc1": case "avc3": return MediaFormat.MIMETYPE_VIDEO_AVC;
            case "hvc1": case "hev1": return MediaFormat.MIMETYPE_VIDEO_HEVC;
            case "mp4v": return MediaFormat.MIMETYPE_VIDEO_MPEG4;
            case "s263": return MediaFormat.MIMETYPE_VIDEO_H263;
            case "vp08": return MediaFormat.MIMETYPE_VIDEO_VP8;
            case "vp09": return MediaFormat.MIMETYPE_VIDEO_VP9;
            case "av01": return MediaFormat.MIMETYPE_VIDEO_AV1;
            default: return "video/" + fourcc;
        }
    }

    /** The first box of that type directly inside the box at parent, or -1. */
    private static int child(byte[] b, int parent, String type) {
        return parent < 0 ? -1 : child(b, parent + 8, end(b, parent), type);
    }

    /** The first box of that type among the boxes from start to end, or -1. */
    private static int child(byte[] b, int start, int end, String type) {
        for (int at = start; at + 8 <= end; at = end(b, at)) {
            if (type.equals(type(b, at + 4))) {
                return at;
            }
        }
        return -1;
    }

    private static int end(byte[] b, int box) {
        long size = u32(b, box);
        if (size == 1) {
            size = (u32(b, box + 8) << 32) | u32(b, box + 12);
        } else if (size == 0) {
            return b.length;
        }
        return size < 8 || box + size > b.length ? b.length : (int) (box + size);
    }

    private static String type(byte[] b, int at) {
        return at + 4 <= b.length ? new String(b, at, 4, StandardCharsets.ISO_8859_1) : "";
    }

    private static long u32(byte[] b, int at) {
        return ((long) u16(b, at) << 16) | u16(b, at + 2);
    }

    private static int u16(byte[] b, int at) {
        return at + 2 <= b.length ? (b[at] & 0xff) << 8 | (b[at + 1] & 0xff) : 0;
    }
}

// Stand-in for the device's codec input surfaces under Robolectric, whose MediaCodec shadow has none:
// createInputSurface gives a Surface tied to its encoder, a codec configured with that Surface feeds each
// output buffer released with render=true into the encoder, and signalEndOfInputStream ends the encoder's input.
package shadows;

import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaCodec;

@Implements(MediaCodec.class)
public class ShadowSurfaceMediaCodec extends ShadowMediaCodec {
    private static final long TIMEOUT_US = 10000;
    private static final Map<Surface, MediaCodec> encodersBySurface = Collections.synchronizedMap(new WeakHashMap<>());

    @RealObject private MediaCodec codec;
    private MediaCodec encoder;
    private final Map<Integer, MediaCodec.BufferInfo> dequeued = new HashMap<>();

    @Implementation
    protected Surface createInputSurface() {
        // An empty Surface with no buffer queue that serves only as a map key, unlike a device's
        // input surface, into which frames are drawn.
        Surface surface = new Surface();
        encodersBySurface.put(surface, codec);
        return surface;
    }

    @Implementation(minSdk = 27)
    @Override
    protected void native_configure(String[] keys, Object[] values, Surface surface, MediaCrypto crypto,
            @ClassName("android.os.IHwBinder") Object descramblerBinder, int flags) {
        encoder = surface == null ? null : encodersBySurface.get(surface);
        super.native_configure(keys, values, surface, crypto, descramblerBinder, flags);
    }

    @Implementation
    @Override
    protected int native_dequeueOutputBuffer(MediaCodec.BufferInfo info, long timeoutUs) {
        int index = super.native_dequeueOutputBuffer(info, timeoutUs);
        if (index >= 0) {
            MediaCodec.BufferInfo copy = new MediaCodec.BufferInfo();
            copy.set(info.offset, info.size, info.presentationTimeUs, info.flags);
            dequeued.put(index, copy);
        }
        return index;
    }

    @Implementation
    @Override
    protected void releaseOutputBuffer(int index, boolean render) {
        MediaCodec.BufferInfo info = dequeued.remove(index);
        if (render && encoder != null && info != null) {
            // Decoded bytes go to the encoder as they are, without the scaling or color conversion
            // that a device's surface path performs.
            ByteBuffer frame = getBuffer(false, index).duplicate();
            frame.limit(info.offset + info.size).position(info.offset);
            int input = encoder.dequeueInputBuffer(TIMEOUT_US);
            if (input < 0) {
                throw new IllegalStateException("the encoder has no free input buffer");
            }
            encoder.getInputBuffer(input).put(frame);
            encoder.queueInputBuffer(input, 0, info.size, info.presentationTimeUs, 0);
        }
        super.releaseOutputBuffer(index, render);
    }

    @Implementation
    protected void signalEndOfInputStream() {
        int input = codec.dequeueInputBuffer(TIMEOUT_US);
        codec.queueInputBuffer(input, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
    }
}

// Stand-in for the device's MP4 muxer's orientation under Robolectric, whose MediaMuxer shadow writes no container:
// the rotation that setOrientationHint gives the output is logged under the tag "MediaMuxer".
package shadows;

import android.media.MediaMuxer;
import android.util.Log;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMuxer;

@Implements(MediaMuxer.class)
public class ShadowOrientedMediaMuxer extends ShadowMediaMuxer {

    @Implementation
    protected static void nativeSetOrientationHint(long nativeObject, int degrees) {
        // Only logs; a device's muxer stores the rotation in the file.
        Log.i("MediaMuxer", "orientation hint " + degrees);
    }
}

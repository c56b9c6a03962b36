/*
 * Host stand-in for the system's media scanner (Robolectric's MediaScannerConnection only records paths):
 * a scanned file is indexed in the media provider stand-in, host.media.MediaStoreProvider, and the listener
 * hears of its uri. A test enables it with @Config(shadows = ShadowMediaScanner.class).
 */
package host.media;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;

@Implements(MediaScannerConnection.class)
public class ShadowMediaScanner {
    @Implementation
    protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
            MediaScannerConnection.OnScanCompletedListener callback) {
        for (String path : paths) {
            // mimeTypes is ignored; each path is indexed as an image, synchronously, before
            // scanFile returns.
            Uri uri = MediaStoreProvider.insertImage(context, new File(path));
            if (callback != null) {
                callback.onScanCompleted(path, uri);
            }
        }
    }
}

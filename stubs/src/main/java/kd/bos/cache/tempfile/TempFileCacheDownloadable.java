/* Stand-in for the form platform: reads a stored temp file back by its cache keys. */
package kd.bos.cache.tempfile;

import java.io.InputStream;

public interface TempFileCacheDownloadable {
    Content get(String configKey, String id);

    interface Content {
        InputStream getInputStream();
    }
}

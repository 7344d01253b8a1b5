/*
 * Offers a file written on the server (an export, a PDF, an error log) to the user as a download:
 * its bytes go to the temporary file cache under the given name, the view opens a one-time link
 * to it, and the local file is deleted.
 */
package kd.bos.openapi.form.util.pdf;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import kd.bos.cache.CacheFactory;
import kd.bos.form.IFormView;
import kd.bos.openapi.form.util.ExportUtil;

public class ExportAndDownloadUtil {
    private static final int TIMEOUT_SECONDS = 1800;

    private ExportAndDownloadUtil() {
    }

    public static void download(IFormView view, String filePath, String fileName) throws IOException {
        download(view, filePath, fileName, true);
    }

    /** deleteFile: remove the local file once it is in the cache. */
    public static void download(IFormView view, String filePath, String fileName, boolean deleteFile) throws IOException {
        File file = new File(filePath);
        byte[] bytes = Files.readAllBytes(file.toPath());
        String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, bytes, TIMEOUT_SECONDS);
        if (deleteFile) {
            Files.deleteIfExists(file.toPath());
        }
        view.openUrl(ExportUtil.genCustomAttachUrl(url, true));
    }
}

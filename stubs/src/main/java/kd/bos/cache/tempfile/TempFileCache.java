/*
 * Stand-in for the form platform's temp-file cache: files are kept in memory; a file's URL carries
 * configKey and id in its query string and resolves back to its bytes. compress zips stored files.
 */
package kd.bos.cache.tempfile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URLDecoder;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class TempFileCache implements TempFileCacheDownloadable {
    private static final String CONFIG_KEY = "tempfile";
    private static final Pattern ID = Pattern.compile("[?&]id=([A-Za-z0-9-]+)");
    private final Map<String, Object[]> files = new ConcurrentHashMap<>();

    public String saveAsUrl(String name, InputStream in, int timeoutSeconds) {
        return saveAsUrl(name, readAll(in), timeoutSeconds);
    }

    /**
     * timeoutSeconds is ignored here, so a stored file stays in memory until the host ends,
     * whereas the platform's temp-file cache lets it expire after that many seconds.
     */
    public String saveAsUrl(String name, byte[] data, int timeoutSeconds) {
        String id = UUID.randomUUID().toString();
        files.put(id, new Object[]{name, data});
        return "tempfile/download.do?configKey=" + CONFIG_KEY + "&id=" + id;
    }

    public InputStream getInputStream(String url) {
        return new ByteArrayInputStream(bytes(url));
    }

    public String compress(String zipName, String[] urls, int timeoutSeconds) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (String url : urls) {
                Object[] file = file(url);
                zip.putNextEntry(new ZipEntry((String) file[0]));
                zip.write((byte[]) file[1]);
                zip.closeEntry();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return saveAsUrl(zipName, out.toByteArray(), timeoutSeconds);
    }

    @Override
    public Content get(String configKey, String id) {
        final Object[] file = files.get(id);
        return file == null ? null : () -> new ByteArrayInputStream((byte[]) file[1]);
    }

    /** The bytes behind a temp-file URL, or behind a download URL that embeds one. */
    public byte[] bytes(String url) {
        return (byte[]) file(url)[1];
    }

    /** The file name behind a temp-file URL. */
    public String name(String url) {
        return (String) file(url)[0];
    }

    private Object[] file(String url) {
        String text = url;
        for (int i = 0; i < 3; i++) {
            try {
                text = URLDecoder.decode(text, "UTF-8");
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        Matcher m = ID.matcher(text);
        String id = null;
        while (m.find()) {
            id = m.group(1);
        }
        Object[] file = id == null ? null : files.get(id);
        if (file == null) {
            throw new IllegalArgumentException("no temp file behind " + url);
        }
        return file;
    }

    private static byte[] readAll(InputStream in) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}

/* Stand-in for the form platform: builds a one-time download link around a stored file's path. */
package kd.bos.servicehelper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import kd.bos.attachment.DisposableUrlParam;
import kd.bos.url.UrlService;

public class AttachmentServiceHelper {
    public static String genCustomAttachUrl(DisposableUrlParam param) {
        try {
            return UrlService.getDomainContextUrl() + "/attachment/download.do?path="
                    + URLEncoder.encode(param.getPath(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}

/*
 * Stand-in for the form platform: the address of the platform's web context, from a setting; when
 * none is set, the loopback stand-in of the platform's sign-in endpoints is started and named.
 */
package kd.bos.url;

import kd.bos.host.Settings;
import kd.bos.host.SignInServer;

public class UrlService {
    public static String getDomainContextUrl() {
        String url = Settings.get("kd.domain.url", null);
        return url != null ? url : SignInServer.start();
    }
}

/* Stand-in for the form platform: the user's session, which finds open views by page id. */
package kd.bos.mvc;

import kd.bos.form.IFormView;
import kd.bos.host.Host;

public final class SessionManager {
    private static final SessionManager CURRENT = new SessionManager();

    private SessionManager() {
    }

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    public IFormView getViewNoPlugin(String pageId) {
        return Host.current().view(pageId);
    }
}

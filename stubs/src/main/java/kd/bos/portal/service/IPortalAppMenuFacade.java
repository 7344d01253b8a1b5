/* Stand-in for the form platform: a service that the portal asks which app menus to hide. */
package kd.bos.portal.service;

import java.util.Map;
import java.util.Set;

public interface IPortalAppMenuFacade {
    Map<String, Set<String>> getHideMenuIdsByBizAppIds(Long userId, Map<String, Set<String>> appIdAndMenuIdMap);
}

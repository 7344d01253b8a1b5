/*
 * Tells the portal which menu ids to hide for one fixed application. The choice depends on
 * environment checks: OEM mode, whether the bill service is enabled, a production environment, and
 * the product line. An empty map is returned when the caller passes no menus for that application,
 * or when no check adds a menu.
 */
package kd.bos.openapi.form.util.menu;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.base.util.ProductLineUtil;
import kd.bos.openapi.common.spi.OpenApiBillService;
import kd.bos.openapi.common.spi.OpenApiDataServiceFactory;
import kd.bos.openapi.common.util.SysUtil;
import kd.bos.portal.service.IPortalAppMenuFacade;
import kd.bos.servicehelper.devportal.DevVerifyServiceHelper;

public class PortalAppMenuOpenService implements IPortalAppMenuFacade {

    private final static Log log = LogFactory.getLog(PortalAppMenuOpenService.class);

    /**
     * userId is not consulted. The result depends only on the environment and on whether the fixed
     * app id has menus in the input map.
     */
    @Override
    public Map<String, Set<String>> getHideMenuIdsByBizAppIds(Long userId, Map<String, Set<String>> appIdAndMenuIdMap) {
        Map<String/* appid */, Set<String>/* menuids */> map = new HashMap<>();
        String appId = "W3NF+MX967M";
        Set<String> menuIds = appIdAndMenuIdMap.get(appId);
        // A missing or empty menu set for the app short-circuits before any environment check
        // runs.
        if (menuIds == null || menuIds.isEmpty()) {
            return map;
        }
        Set<String> hideMenu = new HashSet<>();
        //OEM
        if (DevVerifyServiceHelper.isOEMEnv()) {
            hideMenu.add("1409283982046011392");
            hideMenu.add("1409284481755388928");
            hideMenu.add("1409423620173725696");
            hideMenu.add("1515978294233692160");
            hideMenu.add("1415176318697348096");
            hideMenu.add("1415175790877745152");
            hideMenu.add("1859518646569690112");
            hideMenu.add("1859519628254930944");
            hideMenu.add("1859519789358147584");
            hideMenu.add("1859520007797498880");

        }
        //开关
        OpenApiBillService service = OpenApiDataServiceFactory.getOpenApiBillService();
        // The bill service is obtained from the factory on every call, so the switch is re-read
        // each time.
        if (!service.getBillEnabled()) {
            hideMenu.add("2025312803354606592");
        }
        //环境
        if (SysUtil.isProdEnv()) {
            hideMenu.add("1409440908566331392");
        }
        //星空产品线
        if (ProductLineUtil.isXingKongProductLine()) {
            hideMenu.add("2210176791295830016");
            hideMenu.add("2300027842689236992");
        }
        // The hidden ids are not intersected with the caller's menus, so the set may name ids
        // absent from the input. The app key is added only when at least one id is present.
        if (!hideMenu.isEmpty()) {
            map.put(appId, hideMenu);
        }

        return map;
    }
}

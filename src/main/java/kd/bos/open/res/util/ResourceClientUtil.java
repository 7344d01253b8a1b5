/*
 * Finds this environment's resource-cloud client: the approved (status "B") key application in
 * iscr_app_apply made for the current tenant and account (its secret when the entity keeps one).
 */
package kd.bos.open.res.util;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.open.res.model.ThirdAppApplyDto;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ResourceClientUtil {
    private static final String APPLY_ENTITY = "iscr_app_apply";

    private ResourceClientUtil() {
    }

    /** The client's registration, or null when there is no approved one for this environment. */
    public static ThirdAppApplyDto findResourceClientInfo() {
        QFilter filter = new QFilter("status", "=", "B")
                .and(new QFilter("tenantid", "=", RequestContext.get().getTenantId()))
                .and(new QFilter("accountid", "=", RequestContext.get().getAccountId()));
        String fields = "number,publickey,server_accountid";
        if (BusinessDataServiceHelper.newDynamicObject(APPLY_ENTITY).containsProperty("secretkey")) {
            fields += ",secretkey";
        }
        DynamicObject apply = BusinessDataServiceHelper.loadSingle(APPLY_ENTITY,
                fields, new QFilter[]{filter});
        if (apply == null) {
            return null;
        }
        ThirdAppApplyDto dto = new ThirdAppApplyDto();
        dto.setThirdcode(apply.getString("number"));
        dto.setPublickey(apply.getString("publickey"));
        dto.setTargetaccountid(apply.getString("server_accountid"));
        if (apply.containsProperty("secretkey")) {
            dto.setSecretKey(apply.getString("secretkey"));
        }
        return dto;
    }
}

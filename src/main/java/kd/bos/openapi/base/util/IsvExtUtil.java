/*
 * Developer (ISV) isolation rules. The built-in developer has the mark the plugins compare with
 * (STANDARD_ISV); a blank mark also counts as built-in. When this environment's developer (the platform's ISV info) is another one and the
 * extension control is on (tenant property "openapi.isv.extcontrol", default on), standard
 * objects, APIs and fields are protected: an ISV works on extensions of them only.
 */
package kd.bos.openapi.base.util;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.ISVServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.session.SystemPropertyUtils;

public final class IsvExtUtil {

    public static final String STANDARD_ISV = "kingdee";
    private static final String ENTITY_OBJECT = "bos_entityobject";

    private IsvExtUtil() {
    }

    private static String property(String key) {
        return SystemPropertyUtils.getProptyByTenant(key, RequestContext.get().getTenantId());
    }

    private static boolean isStandard(String isv) {
        return isv == null || isv.trim().isEmpty() || STANDARD_ISV.equalsIgnoreCase(isv.trim());
    }

    /** The developer this environment works for. */
    public static String getIsvId() {
        return ISVServiceHelper.getISVInfo().getId();
    }

    public static boolean enableExtControl() {
        return !"false".equalsIgnoreCase(property("openapi.isv.extcontrol"));
    }

    /** Isolation applies when the control is on and the developer is not the built-in one. */
    public static boolean isNeedIsvControl() {
        return enableExtControl() && !isStandard(getIsvId());
    }

    public static boolean isStandardApi(String isvid) {
        return isStandard(isvid);
    }

    /** A parameter row marked by the built-in developer (or unmarked) is a standard field. */
    public static boolean isStandardApiField(String isv) {
        return isStandard(isv);
    }

    public static boolean isMetaStandardISV(String isv) {
        return isStandard(isv);
    }

    /** An entity whose object record names no other developer is a standard one. */
    public static boolean isStandardEntity(String bizObjectId) {
        if (bizObjectId == null || bizObjectId.isEmpty()) {
            return false;
        }
        if (!EntityMetadataCache.getDataEntityType(ENTITY_OBJECT).getProperties().containsKey("isv")) {
            return true;
        }
        DynamicObject row = QueryServiceHelper.queryOne(ENTITY_OBJECT, "isv", new QFilter[]{new QFilter("id", "=", bizObjectId)});
        return row == null || isStandard(row.getString("isv"));
    }

    /** Under isolation an ISV may not build on a standard entity directly. */
    public static boolean canUseStandard(String bizObjectId) {
        return !isNeedIsvControl() || !isStandardEntity(bizObjectId);
    }

    public static boolean cannotUseStandard(String bizObjectId) {
        return !canUseStandard(bizObjectId);
    }
}

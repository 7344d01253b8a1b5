/*
 * Routes a strategy code to the service that prepares a third-party app's strategy for editing:
 * init checks that the code names an enabled strategy type and fills the edit DTO from the app
 * (when given) and that type.
 */
package kd.bos.openapi.form.plugin.thirdapp.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.form.plugin.thirdapp.entity.ThirdAppEditDto;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class StrategyUpdateRouteService {
    private final String code;

    private StrategyUpdateRouteService(String code) {
        this.code = code;
    }

    public static StrategyUpdateRouteService getStrategyUpdateService(String code) {
        if (code == null || code.trim().isEmpty()) {
            throw new OpenApiException(ApiErrorCode.Data_Invalid,
                    ResManager.loadKDString("请选择一种策略", "StrategySelectPlugin_1", "bos-open-formplugin"));
        }
        return new StrategyUpdateRouteService(code);
    }

    /** Prepares dto for the edit form of this service's strategy; thirdApp may be null for a new app. */
    public void init(DynamicObject thirdApp, ThirdAppEditDto dto) {
        DynamicObject type = QueryServiceHelper.queryOne("access_strategy_type", "id,type",
                new QFilter[]{new QFilter("number", "=", code), new QFilter("enable", "=", "1")});
        if (type == null) {
            throw new OpenApiException(ApiErrorCode.Data_NotFound, String.format(
                    ResManager.loadKDString("策略 %1$s 不存在或已禁用。", "StrategyUpdateRouteService_0", "bos-open-formplugin"), code));
        }
        dto.setStrategyCode(code);
        dto.setStrategyType(type.getString("type"));
        if (dto.getStrategyId() == null) {
            dto.setStrategyId(type.getLong("id"));
        }
        if (thirdApp != null) {
            dto.setId(thirdApp.getLong("id"));
            dto.setIsNew("0");
        }
    }
}

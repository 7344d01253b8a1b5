/*
 * Builds the callback URLs through which an outside system calls an API as an app's agent user
 * without logging in. The token names the app and the user and is signed (HMAC-SHA256) with the
 * secret of that user's basic-auth row in the app; without that secret no URL can be built: the
 * lookup of one record throws an OpenApiException, the list of an API leaves that record out. A URL
 * is usable while the app is enabled and the API not disabled.
 */
package kd.bos.openapi.form.plugin.callback;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.constant.ApiStatus;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class CallBackUtil {
    private static final String CALLBACK = "openapi_callback";

    private CallBackUtil() {
    }

    /** The URLs of every callback record of the API that has its basic-auth secret. */
    public static List<CallBackInfo> findCallbackUrl(Long apiId) {
        List<CallBackInfo> infos = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(CALLBACK, "id,thirdid.id,agentuserid.id",
                new QFilter[]{new QFilter("apiid", "=", apiId)})) {
            try {
                infos.add(build(row.getLong("id"), row.getLong("thirdid.id"), row.getLong("agentuserid.id"), apiId));
            } catch (OpenApiException e) {
                // no secret: no URL, and the list shows the record unusable
            }
        }
        return infos;
    }

    /** The URLs of the callback record of this app, agent user and API. */
    public static CallBackInfo findCallbackUrl(Long thirdId, Long agentUserId, Long apiId) {
        DynamicObject row = QueryServiceHelper.queryOne(CALLBACK, "id", new QFilter[]{new QFilter("apiid", "=", apiId),
                new QFilter("thirdid", "=", thirdId), new QFilter("agentuserid", "=", agentUserId)});
        return build(row == null ? null : row.getLong("id"), thirdId, agentUserId, apiId);
    }

    private static CallBackInfo build(Long fid, Long thirdId, Long agentUserId, Long apiId) {
        String appNumber = null;
        String secret = null;
        boolean appEnabled = false;
        for (DynamicObject row : QueryServiceHelper.query("third_app",
                "number,enable,entryentity_basicauth.agentuserid.id,entryentity_basicauth.basic_secret",
                new QFilter[]{new QFilter("id", "=", thirdId)})) {
            appNumber = row.getString("number");
            appEnabled = row.getBoolean("enable");
            if (agentUserId != null && agentUserId.longValue() == row.getLong("entryentity_basicauth.agentuserid.id")) {
                secret = row.getString("entryentity_basicauth.basic_secret");
            }
        }
        if (StringUtil.isEmpty(secret)) {
            throw new OpenApiException(ApiErrorCode.Data_NotFound, ResManager.loadKDString(
                    "无法找到基本认证秘钥，请检查第三方应用配置。", "CallBackUtil_0", "bos-open-formplugin"));
        }
        DynamicObject user = QueryServiceHelper.queryOne("bos_user", "number", new QFilter[]{new QFilter("id", "=", agentUserId)});
        DynamicObject api = QueryServiceHelper.queryOne("openapi_apilist", "urlformat,status", new QFilter[]{new QFilter("id", "=", apiId)});
        String url = api == null ? "" : api.getString("urlformat");
        String payload = appNumber + ":" + (user == null ? "" : user.getString("number")) + ":" + apiId;
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(payload.getBytes(StandardCharsets.UTF_8))
                + "." + sign(secret, payload);
        String base = RequestContext.get().getClientFullContextPath();
        base = (base == null ? "" : base) + "kapi";
        boolean usable = appEnabled && api != null && !ApiStatus.DISABLE.getCode().equals(api.getString("status"));
        return new CallBackInfo(fid, base + url + "?callback_token=" + token, base + "/callback/" + token + url,
                usable ? "1" : "0");
    }

    private static String sign(String secret, String payload) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(mac.doFinal(payload.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new OpenApiException(ApiErrorCode.HTTP_INTERNAL_ERROR, e.getMessage());
        }
    }
}

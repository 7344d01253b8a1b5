/*
 * Gets a test access token for a third-party application from a dialog. Binding preselects the
 * application passed in the custom parameter "id" if it exists and is enabled. Before the "ok"
 * operation runs, the plugin checks that an application and secret are present and that the secret
 * matches the stored one. It counts wrong attempts in the page cache, so the count lasts only as
 * long as this page. After "ok", it posts a JSON request to the platform's
 * "/kapi/v3/oauth/access_token" endpoint and shows the returned token.
 */
package kd.bos.open.v3.form.restapi;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IPageCache;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.isc.util.dt.D;
import kd.bos.open.v3.core.util.JacksonHelper;
import kd.bos.openapi.base.util.HttpClientOpenUtils;
import kd.bos.openapi.common.util.DateUtil;
import kd.bos.openapi.form.util.FormOpener;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.util.PasswordEncryptUtil;
import kd.bos.util.StringUtils;

public class SwaggerTestTokenFormPlugin extends AbstractFormPlugin {

    private static final String THIRD_APP_KEY = "thirdapp";
    private static final String TOKEN_KEY = "tokenkey";
    private static final String GET_TOKEN = "get_token";

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The token field stays hidden until a token is actually obtained in afterDoOperation.
        this.getView().setVisible(Boolean.FALSE, new String[]{GET_TOKEN});
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object id = customParams.get("id");
        if ( id != null ){
            DynamicObject thirdApp = BusinessDataServiceHelper.loadSingle(id, "third_app");
            if ( thirdApp != null ){
                boolean enable = thirdApp.getBoolean("enable");
                // A disabled application is not preselected, leaving the user to choose one.
                if ( enable ){
                    this.getModel().setValue(THIRD_APP_KEY, thirdApp);
                    this.getView().updateView(THIRD_APP_KEY);
                }
            }
        }
    }

    /**
     * ok 时，校验第三方应用和密钥是否正确
     * 1. 已错误5次时不再校验
     * 2. 密钥错误时累加错误次数
     * @param args
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args){
        super.beforeDoOperation(args);
        AbstractOperate source = (AbstractOperate) args.getSource();
        String operateKey = source.getOperateKey();
        if ( "ok".equals(operateKey)){
            IPageCache pageCache = this.getView().getPageCache();
            // The counter is stored as a string in the page cache. It goes up on each wrong secret
            // and is removed on a correct one.
            int errorCount = D.i(pageCache.get("get_token_pwd_error_count"));
            // The count is tested before any comparison, and this branch returns before
            // incrementing, so it stops at 5. Four failures store "4", the fifth stores "5", and
            // the sixth attempt is blocked here without checking the secret.
            if ( errorCount == 5 ){
                args.setCancel(true);
                this.getView().showErrorNotification(ResManager.loadKDString("密钥已多次输入错误，请确认后重新打开该页面获取Token。", "SwaggerTestTokenFormPlugin_3", "bos-open-formplugin"));
                return;
            }

            DynamicObject thirdApp = (DynamicObject) this.getModel().getValue(THIRD_APP_KEY);
            String key = (String) this.getModel().getValue(TOKEN_KEY);
            if ( thirdApp == null || StringUtils.isEmpty(key)){
                args.setCancel(true);
                this.getView().showErrorNotification(ResManager.loadKDString("第三方应用和认证密钥不能为空。", "SwaggerTestTokenFormPlugin_0", "bos-open-formplugin"));
                return;
            }
            // The entered plain secret is checked against the application's stored "syspwd" value.
            boolean checkPassword = PasswordEncryptUtil.checkPassword(key, thirdApp.getString("syspwd"));
            if ( checkPassword ){
                // A correct secret resets the counter, so only consecutive failures lead to the
                // lockout.
                pageCache.remove("get_token_pwd_error_count");
            } else {
                errorCount = errorCount + 1;
                pageCache.put("get_token_pwd_error_count", D.s(errorCount));
                // Cancelling keeps the ok operation from going ahead after a wrong secret.
                args.setCancel(true);
                this.getView().showErrorNotification(ResManager.loadKDString("密钥错误", "SwaggerTestTokenFormPlugin_1", "bos-open-formplugin"));
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if ( "ok".equals(operateKey) ){
            try {
                RequestContext rc = RequestContext.get();
                Map<String, Object> body = new HashMap<>(8);
                // The application and secret are read from the model again. They were checked in
                // beforeDoOperation, so the check there is the only gate before this request.
                DynamicObject thirdApp = (DynamicObject) this.getModel().getValue(THIRD_APP_KEY);
                body.put("client_id", thirdApp.getString("number"));
                body.put("client_secret", this.getModel().getValue(TOKEN_KEY));
                body.put("userType", "UserName");

                // getUserId has already shown its own notification when it returns null, so this
                // exits without another message.
                Object userId = getUserId(rc.getCurrUserId(), thirdApp);
                if ( userId == null ) {
                    return;
                }
                DynamicObject user = BusinessDataServiceHelper.loadSingle(userId, "bos_user");
                // The token request names the user by login username, matching the "UserName"
                // userType set above.
                body.put("user", user.getString("username"));
                body.put("accountId", rc.getAccountId());
                // Each request gets a fresh random nonce and the current time in "yyyy-MM-dd
                // HH:mm:ss" format.
                body.put("nonce", UUID.randomUUID().toString());
                body.put("timestamp", DateUtil.convertToStr("yyyy-MM-dd HH:mm:ss", new Date()));
                body.put("language", rc.getLang().toString());

                String url = UrlService.getDomainContextUrl() + "/kapi/v3/oauth/access_token";
                Map<String, String> header = new HashMap<>(1);
                header.put("Content-Type", "application/json");
                // The body is serialized to JSON and posted with the JSON content-type header
                // built above.
                String result = HttpClientOpenUtils.postjson(url, header, JacksonHelper.writeValueAsString(body), 10000, 10000);
                Map<String, Object> map = JacksonHelper.readValue(result, Map.class);
                String accessToken;
                // The token is taken only when the response parses to a map holding
                // "access_token"; otherwise the raw response text is shown in the error.
                if (map == null || (accessToken = (String) map.get("access_token")) == null) {
                    this.getView().showErrorNotification(ResManager.loadKDString("生成Token失败：%1$s", "SwaggerTestTokenFormPlugin_2", "bos-open-formplugin", result));
                    return;
                }
                this.getModel().setValue(GET_TOKEN, accessToken);
                this.getView().setVisible(Boolean.TRUE, new String[]{GET_TOKEN});
            } catch (Exception e){
                FormOpener.showErrorMessage(this.getView(), ResManager.loadKDString("生成Token失败：%1$s", "SwaggerTestTokenFormPlugin_2", "bos-open-formplugin", e.getMessage()), e);
            }
        }
    }

    /**
     * For applications not marked as agency-user, the current user is used as is. Otherwise the
     * current user must appear in the "agencyuser" collection, matched on "fbasedataid_id". If no
     * entry matches, an error is shown and null is returned.
     */
    private Long getUserId( long currUserId, DynamicObject thirdApp) {
        boolean isagencyuser = thirdApp.getBoolean("isagencyuser");
        if ( !isagencyuser) {
            return currUserId;
        }
        DynamicObjectCollection agencyUser = thirdApp.getDynamicObjectCollection("agencyuser");
        for (DynamicObject object : agencyUser){
            long id = object.getLong("fbasedataid_id");
            if ( currUserId == id ) {
                return id;
            }
        }
        this.getView().showErrorNotification(ResManager.loadKDString("当前用户不是该第三方应用的代理用户。", "SwaggerTestTokenFormPlugin_4", "bos-open-formplugin"));
        return null;
    }
}

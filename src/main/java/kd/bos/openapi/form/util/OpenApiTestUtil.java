/*
 * Manages the third-party app numbered openapi_unittest and uses it to get an OpenAPI access token
 * for the current user. The app's generated secret is written to common config by setUnitTestToken
 * and read back by getUnitTestToken. checkIsHasApitest3rdApp and createUnittestApp write a new
 * secret whenever they reset or create the app. getAccessTokenByAppId posts that secret to
 * getAppToken.do, then posts the returned app token with the user's phone or username to login.do,
 * and caches the access token per user. getAccessTokenByAppIdFocus drops that cache entry first,
 * and getIdentityByThirdApp builds a gateway header from the same app record.
 */
package kd.bos.openapi.form.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.encrypt.EncrypterFactory;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.param.AppParam;
import kd.bos.exception.KDBizException;
import kd.bos.login.utils.LoginUtils;
import kd.bos.openapi.base.util.CommonConfigUtil;
import kd.bos.openapi.base.util.DistributeCacheUtil;
import kd.bos.openapi.common.constant.ConfigConstant;
import kd.bos.openapi.common.util.CollectionUtil;
import kd.bos.openapi.common.util.EncryptUtil;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.openapi.servicehelper.DispatchApiServiceHelper;
import kd.bos.openapi.thirdapp.ThirdAppDto;
import kd.bos.orm.query.QFilter;
import kd.bos.param.ParameterOrgUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.util.HttpClientUtils;
import kd.bos.util.PasswordEncryptUtil;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helpers for the openapi unit test third-party app and its access token.
 */
public class OpenApiTestUtil {
    private static Logger logger = LoggerFactory.getLogger(OpenApiTestUtil.class);

    /**
     * Form queried for third-party app records; combined with the number filter on
     * NUM_OPENAPI_UNITTEST it selects the single test app.
     */
    private static final String FORM_OPENAPI_3RDAPPS = "third_app";
    private static final String NUM_OPENAPI_UNITTEST = "openapi_unittest";

    private final static String KEY_NUMBER = "number";

    public final static String ACCESS_TOKEN = "access_token";
    private final static String THIRD_APP_SERVICE = "ThirdAppService";

    /**
     * Cache type shared by the read, write and remove calls for per-user access tokens; all three
     * must use the same type and key.
     */
    private final String ACCESS_TOKEN_CACHE_TYPE = "bos_open_accesstoken";

    /**
     * Prefix joined with the current user id, so each user gets a separate cached token.
     */
    private final String ACCESS_TOKEN_CACHE_KEY = "openapi_unittest_access_token_";

    private final String X_ACGW_IDENTITY = "x-acgw-identity";

    /**
     * Connection timeout in milliseconds for both login posts, read once from the
     * httpclient.connectionTimeout system property, 30000 when unset.
     */
    private static int default_connectionTimeout = Integer.getInteger("httpclient.connectionTimeout", 30000);

    /**
     * Read timeout in milliseconds for both login posts, from httpclient.readTimeout, 60000 when
     * unset.
     */
    private static int default_readTimeout = Integer.getInteger("httpclient.readTimeout", 60000);

    @Deprecated
    public String checkHasApitest3rdApp() {
        // Always returns null.
        return null;
    }

    /**
     * Checks whether the unit test third-party app exists; if its password or
     * API permission is not valid, a new password is set on the app.
     *
     * @return "has3rdApp" or "no3rdApp"
     */
    public String checkIsHasApitest3rdApp() {
        // queryOne gives null when no row matches, which leaves the result as no3rdApp.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne(FORM_OPENAPI_3RDAPPS, "id,number,syspwd,allowallapi",
                new QFilter(KEY_NUMBER, "=", NUM_OPENAPI_UNITTEST).toArray());
        // Read before the check so the configured token can be compared with the app's salted
        // system password.
        String token = this.getUnitTestToken();
        String result = "no3rdApp";
        if (dynamicObject != null) {
            String syspassword = dynamicObject.getString("syspwd");
            // All three must hold: a non-empty stored password, the configured token matching it,
            // and permission for all APIs; failing any one goes to the reset branch.
            if (StringUtil.isNotEmpty(syspassword) && this.isMatchPd(dynamicObject, token, syspassword)
                    && dynamicObject.getBoolean("allowallapi")) {
                result = "has3rdApp";
            } else {
                // app exists but the stored token does not match: reset it
                result = "has3rdApp";

                // A fresh secret replaces the app's token, and the app is updated with all APIs,
                // IP access and enabled turned on. The result still reports has3rdApp.
                String pwd = EncryptUtil.generatePwCode();
                ThirdAppDto thirdAppDto = new ThirdAppDto();
                thirdAppDto.setNumber(NUM_OPENAPI_UNITTEST);
                thirdAppDto.setAccessToken(pwd);
                thirdAppDto.setAllowallapi(true);
                thirdAppDto.setEnable(true);
                thirdAppDto.setAllowip(true);
                thirdAppDto.setModifier(RequestContext.get().getCurrUserId());
                DispatchApiServiceHelper.invokeApiService("kd.bos.openapi.servicehelper", "api",
                        THIRD_APP_SERVICE, "updateThirdApp", new Object[]{thirdAppDto});
                // Runs after the update so that config and the app hold the same new secret for
                // later token requests.
                this.setUnitTestToken(pwd);
            }
        }

        return result;
    }


    /**
     * Checks the token against the app's salted system password.
     *
     * @param dyn         third-party app
     * @param accessToken token to check
     * @param syspwd      stored password
     * @return true if they match
     */
    private boolean isMatchPd(DynamicObject dyn, String accessToken, String syspwd) {
        // The salt is looked up from the app id as a string, so the check depends on the record's
        // id as well as on the token.
        String fid = dyn.getLong("id") + "";
        return PasswordEncryptUtil.checkPasswordWithSalt(LoginUtils.getCorrectUserIDSalt(fid), accessToken, syspwd);
    }

    /**
     * Creates the unit test third-party app if it does not exist and stores a new token.
     */
    public void createUnittestApp() {
        // Generated before the lookup; the app and the config get it only when the app is created.
        String pwd = EncryptUtil.generatePwCode();
        ThirdAppDto thirdAppDto = new ThirdAppDto();
        thirdAppDto.setNumber(NUM_OPENAPI_UNITTEST);

        // The DTO carries only the number, so the lookup is by number alone; an empty result means
        // the app must be created.
        List<ThirdAppDto> appDtoList = (List<ThirdAppDto>) DispatchApiServiceHelper.invokeApiService(
                "kd.bos.openapi.servicehelper", "api",
                THIRD_APP_SERVICE, "findThirdApp", new Object[]{thirdAppDto});

        if (CollectionUtil.isEmpty(appDtoList)) {
            // Signature, basic, JWT and digest authentication and API encryption are all switched
            // off, and all APIs and IP access are allowed.
            thirdAppDto.setName(NUM_OPENAPI_UNITTEST);
            thirdAppDto.setAccessToken(pwd);
            thirdAppDto.setModifier(RequestContext.get().getCurrUserId());
            thirdAppDto.setCreator(RequestContext.get().getCurrUserId());
            thirdAppDto.setAllowallapi(true);
            thirdAppDto.setSignAuthEnable(false);
            thirdAppDto.setStatus("A");
            thirdAppDto.setBasicAuthEnable(false);
            thirdAppDto.setJwtAuthEnable(false);
            thirdAppDto.setDigestAuthEnable(false);
            thirdAppDto.setEncryptAllApi(false);
            thirdAppDto.setEnable(true);
            thirdAppDto.setAllowip(true);
            DispatchApiServiceHelper.invokeApiService("kd.bos.openapi.servicehelper", "api",
                    THIRD_APP_SERVICE, "createThirdApp", new Object[]{thirdAppDto});
            this.setUnitTestToken(pwd);
        }
    }


    /**
     * Gets an access token for the current user, from the cache or by logging in
     * through the unit test app.
     *
     * @return map with the access token; on failure also "request" with the response
     * @throws Exception
     */
    public Map<String, Object> getAccessTokenByAppId() throws Exception {
        Map<String, Object> map = new HashMap();
        // For example, user id 100 gives the key openapi_unittest_access_token_100.
        String key = ACCESS_TOKEN_CACHE_KEY + RequestContext.get().getUserId();
        Object accessTokenObj = DistributeCacheUtil.getCacheByKey(ACCESS_TOKEN_CACHE_TYPE, key);
        // A missing entry becomes an empty string, so one non-empty check decides whether to
        // return the cached token at once.
        String accessToken = accessTokenObj == null ? "" : (String) accessTokenObj;
        if (StringUtils.isNotEmpty(accessToken)) {
            map.put(ACCESS_TOKEN, accessToken);
            return map;
        }

        // Both endpoint URLs are built from the domain context URL returned by UrlService.
        String urlCosmic = UrlService.getDomainContextUrl();
        String getAppTokenUrl = urlCosmic + "/api/getAppToken.do";
        String getAccessTokenUrl = urlCosmic + "/api/login.do";
        String appToken = "";

        Map<String, String> header = new HashMap<>();
        header.put("Content-Type", "application/json");

        // First step: exchange the app number and its configured secret for an app token, scoped
        // to the current tenant, account and language.
        Map<String, Object> body = new HashMap<>();
        body.put("appId", NUM_OPENAPI_UNITTEST);
        body.put("appSecuret", this.getUnitTestToken());
        body.put("tenantid", RequestContext.get().getTenantId());
        body.put("accountId", RequestContext.get().getAccountId());
        body.put("language", RequestContext.get().getLang());
        logger.info("getAccessTokenByAppId getAppToken url======" + getAppTokenUrl);
        String res = null;
        JSONObject resb = null;
        try {
            // Errors from the post are logged and rethrown, so the caller gets the exception
            // instead of a result map.
            res = HttpClientUtils.postjson(getAppTokenUrl, header, JSON.toJSONString(body),
                    default_connectionTimeout, default_readTimeout);

        } catch (Exception e) {
            logger.error("getAccessTokenByAppId getAppToken et:" + e.getMessage(), e);
            throw e;
        }

        // An app token is taken only when status is true and data.app_token is non-empty. An empty
        // response, a false or missing status, or missing data all leave it empty.
        if (StringUtil.isNotEmpty(res)) {
            resb = JSON.parseObject(res);
            if (resb.getBoolean("status") != null && resb.getBoolean("status")) {
                JSONObject resData = resb.getJSONObject("data");
                if (resData != null && StringUtils.isNotEmpty(resData.getString("app_token"))) {
                    appToken = resData.getString("app_token");
                }
            }
        }
        // On failure the map holds access_token mapped to null plus a request entry with the raw
        // response, so callers test the token for null instead of catching an exception.
        if (StringUtils.isEmpty(appToken)) {
            map.put("request", "getAppToken error:" + ", response:" + res);
            map.put(ACCESS_TOKEN, null);
            return map;
        }

        // Second step: a new body logs the current user in with the app token.
        body = new HashMap<>();
        DynamicObject user = BusinessDataServiceHelper.loadSingle(RequestContext.get().getUserId(), "bos_user");
        if (user == null) {
            throw new KDBizException(ResManager.loadKDString("当前登录用户不存在", "OpenApiTestUtil_1", "bos-open-formplugin",
                    new Object[0]));
        }
        String phone = user.getString("phone");
        String username = user.getString("username");
        // Phone takes precedence: a user with both logs in as Mobile. A user with neither gets a
        // KDBizException before any login request is sent.
        if (StringUtil.isNotEmpty(phone)) {
            body.put("usertype", "Mobile");
            body.put("user", phone);
        } else if (StringUtil.isNotEmpty(username)) {
            body.put("usertype", "UserName");
            body.put("user", username);
        } else {
            throw new KDBizException(ResManager.loadKDString("当前登录用户手机号和用户名不能同时为空", "OpenApiTestUtil_2", "bos-open-formplugin",
                    new Object[0]));
        }
        body.put("apptoken", appToken);
        body.put("tenantid", RequestContext.get().getTenantId());
        body.put("accountId", RequestContext.get().getAccountId());
        body.put("language", RequestContext.get().getLang());
        res = null;
        try {
            res = HttpClientUtils.postjson(getAccessTokenUrl, header, JSON.toJSONString(body),
                    default_connectionTimeout, default_readTimeout);
        } catch (Exception e) {
            logger.error("getAccessToken et:" + e.getMessage(), e);
            throw e;
        }
        if (StringUtil.isNotEmpty(res)) {
            resb = JSON.parseObject(res);
            // A false or missing status returns the failure map with the raw login response.
            if (resb.getBoolean("status") == null || !resb.getBoolean("status")) {
                map.put("request", "getAccessToken error:" + ", response:" + res);
                map.put(ACCESS_TOKEN, null);
                return map;
            }
            JSONObject resData = resb.getJSONObject("data");
            if (resData != null && StringUtils.isNotEmpty(resData.getString("access_token"))) {
                accessToken = resData.getString("access_token");
                long expiretime = resData.getLong("expire_time");
                // cache the token until 30 seconds before it expires
                BigDecimal expireTime = new BigDecimal(expiretime + "");
                BigDecimal currentTime = new BigDecimal(System.currentTimeMillis() + "");
                BigDecimal result = expireTime.subtract(currentTime).divide(new BigDecimal(1000));
                DistributeCacheUtil.setCacheByKey(ACCESS_TOKEN_CACHE_TYPE, key, accessToken, result.intValue() - 30,
                        TimeUnit.SECONDS);
                map.put(ACCESS_TOKEN, accessToken);
                return map;
            }
        }
        if (StringUtils.isEmpty(appToken)) {
            map.put("request", "getAccessToken error:" + ", response:" + res);
            map.put(ACCESS_TOKEN, null);
            return map;
        }
        // Reached with an empty map, with neither access_token nor request set, when the login
        // response is empty or lacks data.access_token despite a true status.
        return map;
    }

    /**
     * Gets the identity header of the unit test third-party app.
     *
     * @return map, or null if there is no identity
     */
    public Map<String, String> getIdentityByThirdApp() {
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(FORM_OPENAPI_3RDAPPS);
        // The query below runs only when the third_app entity defines an identity property.
        if (null == dataEntityType.getProperty("identity")) {
            return null;
        }
        DynamicObject dynamicObject = QueryServiceHelper.queryOne(FORM_OPENAPI_3RDAPPS, "id,identity", new QFilter[]{new QFilter(KEY_NUMBER, "=", NUM_OPENAPI_UNITTEST)});
        // A missing test app also gives null, so callers must treat null as no header to add.
        if (null == dynamicObject) {
            return null;
        }
        String identity = dynamicObject.getString("identity");
        Map<String, String> map = new HashMap<>(2);
        // The map holds only the x-acgw-identity header, carrying the app record's identity value.
        map.put(X_ACGW_IDENTITY, identity);
        return map;
    }

    /**
     * Gets a new access token, ignoring the cached one.
     *
     * @return map with the access token; on failure also "request" with the response
     * @throws Exception
     */
    public Map<String, Object> getAccessTokenByAppIdFocus() throws Exception {
        String key = ACCESS_TOKEN_CACHE_KEY + RequestContext.get().getUserId();
        // Removes the same per-user key that getAccessTokenByAppId reads, so both login requests
        // run again.
        DistributeCacheUtil.removeCacheByKey(ACCESS_TOKEN_CACHE_TYPE, key);
        return getAccessTokenByAppId();
    }

    @Deprecated
    private Map<String, Object> getAppParam() {
        // Loads the cached app parameters for the root parameter org and the open system parameter
        // account book.
        AppParam appParam = new AppParam("W3NF+MX967M", "15", ParameterOrgUtils.getParamRootOrgId(), ConfigConstant.OPEN_SYS_PARAMS_ACT_BOOK_ID);
        Map<String, Object> paramMap = SystemParamServiceHelper.loadAppParameterFromCache(appParam);
        return paramMap;
    }

    /**
     * Stores the token in the app parameters.
     *
     * @param pwd token
     */
    @Deprecated
    public void setPwdToAppParam(String pwd) {
        // Reads the cached map, adds unittest_token with pwd exactly as passed, and saves the
        // whole map back under the same keys used for loading.
        Map<String, Object> paramMap = getAppParam();
        paramMap.put("unittest_token", pwd);
        SystemParamServiceHelper.saveAppParameter("15", ParameterOrgUtils.getParamRootOrgId(),
                ConfigConstant.OPEN_SYS_PARAMS_ACT_BOOK_ID, "W3NF+MX967M", paramMap);
    }

    /**
     * Gets the unit test token.
     *
     * @return token
     */
    public String getUnitTestToken() {
        // Returns the value stored under unittest_token as it is, using the same first argument 6
        // as setUnitTestToken; nothing is decoded here.
        String token = CommonConfigUtil.getValue(6, "unittest_token");
        return token;
    }

    /**
     * Stores the unit test token encrypted.
     *
     * @param pwd token
     */
    public void setUnitTestToken(String pwd) {
        // Stores the encrypter's encoded form of pwd, not pwd itself.
        CommonConfigUtil.setValue(6, "unittest_token",
                EncrypterFactory.getEncrypter().encode(pwd));
    }
}

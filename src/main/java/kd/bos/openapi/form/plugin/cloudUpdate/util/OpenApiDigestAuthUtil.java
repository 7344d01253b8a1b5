/*
 * Sends signed JSON POST requests to the resource cloud on behalf of the resource client
 * registered for this environment. sendDigestApiRequest looks up that client through
 * getResourceClientInfo, then doDigestApiRequest builds headers with a random nonce and a
 * second-precision timestamp, signs the body with those same values, and posts it with
 * configurable timeouts. The reply becomes a CustomApiResult whose data is converted to the
 * caller's class. Connection failures, login-error replies and unparseable replies all surface as
 * OpenApiException with HTTP_INTERNAL_ERROR.
 */
package kd.bos.openapi.form.plugin.cloudUpdate.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import java.net.SocketTimeoutException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.isc.util.misc.StringUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.open.res.model.ThirdAppApplyDto;
import kd.bos.open.res.util.ResourceClientUtil;
import kd.bos.openapi.base.security.api.impl.ApiSecurityFactory;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.constant.ResSystemType;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.openapi.common.util.DateUtil;
import kd.bos.openapi.security.ApiSecurityService;
import kd.bos.openapi.security.model.SignInfoDto;
import kd.bos.util.HttpClientUtils;

import org.apache.http.conn.ConnectTimeoutException;

/**
 * OpenApi使用资源客户端时的安全认证的工具类
 *
 */
public class OpenApiDigestAuthUtil {
	
	private static Log logger = LogFactory.getLog(OpenApiDigestAuthUtil.class);
	
	/**
	 * Timeouts in milliseconds, read once at class load from system properties; an absent or
	 * non-integer property falls back to 5000 and 8000.
	 */
	private static int CONNECTION_TIMEOUT = Integer.getInteger("httpclient.connectionTimeout", 5000);
	private static int READ_TIMEOUT = Integer.getInteger("httpclient.readTimeout", 8000);
	
	/**
	 * 以摘要签名的方式请求http指定的地址
	 */
	public static <T> CustomApiResult<T> sendDigestApiRequest(String url,Class<T> clazz, String jsonContent) throws OpenApiException {
		// No request is sent when no client is registered, because the lookup throws Data_NotFound
		// first.
		ThirdAppApplyDto thirdAppApplyDto = getResourceClientInfo();
		return doDigestApiRequest(url, thirdAppApplyDto,clazz,jsonContent);
	}
	
	/**
	 * 以摘要签名的方式请求http指定的地址
	 */
	public static <T> CustomApiResult<T> doDigestApiRequest(String url,ThirdAppApplyDto thirdAppApplyDto,Class<T> clazz, String jsonContent) throws OpenApiException {
		// The value from getPublickey is the key handed to getSignature.
		String appSecret = thirdAppApplyDto.getPublickey();
		String secretKey = thirdAppApplyDto.getSecretKey();
		//header
		Map<String,  String> headerMap = new HashMap<>();
		// The same timestamp and nonce go into both the headers and the signature, so the receiver
		// can rebuild the signed input from the headers.
		String timestamp = DateUtil.convertToStr("yyyy-MM-dd HH:mm:ss", new Date());;
		String uuid = UUID.randomUUID().toString();
		headerMap.put("signatureNonce", uuid);
		headerMap.put("timestamp", timestamp);
		headerMap.put("appId", thirdAppApplyDto.getThirdcode());
		headerMap.put("accountId", thirdAppApplyDto.getTargetaccountid());
		headerMap.put("user",thirdAppApplyDto.getThirdcode());
		headerMap.put("usertype", "UserName");
		
		//摘要算法
		headerMap.put("signature",getSignature(jsonContent, timestamp, uuid, appSecret));
		
		headerMap.put("Content-Type", "application/json");
		// Starts empty so the failure log below can reference it; a failed post leaves it empty
		// there.
		String responseString = "";
		// Timeouts get their own message, while any other failure is logged only when security
		// logging is on and is reported as an unreachable cloud address.
		try {
			responseString = HttpClientUtils.postjson(url, headerMap, jsonContent, CONNECTION_TIMEOUT, READ_TIMEOUT);
		} catch (SocketTimeoutException|ConnectTimeoutException e) {
			throw new OpenApiException(ApiErrorCode.HTTP_INTERNAL_ERROR,
					ResManager.loadKDString("资源云连接超时，请稍后重试。", "OpenApiSecurityUtil_1", ResSystemType.PUB_FORM_PLUGIN.getType()));
		}catch(Exception e) {
			if (ApiSecurityFactory.isSecurityLogOpen()) {
				logger.info("request.header:"+JSON.toJSONString(headerMap)+" request.body:"+jsonContent+" response-="+responseString+" doDigestApiRequest send post error:"+e.getMessage(), e);
			}
			throw new OpenApiException(ApiErrorCode.HTTP_INTERNAL_ERROR,
					ResManager.loadKDString("您填写的云端地址无法连接，请填写正确的云端地址。", "ThirdAppApplyFormPlugin_23", ResSystemType.PUB_FORM_PLUGIN.getType()));
		}
		// A reply whose errorCode is the LOGIN_BIZ_ERROR status code is treated as an error, and
		// its errorMsg field becomes the exception message.
		String responseCodeString = ApiErrorCode.LOGIN_BIZ_ERROR.getStatusCode();
		if(responseString != null && responseString.contains(responseCodeString)) {
			JSONObject jsonObject;
			try {
				jsonObject = JSON.parseObject(responseString);
			}catch(Exception e) {
				throw new OpenApiException(ApiErrorCode.HTTP_INTERNAL_ERROR,"doDigestApiRequest receive post error:"+StringUtil.getCascadeMessage(e)+" responseString:"+responseString,e);
			}
			if(responseCodeString.equals(jsonObject.getString("errorCode"))) {
				throw new OpenApiException(ApiErrorCode.HTTP_INTERNAL_ERROR,jsonObject.getString("errorMsg"));
			}
		}
		
		CustomApiResult<T> result= null;
		try {
			// T is erased at runtime, so data first arrives as generic JSON and is then
			// re-serialized and converted to clazz. Any parse or conversion failure, including a
			// null result, is wrapped together with the raw response text.
			result= JSON.parseObject(responseString,new TypeReference<CustomApiResult<T>>(){});
			String dataString = JSON.toJSONString(result.getData());
			T data = JSON.toJavaObject(JSON.parseObject(dataString), clazz);
			result.setData(data);
		}catch(Exception e) {
			throw new OpenApiException(ApiErrorCode.HTTP_INTERNAL_ERROR,"doDigestApiRequest receive post error:"+StringUtil.getCascadeMessage(e)+" responseString:"+responseString,e);
		}
		if (ApiSecurityFactory.isSecurityLogOpen()) {
			logger.info(String.format("---------------OpenApiDigestAuthUtil.doDigestApiRequest result:%s, %s, %s",url, thirdAppApplyDto, JSON.toJSONString(result)));
		}
		return result;
	}

	/**
	 * 获取签名
	 */
	private static String getSignature(String content,String timestamp,String uuid,String publicKey) {
		// Auth type "2" is fixed, so only body, timestamp and nonce vary between signatures.
		SignInfoDto signInfo=new SignInfoDto();
		signInfo.setContent(content);
		signInfo.setDateTime(timestamp);
		signInfo.setSignatureNonce(uuid);
		signInfo.setAuthType("2");
		ApiSecurityService apiSecurityService = ApiSecurityFactory.getApiSecurityService();
		String encyptString = apiSecurityService.signingBySha256(publicKey, signInfo);
		return encyptString;
	}
	
	/**
	 * 查询客户端信息 
	 */
	public static ThirdAppApplyDto getResourceClientInfo() {
		ThirdAppApplyDto thirdAppApplyDto = ResourceClientUtil.findResourceClientInfo();
		// Throwing here means callers never receive null; the message tells the user to apply for
		// resource keys.
		if (thirdAppApplyDto == null) {
			throw new OpenApiException(ApiErrorCode.Data_NotFound,
					ResManager.loadKDString(
							"云资源应用未开通，请前往【资源中心】-【应用密钥申请】界面提交云资源密钥开通申请。",
							"OpenApiCloudUpdatePlugin_4", "bos-open-formplugin"));
		}
		return thirdAppApplyDto;
	}

}

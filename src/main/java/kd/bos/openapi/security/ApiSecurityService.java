/*
 * Signs open-platform requests. The signed text is the auth type, timestamp, nonce and body, each
 * on its own line (a missing part counts as empty); the signature is the Base64 HMAC-SHA256 of
 * that text under the given key, so the receiver can rebuild it from the headers and body.
 */
package kd.bos.openapi.security;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;
import java.util.Objects;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.security.model.SignInfoDto;

public interface ApiSecurityService {

    default String signingBySha256(String key, SignInfoDto signInfo) {
        String text = Objects.toString(signInfo.getAuthType(), "") + "\n" + Objects.toString(signInfo.getDateTime(), "") + "\n"
                + Objects.toString(signInfo.getSignatureNonce(), "") + "\n" + Objects.toString(signInfo.getContent(), "");
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(Objects.toString(key, "").getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return Base64.getEncoder().encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new OpenApiException(ApiErrorCode.HTTP_INTERNAL_ERROR, e.getMessage(), e);
        }
    }
}

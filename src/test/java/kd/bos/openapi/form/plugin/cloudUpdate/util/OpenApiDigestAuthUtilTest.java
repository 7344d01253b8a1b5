package kd.bos.openapi.form.plugin.cloudUpdate.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.host.Scripts;
import kd.bos.host.Store;
import kd.bos.openapi.base.security.api.impl.ApiSecurityFactory;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.form.plugin.cloudUpdate.entity.ApiInfoDto;
import kd.bos.openapi.form.plugin.cloudUpdate.service.ApiResourceServiceFactory;
import kd.bos.openapi.security.model.SignInfoDto;

/** Job F9 and the signing of the calls to the resource cloud. */
class OpenApiDigestAuthUtilTest {

    private String url;

    @BeforeEach
    void pointAtAClosedPort() {
        url = System.getProperty("openapi.resourcecloud.url");
        System.setProperty("openapi.resourcecloud.url", "http://localhost:1");
    }

    @AfterEach
    void restore() {
        if (url != null) {
            System.setProperty("openapi.resourcecloud.url", url);
        }
        System.clearProperty("isv.id");
    }

    @Test
    void f9CallSignedWithAStaleKeyIsRefused() {
        String out = Scripts.text(Scripts.play("F9-signed-cloud-call.json"));
        assertTrue(out.contains("\"kind\":\"error\",\"on\":\"openapi_cloud_update\",\"text\":\"signature is invalid\""));
    }

    @Test
    void signatureIsHmacSha256OfTypeTimeNonceAndBody() throws Exception {
        SignInfoDto info = new SignInfoDto();
        info.setAuthType("2");
        info.setDateTime("2026-12-16 08:00:00");
        info.setSignatureNonce("n-1");
        info.setContent("{\"a\":1}");
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec("key".getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        String expected = Base64.getEncoder().encodeToString(
                mac.doFinal("2\n2026-12-16 08:00:00\nn-1\n{\"a\":1}".getBytes(StandardCharsets.UTF_8)));
        String signed = ApiSecurityFactory.getApiSecurityService().signingBySha256("key", info);
        assertEquals(expected, signed);
        info.setContent("{\"a\":2}");
        assertNotEquals(signed, ApiSecurityFactory.getApiSecurityService().signingBySha256("key", info));
    }

    @Test
    void onlyAnApprovedClientOfThisAccountSigns() {
        Store.reset();
        apply("A", "100001");
        apply("B", "other_account");
        OpenApiException e = assertThrows(OpenApiException.class,
                () -> ApiResourceServiceFactory.getApiResourceClientService().findApi(new ApiInfoDto()));
        assertTrue(e.getMessage().startsWith("云资源应用未开通"));
    }

    @Test
    void unreachableCloudIsReported() {
        Store.reset();
        apply("B", "100001");
        OpenApiException e = assertThrows(OpenApiException.class,
                () -> ApiResourceServiceFactory.getApiResourceClientService().findApi(new ApiInfoDto()));
        assertTrue(e.getMessage().contains("无法连接"));
    }

    private static void apply(String status, String account) {
        Map<String, Object> row = new HashMap<>();
        row.put("number", "client_demo");
        row.put("publickey", "k3y");
        row.put("status", status);
        row.put("tenantid", "tenant");
        row.put("accountid", account);
        Store.put("iscr_app_apply", row);
    }
}

/* Job H14: the Swagger UI page hands its custom control one document URL per group and per cloud. */
package kd.bos.open.v3.form.restapi;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Scripts;
import kd.bos.url.UrlService;

class SwaggerUIFormPluginTest {

    /**
     * Builds the exact JSON object the page gives its control for one document; for example
     * ("Vouchers", "groupId=31&type=group") yields the name Vouchers and a url made of the domain
     * context URL, /kapi/v3/open/swagger/info? and that query.
     */
    private static String url(String name, String query) {
        return "{\"name\":\"" + name + "\",\"url\":\"" + UrlService.getDomainContextUrl() + "/kapi/v3/open/swagger/info?" + query + "\"}";
    }

    @Test
    void allGroupsAndCloudsLeaveSystemApisOut() {
        String o = Scripts.text(Scripts.play("H14-swagger-ui.json"));
        assertTrue(o.contains(url("Vouchers", "groupId=31&type=group")), o);
        assertTrue(o.contains(url("Finance(FI)", "groupId=11&type=bizcloud")), o);
        // The full listing uses the suffixUid v3api-all, and the Base(BS) cloud must not be
        // offered anywhere.
        assertTrue(o.contains("\"suffixUid\":\"v3api-all\"") && !o.contains("Base(BS)"), o);
    }

    @Test
    void pickedApisAreListedByIdUnderTheirGroupAndCloud() {
        String o = Scripts.text(Scripts.play("H14-swagger-ui-picked.json"));
        // API 44 shows up under group 0 and also under cloud 12, so a picked API feeds both the
        // URL of its group and the URL of its cloud.
        assertTrue(o.contains(url("_DefaultGroup_", "groupId=0&type=group&ids=44")), o);
        assertTrue(o.contains(url("Vouchers", "groupId=31&type=group&ids=42")), o);
        // The id 41 appears in no URL, so an API that was not picked is listed nowhere.
        assertTrue(o.contains(url("Tools(TL)", "groupId=12&type=bizcloud&ids=44")) && !o.contains("ids=41"), o);
    }
}

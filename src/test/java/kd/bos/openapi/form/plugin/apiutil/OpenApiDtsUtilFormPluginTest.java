/*
 * Plays the F10 script and checks two of its steps. In step 1 the first shown item carries the
 * empty-attachment tip. In step 3 it carries a temp-file URL. That URL's bytes, read as UTF-8,
 * must equal the expected .dts text exactly. Each .dts line is an entity header, the @ISC@
 * separator and a JSON array of records, with name kept as a language map.
 */
package kd.bos.openapi.form.plugin.apiutil;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.host.Scripts;

/** Job F10: multi-language values of API records in a .dts file flattened to the user's language. */
class OpenApiDtsUtilFormPluginTest {

    @Test
    void f10ConvertedFileIsOfferedAndEmptyPanelGetsATip() {
        List<Map<String, Object>> out = Scripts.play("F10-dts-flatten.json");
        assertEquals("Attachment is empty.", seen(out, 1).get("text"));
        String url = (String) seen(out, 3).get("text");
        // The converted file lives in the temp file cache, so the URL from step 3 is read back
        // through it.
        String dts = new String(CacheFactory.getCommonCacheFactory().getTempFileCache().bytes(url), StandardCharsets.UTF_8);
        assertEquals(" {\"entityName\":\"openapi_apilist\"} @ISC@[{\"number\":\"bd_material_save\",\"bodyentryentity\":"
                + "[{\"bodyparamdes\":\"物料编码\",\"paramname\":\"number\",\"example\":\"MAT-001\"}],"
                + "\"name\":{\"GLang\":\"Material save\",\"zh_CN\":\"物料保存\"},\"id\":9101}]\n"
                + " {\"entityName\":\"openapi_custom_sort\"} @ISC@[{\"number\":\"sort_a\",\"name\":{\"GLang\":\"Sort A\",\"zh_CN\":\"分类A\"},\"id\":77}]\n", dts);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> seen(List<Map<String, Object>> out, int step) {
        // Takes the first item a step showed; the cast is unchecked because script output is
        // untyped maps.
        return ((List<Map<String, Object>>) out.get(step).get("seen")).get(0);
    }
}

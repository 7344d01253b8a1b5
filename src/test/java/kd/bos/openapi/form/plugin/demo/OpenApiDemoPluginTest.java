package kd.bos.openapi.form.plugin.demo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.host.Launcher;
import kd.bos.host.Scripts;

/** Job F11: a new demo bill without a bill number is refused. */
class OpenApiDemoPluginTest {

    @Test
    void f11NewBillWithoutNumberIsRefused() {
        String out = Scripts.text(Scripts.play("F11-demo-check.json"));
        assertTrue(out.contains("\"kind\":\"error\",\"on\":\"bos_list\",\"text\":\"afterCreateNewData method had run\""));
        // opened directly, the bill fails as it opens: the run prints that and ends
        List<Map<String, Object>> run = Launcher.play("{\"form\": \"openapi_demo_bill\", \"steps\": [{\"op\": \"new\"}]}");
        assertEquals(1, run.size());
        assertTrue(Scripts.text(run).contains("[{\"kind\":\"error\",\"text\":\"afterCreateNewData method had run\""));
    }
}

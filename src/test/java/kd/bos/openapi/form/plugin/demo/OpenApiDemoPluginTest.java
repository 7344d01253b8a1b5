package kd.bos.openapi.form.plugin.demo;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Scripts;

/** Job F11: a new demo bill without a bill number is refused. */
class OpenApiDemoPluginTest {

    @Test
    void f11NewBillWithoutNumberIsRefused() {
        String out = Scripts.text(Scripts.play("F11-demo-check.json"));
        assertTrue(out.contains("\"kind\":\"error\",\"on\":\"bos_list\",\"text\":\"afterCreateNewData method had run\""));
    }
}

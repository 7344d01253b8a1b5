/*
 * Help items of the OpenAPI script help: number, caption, category and the markdown file (under
 * openapi/script/ on the class path) that holds the text shown when the item is picked.
 */
package kd.bos.openapi.form.plugin.script.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import kd.bos.dataentity.resource.ResManager;

public enum ScriptItemEnum {
    BASIC("OpenScript-1-1", "脚本的编写与调试", ScriptCategory.BASIC, "basic"),
    REQUEST("OpenScript-2-1", "读取请求参数", ScriptCategory.REQUEST, "request"),
    RESULT("OpenScript-3-1", "返回结果", ScriptCategory.RESULT, "result"),
    FILTER("OpenScript-4-1", "比较常量的写法", ScriptCategory.FILTER, "filter");

    private final String number;
    private final String name;
    private final ScriptCategory category;
    private final String file;

    ScriptItemEnum(String number, String name, ScriptCategory category, String file) {
        this.number = number;
        this.name = name;
        this.category = category;
        this.file = file;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return ResManager.loadKDString(name, "ScriptItemEnum_" + ordinal(), "bos-open-formplugin");
    }

    public ScriptCategory getCategory() {
        return category;
    }

    public String getFile() {
        return file;
    }

    /** Text of the markdown file openapi/script/NAME.md, or "" when there is none. */
    public static String getFileContent(String name) {
        try (InputStream in = ScriptItemEnum.class.getResourceAsStream("/openapi/script/" + name + ".md")) {
            if (in == null) {
                return "";
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }
}

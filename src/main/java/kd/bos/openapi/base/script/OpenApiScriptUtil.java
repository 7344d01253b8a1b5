/*
 * Expression scripts: a script of one line without statement separators is an expression, worked
 * out at once with the given variables on the integration platform's script engine.
 */
package kd.bos.openapi.base.script;

import java.util.Map;

import kd.bos.isc.util.script.Script;

public final class OpenApiScriptUtil {

    private OpenApiScriptUtil() {
    }

    public static boolean isExprScript(String script) {
        String text = script == null ? "" : script.trim();
        return !text.isEmpty() && text.indexOf(';') < 0 && text.indexOf('\n') < 0;
    }

    public static Object handleExpr(String script, Map<String, Object> variables) {
        return Script.compile(script.trim()).eval(variables);
    }
}

/*
 * Stand-in for the integration platform's script engine: hands on to Rhino (JavaScript). A compiled
 * script is evaluated with the given variables; the value of its last statement is the result,
 * converted to plain Java values. JSON literals are parsed with fastjson.
 */
package kd.bos.isc.util.script;

import java.util.Map;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeJSON;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

public class Script {
    private final org.mozilla.javascript.Script compiled;

    private Script(org.mozilla.javascript.Script compiled) {
        this.compiled = compiled;
    }

    public static Object parseJson(String text) {
        return JSON.parse(text, Feature.OrderedField);
    }

    public static Script compile(String code) {
        Context cx = Context.enter();
        try {
            cx.setOptimizationLevel(-1);
            return new Script(cx.compileString(code, "script", 1, null));
        } finally {
            Context.exit();
        }
    }

    public Object eval(Map<String, Object> variables) {
        Context cx = Context.enter();
        try {
            cx.setOptimizationLevel(-1);
            Scriptable scope = cx.initSafeStandardObjects();
            for (Map.Entry<String, Object> e : variables.entrySet()) {
                scope.put(e.getKey(), scope, Context.javaToJS(e.getValue(), scope));
            }
            Object result = compiled.exec(cx, scope);
            if (result == null || result instanceof Undefined) {
                return null;
            }
            if (result instanceof Scriptable) {
                return parseJson((String) NativeJSON.stringify(cx, scope, result, null, null));
            }
            Object value = Context.jsToJava(result, Object.class);
            if (value instanceof Double && !((Double) value).isInfinite() && (Double) value == Math.rint((Double) value)) {
                return ((Double) value).longValue(); // whole numbers as the JSON stringify path gives them
            }
            return value;
        } finally {
            Context.exit();
        }
    }
}

/* Test helper: plays a script of src/test/resources/scripts through the launcher and reads its output. */
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import com.alibaba.fastjson.JSON;

public final class Scripts {
    private Scripts() {
    }

    /** What each step of the script printed, in order (the first entry is the opening). */
    public static List<Map<String, Object>> play(String name) {
        try (InputStream in = Scripts.class.getResourceAsStream("/scripts/" + name)) {
            if (in == null) {
                throw new IllegalArgumentException("no script " + name);
            }
            return Launcher.play(new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The whole output as one JSON text, for contains-checks. */
    public static String text(List<Map<String, Object>> output) {
        return JSON.toJSONString(output);
    }
}

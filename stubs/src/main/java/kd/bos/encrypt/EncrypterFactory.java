/* Stand-in for the form platform's reversible encrypter (Base64 with a marker, enough for a run). */
package kd.bos.encrypt;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class EncrypterFactory {
    private static final Encrypter ENCRYPTER = new Encrypter();

    public static Encrypter getEncrypter() {
        return ENCRYPTER;
    }

    public static class Encrypter {
        public String encode(String text) {
            return text == null ? null : "enc:" + Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
        }

        public String decode(String text) {
            return text != null && text.startsWith("enc:")
                    ? new String(Base64.getDecoder().decode(text.substring(4)), StandardCharsets.UTF_8) : text;
        }
    }
}

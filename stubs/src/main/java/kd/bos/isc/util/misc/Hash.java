/* Stand-in for the integration platform: short murmur hashes of a text (Guava). */
package kd.bos.isc.util.misc;

import java.nio.charset.StandardCharsets;

import com.google.common.hash.Hashing;

public class Hash {
    public static String mur16(String text) {
        return mur32(text).substring(0, 16);
    }

    public static String mur32(Object text) {
        return Hashing.murmur3_128().hashString(String.valueOf(text), StandardCharsets.UTF_8).toString();
    }
}

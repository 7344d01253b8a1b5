/* Stand-in for the integration platform's JSON helper that writes indented text. */
package kd.bos.isc.util.misc;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

public class Json2 {
    public static String toString(Object value) {
        return JSON.toJSONString(value, SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue);
    }
}

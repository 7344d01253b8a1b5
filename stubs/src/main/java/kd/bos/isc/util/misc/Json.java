/* Stand-in for the integration platform's JSON helper: hands on to fastjson. */
package kd.bos.isc.util.misc;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

public class Json {
    public static String toString(Object value) {
        return JSON.toJSONString(value, SerializerFeature.WriteMapNullValue, SerializerFeature.DisableCircularReferenceDetect);
    }

    public static Object toObject(String text) {
        return text == null ? null : JSON.parse(text, Feature.OrderedField);
    }
}

/*
 * Writes REST APIs as .dts text: one line a record, a JSON header naming the entity, the
 * separator "@ISC@", then the record as one JSON object (references as their ids).
 */
package kd.bos.open.v3.core.dts;

import java.io.IOException;
import java.io.Writer;
import java.util.Collections;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.openapi.base.dts.DtsUtil;
import kd.bos.openapi.base.util.DynamicObjectUtil;

public class RestApiExport {
    public static void doExport(List<DynamicObject> data, Writer writer) throws IOException {
        for (DynamicObject obj : data) {
            writer.write(' ' + JSON.toJSONString(Collections.singletonMap("entityName", obj.getDataEntityType().getName())) + ' ');
            writer.write(DtsUtil.SEPARATOR);
            writer.write(JSON.toJSONString(DynamicObjectUtil.serializeToMap(obj), SerializerFeature.DisableCircularReferenceDetect));
            writer.write('\n');
        }
    }
}

/* Stand-in for the form platform: reads form and entity metadata from the forms file (id = number). */
package kd.bos.metadata.dao;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.host.FormsFile;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.FormMetadata;

public final class MetadataDao {
    private MetadataDao() {
    }

    /** The metadata id of a form or entity number, or null when unknown. */
    public static String getIdByNumber(String number, MetaCategory category) {
        return FormsFile.get(number) == null ? null : number;
    }

    /** A FormMetadata (Form) or EntityMetadata (Entity), or null when unknown. */
    public static Object readRuntimeMeta(String id, MetaCategory category) {
        JSONObject def = FormsFile.get(id);
        if (def == null) {
            return null;
        }
        if (category == MetaCategory.Form) {
            return new FormMetadata(def.getString("entity") == null ? id : def.getString("entity"));
        }
        MainEntityType type = EntityMetadataCache.getDataEntityType(id);
        return new EntityMetadata(type, FormsFile.get(type.getName()));
    }
}

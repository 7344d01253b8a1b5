/*
 * Finds, creates and updates third-party app records (entity third_app). The app's secret is
 * stored in syspwd, salted with the record's id. Properties that the entity does not declare are
 * skipped; user fields (creator, modifier) take the user record.
 */
package kd.bos.openapi.servicehelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.login.utils.LoginUtils;
import kd.bos.openapi.thirdapp.ThirdAppDto;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.PasswordEncryptUtil;

/**
 * Holds no state of its own, so every call reads from or writes to the stored records through the
 * data service helpers.
 */
public class ThirdAppService {
    private static final String ENTITY = "third_app";

    /** The apps whose number (and name, when given) match the DTO's. */
    public List<ThirdAppDto> findThirdApp(ThirdAppDto query) {
        // A null number or name adds no filter, so a DTO with both null passes an empty filter
        // array to load.
        List<QFilter> filters = new ArrayList<>();
        if (query.getNumber() != null) {
            filters.add(new QFilter("number", "=", query.getNumber()));
        }
        if (query.getName() != null) {
            filters.add(new QFilter("name", "=", query.getName()));
        }
        List<ThirdAppDto> apps = new ArrayList<>();
        // Status and the three flags are still checked with containsProperty, because the entity
        // may not declare them; the DTO field is then null. The secret, the auth flags and the
        // users are never read back.
        for (DynamicObject app : BusinessDataServiceHelper.load(ENTITY, "id,number,name,status,enable,allowallapi,allowip",
                filters.toArray(new QFilter[0]))) {
            ThirdAppDto dto = new ThirdAppDto();
            dto.setNumber(app.getString("number"));
            dto.setName(app.getString("name"));
            dto.setStatus(app.containsProperty("status") ? app.getString("status") : null);
            dto.setEnable(app.containsProperty("enable") ? app.getBoolean("enable") : null);
            dto.setAllowallapi(app.containsProperty("allowallapi") ? app.getBoolean("allowallapi") : null);
            dto.setAllowip(app.containsProperty("allowip") ? app.getBoolean("allowip") : null);
            apps.add(dto);
        }
        return apps;
    }

    public void createThirdApp(ThirdAppDto dto) {
        // Createtime and creator are set only here and not in write, so an update never changes
        // them.
        DynamicObject app = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        put(app, "createtime", new Date());
        putUser(app, "creator", dto.getCreator());
        write(app, dto);
        // the id is known once stored; the secret is salted with it
        SaveServiceHelper.save(new DynamicObject[]{app});
        // Without a token the record is saved once and syspwd stays unset.
        if (dto.getAccessToken() != null) {
            put(app, "syspwd", salted(app, dto.getAccessToken()));
            SaveServiceHelper.save(new DynamicObject[]{app});
        }
    }

    /** Writes the DTO's non-null fields to every app with the DTO's number. */
    public void updateThirdApp(ThirdAppDto dto) {
        // A number that matches no record gives an empty id array; nothing is then written, and
        // the length check below skips the save.
        Object[] ids = QueryServiceHelper.query(ENTITY, "id", new QFilter[]{new QFilter("number", "=", dto.getNumber())})
                .stream().map(row -> row.get("id")).toArray();
        // loaded whole, so every property that the entity declares can be written
        DynamicObject[] apps = BusinessDataServiceHelper.load(ids, EntityMetadataCache.getDataEntityType(ENTITY));
        for (DynamicObject app : apps) {
            write(app, dto);
            // Each app's secret is salted with that app's own pk value.
            if (dto.getAccessToken() != null) {
                put(app, "syspwd", salted(app, dto.getAccessToken()));
            }
        }
        if (apps.length > 0) {
            SaveServiceHelper.save(apps);
        }
    }

    /**
     * Shared by create and update. Every field goes through put, so a null DTO field or a property
     * the entity does not declare leaves the record's value as it was. Modifytime is always given,
     * so every write stamps the current time when the entity declares it.
     */
    private static void write(DynamicObject app, ThirdAppDto dto) {
        put(app, "number", dto.getNumber());
        put(app, "name", dto.getName());
        put(app, "status", dto.getStatus());
        put(app, "enable", dto.getEnable());
        put(app, "allowallapi", dto.getAllowallapi());
        put(app, "allowip", dto.getAllowip());
        put(app, "signauthenable", dto.getSignAuthEnable());
        put(app, "basicauthenable", dto.getBasicAuthEnable());
        put(app, "jwtauthenable", dto.getJwtAuthEnable());
        put(app, "digestauthenable", dto.getDigestAuthEnable());
        put(app, "encryptallapi", dto.getEncryptAllApi());
        putUser(app, "modifier", dto.getModifier());
        put(app, "modifytime", new Date());
    }

    /**
     * The pk value, as a string, goes through getCorrectUserIDSalt to give the salt for
     * encryptPassword. This needs a record that already has its pk, which in createThirdApp holds
     * only after the first save.
     */
    private static String salted(DynamicObject app, String secret) {
        return PasswordEncryptUtil.encryptPassword(LoginUtils.getCorrectUserIDSalt(String.valueOf(app.getPkValue())), secret);
    }

    /**
     * Sets the whole bos_user record loaded by id, not the bare id. No user is loaded when the id
     * is null or the key is not declared.
     */
    private static void putUser(DynamicObject app, String key, Long userId) {
        if (userId != null && app.containsProperty(key)) {
            app.set(key, BusinessDataServiceHelper.loadSingle(userId, "bos_user"));
        }
    }

    /**
     * This check gives null its meaning of "leave unchanged" in every write.
     */
    private static void put(DynamicObject app, String key, Object value) {
        if (value != null && app.containsProperty(key)) {
            app.set(key, value);
        }
    }
}

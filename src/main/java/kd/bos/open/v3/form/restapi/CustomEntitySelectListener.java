/*
 * When the platform setting does not allow APIs on standard entities, restricts the
 * business-object and API-object pickers to custom-developed entities. Before a picker opens, it
 * attaches an "in" filter over entity ids read from the metadata database. When standard entities
 * are allowed, no filter is added.
 */
package kd.bos.open.v3.form.restapi;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.open.v3.form.util.RestApiFormUtil;
import kd.bos.orm.query.QFilter;

/**
 * @desc 白名单字段F7选择，自定义实体过滤监听器
 */
public class CustomEntitySelectListener implements BeforeF7SelectListener {


    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        Object source = beforeF7SelectEvent.getSource();
        if (source instanceof BasedataEdit) {
            BasedataEdit edit = (BasedataEdit) source;
            // Read each time a picker opens, so a change to the setting applies to the next
            // selection.
            boolean canNewApiByCoreEntity = RestApiFormUtil.canNewApiByStandardEntity();
            // 不允许基于标准实体新建api时，仅可选择二开自定义实体
            if (!canNewApiByCoreEntity) {
                String fieldKey = edit.getFieldKey();
                String filterField = null;
                // The bizobject picker is matched on id. The apiobject picker is matched through
                // its bizobject field. Any other field gets no filter.
                if ("bizobject".equals(fieldKey)) {
                    filterField = "id";
                } else if ("apiobject".equals(fieldKey)) {
                    filterField = "bizobject";
                }
                // 非空说明字段是白名单字段
                if (filterField != null) {
                    List<QFilter> customQFilters = new ArrayList<>();
                    customQFilters.add(new QFilter(filterField, "in", getCustomEntityIds()));
                    beforeF7SelectEvent.setCustomQFilters(customQFilters);
                }
            }
        }
    }

    /**
     * 所有二开实体id
     *
     * @return 实体id列表
     */
    private List<String> getCustomEntityIds() {
        // Joins main-entity info to entity design and keeps entities whose fisv is set and not in
        // a fixed list. The query runs again each time a picker opens.
        String sql = "select t1.fid from t_meta_mainentityinfo t1, t_meta_entitydesign t2  where t1.fdentityid = " +
                "t2.fid and t2.fisv is not null and t2.fisv not in (' ','kingdee','kdxk','ysq')";
        return DB.query(DBRoute.meta, sql, (ResultSet rs) -> {
            List<String> ids = new ArrayList<>(100);
            while (rs.next()) {
                ids.add(rs.getString("fid"));
            }
            return ids;
        });
    }
}

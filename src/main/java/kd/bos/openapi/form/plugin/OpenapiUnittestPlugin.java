/*
 * Test form plugin whose import and property-change hooks act on values found in the row data. The
 * three import hooks cancel a row, or post a message for it, when its "usage" value names that
 * hook, and two fixed bill numbers block the import outright. afterBindData makes sure each of
 * three entry grids has at least one row with a default text. propertyChanged rewrites trigger
 * values so a test can see that the handler ran and in what order.
 */
package kd.bos.openapi.form.plugin;

import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class OpenapiUnittestPlugin extends AbstractFormPlugin {
    private final static Log log = LogFactory.getLog(OpenapiUnittestPlugin.class);
    private static final String MODEL = "model";
    private static final String PSE_TEXTFIELD = "pse_textfield";
    private static final String BS_TEXTFIELD = "bs_textfield";
    private static final String BOS_TEXTAREAFIELD = "bs_textareafield";
    private static final String ENTRYENTIEY = "entryentity";
    private static final String SUBENTRYENTITY = "subentryentity";
    private static final String ENTRYTITY1 = "entryentity1";
    /**
     * Counter used by modifyValuePropertyChangedSeq. It starts at 1 and lives as long as this
     * plugin instance, so successive triggers on either text field get 1, 2, 3 and so on.
     */
    private int seq = 1;

    @Override
    public void beforeImportData(BeforeImportDataEventArgs e) {
        Map<String, Object> sourceData = e.getSourceData();
        String billno = (String) sourceData.get("billno");
        super.beforeImportData(e);
        // A row with this exact bill number is cancelled with its message keyed to position 0,
        // whatever its own index.
        if ("unittest_multiOps_20250611".equals(billno)) {
            e.setCancel(true);
            e.setCancelMessages(0, 0, Collections.singletonList("unittest_multiOps_20250611 import disabled"));
        }
        // test: beforeImportData error
        Object usage = sourceData.get("usage");
        if ("beforeImportData".equals(usage)) {
            // "_index_" gives the row position that the message is keyed to, so the error is
            // reported against the row that asked for it.
            Integer index = (Integer) sourceData.get("_index_");
            e.setCancel(true);
            e.setCancelMessages(index, 0, Collections.singletonList("beforeImportData error"));
        }
    }
    @Override
    public void initImportData(InitImportDataEventArgs e) {
        super.initImportData(e);
        // The guard runs after super, so the base handler still sees a null or empty event. With
        // an empty list there is no first row to read.
        if (e == null || e.getSourceDataList().isEmpty()) {
            return;
        }
        List<Map<String, Object>> sourceDataList = e.getSourceDataList();
        // Only the first row's bill number is checked, and the message uses row 0 even if later
        // rows carry the same number.
        String billno = (String) sourceDataList.get(0).get("billno");
        if ("unittest_multiOps_20250612".equals(billno)) {
            e.setCancelMessages(0, 0, 0, Collections.singletonList("unittest_multiOps_20250612 init import disabled"));
        }
        // test: initImportData error
        for (int i = 0; i < sourceDataList.size(); i++) {
            Map<String, Object> sourceData = sourceDataList.get(i);
            Object usage = sourceData.get("usage");
            if (!"initImportData".equals(usage)) {
                continue;
            }
            e.setCancelMessages(i, 0, 0, Collections.singletonList("initImportData error"));
        }
    }

    @Override
    public void afterImportData(
            ImportDataEventArgs e
    ) {
        super.afterImportData(e);
        // test: afterImportData error
        Map<String, Object> sourceData = e.getSourceData();
        Object usage = sourceData.get("usage");
        // Same pattern as beforeImportData, but it runs after the row is imported: cancel it and
        // report at the row's "_index_".
        if ("afterImportData".equals(usage)) {
            Integer index = (Integer) sourceData.get("_index_");
            e.setCancel(true);
            e.setCancelMessages(index, 0, Collections.singletonList("afterImportData error"));
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // All three grids are handled the same way. A missing or empty collection gets one row
        // inserted at 0, and only then is a default text written to row 0, because setValue with
        // index 0 needs that row to exist. Grids that already have rows are left untouched.
        DynamicObjectCollection entryRows = (DynamicObjectCollection) getModel().getValue(ENTRYENTIEY);
        if (null == entryRows || entryRows.size() < 1) {
            //插入
            getModel().insertEntryRow(ENTRYENTIEY, 0);
            getModel().setValue(MODEL, ResManager.loadKDString("规格模型", "OpenApiUnitTestPlugin_0", "bos-open-formplugin"), 0);
        }

        DynamicObjectCollection subEntryRows = (DynamicObjectCollection) getModel().getValue(SUBENTRYENTITY);
        if (null == subEntryRows || subEntryRows.size() < 1) {
            //插入

            getModel().insertEntryRow(SUBENTRYENTITY, 0);
            getModel().setValue(PSE_TEXTFIELD,ResManager.loadKDString("文本", "OpenApiUnitTestPlugin_1", "bos-open-formplugin"), 0);
        }
        DynamicObjectCollection entry1Rows = (DynamicObjectCollection) getModel().getValue(ENTRYTITY1);
        if (null == entry1Rows || entry1Rows.size() < 1) {
            //插入
            getModel().insertEntryRow(ENTRYTITY1, 0);
            getModel().setValue(BS_TEXTFIELD, ResManager.loadKDString("收购文本", "OpenApiUnitTestPlugin_2", "bos-open-formplugin"), 0);
            getModel().setValue(BOS_TEXTAREAFIELD, ResManager.loadKDString("多行文本", "OpenApiUnitTestPlugin_3", "bos-open-formplugin"), 0);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // TEST Fire PropertyChanged
        String propertyName = e.getProperty().getName();
        // Changes to "usage" or to the bs text field get the "-Done" rewrite.
        if ("usage".equals(propertyName) || BS_TEXTFIELD.equals(propertyName)) {
            modifyValueOnPropChanged(propertyName);
        }
        // TEST Fire PropertyChanged SeqNo
        if (BS_TEXTFIELD.equals(propertyName) || BOS_TEXTAREAFIELD.equals(propertyName)) {
            modifyValuePropertyChangedSeq(propertyName);
        }
    }

    /**
     * 记录属性改变的多次触发顺序，值为testPropertyChangedFireSeq时改为FireSeq:序号，序号从1开始自增
     */
    private void modifyValuePropertyChangedSeq(String key) {
        Object value = getModel().getValue(key);
        // Only the exact string testPropertyChangedFireSeq triggers the rewrite. The written
        // "FireSeq:n" no longer matches, so if setValue fires this handler again it returns
        // without counting twice.
        if (!(value instanceof String) || !"testPropertyChangedFireSeq".equals(value)) {
            return;
        }
        // The post-increment writes the current count and then advances it. For example, the first
        // trigger writes "FireSeq:1" and leaves seq at 2.
        getModel().setValue(key, "FireSeq:" + seq++);
    }

    /**
     * 测试案例: 属性值为firePropChanged时，追加-Done
     */
    private void modifyValueOnPropChanged(String key) {
        Object value = getModel().getValue(key);
        if (!(value instanceof String)) {
            return;
        }
        String usage = (String) value;
        // If setValue fires propertyChanged again, the new value "firePropChanged-Done" fails this
        // check, which ends the chain after one rewrite.
        if (!"firePropChanged".equals(value)) {
            return;
        }
        getModel().setValue(key, usage + "-Done");
    }
}

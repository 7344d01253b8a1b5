/*
 * Shows a two-row chooser, where row 0 means entering a record by hand and row 1 means picking one
 * from a list, each with a picture and a title. On confirm it opens "openapi_mock_testdata" with
 * this form's own custom params plus a "type" of "bill" or "list". When that child closes with
 * data, the data is passed up to this form's parent and the chooser closes.
 */
package kd.bos.openapi.form.plugin.mock;

import java.util.EventObject;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.openapi.form.util.FormOpener;
import kd.bos.url.UrlService;

/**
 * 测试数据生成向导插件：选择手工录单或选单
 */
public class OpenApiMockGuideFormPlugin extends AbstractFormPlugin {

    private static final String TITLE = "title";

    /**
     * 注册按钮点击事件
     *
     * @param e 事件对象
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok");
    }

    /**
     * 创建数据完成后设置图片与标题
     *
     * @param e 事件对象
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // 单据图片
        String billPictureUrl = buildPictureUrl("mock_bill3");
        // 列表图片
        String listPictureUrl = buildPictureUrl("mock_list3");

        // 添加值
        this.getModel().setValue("picturefield", billPictureUrl, 0);
        // Row 0 is always the bill choice and row 1 the list choice; click relies on this order.
        this.getModel().setValue("picturefield", listPictureUrl, 1);
        // 添加名称
        this.getModel().setValue(TITLE, ResManager.loadKDString("选单", "OpenApiMockGuideFormPlugin_0", "bos-open-formplugin", new Object[0]), 1);
        this.getModel().setValue(TITLE, ResManager.loadKDString("手工录单", "OpenApiMockGuideFormPlugin_1", "bos-open-formplugin", new Object[0]), 0);
    }

    /**
     * 确定按钮：按所选行打开单据或列表的测试数据表单
     *
     * @param evt 事件对象
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();

        // This is this form's own parameter map, so putting "type" into it passes every received
        // parameter, such as formId and appId, on to the child along with the choice.
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        if (key.equals("btnok")) {
            EntryGrid entryGrid = (EntryGrid) this.getControl("entryentity");

            // With no row selected the click does nothing and the chooser stays open.
            if (entryGrid.getSelectRows().length <= 0) {
                return;
            }

            if (entryGrid.getSelectRows()[0] == 0) {
                params.put("type", "bill");
                FormOpener.showForm(this, "openapi_mock_testdata", "", params, "bill");

            } else {
                params.put("type", "list");
                FormOpener.showForm(this, "openapi_mock_testdata", "", params, "list");
            }
        }
    }

    /**
     * 子表单返回数据后回传给父表单并关闭当前表单
     *
     * @param evt 事件对象
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);

        // When the child closes without data, nothing is forwarded and the chooser stays open for
        // another try.
        if (null != evt.getReturnData()) {
            this.getView().returnDataToParent(evt.getReturnData());
            this.getView().close();
        }
    }

    /**
     * 针对不同环境格式化图片URL
     *
     * @param name 图片文件名
     * @return 格式化后的 URL 地址
     */
    public static String buildPictureUrl(final String name) {
        // Any "localhost" in the domain context URL is replaced by the caller's login IP. For
        // example, the name "mock_bill3" gives a URL ending in
        // "/kingdee/open/open_icons/mock_bill3.png".
        String url = UrlService.getDomainContextUrl().replace("localhost", RequestContext.get().getLoginIP())
                + "/kingdee/open/open_icons/";

        return url + name + ".png";
    }
}

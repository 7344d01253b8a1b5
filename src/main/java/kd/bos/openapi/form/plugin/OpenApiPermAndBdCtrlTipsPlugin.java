/*
 * Fills the data-permission tips popup. On new data it loads the localized advice text into
 * richtextfield, with its two placeholders wrapping the warning sentence in a red span, and sets
 * the label tips5. When the ok operation runs and D.x accepts the notoday value,
 * PermAndBdCtrlTips.putCache is called; any other operation, or an unchecked box, writes nothing.
 */
package kd.bos.openapi.form.plugin;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.isc.util.dt.D;
import kd.bos.openapi.form.util.PermAndBdCtrlTips;

/**
 * 数据查询权限全量校验与特殊数据权限校验 弹窗页面加载事件
 */
public class OpenApiPermAndBdCtrlTipsPlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // 大文本字段赋值
        getModel().setValue("richtextfield", ResManager.loadKDString("尊敬的用户，为强化数据查询安全，建议您联系管理员前往公共设置应用，" +
                        "开启OpenAPI参数下的【数据查询权限全量校验】开关。开启后，查询操作API将新增受控基础资料的数据规则与特殊数据权限校验，" +
                        "进一步筑牢安全防线。%1$s特别注意：开启可能会影响查询操作API的返回数据范围，建议先在测试环境验证兼容性，" +
                        "确认无误后启用。%2$s", "ThirdAppPermAndBdCtrlTipsPlugin_0", "bos-open-formplugin",
                new Object[]{"<br/><br/><span style='color:red;'>", "</span>"}));
        Label tips5 = this.getControl("tips5");
        // The resource keys use the ThirdAppPermAndBdCtrlTipsPlugin_ prefix, and loadKDString
        // looks up the translated text by that exact key.
        tips5.setText(ResManager.loadKDString("今天不再提醒", "ThirdAppPermAndBdCtrlTipsPlugin_1",
                "bos-open-formplugin", new Object[0]));
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        // 点击确定且勾选今天不再提醒时写入缓存
        if ("ok".equals(args.getOperateKey()) && D.x(getModel().getValue("notoday"))) {
            PermAndBdCtrlTips.putCache();
        }
    }
}

/*
 * Fills the four labels of a notice form with localized text from the bos-open-formplugin
 * resources: a warning that the third-party app has the authorize-all-API switch turned on, two
 * steps (turn the switch off, then configure a fine-grained API list), and a note that the feature
 * is about to be withdrawn.
 */
package kd.bos.openapi.form.plugin.thirdapp;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;

public class ThirdAppAllowAllapiTipsPlugin extends AbstractFormPlugin {
    
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Label tips1 = this.getControl("tips1");
        Label tips2 = this.getControl("tips2");
        Label tips3 = this.getControl("tips3");
        Label tips4 = this.getControl("tips4");
        tips1.setText(ResManager.loadKDString("检测到第三方应用打开了【授权全部API】开关，为遵循权限最小化原则和安全合规要求，消除权限风险，请执行以下操作：",
                "ThirdAppAllowAllapiTipsPlugin_0", "bos-open-formplugin"));
        //1. 关闭【授权全部API】开关；
        tips2.setText(ResManager.loadKDString("1. 关闭【授权全部API】开关；",
                "ThirdAppAllowAllapiTipsPlugin_1", "bos-open-formplugin"));
        //2. 为第三方应用配置细粒度的API授权清单。
        tips3.setText(ResManager.loadKDString("2. 为第三方应用配置细粒度的API授权清单。",
                "ThirdAppAllowAllapiTipsPlugin_2", "bos-open-formplugin"));
        tips4.setText(ResManager.loadKDString("【授权全部API】功能即将下线，请尽快重新配置API权限。",
                "ThirdAppAllowAllapiTipsPlugin_3", "bos-open-formplugin"));
    }
    
}

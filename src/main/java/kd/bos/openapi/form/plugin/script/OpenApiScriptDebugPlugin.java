/*
 * When the execute operation completes, runs the script typed into the script_code editor and
 * writes the result, or the exception text, into script_result. Execution is refused in a
 * production environment, where the execute control is also disabled. Elsewhere validatePWD must
 * first accept the test password checked against ISC_TEST_PASSWORD. Mismatches are counted in the
 * page cache, and further attempts are blocked once the count reaches ten.
 */
package kd.bos.openapi.form.plugin.script;

import java.util.Collections;
import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IPageCache;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.isc.util.dt.D;
import kd.bos.isc.util.misc.Json2;
import kd.bos.openapi.base.script.OpenApiScript;
import kd.bos.openapi.base.script.OpenApiScriptUtil;
import kd.bos.openapi.common.util.DataUtil;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.openapi.common.util.SysUtil;
import kd.isc.iscb.formplugin.safety.Util;
import kd.isc.iscb.formplugin.safety.ValidResult;

public class OpenApiScriptDebugPlugin extends AbstractFormPlugin {
	private static final String EXECUTE = "execute";
	private static final String BOS_OPEN_FORMPLUGIN = "bos-open-formplugin";


	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);

		if (SysUtil.isProdEnv()) {
			getView().setEnable(false, EXECUTE);
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs event) {
		super.afterDoOperation(event);
		if (EXECUTE.equals(event.getOperateKey())) {
			if(!validatePWD()){
				return;
			}
			CodeEdit scriptCode = getView().getControl("script_code");
			String script = D.s(scriptCode.getText());
			if (StringUtil.isEmpty(script)) {
				getView().showTipNotification(ResManager.loadKDString("脚本为空。", "OpenApiScriptDebugPlugin_0", BOS_OPEN_FORMPLUGIN));
				return;
			}
			CodeEdit scriptResult = getView().getControl("script_result");
			try {
				Object result;
				// Expression scripts go to handleExpr with an empty variable map; anything else is
				// compiled as an OpenApiScript and evaluated with setTimeout(60000).
				if (OpenApiScriptUtil.isExprScript(script)) {
					result = OpenApiScriptUtil.handleExpr(script, Collections.emptyMap());
				} else {
					OpenApiScript openApiScript = OpenApiScript.compile(script);
					openApiScript.setTimeout(60000);
					result = openApiScript.eval();
				}
				// Text results are shown as they are, and any other object is serialized by Json2;
				// e.g. a map result appears as JSON object text.
				String json = (result instanceof CharSequence) ? result.toString() : Json2.toString(result);
				scriptResult.setText(json);
				getView().showSuccessNotification(ResManager.loadKDString("执行成功。", "OpenApiScriptDebugPlugin_1", BOS_OPEN_FORMPLUGIN));
			} catch (Exception e) {
				scriptResult.setText(DataUtil.toString(e));
				getView().showTipNotification(ResManager.loadKDString("执行失败。", "OpenApiScriptDebugPlugin_2", BOS_OPEN_FORMPLUGIN));
			}
		}
	}
	
	private boolean validatePWD() {
		//生产环境禁止执行
		if (SysUtil.isProdEnv()) {
			getView().showTipNotification(ResManager.loadKDString("生产环境禁止执行。", "OpenApiScriptDebugPlugin_6", BOS_OPEN_FORMPLUGIN));
			return false;
		}
		String password = D.s(getModel().getValue("test_validate"));
		ValidResult validResult = Util.validTestPassWord(password, "ISC_TEST_PASSWORD");
		// An empty or unverifiable password is rejected before the counter is read, so these cases
		// never count as attempts.
		if (validResult == ValidResult.password_isnull || validResult == ValidResult.check_failed) {
			getView().showTipNotification(validResult.getTips(null));
			return false;
		}
		
		if (password == null) {
			getView().showTipNotification(ResManager.loadKDString("请填写“测试密码”。", "OpenApiScriptDebugPlugin_7", BOS_OPEN_FORMPLUGIN));
			return false;
		}
		if (validResult == ValidResult.password_unencrypted) {
			getView().showTipNotification(ValidResult.password_unencrypted.getTips(null));
			return false;
		}
		IPageCache pageCache = getView().getPageCache();
		int try_pwd_count = D.i(pageCache.get("try_pwd_count"));
		//错误次数达到上限，停止校验并锁定
		if (try_pwd_count >= 10) {
			getView().showTipNotification(ValidResult.locked.getTips(D.s(10)));
			return false;
		}
		
		//密码校验
		if (validResult != ValidResult.match) {
			// Each mismatch stores the raised count, and the tip shows it; e.g. the third wrong
			// entry stores and reports 3.
			try_pwd_count++;
			pageCache.put("try_pwd_count", D.s(try_pwd_count));
			getView().showErrorNotification(validResult.getTips(D.s(try_pwd_count)));
			return false;
		}
		
		return true;
	}
}

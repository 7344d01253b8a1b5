/* Stand-in for the form platform: an open form as its plugins see it (controls, model, messages, child forms). */
package kd.bos.form;

import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.container.FormRoot;
import kd.bos.form.control.Control;

/**
 * Declares what plugins call on an open form: its show parameter, model, page cache and controls,
 * changes to visibility and status, messages, confirmations, child forms, running operations, and
 * return data for the parent before close.
 */
public interface IFormView {
    String getPageId();

    FormShowParameter getFormShowParameter();

    void cacheFormShowParameter();

    IDataModel getModel();

    IPageCache getPageCache();

    <T extends Control> T getControl(String key);

    FormRoot getRootControl();

    <T> T getService(Class<T> type);

    IFormView getParentView();

    IFormView getMainView();

    IFormView getViewNoPlugin(String pageId);

    void sendFormAction(IFormView view);

    void setStatus(OperationStatus status);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enabled, String... keys);

    void updateView();

    void updateView(String key);

    void updateControlMetadata(String key, Map<String, Object> metadata);

    void addCustomControls(String... keys);

    void showForm(FormShowParameter parameter);

    void showMessage(String message);

    void showMessage(String message, String detail, MessageTypes type);

    void showTipNotification(String message);

    void showTipNotification(String message, Integer millis);

    void showErrorNotification(String message);

    void showSuccessNotification(String message);

    void showSuccessNotification(String message, Integer millis);

    void showOperationResult(OperationResult result);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener);

    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type,
            ConfirmCallBackListener listener, Map<Integer, String> buttonNames);

    OperationResult invokeOperation(String operateKey);

    OperationResult invokeOperation(String operateKey, OperateOption option);

    void openUrl(String url);

    void addClientCallBack(String name, int millis);

    void setReturnData(Object data);

    void returnDataToParent(Object data);

    Object getReturnData();

    void close();
}

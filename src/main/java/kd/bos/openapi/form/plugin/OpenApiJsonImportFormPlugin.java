/*
 * Lets the user load JSON from an uploaded file or type it into a code editor, then returns the
 * parsed object to the parent form. afterUpload downloads the first uploaded file from the
 * temporary file cache through getJsonData and shows its text in codeeditap. Pressing btnok asks
 * for confirmation when the caller passed a positive rows parameter. A Yes answer invokes the
 * buttonap operation, whose afterDoOperation hook parses the editor text and hands the JSONObject
 * back before closing the form.
 */
package kd.bos.openapi.form.plugin;

import com.alibaba.fastjson.JSONObject;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.isc.util.dt.D;
import kd.bos.isc.util.except.IscBizException;
import kd.bos.isc.util.misc.StringUtil;

public class OpenApiJsonImportFormPlugin extends AbstractFormPlugin implements UploadListener {

    private static final String BOS_FORM_BUSINESS = "bos-form-business";

    /**
     * 注册界面插件
     * @param e 触发的event
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Clicks on these keys reach beforeClick, which acts only on btnok.
        this.addClickListeners("view", "upload", "buttonap", "btnok");
        AttachmentPanel attachmentPanel = this.getView().getControl("attachmentpanelap");
        // Upload events from the attachment panel are delivered to afterUpload.
        attachmentPanel.addUploadListener(this);
    }

    /**
     * 上传完后回调*
     * @param evt 触发的event
     */
    @Override
    public void afterUpload(UploadEvent evt) {
        List<String> fileUrls = new ArrayList<>(1);
        // 获取上传文件的url方式
        Object[] urls = evt.getUrls();
        CodeEdit codeEditor = this.getView().getControl("codeeditap");
        Object url;
        // 遍历文件列表
        for(int i = 0; i < urls.length; ++i) {
            url = urls[i];
            // Each entry is read as a map that holds the file URL under "url".
            fileUrls.add((String)((Map)url).get("url"));
        }

        String jsonText;
        try {
            // Only the first uploaded file is read; any further uploads in the same event are
            // ignored.
            jsonText = this.getJsonData(fileUrls.get(0));
        } catch (IOException e) {
            // A download failure becomes an IscBizException whose message includes the URL.
            throw new IscBizException(String.format(ResManager.loadKDString(
                    "方案从redis缓存 %1$s 中下载失败，无法导入！", "OpenApiJsonImportFormPlugin_0", "bos-open-formplugin"), fileUrls.get(0)), e);
        }

        // This only fills the editor; the JSON is not parsed until returnDataToParent runs.
        codeEditor.setText(jsonText);
    }

    /**
     * 从redis中获取json文本*
     * @param fileUrl 文件地址
     * @return java.lang.String
     */
    private String getJsonData(String fileUrl) throws IOException {
        TempFileCacheDownloadable downLoad = (TempFileCacheDownloadable)CacheFactory.getCommonCacheFactory().getTempFileCache();
        // The URL's query string carries the cache lookup keys, e.g. configKey=a&id=b yields
        // configKey mapped to a and id mapped to b.
        String[] queryParams = (new URL(fileUrl)).getQuery().split("&");
        Map<Object, Object> downloadFileParams = new HashMap<>(2);
        String[] queryParam = queryParams;
        for(int i = 0, length = queryParams.length; i < length; ++i) {
            String param = queryParam[i];
            String[] p = param.split("=");
            downloadFileParams.put(p[0], p[1]);
        }

        // configKey and id together address the stored file in the temp file cache.
        TempFileCacheDownloadable.Content fileContent = downLoad.get((String)downloadFileParams.get("configKey"), (String)downloadFileParams.get("id"));
        String result = "";
        String line;
        // 把得到的文件内容堆叠读出
        BufferedInputStream inputStream = new BufferedInputStream(fileContent.getInputStream());
        Throwable primaryException = null;
        try {
            ByteArrayOutputStream outputBuffer = new ByteArrayOutputStream(2048);

            // Reads byte by byte and drops every byte 10 (line feed), so a file holding an opening
            // brace, a line feed and a closing brace yields {}; all other bytes, including
            // carriage returns, are kept.
            for(int j = inputStream.read(); j >= 0; j = inputStream.read()) {
                if (j != 10) {
                    outputBuffer.write(j);
                }
            }

            // Bytes are decoded as UTF-8 only after all of them are collected, so multibyte
            // characters are decoded whole.
            line = new String(outputBuffer.toByteArray(), StandardCharsets.UTF_8);
            result += line;
        } catch (Throwable ex) {
            primaryException = ex;
            throw ex;
        } finally {
            if (inputStream != null) {
                if (primaryException != null) {
                    try {
                        inputStream.close();
                    } catch (Throwable closeException) {
                        primaryException.addSuppressed(closeException);
                    }
                } else {
                    inputStream.close();
                }
            }

        }

        return result;
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        // Confirmation is needed only when the opener passed a rows value above zero; otherwise
        // the btnok click goes ahead normally.
        if (null != this.getView().getFormShowParameter().getCustomParam("rows")) {
            if ((Integer)this.getView().getFormShowParameter().getCustomParam("rows") > 0) {
                Control control = (Control)evt.getSource();
                if (control.getKey().equals("btnok")) {
                    ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("json", this);
                    this.getView().showConfirm(ResManager.loadKDString("Json导入将会清除参数并新增，请确认是否继续？", "OpenApiJsonImportFormPlugin_1", "bos-open-formplugin"), MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
                    // The original click is cancelled, and confirmCallBack decides whether to
                    // continue.
                    evt.setCancel(true);
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operationKey = args.getOperateKey();
        // Runs after any buttonap operation, including the one invoked from confirmCallBack.
        if ("buttonap".equalsIgnoreCase(operationKey)) {
            this.returnDataToParent();
        }

    }

    private void returnDataToParent() {
        CodeEdit control = this.getView().getControl("codeeditap");
        String jsonStr = D.s(control.getText());
        // Empty input shows a tip and leaves the form open.
        if (StringUtil.isEmpty(jsonStr)) {
            this.getView().showTipNotification(ResManager.loadKDString("请输入Json数据", "OpenApiJsonImportFormPlugin_2", "bos-open-formplugin"));
        } else {
            JSONObject jsonDataMap;
            try {
                // Non-breaking spaces become plain spaces before parsing; a parse failure shows an
                // error and returns, so the form stays open for correction.
                jsonDataMap = JSONObject.parseObject(jsonStr.replace('\u00a0', ' '));
            } catch (Exception e) {
                this.getView().showErrorNotification(ResManager.loadKDString("解析Json内容出错，请校验！", "OpenApiJsonImportFormPlugin_3", "bos-open-formplugin"));
                return;
            }

            // The parsed object is handed to the parent's close callback, and then this form
            // closes.
            this.getView().returnDataToParent(jsonDataMap);
            this.getView().close();
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // Only a Yes on the "json" confirmation continues; any other answer leaves the form
        // unchanged.
        if (StringUtils.equals("json", messageBoxClosedEvent.getCallBackId()) && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            this.getView().invokeOperation("buttonap", OperateOption.create());
        }
    }
}

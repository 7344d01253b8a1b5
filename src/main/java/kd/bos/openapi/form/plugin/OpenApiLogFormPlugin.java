/*
 * Backs an OpenAPI log form. After data loads, it marks long request and response texts with a
 * trailing ellipsis. On the querydetail operation, it reads the full request and response for the
 * current record id from the openapi_log_detail log store, writes them to a text file through
 * createTxt and hands that file to ExportAndDownloadUtil for download. If no detail row matches, a
 * tip notification is shown instead of a download.
 */
package kd.bos.openapi.form.plugin;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.EventObject;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.logorm.LogORM;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.openapi.form.util.pdf.ExportAndDownloadUtil;
import kd.bos.orm.query.QFilter;

public class OpenApiLogFormPlugin extends AbstractBasePlugIn {
	// log
	private static final Log LOG = LogFactory.getLog(OpenApiLogFormPlugin.class);
	// 查看详细
    public static final String QUERYDETAIL = "querydetail";
    //查询openapi_log_detail数据
    public static final String OPENAPI_LOG_DETAIL = "openapi_log_detail";
    /**
     * Column names selected from the detail store by beforeDoOperation; their order fixes the row
     * positions 0 and 1 that are read back.
     */
    public static final String REQPARA_TAG = "reqpara_tag";
    public static final String RESPPARA_TAG = "resppara_tag";
    // id
    String ID = "id";

    //长文本单元格显示,请求和返回参数达到2000个字符时视为长文本,末尾追加省略号
    @Override
    public void afterLoadData(EventObject e){
        String req = this.getModel().getValue("request").toString();
        String resp = this.getModel().getValue("response").toString();
        // The text is not shortened here: a value of 2000 or more characters, for example exactly
        // 2000, is shown with "..." appended, while one of 1999 characters stays unchanged.
        this.getModel().setValue("request",req.length()>=2000?req+"...":req);
        this.getModel().setValue("response",resp.length()>=2000?resp+"...":resp);
    }

    /**
     * 查看详细列表内容
     * */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if (args.getSource() instanceof AbstractOperate) {
            AbstractOperate operate = (AbstractOperate) args.getSource();
            String operateKey = operate.getOperateKey();
            String reqStr = null;
            String respStr = null;
            if (QUERYDETAIL.equals(operateKey)) {
                boolean exists = false;
                // The query goes through LogORM against the log store and reads at most 100 rows
                // starting at 0, filtered on the form's current id value.
                LogORM logORM = LogORM.create();
                QFilter qFilter = QFilter.of("id = ?", this.getModel().getValue(ID));
                try (DataSet ds = logORM.queryDataSet(OPENAPI_LOG_DETAIL, REQPARA_TAG + "," + RESPPARA_TAG, new QFilter[]{qFilter}, 100, 0)) {
                    // If several rows match, the loop leaves the last row's request and response
                    // in reqStr and respStr; exists only records whether any row was seen at all.
                    while (ds.hasNext()) {
                        exists = true;
                        Row row = ds.next();
                        reqStr = row.getString(0);
                        respStr = row.getString(1);
                    }
                }
                if (exists) {
                    // The opdesc field is passed as the url, so createTxt writes a url line only
                    // when this value is not empty.
                    String url = (String) getModel().getValue("opdesc");
                    String fp = createTxt(url, reqStr, respStr);
                    // 设置下载的文件名称
                    String fileName = getModel().getValue("opname").toString() + "_" + getModel().getValue("traceid").toString() + ".txt";
                    // 下载导出文件
                    try {
                        ExportAndDownloadUtil.download(getView(), fp, fileName);
                    } catch (Exception ex) {
                        // A failed download is logged and reported to the user.
                        LOG.error("export log error", ex);
                        getView().showErrorNotification(ResManager.loadKDString("导出详细日志失败。", "OpenApiLogFormPlugin_2", "bos-open-formplugin", new Object[0]));
                    }
                } else {
                    getView().showTipNotification(ResManager.loadKDString("没有找到详细日志。", "OpenApiLogFormPlugin_1", "bos-open-formplugin", new Object[0]));
                }
            }
        }
    }

    /**
     * 生成日志追踪记录txt，以供下载
     * */
    public String createTxt(String req, String resp) {
        return createTxt(null, req, resp);
    }

    public String createTxt(String url, String req, String resp) {
        // The file is created in the process working directory, named by
        // System.currentTimeMillis() plus .txt, and this relative path is what the caller passes
        // on to the download.
        String fp = "."+ File.separator+System.currentTimeMillis() +".txt";
        File file = new File(fp);
        try (FileWriter fw = new FileWriter(file);BufferedWriter bufferedWriter = new BufferedWriter(fw)) {
            if (file.exists() || file.createNewFile()) {
                // The resulting layout is an optional "url: ..." line, then "request:", the
                // request text, a newline, "response:" and the response text, with no trailing
                // newline.
                if (StringUtil.isNotEmpty(url)) {
                    bufferedWriter.write("url: "+url+"\n");
                }
                bufferedWriter.write("request:\n");
                bufferedWriter.write(req);
                bufferedWriter.write("\n");
                bufferedWriter.write("response:\n");
                bufferedWriter.write(resp);
            } else {
                throw new OpenApiException(ApiErrorCode.Data_Invalid, "An error occurred while creating the file");
            }
        } catch (IOException e) {
            // An IOException is logged and raised, so no empty or partial file is handed on.
            LOG.error("export log error", e);
            throw new OpenApiException(ApiErrorCode.Data_Invalid, "An error occurred while writing the file");
        }
        return fp;
    }
}

/*
 * Parses uploaded resource files and then imports them as API resources, running each step as a
 * realtime scheduled job shown in a modal progress form. Saving, or the parse operation, hands the
 * attachment list to a parse job. Closing that form moves the progress field to PARSED, or sets
 * state FAILED. A confirmed import then starts an import job whose task class depends on the
 * API_VERSION value cached in the page at bind time. Progress and state decide which buttons are
 * enabled or visible and how grid cells are colored. Row clicks cache the clicked row index, which
 * the trace and diff actions use to find the entry id and query the import tables directly.
 */
package kd.bos.open.v3.form.restapi.importapi.imp;

import java.sql.Connection;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.isc.util.db.DataRow;
import kd.bos.isc.util.db.DbUtil;
import kd.bos.isc.util.dt.D;
import kd.bos.isc.util.misc.Hash;
import kd.bos.isc.util.misc.Json;
import kd.bos.isc.util.script.encoding.Hex;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.open.v3.core.model.api.RestApiCommonConst;
import kd.bos.open.v3.core.util.DynamicObjectUtil;
import kd.bos.openapi.common.util.CollectionUtil;
import kd.bos.openapi.common.util.JacksonUtil;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.openapi.form.util.ExportUtil;
import kd.bos.openapi.form.util.FormOpener;
import kd.bos.openapi.form.util.pdf.ExportAndDownloadUtil;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Acts as the row-click listener for both resource grids and as the upload listener for the
 * attachment panel. It wires these up in registerListener and tells the grids apart by their
 * control key.
 */
public class OpenFileResourceImportFormPlugin extends AbstractFormPlugin implements RestApiCommonConst, RowClickEventListener, UploadListener {
	private static Log log = LogFactory.getLog(OpenFileResourceImportFormPlugin.class);
	public static final String BTN_REF_RES_DIFF_COMP = "btn_ref_res_diff_comp";
	public static final String BTN_REF_RES_STACKTRACE = "btn_ref_res_stacktrace";
	public static final String BTN_MAIN_RES_DIFF_COMP = "btn_main_res_diff_comp";
	public static final String BTN_MAIN_RES_STACKTRACE = "btn_main_res_stacktrace";

	/**
	 * Key of the header field that holds the workflow stage. The stage constants below are its
	 * values: PARSING, READY, PARSED, IMPORTING and IMPORTED. Together they decide whether
	 * btn_parse, btn_import, the diff buttons and the append/cover items are available.
	 */
	public static final String PROGRESS = "progress";
	public static final String PARSED = "PARSED";
	public static final String IMPORTING = "IMPORTING";
	public static final String IMPORTED = "IMPORTED";

	public static final String PARSING = "PARSING";
	public static final String READY = "READY";
	public static final String BILLNO = "billno";
	public static final String RES_TYPE = "res_type";

	public static final String MAIN_RESOURCES = "main_resources";
	public static final String REF_RESOURCES = "ref_resources";

	public static final String IMPORT = "import";
	public static final String IMPORT_TYPE = "import_type";
	public static final String BTN_MAIN_OMITTED_MSG = "btn_main_omitted_msg";

	public static final String BTN_REF_OMITTED_MSG = "btn_ref_omitted_msg";

	public static final String PRASE_API = "prase_api";
    /**
     * Header result field. SUCCESS or FAILED switches grid coloring to per-row state colors, and
     * READY switches it to local-time colors.
     */
    public static final String STATE = "state";
    public static final String SUCCESS = "SUCCESS";
    public static final String FAILED = "FAILED";

    @Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Both grids register this same plugin, so entryRowClick reads the source grid's key to
		// decide which buttons to toggle.
		EntryGrid main = this.getView().getControl(MAIN_RESOURCES);
		main.addRowClickListener(this);

		EntryGrid ref = this.getView().getControl(REF_RESOURCES);
		ref.addRowClickListener(this);

		this.addClickListeners("bar_save");
		// Upload and removal events re-evaluate whether bar_save is enabled, because saving is
		// what starts parsing.
		AttachmentPanel attachmentPanel = this.getView().getControl("attachmentpanel");
		attachmentPanel.addUploadListener(this);
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		if(formShowParameter!= null){
			// The opener passes the API version as a custom parameter, and it is kept in the page
			// cache for the parse, import and diff steps. If the parameter is absent,
			// String.valueOf stores the text "null" rather than a null value.
			Object object = formShowParameter.getCustomParams().get("API_VERSION");
			this.getView().getPageCache().put("API_VERSION", String.valueOf(object));
		}
		// Header defaults are filled in before the button states are computed from progress.
		this.setResType();
		this.setBillNo();
		String progress = D.s(this.getModel().getValue(PROGRESS));
		this.setButtonParse(progress);
		this.setButtonImport(progress);
		this.setVisibleByState(progress);
		this.setSaveByResIsEmpty();
		// Clearing the changed flag keeps the defaults just written by setResType and setBillNo
		// from counting as user edits.
		this.getModel().setDataChanged(false);
		// Row-specific buttons start hidden. entryRowClick shows them once a row is clicked and
		// its state is known.
		this.getView().setVisible(false,BTN_REF_RES_STACKTRACE,BTN_MAIN_RES_STACKTRACE,
				BTN_MAIN_OMITTED_MSG,BTN_REF_OMITTED_MSG,"btn_main_force_cover","export_batch_main_error","export_batch_ref_error");

		setStateColor();
	}

	private void setVisibleByState(String progress) {
		// Diff buttons need parsed entries, so they appear from PARSED onwards. The append/cover
		// items stay visible only until import begins.
		this.getView().setVisible(PARSED.equals(progress) || IMPORTING.equals(progress)|| IMPORTED.equals(progress), BTN_REF_RES_DIFF_COMP, BTN_MAIN_RES_DIFF_COMP);
		this.getView().setVisible(!IMPORTING.equals(progress)&& !IMPORTED.equals(progress), "item_append", "item_cover");
 	}

	private void setSaveByResIsEmpty() {
		AttachmentPanel attachmentPanel = this.getView().getControl("attachmentpanel");
		List<Map<String, Object>> list = attachmentPanel.getAttachmentData();
		// Saving is enabled only while at least one file is attached, since saving immediately
		// starts parsing the attachments.
		this.getView().setEnable(!list.isEmpty(), "bar_save");
	}

	@Override
	public void afterUpload(UploadEvent evt) {
		this.setSaveByResIsEmpty();
	}

	@Override
	public void afterRemove(UploadEvent evt) {
		this.setSaveByResIsEmpty();
	}

	private void setButtonImport(String progress) {
		// Import needs parsed main resources. For example, progress PARSED with an empty main grid
		// still leaves btn_import disabled.
		boolean isParsedOrImporting = PARSED.equals(progress) || IMPORTING.equals(progress);
		boolean isMainListEmpty = this.getModel().getEntryEntity(MAIN_RESOURCES).isEmpty();
		this.getView().setEnable(isParsedOrImporting && !isMainListEmpty, "btn_import");
	}

	private void setButtonParse(String progress) {
		// Parsing can be rerun in any stage before import. Once progress is IMPORTING or IMPORTED,
		// btn_parse is disabled.
		boolean isParsingOrParsedOrReady = PARSING.equals(progress) || PARSED.equals(progress) || READY.equals(progress);
		this.getView().setEnable(isParsingOrParsedOrReady, "btn_parse");
	}

	private void setBillNo() {
		Object billno = D.s(this.getModel().getValue(BILLNO));
		// A missing bill number is replaced by Hash.mur32 of a random UUID. An existing number is
		// made read-only so it stays fixed after creation.
		if (billno == null) {
			this.getModel().setValue(BILLNO, Hash.mur32(UUID.randomUUID().toString()));
		} else {
			this.getView().setEnable(false, BILLNO);
		}
	}

	private void setResType() {
		String resType = D.s(this.getModel().getValue(RES_TYPE));
		if (resType == null) {
			// Falls back to open_rest_api when the opener passes no entity. The stored value has
			// the form "display name(entity)", which getEntityName later splits back.
			String entity = (String) this.getView().getFormShowParameter().getCustomParam("entity");
			if (entity == null) {
				entity = "open_rest_api";
			}
			this.getModel().setValue(RES_TYPE, this.getEntityTitle(entity));
		}
	}

	/**
	 * Builds "display name(number)" from entity metadata. For example, entity open_rest_api
	 * becomes its display name followed by "(open_rest_api)".
	 */
	public static String getEntityTitle(String entity) {
		return EntityMetadataCache.getDataEntityType(entity).getDisplayName().toString() + "(" + entity + ")";
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		// Both save and parse start parsing the current attachments. The platform's own result
		// message is suppressed because the modal progress form reports progress instead.
		if ("save".equals(e.getOperateKey())) {
			e.getOperationResult().setShowMessage(false);
			this.startParsingFiles();
		} else if ("parse".equals(e.getOperateKey())) {
			e.getOperationResult().setShowMessage(false);
			this.startParsingFiles();
		} else if (IMPORT.equals(e.getOperateKey())) {
			e.getOperationResult().setShowMessage(false);
			// Import does not start here. Only a Yes answer in the dialog reaches confirmCallBack
			// with the callback id import.
			ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(IMPORT, this);
			this.getView().showConfirm(this.getConfirmTips(), MessageBoxOptions.YesNo, confirmCallBacks);
		} else if ("view_main_res_error".equals(e.getOperateKey())) {
			// Main and reference entries each have their own import table keyed by fentryid. The
			// table name is passed through into the query text.
			this.showStackTrace(MAIN_RESOURCES, "t_open_dts_imp_mrs", "error");
		} else if("export_batch_main_error".equals(e.getOperateKey())){
			this.batchExportErrorInfo(MAIN_RESOURCES, "t_open_dts_imp_mrs");
		} else if ("view_ref_res_error".equals(e.getOperateKey())) {
			this.showStackTrace(REF_RESOURCES, "t_open_dts_imp_rrs", "error");
		}else if("export_batch_ref_error".equals(e.getOperateKey())){
			this.batchExportErrorInfo(REF_RESOURCES, "t_open_dts_imp_rrs");
		}
		else if ("main_res_diff_comp".equals(e.getOperateKey())) {
			this.showDiffComp(MAIN_RESOURCES, "t_open_dts_imp_mrs");
		} else if ("ref_res_diff_comp".equals(e.getOperateKey())) {
			this.showDiffComp(REF_RESOURCES, "t_open_dts_imp_rrs");
		} else if ("ref_res_mode_update".equals(e.getOperateKey())) {
			e.getOperationResult().setShowMessage(false);
			this.setResMode("UPDATE", ResManager.loadKDString("覆盖", "OpenFileResourceImportFormPlugin25", "bos-open-formplugin"));
		} else if ("ref_res_mode_insert".equals(e.getOperateKey())) {
			e.getOperationResult().setShowMessage(false);
			this.setResMode("INSERT", ResManager.loadKDString("关联", "OpenFileResourceImportFormPlugin26", "bos-open-formplugin"));
		} else if ("view_ref_res_omit".equals(e.getOperateKey())) {
			this.showStackTrace(REF_RESOURCES, "t_open_dts_imp_rrs", "omit");
		}else if("refresh".equals(e.getOperateKey())){
			setStateColor();
        }
	}

	private void showStackTrace(String entryKey, String entryTable, String type) {
		// The row index comes from the page cache written by entryRowClick, so this reads the last
		// clicked row, not the grid selection.
		int row = D.i(this.getPageCache().get(entryKey));
		long entryId = D.l(this.getModel().getEntryRowEntity(entryKey, row).get("id"));
		String sql = "SELECT fsource_trace_tag FROM " + entryTable + " WHERE fentryid = ?";
		// Opens a basedata connection. The finally block closes it whether or not the query
		// succeeds.
		Connection cn = TX.getConnection(DBRoute.basedata.getRouteKey(), true);
		try {
			// The same fsource_trace_tag column holds either the error stack trace or the reason a
			// row was ignored. The type argument only chooses the dialog title.
			String stacktrace = DbUtil.executeScalar(cn, sql,
					Collections.singletonList(entryId),
					Collections.singletonList(Types.BIGINT));
			String title = "";
			if (type.equals("error")) {
				title = ResManager.loadKDString("异常详情", "OpenFileResourceImportFormPlugin3", "bos-open-formplugin");
			}else {
				title = ResManager.loadKDString("忽略原因", "OpenFileResourceImportFormPlugin23", "bos-open-formplugin");
			}
			FormOpener.showErrorMessage(this.getView(),title, stacktrace);
		} finally {
			DbUtil.close(cn);
		}
	}

	/**
	 * Colors each row's local-time cell. It is black when there is no local time or the local time
	 * equals the resource time, and orange when they differ. For example, local 10:00 against
	 * resource 11:00 turns the cell orange.
	 */
	private void setLocalTimeColor(String entryKey, String localTimeKey, String resTimeKey) {
		DynamicObject dataEntity = this.getModel().getDataEntity(true);
		DynamicObjectCollection resources = dataEntity.getDynamicObjectCollection(entryKey);
		List<CellStyle> styles = new ArrayList<>(resources.size());
		for (int i = 0; i < resources.size(); i++) {
			DynamicObject entry = resources.get(i);
			Timestamp localTime = D.t(entry.get(localTimeKey));
			Timestamp resTime = D.t(entry.get(resTimeKey));
			CellStyle cellStyle = new CellStyle();
			// One style is added per row, indexed by position in the entity collection, so styles
			// line up with the grid's row order.
			cellStyle.setRow(i);
			cellStyle.setFieldKey(localTimeKey);
            if (localTime == null || localTime.equals(resTime)) {
                cellStyle.setForeColor("black");
            } else {
                cellStyle.setForeColor("#ee812a");
            }
			styles.add(cellStyle);
		}
		EntryGrid grid = this.getView().getControl(entryKey);
		grid.setCellStyle(styles);
	}

    private void setStateColor() {
        // After an import or a failed parse (state SUCCESS or FAILED), rows are colored by their
        // own state. At READY they are colored by local-time difference. Any other state leaves
        // styles untouched.
        String state = D.s(this.getModel().getValue(STATE));
        if (SUCCESS.equals(state) || FAILED.equals(state)) {
            setStateColor(MAIN_RESOURCES, "main_state");
            setStateColor(REF_RESOURCES, "ref_state");
        }else if(READY.equals(state)){
            setLocalTimeColor(MAIN_RESOURCES, "main_local_time", "main_res_time");
            setLocalTimeColor(REF_RESOURCES, "ref_local_time", "ref_res_time");
        }
    }

    private void setStateColor(String entryKey, String stateKey) {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection resources = dataEntity.getDynamicObjectCollection(entryKey);
        List<CellStyle> styles = new ArrayList<>(resources.size());
        for (int i = 0; i < resources.size(); i++) {
            DynamicObject entry = resources.get(i);
            CellStyle cellStyle = new CellStyle();
            cellStyle.setRow(i);
            cellStyle.setFieldKey(stateKey);
            Object o = entry.get(stateKey);
            // SUCCESS is green, FAILED is red and IGNORED is orange. Rows in any other state still
            // get a style entry, but with no color set.
            if (SUCCESS.equals(o)) {
                cellStyle.setForeColor("#1BA854");
            } else if (FAILED.equals(o)) {
                cellStyle.setForeColor("#FB2323");
            } else if ("IGNORED".equals(o)) {
                cellStyle.setForeColor("#F08705");
            }
            styles.add(cellStyle);
        }
        EntryGrid grid = this.getView().getControl(entryKey);
        grid.setCellStyle(styles);
    }

    private String getConfirmTips() {
		// The joined trace text of all main resources is passed to StringUtil.trim with a limit of
		// 400 before being embedded as item 4.
		String notExistFile = StringUtil.trim(this.getNotExistFile(), 400);
		String re = ResManager.loadKDString("导入前，请确认下列内容已检查完毕：", "OpenFileResourceImportFormPlugin4", "bos-open-formplugin") + "\r\n"
				+ ResManager.loadKDString("1、检查资源导入方式（主资源仅支持覆盖）", "OpenFileResourceImportFormPlugin5", "bos-open-formplugin") + "\r\n"
				+ ResManager.loadKDString("2、通过差异比较对比与系统现有资源的差异", "OpenFileResourceImportFormPlugin6", "bos-open-formplugin") + "\r\n"
				+ ResManager.loadKDString("3、若存在主资源解析失败，请确认错误信息", "OpenFileResourceImportFormPlugin7", "bos-open-formplugin");
		// Item 4 is appended only when at least one main resource has non-empty trace text.
		if (StringUtil.isNotEmpty(notExistFile)) {
			re += "\r\n" + String.format(ResManager.loadKDString("4、API中以下字段在本地业务对象中不存在（最多显示20个）%1$s。", "OpenFileResourceImportFormPlugin8", "bos-open-formplugin"), notExistFile) + "\r\n";
		}
		return re;
	}

	private String getNotExistFile() {
		// Reads every main-resource row of this bill ordered by fseq and joins the non-empty
		// fsource_trace_tag values with commas. For example, traces "a", "" and "b" give "a,b",
		// and no traces give an empty string.
		Connection cn = TX.getConnection(DBRoute.basedata.getRouteKey(), true);
		try {
			Long id = (Long) this.getModel().getValue("id");
			String sql = "SELECT fname,fsource_trace_tag FROM t_open_dts_imp_mrs WHERE FID =? ORDER BY fseq ASC";
			List<DataRow> rows = DbUtil.executeList(cn, sql, Collections.singletonList(id), Collections.singletonList(Types.BIGINT));
			List<String> contents = new ArrayList<>(rows.size());
			for (DataRow row : rows) {
				String fsourceTrace = D.s(row.get("fsource_trace_tag"));
				if(StringUtil.isEmpty(fsourceTrace)){
					continue;
				}
				contents.add(fsourceTrace);
			}
			if (CollectionUtil.isEmpty(contents)) {
				return "";
			}
			return String.join(",", contents);
		} finally {
			DbUtil.close(cn);
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent evt) {
		super.confirmCallBack(evt);
		// Only a Yes answer proceeds. Any other result leaves progress unchanged and starts no
		// job.
		if (evt.getResult() != MessageBoxResult.Yes) {
			return;
		}
		if (IMPORT.equals(evt.getCallBackId())) {
			// Progress becomes IMPORTING before the job form opens. On the next bind this disables
			// parsing and hides the append/cover items.
			this.getModel().setValue(PROGRESS, IMPORTING);
			this.createImportTask();
		} else if("force_import".equals(evt.getCallBackId())){
		}
	}

	/**
	 * Both branches open the same modal progress form with the bill id, an empty import-model map
	 * and the serialized job description. Only the caption differs. Closing the form returns to
	 * closedCallBack with action importapi.
	 */
	private void createImportTask() {
		String apiVersion = this.getView().getPageCache().get("API_VERSION");
		// Any cached value other than V3 takes the second branch, including the text "null" stored
		// when no version was passed.
		if(apiVersion.equals("V3")){
			FormShowParameter showParameter = new FormShowParameter();
			showParameter.setCaption(ResManager.loadKDString("RESTful API导入中...", "OpenFileResourceImportFormPlugin9", "bos-open-formplugin"));
			showParameter.setFormId("openapi_importing_asyn");
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			Long id = (Long) this.getModel().getValue("id");
			Map<String, Object> externInfo = new HashMap<>();
			showParameter.setCustomParam("id", id);
			showParameter.setCustomParam("importmodel", externInfo);
			// The job description, which depends on the version, is serialized to JSON and travels
			// as the sch_clientjobinfo parameter.
			showParameter.setCustomParam("sch_clientjobinfo", JacksonUtil.writeValueAsString(this.createJobInfo(id, externInfo,apiVersion)));
			showParameter.setCloseCallBack(new CloseCallBack(this, "importapi"));
			this.getView().showForm(showParameter);
		}else {
			FormShowParameter showParameter = new FormShowParameter();
			showParameter.setCaption(ResManager.loadKDString("OpenAPI导入中...", "OpenFileResourceImportFormPlugin10", "bos-open-formplugin"));
			showParameter.setFormId("openapi_importing_asyn");
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			Long id = (Long) this.getModel().getValue("id");
			Map<String, Object> externInfo = new HashMap<>();
			showParameter.setCustomParam("id", id);
			showParameter.setCustomParam("importmodel", externInfo);
			showParameter.setCustomParam("sch_clientjobinfo", JacksonUtil.writeValueAsString(this.createJobInfo(id, externInfo,apiVersion)));
			showParameter.setCloseCallBack(new CloseCallBack(this, "importapi"));
			this.getView().showForm(showParameter);
		}
	}

	/**
	 * Does nothing when no files are attached. Otherwise it marks progress PARSING and opens the
	 * modal progress form. The attachment list travels both as a custom parameter and inside the
	 * parse job's params.
	 */
	private void startParsingFiles() {
		AttachmentPanel attachmentPanel = this.getView().getControl("attachmentpanel");
		List<Map<String, Object>> files = attachmentPanel.getAttachmentData();
		Map<String, Object> externInfo = new HashMap<>();
		String apiVersion = this.getView().getPageCache().get("API_VERSION");
		// externInfo carries the API version into the job only when one was cached.
		if(StringUtil.isNotEmpty(apiVersion)){
			externInfo.put("API_VERSION", apiVersion);
		}
		if (!CollectionUtil.isEmpty(files)) {
			this.getModel().setValue(PROGRESS, PARSING);
			FormShowParameter showParameter = new FormShowParameter();
			String parseCaption = ResManager.loadKDString("RESTful API解析中...", "OpenFileResourceImportFormPlugin11", "bos-open-formplugin");
			// The caption defaults to the RESTful API text and switches to the OpenAPI text only
			// for V2.
			if (apiVersion.equals("V2")){
				parseCaption = ResManager.loadKDString("OpenAPI解析中...", "OpenFileResourceImportFormPlugin29", "bos-open-formplugin");
			}
			showParameter.setCaption(parseCaption);
			showParameter.setFormId("openapi_importing_asyn");
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			Long id = (Long) this.getModel().getValue("id");
			showParameter.setCustomParam("id", id);
			showParameter.setCustomParam("files", files);
			showParameter.setCustomParam("importmodel", externInfo );
			showParameter.setCustomParam("sch_clientjobinfo", JacksonUtil.writeValueAsString(this.createJobInfo(files, id, externInfo)));
			// Closing this form comes back as prase_api, which re-enables import and moves
			// progress to PARSED.
			showParameter.setCloseCallBack(new CloseCallBack(this, PRASE_API));
			this.getView().showForm(showParameter);
		}
	}

	/**
	 * V3 imports run OpenDtsImportTask with click handler RestApiImportTaskClick. Other versions
	 * run OpenImportTask2 with OpenImportTaskClick2. Both are realtime bos jobs run in the current
	 * user's id and language, can be stopped or sent to the background, and are parented to this
	 * page.
	 */
	private JobFormInfo createJobInfo(Long id, Map<String, Object> externInfo,String apiVersion) {
		if(apiVersion.equals("V3")){
			JobInfo jobInfo = new JobInfo();
			jobInfo.setAppId("bos");
			jobInfo.setRunByLang(RequestContext.get().getLang());
			jobInfo.setJobType(JobType.REALTIME);
			String format = ResManager.loadKDString("RESTful API资源：导入任务", "OpenFileResourceImportFormPlugin12", "bos-open-formplugin");
			jobInfo.setName(format);
			// A fresh UUID gives every import run its own job id.
			jobInfo.setId(UUID.randomUUID().toString());
			// The context user id is a string and is parsed into the numeric id the job runs
			// under.
			jobInfo.setRunByUserId(Long.parseLong(RequestContext.get().getUserId()));
			jobInfo.setTaskClassname("kd.bos.open.v3.core.dts.task.OpenDtsImportTask");
			Map<String, Object> params = new HashMap<>();

			params.put("id", id);
			params.put("externInfo", externInfo);
			jobInfo.setParams(params);
			CloseCallBack closeCallBack = new CloseCallBack(this, "OpenDtsImportTaskCloseCallBack");
			JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
			String format2 = ResManager.loadKDString("RESTful API资源导入中...", "OpenFileResourceImportFormPlugin13", "bos-open-formplugin");
			jobFormInfo.setCaption(format2);
			jobFormInfo.setCloseCallBack(closeCallBack);
			jobFormInfo.setCanBackground(true);
			jobFormInfo.setCanStop(true);
			jobFormInfo.setParentPageId(this.getView().getPageId());
			jobFormInfo.setClickClassName("kd.bos.open.v3.form.task.RestApiImportTaskClick");
			return jobFormInfo;
		}else {
			JobInfo jobInfo = new JobInfo();
			jobInfo.setAppId("bos");
			jobInfo.setRunByLang(RequestContext.get().getLang());
			jobInfo.setJobType(JobType.REALTIME);
			String format = ResManager.loadKDString("OpenAPI资源：导入任务", "OpenFileResourceImportFormPlugin14", "bos-open-formplugin");
			jobInfo.setName(String.format(format));
			jobInfo.setId(UUID.randomUUID().toString());
			jobInfo.setRunByUserId(Long.parseLong(RequestContext.get().getUserId()));
			jobInfo.setTaskClassname("kd.bos.openapi.base.task.importTask.OpenImportTask2");
			Map<String, Object> params = new HashMap<>();

			params.put("id", id);
			params.put("externInfo", externInfo);
			jobInfo.setParams(params);
			CloseCallBack closeCallBack = new CloseCallBack(this, "OpenImportTask2CloseCallBack");
			JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
			String format2 = ResManager.loadKDString("OpenAPI资源导入中...", "OpenFileResourceImportFormPlugin15", "bos-open-formplugin");
			jobFormInfo.setCaption(format2);
			jobFormInfo.setCloseCallBack(closeCallBack);
			jobFormInfo.setCanBackground(true);
			jobFormInfo.setCanStop(true);
			jobFormInfo.setParentPageId(this.getView().getPageId());
			jobFormInfo.setClickClassName("kd.bos.openapi.base.task.importTask.OpenImportTaskClick2");
			return jobFormInfo;
		}

	}

	/**
	 * Unlike import, parsing always runs RestApiPraseTask with RestApiPraseTaskClick. The version
	 * only picks the job name and caption texts. The total param is the file count, so three
	 * attachments give total 3.
	 */
	private JobFormInfo createJobInfo(List<Map<String, Object>> files, Long id, Map<String, Object> externInfo) {
		JobInfo jobInfo = new JobInfo();
		jobInfo.setAppId("bos");
		jobInfo.setRunByLang(RequestContext.get().getLang());
		jobInfo.setJobType(JobType.REALTIME);
		String apiVersion = this.getView().getPageCache().get("API_VERSION");
		String formart1 = "";
		String formart2 = "";
		if (apiVersion.equals("V3")){
			formart1 = ResManager.loadKDString("RESTful API资源：解析任务", "OpenFileResourceImportFormPlugin16", "bos-open-formplugin");
			formart2 = ResManager.loadKDString("RESTful API资源解析中...", "OpenFileResourceImportFormPlugin17", "bos-open-formplugin");
		}else {
			formart1 = ResManager.loadKDString("OpenAPI资源：解析任务", "OpenFileResourceImportFormPlugin18", "bos-open-formplugin");
			formart2 = ResManager.loadKDString("OpenAPI资源解析中...", "OpenFileResourceImportFormPlugin19", "bos-open-formplugin");
		}
		jobInfo.setName(String.format(formart1));
		jobInfo.setId(UUID.randomUUID().toString());
		jobInfo.setRunByUserId(Long.parseLong(RequestContext.get().getUserId()));
		jobInfo.setTaskClassname("kd.bos.open.v3.core.dts.task.RestApiPraseTask");
		Map<String, Object> params = new HashMap<>();
		params.put("total", files.size());
		params.put("id", id);
		params.put("files", files);
		params.put("externInfo", externInfo);
		jobInfo.setParams(params);
		CloseCallBack closeCallBack = new CloseCallBack(this, "OpenApiPraseTaskCloseCallBack");
		JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
		jobFormInfo.setCaption(formart2);
		jobFormInfo.setCloseCallBack(closeCallBack);
		jobFormInfo.setCanBackground(true);
		jobFormInfo.setCanStop(true);
		jobFormInfo.setParentPageId(this.getView().getPageId());
		jobFormInfo.setClickClassName("kd.bos.open.v3.form.task.RestApiPraseTaskClick");
		return jobFormInfo;
	}

	/**
	 * After an import the opening list (v2 or v3) gets Boolean.TRUE back and reloads.
	 */
	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		if (IMPORTED.equals(D.s(this.getModel().getValue(PROGRESS)))) {
			this.getView().returnDataToParent(Boolean.TRUE);
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		String action = evt.getActionId();
		// Returns with no data are ignored, for example a progress form closed without a result.
		Map<String, String> returnData = (Map<String, String>) evt.getReturnData();
		if (CollectionUtil.isEmpty(returnData)) {
			return;
		}
		// Every action below relies on taskinfo, a JSON string whose data entry is checked as text
		// for buildFail.
		Map task = JacksonUtil.readValue(returnData.get("taskinfo"), Map.class);
		// These checks are separate ifs, not else-ifs, so every matching action runs.
		if ("parsed".equals(action)) {
			this.getView().invokeOperation("refresh");
		}
		if ("prase_api".equals(action)){
			this.refreshAfterPraseState(task);
		}
		if ("importapi".equals(action)) {
			this.refreshStateAndProgress(task, IMPORTED, SUCCESS);
		}
		// Callbacks from the job forms reuse the same progress and state updates as the
		// progress-form callbacks.
		if("OpenApiImportTaskCloseCallBack".equals(action)){
			this.refreshStateAndProgress(task, IMPORTED, SUCCESS);
		}
		if("OpenApiPraseTaskCloseCallBack".equals(action)){
			this.refreshStateAndProgress(task, PARSED, READY);
		}
	}

	/**
	 * Re-enables import and both grids and refreshes. It then records the result: buildFail in the
	 * task data sets state FAILED and leaves progress unchanged, otherwise progress becomes
	 * PARSED.
	 */
	private void refreshAfterPraseState(Map task) {
		this.getView().setVisible(true, "btn_import");
		this.getView().setEnable(true, "btn_import");
		this.getView().setVisible(true, MAIN_RESOURCES);
		this.getView().setVisible(true,REF_RESOURCES);
		this.getView().setEnable(true,MAIN_RESOURCES);
		this.getView().setEnable(true, REF_RESOURCES);
		this.getView().invokeOperation("refresh");
		if(String.valueOf(task.get("data")).contains("buildFail")){
			this.getModel().setValue("state",FAILED);
		}else {
			this.getModel().setValue(PROGRESS, PARSED);
		}
		// The bill is saved directly so the new progress persists without a manual save, and a
		// reopened bill binds with matching button states.
		BusinessDataServiceHelper.save(this.getModel().getDataEntityType(), new DynamicObject[]{this.getModel().getDataEntity()});
		this.getView().updateView();
	}

	/**
	 * On buildFail the bill returns to READY with state FAILED, so parsing can be run again.
	 * Otherwise it takes the given pair: a successful import gives IMPORTED/SUCCESS and a
	 * successful parse gives PARSED/READY.
	 */
	private void refreshStateAndProgress(Map task, String progress,String state) {
		// Reloads first, so the save below keeps the row states the job stored.
		this.getView().invokeOperation("refresh");
		if(String.valueOf(task.get("data")).contains("buildFail")){
			this.getModel().setValue("state",FAILED);
			this.getModel().setValue(PROGRESS, READY);
		}else {
			this.getModel().setValue(PROGRESS, progress);
			this.getModel().setValue("state", state);
		}
		BusinessDataServiceHelper.save(this.getModel().getDataEntityType(), new DynamicObject[]{this.getModel().getDataEntity(true)});
		// Refresh runs after the save so the state colors match the newly stored state.
		this.getView().invokeOperation("refresh");
		this.getView().updateView();
	}

	@Override
	public void entryRowClick(RowClickEvent e) {
		EntryGrid entryGrid = (EntryGrid) e.getSource();
		int row = e.getRow();
		String entryKey = entryGrid.getKey();
		// The row index is cached under the grid key. showStackTrace and showDiffComp read it back
		// instead of the selection.
		this.getPageCache().put(entryKey, String.valueOf(row));
		// Trace and batch-export buttons show for FAILED rows, diff buttons when the row has a
		// local time, and omitted-reason buttons for IGNORED rows.
		this.getView().setVisible(this.isFailed(entryKey, row), this.getBtnStackTrace(entryKey));
		this.getView().setVisible(this.hasLocalTime(entryKey,row),this.getBtnDiffComp(entryKey));
		this.getView().setVisible(this.isOmitted(entryKey, row), this.getBtnOmittedStackTrace(entryKey));
	}

	private String[] getBtnOmittedStackTrace(String entryKey){
		if (MAIN_RESOURCES.equals(entryKey)) {
			// For ignored main rows the force-cover button is shown alongside the reason button.
			return new String[]{BTN_MAIN_OMITTED_MSG,"btn_main_force_cover"};
		}
		return new String[]{BTN_REF_OMITTED_MSG};
	}
	private boolean isOmitted(String entryKey, int row) {
		if (MAIN_RESOURCES.equals(entryKey)) {
			return "IGNORED".equals(this.getModel().getValue("main_state", row));
		}
		return "IGNORED".equals(this.getModel().getValue("ref_state", row));
	}

	/**
	 * Writes the mode into ref_importing_operation for every selected reference row, colors UPDATE
	 * cells red and INSERT cells black, reports the count, and saves the bill immediately. With no
	 * selection it shows an error and changes nothing.
	 */
	private void setResMode(String mode, String title) {
		EntryGrid entryGrid = (EntryGrid) this.getView().getControl(REF_RESOURCES);
		int[] rows = entryGrid.getSelectRows();
		if (rows.length == 0) {
			this.getView().showErrorNotification(ResManager.loadKDString("请选择需要变更导入方式的依赖资源。", "OpenFileResourceImportFormPlugin20", "bos-open-formplugin"));
			return;
		}
		List<CellStyle> styles = new ArrayList<>(rows.length);
		for (int row : rows) {
			this.getModel().setValue("ref_importing_operation", mode, row);
			CellStyle cellStyle = new CellStyle();
			cellStyle.setRow(row);
			cellStyle.setFieldKey("ref_importing_operation");
			if("UPDATE".equals(mode)){
				cellStyle.setForeColor("red");
			}else {
				cellStyle.setForeColor("black");
			}
			styles.add(cellStyle);
		}
		EntryGrid grid = this.getView().getControl(REF_RESOURCES);
		grid.setCellStyle(styles);
		// For example, two rows set to UPDATE produce a message with the count 2 and the cover
		// title.
		this.getView().showSuccessNotification(String.format(ResManager.loadKDString("选定的%1$s个依赖资源已被设置为“%2$s”导入方式。", "OpenFileResourceImportFormPlugin21", "bos-open-formplugin"), rows.length, title));
		BusinessDataServiceHelper.save(this.getModel().getDataEntityType(), new DynamicObject[]{this.getModel().getDataEntity()});
	}

	private void showDiffComp(String entryKey, String entryTable) {
		EntryGrid entryGrid = (EntryGrid) this.getView().getControl(entryKey);
		int[] rows = entryGrid.getSelectRows();
		// Requires exactly one selected row, yet the entry is then taken from the row cached by
		// entryRowClick.
		if (rows.length != 1) {
			this.getView().showTipNotification(ResManager.loadKDString("只能选择一行资源与其历史版本比较。", "OpenFileResourceImportFormPlugin22", "bos-open-formplugin"), 1500);
			return;
		}
		int row = D.i(this.getPageCache().get(entryKey));
		long entryId = D.l(this.getModel().getEntryRowEntity(entryKey, row).get("id"));
		String sql = "SELECT fcontent,ftype FROM " + entryTable + " WHERE fentryid = ?";
		Connection cn = TX.getConnection(DBRoute.basedata.getRouteKey(), true);
		try {
			DataRow data = DbUtil.executeRow(cn, sql, Collections.singletonList(entryId),
					Collections.singletonList(Types.BIGINT));
			Map<String, Object> res = null;
			String apiVersion = this.getView().getPageCache().get("API_VERSION");
			if (apiVersion.equals("V2")){
				// fcontent is split on @ISC@ and the second piece is parsed as JSON. V2 content is
				// a list whose first element is the resource; other versions store a single map.
				List<Map<String, Object>> resV2 = (List<Map<String, Object>>) Json.toObject(String.valueOf(data.get("fcontent")).split("@ISC@")[1]);
				res = resV2.get(0);
			}else {
				res = (Map<String, Object>) Json.toObject(String.valueOf(data.get("fcontent")).split("@ISC@")[1]);
			}
			// ftype holds a title in the form "name(number)". getEntityName extracts the number so
			// the local object can be loaded.
			String entity = getEntityName((String) data.get("ftype"));
			// The resource id is turned into a Long when it is numeric, so loadSingle receives a
			// numeric primary key in that case.
			Object id = parseResPK(D.s(res.get("id")), entity);
			DynamicObject obj = BusinessDataServiceHelper.loadSingle(id, entity);
			Map<String, Object> local = DynamicObjectUtil.object2Map(obj);
			String title = ResManager.loadKDString("本地内容（旧）", "OpenFileResourceImportFormPlugin1", "bos-open-formplugin"), title2 = ResManager.loadKDString("资源内容（新）", "OpenFileResourceImportFormPlugin2", "bos-open-formplugin");
			String caption;
			if (apiVersion.equals("V3")) {
				caption = ResManager.loadKDString("差异比较 - RESTful API", "FormOpener_1", "bos-open-formplugin");
			} else {
				caption = ResManager.loadKDString("差异比较 - OpenAPI", "FormOpener_2", "bos-open-formplugin");
			}
			FormOpener.showDiffComp(OpenFileResourceImportFormPlugin.this,
					entity, local, title, res, title2, caption);
		}catch (Exception e){
			log.error("差异比较异常：",e);
			this.getView().showErrorNotification(ResManager.loadKDString("差异比较异常。", "OpenFileResourceImportFormPlugin30", "bos-open-formplugin"));
		} finally {
			DbUtil.close(cn);
		}
	}

	public static Object parseResPK(String pk, String entity) {
		// When Hex.isNumber accepts the text and it has at most 19 characters, it becomes a Long.
		// For example, "1234567890" gives 1234567890L. Longer or non-numeric keys are returned
		// unchanged as strings.
		if (Hex.isNumber(pk) && pk.length() <= 19) {
			return Long.parseLong(pk);
		}
		return pk;
	}

	// Extracts the entity number from a title formatted as "name(number)".
	public static String getEntityName(String entityTitle) {
		// Using the last parentheses handles display names that contain parentheses themselves.
		// For example, "A(b)(c)" yields "c".
		int i = entityTitle.lastIndexOf('(');
		int j = entityTitle.lastIndexOf(')');
		return entityTitle.substring(i + 1, j);
	}

	private void batchExportErrorInfo(String entryKey,String entryTable) {
		EntryGrid g = this.getView().getControl(entryKey);
		// Exports the rows currently selected in the grid, not the cached clicked row.
		int[] selectRows = g.getSelectRows();
		List<Object> entryIds = new ArrayList<>(selectRows.length);
		List<Integer> types = new ArrayList<>(selectRows.length);
		for (int i : selectRows) {
			long entryId = D.l(this.getModel().getEntryRowEntity(entryKey, i).get("id"));
			entryIds.add(entryId);
			types.add(Types.BIGINT);
		}
        // With no selected rows, nothing is queried or downloaded.
        if(entryIds.isEmpty()){
            return;
        }
		// One placeholder per entry id, each bound as BIGINT. For example, three rows give "in
		// (?,?,?)".
		String placeholders = String.join(",", Collections.nCopies(entryIds.size(), "?"));
		String sql = "SELECT fnumber,fres_pk,fsource_trace_tag FROM " + entryTable + " WHERE fentryid in (" + placeholders+")";
		Connection cn = TX.getConnection(DBRoute.basedata.getRouteKey(), true);
		try {
			List<DataRow> dataRows = DbUtil.executeList(cn, sql,
					entryIds,
					types);
			downloadTxt(dataRows);
		} finally {
			DbUtil.close(cn);
		}
	}

	private void downloadTxt(List<DataRow> dataRows) {
		List<String> filesTemp = new ArrayList<>(dataRows.size());
		for (DataRow row : dataRows) {
			String number = D.s(row.get("fnumber"));
			String pk = D.s(row.get("fres_pk"));
			String fstackTrace = D.s(row.get("fsource_trace_tag"));
			// Each row becomes "Number:" plus the number, then an indented ID line and an indented
			// trace.
			filesTemp.add("Number:" + number + "\n\tID:" + pk + "\n\t" + fstackTrace);
		}
		// String.valueOf of the list produces its toString form, so the file text carries brackets
		// and ", " between entries.
		String fp = ExportUtil.createTxt(String.valueOf(filesTemp));
		String fileNameTiele = ResManager.loadKDString("导入失败详情", "OpenFileResourceImportFormPlugin24", "bos-open-formplugin");
		// Appending the current millisecond time keeps repeated exports from sharing a file name.
		String fileName = fileNameTiele + System.currentTimeMillis() + ".txt";
		try {
			ExportAndDownloadUtil.download(getView(), fp, fileName);
		} catch (Exception exception) {
			// Download errors are logged only, and the user receives no message.
			log.error("download log error", exception);
		}
	}

	private String getBtnDiffComp(String entryKey) {
		if (MAIN_RESOURCES.equals(entryKey)) {
			return BTN_MAIN_RES_DIFF_COMP;
		}
		return BTN_REF_RES_DIFF_COMP;
	}

	private Boolean hasLocalTime(String entryKey,int row){
		// A row index of -1 returns true, so the diff button is shown in that case.
		if(row == -1){
			return Boolean.TRUE;
		}
		if(MAIN_RESOURCES.equals(entryKey)){
			return this.getModel().getValue("main_local_time",row) != null;
		}
		return this.getModel().getValue("ref_local_time",row) != null;
	}

	private String[] getBtnStackTrace(String entryKey){
		if(MAIN_RESOURCES.equals(entryKey)){
			// A failed main row exposes both the single trace view and the main batch export.
			// Reference rows get their own pair.
			return new String[]{BTN_MAIN_RES_STACKTRACE,"export_batch_main_error"};
		}
		return new String[]{BTN_REF_RES_STACKTRACE,"export_batch_ref_error"};
	}

	private boolean isFailed(String entryKey, int row) {
		if(MAIN_RESOURCES.equals(entryKey)){
			// The raw state value is compared to the FAILED text, so rows with a null or any other
			// state count as not failed.
			return "FAILED".equals(this.getModel().getValue("main_state", row));
		}
		return "FAILED".equals(this.getModel().getValue("ref_state", row));
	}
}

/*
 * Lets the user pick one access strategy for a third-party app from a grid and then opens that
 * strategy's edit form. The grid entryaccessstrategy is filled from enabled access_strategy_type
 * records, optionally narrowed to one type by the toolbar buttons or a property change, and leaves
 * out every code already marked true in the selectedStrategy custom parameter. Clicking btnok
 * reads the first selected row, picks an edit page from the strategy type, prepares a
 * ThirdAppEditDto through the code's update service and opens the page modally under the action
 * accessStragegyCallback. When that page closes with data, closedCallBack passes the data to this
 * form's parent and closes this form.
 */
package kd.bos.openapi.form.plugin.thirdapp;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.constant.ResSystemType;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.form.plugin.thirdapp.entity.StrategyTypeEnum;
import kd.bos.openapi.form.plugin.thirdapp.entity.ThirdAppEditDto;
import kd.bos.openapi.form.plugin.thirdapp.service.StrategyUpdateRouteService;
import kd.bos.openapi.form.util.FormOpener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class StrategySelectPlugin extends AbstractFormPlugin implements IFormPlugin,ClickListener {
	
	private static final Log log = LogFactory.getLog(StrategySelectPlugin.class);
	
	public final static String SELECT_STRATEGY_FORM = "select_strategy";
	private final static String ACCESS_STRATEGY_ENTRY = "entryaccessstrategy";
	public final static String ACCESS_STRATEGY_TYPE = "access_strategy_type";
	/**
	 * Fields read from access_strategy_type; number becomes the row's strategy code and is also
	 * the key looked up in selectedStrategy.
	 */
	public final static String ACCESS_STRATEGY_TYPE_FIELDS = "id,number,type,name,desc,group";
	public final static String ACCESS_STRATEGY_TYPE_ENABLE = "enable";
	public final static String ACCESS_STRATEGY_TYPE_TYPE = "type";
	private final static String BUTTON_ALL_STRATEGY = "btallstrategy";
	private final static String BUTTON_NEXT = "btnok";
	private final static String TOOL_BAR = "toolbarap";
	
	/**
	 * Action ID that links the edit form opened in click to the handling in closedCallBack.
	 */
	private final static String ACCESS_STRATEGY_CALLBACK = "accessStragegyCallback";
	
	public final static String STRATEGY_ID = "strategyid";
	public final static String STRATEGY_NAME = "strategyname";
	public final static String STRATEGY_TYPE = "strategytype";
	public final static String STRATEGY_DESC = "strategydesc";
	public final static String STRATEGY_CODE = "strategycode";
	
	/**
	 * Unselected filter buttons get this foreground on a white background; the selected one gets
	 * white on BACK_COLOR_THEME.
	 */
	public final static String NO_SELECTED_FORCE_COLOR = "#666666";
	public final static String WHITE_COLOR = "#FFFFFF";
	public final static String BACK_COLOR_THEME = "themeColor";
	
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Only btnok gets a click listener, so click sees no other control keys; the filter
		// buttons reach itemClick through the toolbar.
		this.addClickListeners(new String[] {BUTTON_NEXT});
		this.addItemClickListeners(new String[] {TOOL_BAR});
	}
	
	@Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        try {
        	// A null type means no type filter, so the first load lists every enabled strategy and
        	// highlights the all-strategies button.
        	this.updateList(null);
        } catch(OpenApiException ex) {
        	this.getView().showErrorNotification(ex.getMessage());
        }
    }

	/**
	 * Rebuilds the grid from scratch: clears all rows, queries enabled types (of one type when
	 * given), appends a row for each record not already selected, then selects row 0. A type's
	 * name is also the key of its toolbar button, so one value drives both the filter and the
	 * highlight.
	 */
	private void updateList(StrategyTypeEnum strategyType) {
		this.getModel().deleteEntryData(ACCESS_STRATEGY_ENTRY);
		List<QFilter> qFilterList = new ArrayList<QFilter>();
		// The enable = "1" filter keeps disabled strategy types out of the list.
		qFilterList.add(new QFilter(ACCESS_STRATEGY_TYPE_ENABLE, "=", "1"));
		
		String btnName = "btallstrategy";
		if (strategyType != null) {
			qFilterList.add(new QFilter(ACCESS_STRATEGY_TYPE_TYPE, "=",strategyType.getType()));
			//更新按钮样式
			Map<String, Object> params = new HashMap<>();
	        params.put("fc", WHITE_COLOR);
	        params.put("bc",BACK_COLOR_THEME);
			this.getView().updateControlMetadata(strategyType.getName(), params);
			btnName = strategyType.getName();
		}
		// btnName falls back to btallstrategy when no type is given, so after itemClick resets all
		// four buttons exactly one is highlighted again.
		setButtonStyle(btnName, WHITE_COLOR, BACK_COLOR_THEME);
		
		QFilter[] filters = qFilterList.toArray(new QFilter[0]);
		
		DynamicObjectCollection typeList = QueryServiceHelper.query(ACCESS_STRATEGY_TYPE,
				ACCESS_STRATEGY_TYPE_FIELDS, filters);
		//从表单参数获取已经选中的策略
		FormShowParameter billShowParameter = this.getView().getFormShowParameter();
		// selectedStrategy maps strategy codes to true for strategies the app already has; the
		// opener has to supply this map.
		Map<String,Boolean> exitsMap = (Map<String,Boolean>) billShowParameter.getCustomParam("selectedStrategy");
		int index = 0;
		if(typeList != null && typeList.size() > 0) {
			for (DynamicObject dynamicObject : typeList) {
				String strategyCode = dynamicObject.getString("number");
				// Example: with selectedStrategy {"31": true}, the record numbered 31 gets no row,
				// while codes mapped to false or absent are listed.
				if(exitsMap.get(strategyCode) !=null && exitsMap.get(strategyCode)) {
					// 已经选中
					continue;
				}
				// createNewEntryRow returns the new row's index, which every setValue below writes
				// to.
				index = this.getModel().createNewEntryRow(ACCESS_STRATEGY_ENTRY);
				this.getModel().setValue(STRATEGY_ID, dynamicObject.getLong("id"), index);
				this.getModel().setValue(STRATEGY_CODE,dynamicObject.getString("number"),index);
				this.getModel().setValue(STRATEGY_NAME, dynamicObject.getString("name"), index);
				this.getModel().setValue(STRATEGY_TYPE, dynamicObject.getString("type"), index);
				this.getModel().setValue(STRATEGY_DESC, dynamicObject.getString("desc"), index);
			}
		}
		
		EntryGrid entryGrid = this.getControl(ACCESS_STRATEGY_ENTRY);
		// Pre-selects the first row so btnok can proceed without a manual pick.
		entryGrid.selectRows(0, true);
	}
	
    /**
     * Handles btnok: checks the selection, maps the row's type to an edit page, blocks a second
     * encryption strategy, fills the DTO and opens the page modally. Any OpenApiException on this
     * path is shown as an error notification.
     */
    @Override
	public void click(EventObject evt) {
    	super.click(evt);
    	Control control = (Control)evt.getSource();
		try {
			FormShowParameter billShowParameter ;
			if(!BUTTON_NEXT.equals(control.getKey())) {
				return ;
			}

			EntryGrid entryGrid = this.getControl(ACCESS_STRATEGY_ENTRY);
			// When several rows are selected, only selectRows[0] is used.
			int[] selectRows = entryGrid.getSelectRows();
			if(selectRows.length == 0) {
				//请选择一种策略
				this.getView()
						.showErrorNotification(ResManager.loadKDString("请选择一种策略", "StrategySelectPlugin_1",
								ResSystemType.FORM_PLUGIN.getType(), new Object[0]));
				return;
			}
			DynamicObjectCollection dynamicObjectCollection = this.getModel().getEntryEntity(ACCESS_STRATEGY_ENTRY);
			DynamicObject selectedStrategy = dynamicObjectCollection.get(selectRows[0]);
			
			String type = selectedStrategy.getString("strategytype");
			String code = selectedStrategy.getString("strategycode");
			Long strategyId = selectedStrategy.getLong("strategyid");
			// The default access_strategy covers AUTH and any type matching none of the three
			// branches.
			String page = "access_strategy";
			if(StrategyTypeEnum.AUTH.getType().equals(type)) {
				page = "access_strategy";
			} else if(StrategyTypeEnum.ENCRYPT.getType().equals(type)) {
				page= "encrypt_strategy_edit";
			} else if(StrategyTypeEnum.ACCESSCONTROL.getType().equals(type)) {
				page = "acesscl_strategy_edit";
			} 
			billShowParameter = this.getView().getFormShowParameter();
			Map<String,Boolean> exitsMap = (Map<String,Boolean>) billShowParameter.getCustomParam("selectedStrategy");
			//此处判断是否存在同一分类下已经配置
			if(("31".equals(code) && exitsMap.get("32") !=null && exitsMap.get("32"))
					|| ("32".equals(code) && exitsMap.get("31") != null && exitsMap.get("31"))){
				//只允许同时使用1种加密策略，若需要修改，请删除当前加密策略。
				this.getView()
						.showTipNotification(ResManager.loadKDString("只允许同时使用1种加密策略，若需要修改，请删除当前加密策略。",
								"StrategySelectPlugin_0", ResSystemType.FORM_PLUGIN.getType(), new Object[0]));
				return;
			}
			
			Map<String,Object> param = new HashMap<>(2);
			param.put("strategycode",code);
			// thirdId is cast to Long, so the opener must store it under thirdId as a Long.
			Long thirdId = (Long)billShowParameter.getCustomParam("thirdId");
			ThirdAppEditDto thirdAppDto = new ThirdAppEditDto();
			thirdAppDto.setId(thirdId);
			thirdAppDto.setStrategyType(type);
			thirdAppDto.setStrategyCode(code);
			thirdAppDto.setStrategyId(strategyId);
			thirdAppDto.setIsNew("1");
			// The update service is chosen by strategy code; init runs before the DTO is
			// serialized, so whatever it sets on the DTO reaches the edit form.
			StrategyUpdateRouteService.getStrategyUpdateService(code).init(null, thirdAppDto);
			//将配置信息传输到打开的界面
			param.put("thirdAppModel", JSON.toJSONString(thirdAppDto));
			FormShowParameter p= FormOpener.getFormShowParameter(this,
					page,selectedStrategy.getString(STRATEGY_NAME), param, ACCESS_STRATEGY_CALLBACK);
			p.getOpenStyle().setShowType(ShowType.Modal);
	        // Codes 4 and 5 open in a fixed 554 by 332 window; other codes get no inline size
	        // here.
	        if("4".equals(code) || "5".equals(code)){
				//指定弹窗宽高
				StyleCss css = new StyleCss();
				css.setWidth("554");
				css.setHeight("332");
				p.getOpenStyle().setInlineStyleCss(css);
			}
			this.getView().showForm(p);
		} catch(OpenApiException ex) {
			this.getView().showErrorNotification(ex.getMessage());
		}

	}
    
    /**
     * A property whose name equals a strategy type's name reloads the grid for that type; other
     * property changes leave it as it is.
     */
    @Override
	public void propertyChanged(PropertyChangedArgs e) {
    	super.propertyChanged(e);
    	String name = e.getProperty().getName();
    	if(StrategyTypeEnum.AUTH.getName().equals(name)) {
    		this.updateList(StrategyTypeEnum.AUTH);
    	} else if(StrategyTypeEnum.ENCRYPT.getName().equals(name)) {
    		this.updateList(StrategyTypeEnum.ENCRYPT);
    	} else if(StrategyTypeEnum.ACCESSCONTROL.getName().equals(name)) {
    		this.updateList(StrategyTypeEnum.ACCESSCONTROL);
    	}
    	
    }
    
    @Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		String action = evt.getActionId();
		if ((ACCESS_STRATEGY_CALLBACK.equals(action))) {
			// A null return means the edit form closed without data, so this form stays open for
			// another choice.
			if(evt.getReturnData() == null) {
				return;
			}
			// Forwards the edit form's result to this form's opener before closing, so the
			// opener's own callback receives it.
			this.getView().returnDataToParent(evt.getReturnData());
			this.getView().close();
		} 
	}
    
    /**
     * Sends foreColor under fc and backColor under bc as a metadata update for the control btnKey.
     */
    private void setButtonStyle(String btnKey,String foreColor,String backColor) {
    	Map<String, Object> params = new HashMap<>();
        params.put("fc", foreColor);
        params.put("bc",backColor);
        this.getView().updateControlMetadata(btnKey, params);
    }
    
    /**
     * Resets all four filter buttons to the unselected colors first, and updateList then
     * highlights the clicked one and reloads the grid; an item key matching none of them leaves
     * every button unselected and the grid unchanged.
     */
    @Override
	public void itemClick(ItemClickEvent evt) {
    	super.itemClick(evt);
    	
    	//all button
    	String key = BUTTON_ALL_STRATEGY;
    	this.setButtonStyle(key, NO_SELECTED_FORCE_COLOR, WHITE_COLOR);
    	
    	
    	key = StrategyTypeEnum.AUTH.getName();
    	this.setButtonStyle(key, NO_SELECTED_FORCE_COLOR, WHITE_COLOR);
    	
    	key = StrategyTypeEnum.ENCRYPT.getName();
    	this.setButtonStyle(key, NO_SELECTED_FORCE_COLOR, WHITE_COLOR);
    	
    	key = StrategyTypeEnum.ACCESSCONTROL.getName();
    	this.setButtonStyle(key, NO_SELECTED_FORCE_COLOR, WHITE_COLOR);
    	
    	if(BUTTON_ALL_STRATEGY.equals(evt.getItemKey())) {
    		updateList(null);
    	} else if(StrategyTypeEnum.AUTH.getName().equals(evt.getItemKey())) {
    		updateList(StrategyTypeEnum.AUTH);
    	} else if(StrategyTypeEnum.ENCRYPT.getName().equals(evt.getItemKey())) {
    		updateList(StrategyTypeEnum.ENCRYPT);
    	} else if(StrategyTypeEnum.ACCESSCONTROL.getName().equals(evt.getItemKey())) {
    		updateList(StrategyTypeEnum.ACCESSCONTROL);
    	}
    }
}

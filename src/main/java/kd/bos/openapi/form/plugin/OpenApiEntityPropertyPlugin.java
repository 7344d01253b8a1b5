/*
 * Runs a field-picker dialog over one business entity's metadata. A tree lists the entity and its
 * reference and entry properties, and a grid shows the plain fields of the clicked node with data
 * type, required flag and a JSON sample value. Tree node ids hold a dotted property path followed
 * by a chain of "@" type suffixes, and getCurrProperty walks that path back to metadata for lazy
 * loading and for filling the grid. Opener options are copied into the page cache once and read by
 * every later handler. In batch mode, checked grid rows are mirrored into the entryselect grid
 * keyed "nodeId#rowIndex", and OK returns them sorted by full_number.
 */
package kd.bos.openapi.form.plugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.AdminDivisionProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.BillStatusProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.IconProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.entity.property.LinkEntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.entity.property.PictureProp;
import kd.bos.entity.property.RefBillProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.entity.property.TreeEntryProp;
import kd.bos.entity.property.UserProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.open.enums.ParamTypeEnum;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.LinkSetItem;
import kd.bos.openapi.base.util.DynamicPropertyUtil;
import kd.bos.openapi.base.util.EntityMetadataBean;
import kd.bos.openapi.base.util.IsvExtUtil;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.constant.DataType;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.resource.MulLangUtil;
import kd.bos.openapi.common.util.CollectionUtil;
import kd.bos.openapi.common.util.ComparatorUtil;
import kd.bos.openapi.common.util.DataUtil;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.openapi.common.util.Triple;
import kd.bos.openapi.form.util.FormOpener;
import kd.bos.xdb.util.Pair;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles tree expand and click, grid row click, search Enter and hyperlink events. All per-dialog
 * state lives in the page cache, except the lazily built metadata bean.
 */
public class OpenApiEntityPropertyPlugin extends AbstractFormPlugin
        implements TreeNodeClickListener, TreeNodeQueryListener, RowClickEventListener, SearchEnterListener, HyperLinkClickListener {

    private static Logger logger = LoggerFactory.getLogger(OpenApiEntityPropertyPlugin.class);

    private static final String DATA_TYPE = "data_type";

    /**
     * 弹出页面的类型参数键
     */
    private static final String PARAM_TYPE = "$type";

    /**
     * Operation name passed by the opener; when it is "query", notDbField hides properties that
     * are not database fields.
     */
    public static final String OPERATION = "$operation";

    /**
     * Key under which the returned map carries the sorted, de-duplicated list of selected row
     * maps.
     */
    private static final String PARAM_DATA = "$data";

    private static final String NUMBER = "number";

    private static final String FULL_NUMBER = "full_number";

    private static final String KEY_TREE = "treeviewap";

    private static final String KEY_ENTRY_ENTITY = "entryentity";

    private static final String KEY_ENTRY_SELECT = "entryselect";

    private static final String KEY_SEARCH = "searchap";

    /**
     * 确认按钮key
     */
    private static final String KEY_BTN_OK = "btn_ok";

    /**
     * 取消按钮key
     */
    private static final String KEY_BTN_CANCEL = "btn_cancel";

    /**
     * 多语言属性类型，不是类的全路径
     */
    public static final String ML_STRING = "ml_string";

    /**
     * Suffix appended to a tree node id when the property is a multi-language text.
     */
    public static final String A_ML_STRING = "@" + ML_STRING;

    /**
     * 引用属性类型
     */
    public static final String REF = "REF";

    /**
     * Suffix of a reference node. The root id is the entity id plus this suffix, and every child
     * id repeats its parent's whole suffix chain before adding its own suffix.
     */
    public static final String A_REF = "@" + REF;

    // 是否是单选还是多选标识
    private static final String IS_BATCH = "$isBatch";

    // 实体 id 参数键
    public static final String ENTITY_ID = "entityId";

    /**
     * Key of the localized display name, used both for the grid column and in the returned row
     * maps.
     */
    public static final String NAME = "name";

    public static final String ENTRIES = "Entries";

    public static final String REQUIRED = "required";

    public static final String PARENT_DATA_TYPE = "parent_data_type";

    public static final String A_ENTRIES = "@" + ENTRIES;

    /**
     * Passed in by the opener and handed back unchanged next to the selection.
     */
    public static final String $_ROW = "$row";

    /**
     * Holds a ShowProperty name, PROPERTY by default, which filters both the tree nodes and the
     * grid rows.
     */
    public static final String $_SHOW_PROPERTY = "$ShowProperty";

    public static final String VALUE = "value";

    /**
     * When false, getRefProp reports no reference at all, so reference nodes list every property
     * and never get an expand arrow.
     */
    public static final String ENABLE_REF = "enable_ref";

    public static final String DATA_SCHEMA = "data_schema";

    /**
     * 是否为父级属性行
     */
    public static final String IS_PARENT = "is_parent";

    /**
     * 上级属性未选择时的确认回调标识
     */
    public static final String NOT_SELECT = "not_select";

    /**
     * Page-cache key for the JSON array of grid rows checked at the previous row click. Comparing
     * it with the current selection tells a single check, a single uncheck, select-all and
     * clear-all apart.
     */
    public static final String SELECT_ROWS_HIS = "SelectRowsHis";

    /**
     * Suffix chains that getChildNodes compares node ids against to cap reference depth; the
     * root's own suffix counts as the first.
     */
    public static final String MAX_A_REF_MINUS_2 = A_REF;

    public static final String MAX_A_REF_MINUS_1 = A_REF + A_REF;

    /**
     * A node ending in three reference suffixes, e.g. bill.customer.group@REF@REF@REF, is shown
     * but gets no expand arrow. A node ending in four is not added. The two entry variants apply
     * the same limit below an entry.
     */
    public static final String MAX_A_REF = A_REF + A_REF + A_REF;

    public static final String MAX_A_REF_PLUS_1 = A_REF + A_REF + A_REF + A_REF;

    public static final String MAX_ENTRIES_A_REF = A_ENTRIES + A_REF + A_REF;

    public static final String MAX_ENTRIES_A_REF_PLUS_1 = A_ENTRIES + A_REF + A_REF + A_REF;

    public static final String PARENT_ALL_TYPE = "parent_all_type";

    public static final String ISVID = "isvid";

    /**
     * 多语言资源所属项目
     */
    private static final String BOS_OPEN_FORMPLUGIN = "bos-open-formplugin";

    /**
     * Defaults to false; unless the opener passes true, link-entry properties are left out of the
     * tree.
     */
    public static final String ISLINKENTRY = "islinkentry";

    /**
     * 轻量级的元数据信息
     */
    private final Object metaBeanLock = new Object();

    /**
     * Created once per plugin instance from the entityId custom parameter. Because it is volatile,
     * the unlocked first check in getEntityMetadataBean sees a fully built bean.
     */
    private volatile EntityMetadataBean metaBean;

    /**
     * Routes tree lazy-load and click events, the OK and Cancel buttons, grid row clicks and
     * hyperlinks, and Enter in the search box to this plugin.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TreeView treeView = this.getView().getControl(KEY_TREE);
        treeView.addTreeNodeQueryListener(this);
        treeView.addTreeNodeClickListener(this);
        this.addClickListeners(new String[]{KEY_BTN_OK, KEY_BTN_CANCEL, KEY_ENTRY_ENTITY});
        EntryGrid entry = getView().getControl(KEY_ENTRY_ENTITY);
        entry.addRowClickListener(this);
        Search search = this.getControl(KEY_SEARCH);
        search.addEnterListener(this);
        entry.addHyperClickListener(this);
    }

    /**
     * Copies the opener's options into the page cache, because later events are separate requests
     * that read them from there. It then builds the tree and shows the root's fields. Defaults are
     * batch selection on, references on, link entries off and show mode PROPERTY.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 根据实体号建立树
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        String entityId = DataUtil.s(params.get(ENTITY_ID));
        // Without an entity id no metadata can be loaded, so the dialog shows only a tip and no
        // tree.
        if (entityId == null) {
            this.getView()
                    .showTipNotification(
                            ResManager.loadKDString("缺少业务对象实体ID，无法获取业务对象属性。", "OpenApiEntityPropertyPlugin_0", BOS_OPEN_FORMPLUGIN));
            return;
        }

        // Stored as text and read back through DataUtil.x wherever batch mode decides behaviour.
        this.getPageCache().put(IS_BATCH, DataUtil.s(params.getOrDefault(IS_BATCH, true)));
        this.getPageCache().put(PARAM_TYPE, DataUtil.s(params.get(PARAM_TYPE)));
        this.getPageCache().put($_ROW, DataUtil.s(params.get($_ROW)));
        this.getPageCache().put($_SHOW_PROPERTY, DataUtil.s(params.getOrDefault($_SHOW_PROPERTY, ShowProperty.PROPERTY.name())));
        this.getPageCache().put(ENABLE_REF, DataUtil.s(params.getOrDefault(ENABLE_REF, true)));
        this.getPageCache().put(ISLINKENTRY, DataUtil.s(params.getOrDefault(ISLINKENTRY, false)));
        this.getPageCache().put(OPERATION, DataUtil.s(params.get(OPERATION)));
        // Only the exact string "true" turns on ISV-based hiding in canBeShow().
        this.getPageCache().put("enable_isv_check", DataUtil.s(params.get("enable_isv_check")));

        // 初始化目录树
        initTree(entityId);

        // 处理多选
        isMul();
    }

    /**
     * Loads a node's children when it is expanded. Everything from the first '@' on is type
     * suffix, so bill.customer@REF@REF has the path bill.customer. A dot in the id marks a nested
     * node, whose metadata is found by walking the path from the root entity.
     */
    @Override
    public void queryTreeNodeChildren(TreeNodeEvent evt) {
        try {
            TreeView treeView = this.getView().getControl(KEY_TREE);
            String currNodeId = evt.getNodeId().toString();
            // 去掉节点id中@后的类型后缀
            String currId = currNodeId.substring(0, currNodeId.indexOf('@'));

            // 为了判断父节点类型
            DynamicProperty currProp = null;
            DynamicProperty parentProp = null;
            DynamicObjectType entityType;
            // 是复杂类型
            int index = currNodeId.indexOf('.');
            if (index > 0) {
                // The first segment is the root entity id, so the walk starts at index 1 with no
                // parent property.
                String[] nums = currId.split("\\.");
                MainEntityType main = EntityMetadataCache.getDataEntityType(nums[0]);
                Triple<DynamicObjectType, DynamicProperty, DynamicProperty> triple = getCurrProperty(nums, main, 1, null);
                entityType = triple.getA();
                currProp = triple.getB();
                parentProp = triple.getC();
            } else {
                entityType = EntityMetadataCache.getDataEntityType(currId);
            }

            // The parent's current and previous property are passed along so child filtering can
            // depend on what kind of node is being expanded.
            List<TreeNode> childNodes = getChildNodes(currNodeId, currId, entityType, parentProp, currProp);
            treeView.addNodes(childNodes);
        } catch (Exception e) {
            FormOpener.showErrorMessage(this.getView(), e);
        }

    }

    /**
     * Builds the tree children of one node; only reference and entry-like properties become nodes,
     * while plain fields go to the grid. A child id is currId, a dot, the property name, the
     * parent's suffix chain and the child's own suffix. For example, root bill@REF with property
     * customer gives bill.customer@REF@REF.
     */
    private List<TreeNode> getChildNodes(String currNodeId, String currId, DynamicObjectType entityType, DynamicProperty parentProp, DynamicProperty currProp) {
        // 为了方便生成树
        List<TreeNode> childNodes = new ArrayList<>();
        String show = this.getPageCache().get($_SHOW_PROPERTY);

        // 判断父节点是否是引用或者是多选引用类型
        boolean isParentRef = currNodeId.contains(".") && currNodeId.endsWith(A_REF);

        // For a reference node, only properties in its loaded field set are listed. A non-root
        // node whose id ends with the reference suffix keeps only nested references as children.
        Triple<Boolean, Set<String>, Boolean> refPropPair = getRefProp(currProp, null);

        for (IDataEntityProperty property : entityType.getProperties()) {
            if (refPropPair.getA() && !refPropPair.getB().contains(property.getName())) {
                continue;
            }
            // Properties excluded by DynamicPropertyUtil never appear in the tree or the grid.
            if (DynamicPropertyUtil.notIncludeProperty(property)) {
                continue;
            }

            // 排除弹性域
            if (property instanceof FlexProp) {
                continue;
            }

            // 是否是单据分录具体关联关系
            if (property instanceof LinkEntryProp && !getPageCache().get(ISLINKENTRY).equalsIgnoreCase("true")) {
                continue;
            }

            // 判断父节点是否是多选基础资料，是的话不显示二级下的节点
            if (currProp instanceof MulBasedataProp && (property instanceof MulBasedataProp || property instanceof EntryProp)) {
                // Under a multi-select reference node, no multi-select references or entries are
                // listed.
                continue;
            }

            // 当父节点是多选基础资料时，其子节点不展示
            if (parentProp instanceof MulBasedataProp) {
                // One level deeper, nothing at all is listed below a child of a multi-select
                // reference.
                continue;
            }

            // Decides which of the following checks apply; only REF and entry-typed properties
            // survive to become nodes.
            String type = getPropertyType(property);


            //父节点是引用时只保留引用类型的子节点
            if (isParentRef && !REF.equals(type)) {
                continue;
            }

            //排除一层的属性
            if (!REF.equals(type) && !ENTRIES.equals(type)) {
                continue;
            }

            // 节点显示属性设置
            if (ShowProperty.PROPERTY.name().equals(show) && !REF.equals(type)) {
                continue;
            }

            // With the PROPERTY check above, show modes filter the tree: PROPERTY keeps only
            // references, ENTRIES drops references, REF drops entry-like nodes and NOT_MB_PROPERTY
            // drops multi-select references. Other modes do not filter the tree.
            if (ShowProperty.ENTRIES.name().equals(show) && REF.equals(type)) {
                continue;
            }

            if (ShowProperty.REF.name().equals(show) && ENTRIES.equals(type)) {
                continue;
            }

            //排除多选类型
            if (ShowProperty.NOT_MB_PROPERTY.name().equals(show) && property instanceof MulBasedataProp) {
                continue;
            }

            // In query mode, properties that are not database fields are hidden from the tree as
            // well as from the grid.
            if (notDbField(property)) {
                continue;
            }

            TreeNode childNode = new TreeNode();
            childNode.setParentid(currNodeId);
            childNode.setType(property.getClass().getSimpleName());
            // Falls back to the property name when there is no display name, and uses the current
            // locale's text.
            String text = getPropertyName(property).getLocaleValue();
            //转换id规则
            String id = currId + "." + property.getName() + currNodeId.substring(currNodeId.indexOf('@'));

            if (REF.equals(type)) {
                // A reference hidden by ISV control is skipped before its id is extended.
                if (!canBeShow(currProp, property)) {
                    continue;
                }
                id += A_REF;
                // 限制引用的层级
                if (id.endsWith(MAX_A_REF_PLUS_1) || id.endsWith(MAX_ENTRIES_A_REF_PLUS_1)) {
                    // Depth cap: skipped once the chain would hold four reference suffixes, or an
                    // entry followed by three.
                    continue;
                }
                // 是否是引用属性
                Triple<Boolean, Set<String>, Boolean> refProp = getRefProp((DynamicProperty) property, entityType);
                // A reference is expandable only below the cap, with references enabled, and when
                // its loaded fields include another basic-data reference; otherwise it is a leaf.
                if (!id.endsWith(MAX_A_REF) && !id.endsWith(MAX_ENTRIES_A_REF) && refProp.getA() && refProp.getC()) {
                    childNode.setChildren(new ArrayList<>());
                }
            } else if (ML_STRING.equals(type)) {
                id += A_ML_STRING;
            } else if (ENTRIES.equals(type)) {
                // Entry-like nodes start out expandable; the branches below may turn that off
                // again.
                childNode.setChildren(new ArrayList<>());
                if (property instanceof MulBasedataProp) {
                    if (!canBeShow(currProp, property)) {
                        continue;
                    }
                    // Multi-select references are labelled so they can be told apart from plain
                    // entries in the tree.
                    text = String.format(ResManager.loadKDString("%s [ 多选基础资料 ]", "OpenApiEntityPropertyPlugin_1", BOS_OPEN_FORMPLUGIN, new Object[0]), text);
                    Triple<Boolean, Set<String>, Boolean> refProp = getRefProp((DynamicProperty) property, entityType);
                    // A multi-select reference becomes a leaf when its fbasedataid reference has
                    // no nested reference, or references are disabled.
                    if (!refProp.getA() || !refProp.getC()) {
                        childNode.setChildren(null);
                    }
                } else if (property instanceof FlexProp) {
                    if (!canBeShow(currProp, property)) {
                        continue;
                    }
                    text = String.format(ResManager.loadKDString("%s [ 弹性域 ]", "OpenApiEntityPropertyPlugin_2", BOS_OPEN_FORMPLUGIN, new Object[0]), text);
                    childNode.setChildren(null);
                } else {
                    // Entries use the entry-specific check with isTree true, so any entry known to
                    // the metadata bean is shown regardless of its isv.
                    if (property instanceof EntryProp && !canBeShow((EntryProp) property, true)) {
                        continue;
                    }
                    text = String.format(ResManager.loadKDString("%s [ 分录 ]", "OpenApiEntityPropertyPlugin_3", BOS_OPEN_FORMPLUGIN, new Object[0]), text);
                }

                // Added after the type checks, so the entry suffix ends the chain;
                // showNodeProperty and getParentDataType read that last suffix.
                id += A_ENTRIES;
            }

            // Children of a multi-select reference never get an expand arrow, whatever was decided
            // above.
            if (currProp instanceof MulBasedataProp) {
                childNode.setChildren(null);
            }
            childNode.setId(id);
            childNode.setText(text);
            childNodes.add(childNode);
        }
        return childNodes;
    }

    /**
     * Applies only to the query operation. There, a property with a blank alias that is marked
     * DB-ignored is treated as not a database field and skipped. Every other operation keeps such
     * properties.
     */
    private boolean notDbField(IDataEntityProperty property) {
        String operation = getPageCache().get(OPERATION);
        if (!"query".equals(operation)) {
            return false;
        }

        // Both conditions must hold; an aliased property stays visible even if it is DB-ignored.
        boolean notDbField = StringUtils.isBlank(property.getAlias()) && property.isDbIgnore();

        return notDbField;
    }

    /**
     * 当前节点的实体以及属性
     *
     * @param nums       id分解数组
     * @param entityType 当前节点实体
     * @param index      遍历下标
     * @param parent     父属性定义
     */
    private Triple<DynamicObjectType, DynamicProperty, DynamicProperty> getCurrProperty(String[] nums, DynamicObjectType entityType, int index, DynamicProperty parent) {
        // Resolves each segment from nums[index] onward against the type reached so far. It
        // returns the type whose properties sit under the last segment, the last property and the
        // property before it. Example: bill.entry.material goes from the entry row type to
        // material's referenced entity and returns (material entity, material, entry).
        if (nums.length == 1) {
            return new Triple<>(entityType, null, parent);
        }
        String num = nums[index];
        DynamicProperty property = entityType.getProperty(num);
        // A flexible field ends the walk at once with its flex data type, ignoring any later
        // segments.
        if (property instanceof FlexProp) {
            FlexProp prop = (FlexProp) property;
            DynamicObjectType objectType = prop.getFlexDataType();
            return new Triple<>(objectType, property, parent);
        } else if (property instanceof BasedataProp) {
            BasedataProp prop = (BasedataProp) property;
            String entityId = prop.getBaseEntityId();
            DynamicObjectType objectType = EntityMetadataCache.getDataEntityType(entityId);
            if (++index == nums.length) {
                return new Triple<>(objectType, property, parent);
            }
            return getCurrProperty(nums, objectType, index, prop);
        } else if (property instanceof MuliLangTextProp) {
            // A multi-language text must be the last segment; its children are one text property
            // per language key of its display name.
            if (++index != nums.length) {
                throw new OpenApiException(ApiErrorCode.Data_Invalid, ResManager.loadKDString("多语言字段 %1$s 不是末级。", "OpenApiEntityPropertyPlugin_4", BOS_OPEN_FORMPLUGIN), new Object[0]);
            }
            MuliLangTextProp prop = (MuliLangTextProp) property;
            MainEntityType type = new MainEntityType();
            type.getProperties().clear();
            for (Map.Entry<String, String> entry : prop.getDisplayName().entrySet()) {
                TextProp textProp = new TextProp();
                textProp.setName(entry.getKey());
                textProp.setDisplayName(new LocaleString(entry.getKey()));
                type.getProperties().add(textProp);
            }
            return new Triple<>(type, property, parent);
        } else if (property instanceof EntryProp) {
            EntryProp prop = (EntryProp) property;
            DynamicObjectType type = prop.getDynamicCollectionItemPropertyType();
            if (++index == nums.length) {
                return new Triple<>(type, property, parent);
            }
            return getCurrProperty(nums, type, index, prop);
        } else if (property instanceof MulBasedataProp) {
            MulBasedataProp prop = (MulBasedataProp) property;
            String entityId = prop.getBaseEntityId();
            DynamicObjectType objectType = EntityMetadataCache.getDataEntityType(entityId);
            if (++index == nums.length) {
                return new Triple<>(objectType, property, parent);
            }
            return getCurrProperty(nums, objectType, index, prop);
        } else if (property instanceof RefBillProp) {
            RefBillProp prop = (RefBillProp) property;
            String entityId = prop.getBillEntityId();
            DynamicObjectType objectType = EntityMetadataCache.getDataEntityType(entityId);
            if (++index == nums.length) {
                return new Triple<>(objectType, property, parent);
            }
            return getCurrProperty(nums, objectType, index, prop);
        }
        // Any other property type cannot be walked through, so the walk stops with an error naming
        // the segment.
        throw new OpenApiException(ApiErrorCode.Data_Invalid, ResManager.loadKDString("解析属性 %s 失败", "OpenApiEntityPropertyPlugin_5", BOS_OPEN_FORMPLUGIN), num);
    }

    /**
     * Fills the grid with the clicked node's fields and re-checks rows chosen there earlier. The
     * click history is reset because the grid rows change.
     */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        try {
            String currNodeId = evt.getNodeId().toString();
            // 避免重复点击
            if (null != getPageCache().get("currNodeId") && getPageCache().get("currNodeId").equals(currNodeId)) {
                // A click on the node already shown is ignored; initTree seeds this key with the
                // root id, so the first click on the root does nothing.
                return;
            }
            int index = currNodeId.indexOf('.');
            getPageCache().put(SELECT_ROWS_HIS, null);
            if (index > 0) {
                String currId = currNodeId.substring(0, currNodeId.indexOf('@'));
                String[] nums = currId.split("\\.");
                MainEntityType main = EntityMetadataCache.getDataEntityType(nums[0]);
                Triple<DynamicObjectType, DynamicProperty, DynamicProperty> triple = getCurrProperty(nums, main, 1, null);
                DynamicObjectType entityType = triple.getA();
                // The grid prefix is the path after the entity id, e.g. entry.material for
                // bill.entry.material@REF@Entries@REF, and the tree parent id supplies the
                // grandparent suffix.
                showNodeProperty(currId.substring(currId.indexOf('.') + 1), entityType, currNodeId, evt.getParentNodeId().toString(), triple.getB(), triple.getC());
            } else {
                String currId = currNodeId.substring(0, currNodeId.indexOf('@'));
                MainEntityType main = EntityMetadataCache.getDataEntityType(currId);
                // The root passes the bare reference suffix as its node id, which makes
                // isParentRef false and the parent-all-type empty.
                showNodeProperty(null, main, A_REF, "", null, null);
            }
            if (!currNodeId.equals(getPageCache().get("currNodeId"))) {
                entryRowSelect(currNodeId);
            }
            // Saved last, so the comparisons above still see the previously shown node.
            getPageCache().put("currNodeId", currNodeId);
        } catch (Exception e) {
            FormOpener.showErrorMessage(this.getView(), e);
        }
    }

    /**
     * Resets the tree to a single expanded root for the entity and loads its first level directly;
     * deeper levels come through queryTreeNodeChildren. It then shows the root's own fields in the
     * grid.
     */
    private void initTree(String entityId) {
        MainEntityType main = EntityMetadataCache.getDataEntityType(entityId);
        TreeView treeView = this.getView().getControl(KEY_TREE);
        treeView.deleteAllNodes();
        treeView.setMulti(false);
        //根节点需要显示展开+-的图标才会请求接口查询子节点
        String nodeId = entityId + A_REF;
        // Seeded with the root id so treeNodeClick and the selection bookkeeping treat the root as
        // the node on display.
        getPageCache().put("currNodeId", nodeId);
        TreeNode root = new TreeNode(null, nodeId, main.getDisplayName().getLocaleValue(), true);
        root.setExpend(true);
        root.setType(REF);
        root.setChildren(new ArrayList<>());
        treeView.addNode(root);
        treeView.setRootVisible(true);
        treeView.expand(nodeId);
        treeView.focusNode(root);

        // Called with no current or parent property, so no reference whitelist or multi-select
        // rule applies at the root.
        List<TreeNode> childNodes = getChildNodes(nodeId, entityId, main, null, null);
        treeView.addNodes(childNodes);

        showNodeProperty(null, main, A_REF, "", null, null);
    }

    /**
     * 主表字段进行展示
     *
     * @param parentNum                父元素加全编码前缀
     * @param type                     实体属性类型
     * @param parentNodeId             父节点的id
     * @param parentParentNodeId       父节点的父id
     * @param currProp                 当前的属性
     * @param parentProp 父属性
     */
    private void showNodeProperty(String parentNum, DynamicObjectType type, String parentNodeId, String parentParentNodeId, DynamicProperty currProp, DynamicProperty parentProp) {
        // 清空字段列表
        DynamicObjectCollection collection = getModel().getDataEntity(true).getDynamicObjectCollection(KEY_ENTRY_ENTITY);
        // Rebuilds the grid for one node. Selections store the grid row index, so rows must come
        // out in the same order each time a node is shown.
        collection.clear();
        // 判断父节点是否是引用或者是多选引用类型
        boolean isParentRef = !parentNodeId.equals(A_REF) && parentNodeId.endsWith(A_REF);
        // Two-part type taken from the suffixes; for example, parent bill@REF and node
        // bill.entry@REF@Entries give REF@Entries.
        String parentDataType = getParentDataType(parentParentNodeId, parentNodeId);

        // A flexible field lists only three fixed rows, id, number and name, instead of its
        // properties.
        if (currProp instanceof FlexProp) {
            initProp("id", parentNum, currProp, collection, parentDataType);
            initProp("number", parentNum, currProp, collection, parentDataType);
            initProp("name", parentNum, currProp, collection, parentDataType);
            this.getView().updateView(KEY_ENTRY_ENTITY);
            return;
        }

        // 是否是引用属性
        Triple<Boolean, Set<String>, Boolean> refProp = getRefProp(currProp, type);

        String show = getPageCache().get($_SHOW_PROPERTY);
        boolean isSelectFirst = false;
        // The contains check matches ENTRIES, REAL_ENTRIES and REF_ENTRIES. In those modes an
        // entry or multi-select node first gets an is_parent row for itself, whose full number is
        // the node path.
        if (show.contains(ShowProperty.ENTRIES.name())) {
            if (currProp instanceof EntryProp) {
                EntryProp entryProp = (EntryProp) currProp;
                initParentProperty(collection.addNew(), parentNum, entryProp.getName(),
                        getPropertyName(entryProp), getPropertyType(entryProp),
                        getDefaultValue(entryProp),
                        entryProp.getClass().getSimpleName(),
                        entryProp.isEntryMustInput() && StringUtils.isEmpty(entryProp.getMustInputCondition()),
                        parentParentNodeId);
                // Entry parent rows count as required only when the entry is must-input without a
                // condition.
                isSelectFirst = true;
            } else if (currProp instanceof MulBasedataProp) {
                MulBasedataProp entryProp = (MulBasedataProp) currProp;
                initParentProperty(collection.addNew(), parentNum, entryProp.getName(),
                        getPropertyName(entryProp), getPropertyType(entryProp),
                        getDefaultValue(entryProp),
                        entryProp.getClass().getSimpleName(),
                        entryProp.isMustInput() && StringUtils.isEmpty(entryProp.getMustInputCondition()),
                        parentParentNodeId);
                isSelectFirst = true;
            } else if (parentParentNodeId != null && parentParentNodeId.endsWith(A_ENTRIES)) {
                // 父节点是分录，说明type 是分录项，获取父类的实体和属性
                IDataEntityType parent = currProp.getParent();
                if (parent instanceof EntryType) {
                    // The entry property is looked up on the entity that owns the row type, under
                    // the row type's name.
                    EntryProp entryProp = (EntryProp) parent.getParent().getProperties().get(parent.getName());
                    initParentProperty(collection.addNew(), parentNum.substring(0, parentNum.lastIndexOf('.')), entryProp.getName(),
                            getPropertyName(entryProp), getPropertyType(entryProp),
                            getDefaultValue(entryProp),
                            entryProp.getClass().getSimpleName(),
                            entryProp.isEntryMustInput() && StringUtils.isEmpty(entryProp.getMustInputCondition()),
                            parentParentNodeId.substring(0, parentParentNodeId.lastIndexOf('@')));
                    isSelectFirst = true;
                }
            }
        }

        for (IDataEntityProperty property : type.getProperties()) {
            // Below a reference, only fields the reference loads are offered.
            if (refProp.getA() && !refProp.getB().contains(property.getName())) {
                continue;
            }
            if (DynamicPropertyUtil.notIncludeProperty(property)) {
                continue;
            }
            // Below a linked-bill reference only id and billno are offered.
            if (currProp instanceof RefBillProp && !property.getName().equals("id") && !property.getName().equals("billno")) {
                continue;
            }

            String dataType = getPropertyType(property);

            // References never become grid rows; they are reached through the tree instead.
            if (REF.equals(dataType)) {
                continue;
            }

            //父节点是引用，则子节点所有引用属性过滤
            if (isParentRef && REF.equals(dataType)) {
                continue;
            }

            //父节点是引用时过滤分录类型的属性
            if (StringUtils.isNotEmpty(parentParentNodeId) && parentParentNodeId.contains("@") && isParentRef && ENTRIES.equals(dataType)) {
                continue;
            }

            // 显示属性设置
            if ((ShowProperty.ONLY_PROPERTY.name().equals(show) ||
                    ShowProperty.NOT_MB_PROPERTY.name().equals(show) ||
                    ShowProperty.REAL_ENTRIES.name().equals(show)) &&
                    (REF.equals(dataType) || ENTRIES.equals(dataType))) {
                continue;
            }
            // With the checks above, show modes filter the grid. ONLY_PROPERTY, NOT_MB_PROPERTY
            // and REAL_ENTRIES keep plain fields only, PROPERTY drops entries and flex fields,
            // ENTRIES drops references and entries, and REF and REF_ENTRIES drop entries.
            if (ShowProperty.PROPERTY.name().equals(show) && (ENTRIES.equals(dataType) || DataType.FLEX.type().equals(dataType))) {
                continue;
            }
            if (ShowProperty.ENTRIES.name().equals(show) && (REF.equals(dataType) || ENTRIES.equals(dataType))) {
                continue;
            }
            if (ShowProperty.REF.name().equals(show) && ENTRIES.equals(dataType)) {
                continue;
            }
            if (ShowProperty.REF_ENTRIES.name().equals(show) && ENTRIES.equals(dataType)) {
                continue;
            }

            if (notDbField(property)) {
                continue;
            }

            // ISV-hidden fields are skipped; canBeShow also reports its own errors to the user.
            if (!canBeShow(currProp, property)) {
                this.getView().updateView(KEY_ENTRY_ENTITY);
                continue;
            }

            DynamicObject row = collection.addNew();
            row.set(NUMBER, property.getName());
            // For example, parentNum entry.material and property number give
            // entry.material.number; at the root the full number is just number.
            row.set(FULL_NUMBER, (StringUtils.isEmpty(parentNum) ? "" : parentNum + ".") + property.getName());
            // The name shows the parent prefix and combo options where getPropertyName2 adds them.
            row.set(NAME, getPropertyName2(currProp, property));
            row.set(DATA_TYPE, dataType);
            // Rows below a basic-data, multi-select or linked-bill reference all take that
            // reference's required flag.
            boolean required = getRequiredStatus(property, currProp);
            row.set(REQUIRED, required);
            row.set(PARENT_DATA_TYPE, parentDataType);
            row.set(VALUE, getDefaultValue(property));
            row.set(DATA_SCHEMA, property.getClass().getSimpleName());
            // Suffix chain after the node's first reference suffix, kept so checkPropSelect can
            // work out parent paths.
            row.set(PARENT_ALL_TYPE, getParentAllType(parentNodeId));

            // When the opener passed $type respentryentity, a single-select combo that is neither
            // multi-select nor item-class gets an extra title row right after its own row.
            if (property instanceof ComboProp && !(property instanceof MulComboProp) && !(property instanceof ItemClassTypeProp) && "respentryentity".equals(getPageCache().get(PARAM_TYPE))) {
                initComboPropTitle(parentNum, parentNodeId, currProp, collection, parentDataType, property, dataType, required);
            }

        }

        this.getView().updateView(KEY_ENTRY_ENTITY);
    }

    /**
     * A property counts as required only when it is must-input and has no must-input condition,
     * since a conditional requirement cannot be settled here. Under a reference node, the
     * reference's own status is used for all of its fields.
     */
    private boolean getRequiredStatus(IDataEntityProperty property, DynamicProperty currProp) {
        if (currProp instanceof BasedataProp) {
            return ((BasedataProp) currProp).isMustInput() && StringUtils.isEmpty(((BasedataProp) currProp).getMustInputCondition());
        } else if (currProp instanceof MulBasedataProp) {
            return ((MulBasedataProp) currProp).isMustInput() && StringUtils.isEmpty(((MulBasedataProp) currProp).getMustInputCondition());
        } else if (currProp instanceof RefBillProp) {
            return ((RefBillProp) currProp).isMustInput() && StringUtils.isEmpty(((RefBillProp) currProp).getMustInputCondition());
        }

        boolean required = false;
        String mustInputCondition = null;
        if (property instanceof FieldProp) {
            required = ((FieldProp) property).isMustInput();
            mustInputCondition = ((FieldProp) property).getMustInputCondition();
        } else if (property instanceof EntryProp) {
            required = ((EntryProp) property).isEntryMustInput();
            mustInputCondition = ((EntryProp) property).getMustInputCondition();
        } else if (property instanceof BasedataProp) {
            required = ((BasedataProp) property).isMustInput();
            mustInputCondition = ((BasedataProp) property).getMustInputCondition();
        } else if (property instanceof MulBasedataProp) {
            required = ((MulBasedataProp) property).isMustInput();
            mustInputCondition = ((MulBasedataProp) property).getMustInputCondition();
        }
        return required && StringUtils.isEmpty(mustInputCondition);
    }

    /**
     * Double-checked lazy creation: the unlocked read covers the common case, and the locked
     * re-check keeps two callers from both building the bean.
     */
    private EntityMetadataBean getEntityMetadataBean() {
        if (this.metaBean != null) {
            return this.metaBean;
        }

        synchronized (this.metaBeanLock) {
            if (this.metaBean != null) {
                return this.metaBean;
            }

            Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
            String entityId = DataUtil.s(params.get(ENTITY_ID));
            this.metaBean = new EntityMetadataBean(entityId);
        }

        return this.metaBean;
    }

    /**
     * Shows the property when ISV checking is off or not needed, or when isHideProp does not hide
     * it. An exception is shown to the user and the property is treated as hidden.
     */
    private boolean canBeShow(IDataEntityProperty parentProperty, IDataEntityProperty property) {
        try {
            if (canBeShow()) {
                return true;
            }

            //检查属性是否需要隐藏
            if (!isHideProp(parentProperty, property)) {
                return true;
            }

            return false;
        } catch (Exception ex) {
            FormOpener.showErrorMessage(this.getView(), ex);
            return false;
        }
    }

    /**
     * Entry-level visibility. A link entry needs a link item that isOriLink does not flag. Any
     * other entry needs an item in the key item map, and with isTree false its isv must also not
     * be standard.
     */
    private boolean canBeShow(EntryProp property, boolean isTree) {
        try {
            if (canBeShow()) {
                return true;
            }

            EntityMetadataBean metadataBean = getEntityMetadataBean();
            if (property instanceof LinkEntryProp) {
                LinkSetItem item = metadataBean.getKeyLinkItemMap().get(property.getName());
                if (item == null) {
                    return false;
                }
                if (metadataBean.isOriLink(this.getPageCache(), item)) {
                    return false;
                }

                return true;
            }

            EntityItem<?> item = metadataBean.getKeyItemMap().get(property.getName());
            if (item == null) {
                return false;
            }
            if (isTree) {
                return true;
            }
            return !IsvExtUtil.isMetaStandardISV(item.getIsv());
        } catch (Exception ex) {
            FormOpener.showErrorMessage(this.getView(), ex);
            return false;
        }
    }

    /**
     * Returns true, meaning no hiding at all, unless enable_isv_check is the string true and
     * IsvExtUtil says ISV control is needed.
     */
    private boolean canBeShow() {
        //判断是否不需要隐藏
        if (!"true".equals(this.getPageCache().get("enable_isv_check"))) {
            return true;
        }

        //不需要ISV管控，则显示
        if (!IsvExtUtil.isNeedIsvControl()) {
            return true;
        }

        return false;
    }


    /**
     * 是否隐藏这个字段
     *
     * @param property 属性
     */
    private boolean isHideProp(IDataEntityProperty parentProperty, IDataEntityProperty property) {
        // Rules run in order and the first match wins. Inside an entry, nested entries and all
        // fields of a link entry stay visible; the primary key, seq and a tree entry's isGroupNode
        // are hidden; other fields are looked up in that entry's item map. Outside an entry,
        // fields below basic data stay visible and the root's primary key is hidden.
        EntityMetadataBean metadataBean = getEntityMetadataBean();

        EntityItem<?> item;

        if (parentProperty instanceof EntryProp) {
            if (property instanceof EntryProp) {
                return false;
            }

            if (parentProperty instanceof LinkEntryProp) {
                return false;
            }

            if (property instanceof PKFieldProp || "seq".equals(property.getName())) {
                return true;
            }

            //树形分录隐藏分组节点标识字段
            if (parentProperty instanceof TreeEntryProp && "isGroupNode".equals(property.getName())) {
                return true;
            }

            Map<String, EntityItem<?>> itemMap = metadataBean.getEntryKeyItemMap().get(parentProperty.getName());
            // An entry unknown to the metadata bean hides all of its fields.
            if (itemMap == null) {
                return true;
            }

            item = itemMap.get(property.getName());
        } else {
            //基础资料下的属性不隐藏
            if (parentProperty instanceof BasedataProp || parentProperty instanceof MulBasedataProp) {
                return false;
            }

            if (property instanceof EntryProp) {
                return false;
            }

            //去除根实体ID字段
            if (property instanceof PKFieldProp && parentProperty == null) {
                return true;
            }

            // Outside entries, properties are looked up by name in the entity-wide item map.
            item = metadataBean.getKeyItemMap().get(property.getName());
        }

        // A property with no metadata item is hidden; otherwise the item's isv decides through
        // IsvExtUtil.isMetaStandardISV.
        if (item == null) {
            return true;
        }

        return IsvExtUtil.isMetaStandardISV(item.getIsv());
    }

    @Override
    public void pageRelease(EventObject e) {
        super.pageRelease(e);

    }

    /**
     * Adds a companion row named after the field with a _title suffix and a per-language name
     * built from the title template. Its sample value is the first option's name in the current
     * language, or 00 without options, JSON-encoded like other values.
     */
    private void initComboPropTitle(String parentNum, String parentNodeId, DynamicProperty currProp, DynamicObjectCollection collection, String parentDataType, IDataEntityProperty property, String dataType, boolean required) {
        DynamicObject row = collection.addNew();
        row.set(NUMBER, property.getName() + "_title");
        row.set(FULL_NUMBER, (StringUtils.isEmpty(parentNum) ? "" : parentNum + ".") + property.getName() + "_title");
        LocaleString ls = new LocaleString();
        // 拿到comboProp真实数据
        LocaleString comboStr = getComboItem(property);
        comboStr.forEach((k, v) -> {
            // Below a parent property the title prefix reads ParentName.FieldName in that
            // language.
            String preStr = currProp == null ? getPropertyName(property).getItem(k) :
                    getPropertyName(currProp).getItem(k) + "." + getPropertyName(property).getItem(k);
            LocaleString titleLs = ResManager.getLocaleString("%1$s_标题(若返回标题请同步返回对应标题值)%2$s", "OpenApiEntityPropertyPlugin_14", BOS_OPEN_FORMPLUGIN);
            String str = String.format(titleLs.getItem(k) != null ? titleLs.getItem(k) : titleLs.toString(), preStr, comboStr.getItem(k));
            ls.setItem(k, str);
        });
        handleMulLang(ls, (OrmLocaleValue) row.getLocaleString(NAME));

        row.set(DATA_TYPE, dataType);
        row.set(REQUIRED, required);
        row.set(PARENT_DATA_TYPE, parentDataType);
        ComboProp prop = (ComboProp) property;
        //选项为空时默认值为00
        String value = "00";
        if (prop.getComboItems().size() > 0) {
            value = prop.getComboItems().get(0).getName().getLocaleValue();
        }
        row.set(VALUE, JSON.toJSONString(value, SerializerFeature.WriteDateUseDateFormat));
        // A fixed marker instead of a class name, so the row can be recognised as a combo title
        // row.
        row.set(DATA_SCHEMA, "$combofield_titleProp$");
        row.set(PARENT_ALL_TYPE, getParentAllType(parentNodeId));
    }

    private Object getParentAllType(String parentNodeId) {
        return parentNodeId.substring(parentNodeId.indexOf('@') + 4);
    }

    /**
     * Fills a parent row with the fixed parent data type XXX@Entries and is_parent set, which no
     * field row has.
     */
    private void initParentProperty(DynamicObject row, String parentNum, String name, LocaleString propertyName, String propertyType, Object defaultValue, String classSimpleName, boolean isMustInput, String parentNodeId) {
        row.set(NUMBER, name);
        row.set(FULL_NUMBER, parentNum);
        handleMulLang(propertyName, (OrmLocaleValue) row.getLocaleString(NAME));

        row.set(DATA_TYPE, propertyType);
        row.set(PARENT_DATA_TYPE, "XXX" + A_ENTRIES);
        row.set(VALUE, defaultValue);
        row.set(DATA_SCHEMA, classSimpleName);
        row.set(IS_PARENT, true);
        row.set(REQUIRED, isMustInput);
        row.set(PARENT_ALL_TYPE, getParentAllType(parentNodeId));

    }

    /**
     * Replaces every language value of the row's locale field with those of src, and does nothing
     * if either side is null.
     */
    private void handleMulLang(LocaleString src, OrmLocaleValue tar) {
        if (src == null || tar == null) {
            return;
        }
        tar.clear();
        tar.putAll(src);
    }

    /**
     * Builds one of the three fixed rows of a flexible field. id is typed long, number and name
     * are strings, and none is required.
     */
    private void initProp(String propNum, String parentNum, DynamicProperty currProp, DynamicObjectCollection collection, String parentDataType) {
        DynamicObject row = collection.addNew();
        row.set(NUMBER, propNum);
        row.set(FULL_NUMBER, (StringUtils.isEmpty(parentNum) ? "" : parentNum + ".") + propNum);
        OrmLocaleValue nameLs = (OrmLocaleValue) row.getLocaleString(NAME);
        if ("id".equals(propNum)) {
            handleMulLang(MulLangUtil.getLocaleStringBySingle("id"), nameLs);
        } else if ("number".equals(propNum)) {
            handleMulLang(ResManager.getLocaleString("编码", "OpenApiEntityPropertyPlugin_6", BOS_OPEN_FORMPLUGIN), nameLs);
        } else {
            handleMulLang(ResManager.getLocaleString("名称", "OpenApiEntityPropertyPlugin_7", BOS_OPEN_FORMPLUGIN), nameLs);
        }
        row.set(NAME, nameLs);
        row.set(DATA_TYPE, "id".equals(propNum) ? DataType.LONG.type() : DataType.STRING.type());
        row.set(REQUIRED, false);
        row.set(PARENT_DATA_TYPE, parentDataType);
        // Quoted by hand, so the sample looks like the JSON-encoded values of other rows.
        row.set(VALUE, "\"" + ("id".equals(propNum) ? DataType.LONG.defaultValue() : DataType.STRING.defaultValue()) + "\"");
        row.set(DATA_SCHEMA, "id".equals(propNum) ? LongProp.class.getSimpleName() : "number".equals(propNum) ?
                TextProp.class.getSimpleName() : MuliLangTextProp.class.getSimpleName());
    }


    /**
     * 获取父节点的数据类型，包含当前节点，也就在取最后的节点
     *
     * @param parentParentNodeId 父父节点id
     * @param parentNodeId       父节点id
     * @return 类型@类型
     */
    private String getParentDataType(String parentParentNodeId, String parentNodeId) {
        // The first part is blank when the grandparent id is empty or has no '@', giving e.g. @REF
        // for a first-level node.
        String parentParentDataType = "@";
        if (StringUtils.isNotEmpty(parentParentNodeId) && parentParentNodeId.contains("@")) {
            parentParentDataType = parentParentNodeId.substring(parentParentNodeId.lastIndexOf('@') + 1) + "@";
        }
        return parentParentDataType + (parentNodeId.contains("@") ? parentNodeId.substring(parentNodeId.lastIndexOf('@') + 1) : "");
    }

    /**
     * 判断一个对象类型属性是引用属性还是普通属性
     */
    private Triple<Boolean, Set<String>, Boolean> getRefProp(DynamicProperty rootProp, DynamicObjectType type) {
        // Returns three values: whether the property is a reference, the names of the fields it
        // loads, and whether any of them is itself basic data. A multi-select reference is judged
        // through its item type's fbasedataid property. Any other property, including null, gives
        // (false, empty, false). With references disabled, the set and third flag are null, so
        // callers test the first flag first.
        boolean enableRef = DataUtil.x(getPageCache().get(ENABLE_REF));
        if (!enableRef) {
            return new Triple<>(false, null, null);
        }
        Set<String> refSet = new HashSet<>();
        boolean isRef = false;
        boolean childHasRef = false;
        if (rootProp instanceof BasedataProp) {
            isRef = true;
            BasedataProp prop = (BasedataProp) rootProp;
            DynamicObjectType complexPropertyType = prop.getDynamicComplexPropertyType();
            // The loaded field set is the complex property type the reference brings along, not
            // the full referenced entity.
            for (IDataEntityProperty property : complexPropertyType.getProperties()) {
                if (property instanceof BasedataProp) {
                    childHasRef = true;
                }
                refSet.add(property.getName());
            }
        } else if (rootProp instanceof MulBasedataProp) {
            MulBasedataProp prop = (MulBasedataProp) rootProp;
            DynamicObjectType itemPropertyType = prop.getDynamicCollectionItemPropertyType();
            DynamicProperty property = itemPropertyType.getProperty("fbasedataid");
            return getRefProp(property, type);
        }

        return new Triple<>(isRef, refSet, childHasRef);
    }

    /**
     * Picks a sample value by property class; the first matching branch wins, so MulComboProp is
     * tested before ComboProp. The result always goes through JSON.toJSONString, so strings come
     * out quoted; for example, basic data yields "0" with quotes.
     */
    private Object getDefaultValue(IDataEntityProperty property) {

        Object value = null;

        if (property instanceof MulComboProp) {
            value = "000";
        } else if (property instanceof ComboProp) {
            ComboProp prop = (ComboProp) property;
            value = prop.getDefValue();
            //默认值为空，下拉框的默认第一个选项
            if (value == null) {
                // A combo with no default uses its first option's value, or 00 when it has no
                // options.
                if (prop.getComboItems().size() > 0) {
                    value = prop.getComboItems().get(0).getValue();
                } else {
                    value = "00";
                }
            }
        } else if (property instanceof LongProp) {
            // Long properties of the bos_user entity get the integer default instead of the long
            // one.
            if (property.getParent() instanceof BasedataEntityType) {
                BasedataEntityType parent = (BasedataEntityType) property.getParent();
                //bos_user 的长整型属性使用整数默认值
                if ("bos_user".equals(parent.getName())) {
                    value = DataType.INTEGER.defaultValue();
                } else {
                    value = DataType.LONG.defaultValue();
                }
            } else {
                value = DataType.LONG.defaultValue();
            }
        } else if (property instanceof TextProp || property instanceof PictureProp) {
            value = DataType.STRING.defaultValue();
        } else if (property instanceof UserProp) {
            // A user field is prefilled with the current user's id as a string.
            value = String.valueOf(RequestContext.get().getCurrUserId());
        } else if (property instanceof DateProp) {
            value = DataType.DATE.defaultValue();
        } else if (property instanceof DateTimeProp) {
            value = DataType.DATE_TIME.defaultValue();
        } else if (property instanceof BooleanProp) {
            value = ((BooleanProp) property).getDefValue();
        } else if (property instanceof BigIntProp) {
            value = DataType.LONG.defaultValue();
        } else if (property instanceof IntegerProp || property instanceof TimeProp) {
            value = DataType.INTEGER.defaultValue();
        } else if (property instanceof DecimalProp) {
            value = DataType.DECIMAL.defaultValue();
        } else if (property instanceof FlexProp) {
            value = DataType.FLEX.defaultValue();
        } else if (property instanceof EntryProp || property instanceof MulBasedataProp) {
            value = DataType.ENTRIES.defaultValue();
        } else if (property instanceof BasedataProp) {
            value = "0";
        } else if (property instanceof VarcharProp) {
            // Varchar properties use a value generated by the property itself.
            value = ((VarcharProp) property).genPKValue();
        } else if (property instanceof AdminDivisionProp) {
            value = DataType.STRING.defaultValue();
        } else if (property instanceof IconProp) {
            value = DataType.STRING.defaultValue();
        } else {
            value = DataType.STRING.defaultValue();
        }
        return JSON.toJSONString(value, SerializerFeature.WriteDateUseDateFormat);
    }

    /**
     * Per language of the property's display name: without a parent it is the plain name, and with
     * one it is ParentName.Name plus the option list, trimmed. For example, Customer, Status and
     * options A:Draft, B:Saved give Customer.Status [A:Draft, B:Saved].
     */
    public LocaleString getPropertyName2(IDataEntityProperty parentProp, IDataEntityProperty currProp) {
        LocaleString comboStr = getComboItem(currProp);
        LocaleString curr = getPropertyName(currProp);

        LocaleString ls = new LocaleString();
        curr.forEach((k, v) -> {
            String item = comboStr.getItem(k);
            if (item == null) {
                item = "";
            }
            ls.setItem(k, parentProp == null ? curr.getItem(k) : (getPropertyName(parentProp).getItem(k) + "." + curr.getItem(k) + " " + item).trim());
        });
        return ls;
    }

    /**
     * For each language of the first option, joins all options as key:name in that language into a
     * bracketed list. Bill status items are tested before plain combos. Without options the result
     * carries no option text.
     */
    private LocaleString getComboItem(IDataEntityProperty currProp) {
        if (currProp instanceof BillStatusProp) {
            BillStatusProp billStatusProp = (BillStatusProp) currProp;
            List<BillStatusProp.StatusItemPro> items = billStatusProp.getStatusItems();
            if (CollectionUtil.isNotEmpty(items)) {
                LocaleString itemLs = new LocaleString();
                BillStatusProp.StatusItemPro pro = items.get(0);
                pro.getStatusName().forEach((k, v) -> itemLs.setItem(k,
                        items.stream().map(it -> it.getStatusKey() + ":" + it.getStatusName().getItem(k))
                                .collect(Collectors.toList()).toString()));
                return itemLs;
            }
        } else if (currProp instanceof ComboProp) {
            ComboProp comboProp = (ComboProp) currProp;
            List<ValueMapItem> items = comboProp.getComboItems();
            if (CollectionUtil.isNotEmpty(items)) {
                LocaleString itemLs = new LocaleString();
                ValueMapItem pro = items.get(0);
                pro.getName().forEach((k, v) -> itemLs.setItem(k,
                        items.stream().map(it -> it.getValue() + ":" + it.getName().getItem(k))
                                .collect(Collectors.toList()).toString()));
                return itemLs;
            }
        }
        return new LocaleString("");
    }

    /**
     * Wraps the property name as a locale string when there is no display name.
     */
    private LocaleString getPropertyName(IDataEntityProperty property) {
        return property.getDisplayName() == null ? MulLangUtil.getLocaleStringBySingle(property.getName()) : property.getDisplayName();
    }

    /**
     * 获取属性的类型，即本身是属性还是分录
     */
    private String getPropertyType(IDataEntityProperty property) {
        // Order matters. Flex and entry are tested first, and an ILocaleString value type becomes
        // ml_string before the reference checks. Basic data and linked bills become REF,
        // multi-select references count as entries, and anything left is mapped from the value
        // class by ParamTypeEnum.
        Class<?> clazz = property.getPropertyType();
        if (property instanceof FlexProp) {
            return DataType.FLEX.type();
        }
        if (property instanceof EntryProp) {
            return DataType.ENTRIES.type();
        }
        if (clazz.equals(ILocaleString.class)) {
            return ML_STRING;
        } else if (property instanceof BasedataProp) {
            return REF;
        } else if (property instanceof RefBillProp) {
            return REF;
        } else if (property instanceof MulBasedataProp) {
            return DataType.ENTRIES.type();
        } else if (property instanceof DateProp) {
            return DataType.DATE.type();
        } else if (property instanceof DateTimeProp) {
            return DataType.DATE_TIME.type();
        } else if (clazz.equals(Integer.class)) {
            return DataType.INTEGER.type();
        } else if (property instanceof BigIntProp) {
            return DataType.LONG.type();
        } else if (property instanceof IntegerProp) {
            return DataType.INTEGER.type();
        } else if (property instanceof DecimalProp) {
            return DataType.DECIMAL.type();
        }
        // Fallback mapping for plain value classes not handled above.
        return ParamTypeEnum.getParamTypeByPropertyType(clazz).getType();
    }

    @Override
    public void search(SearchEnterEvent searchEnterEvent) {
        this.getView().updateView(KEY_ENTRY_ENTITY);
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(KEY_ENTRY_ENTITY);
        EntryGrid grid = this.getView().getControl(KEY_ENTRY_ENTITY);
        String text = searchEnterEvent.getText();
        // Highlights rows whose full number or name contains the typed text and focuses the first
        // hit; an empty grid or empty text does nothing.
        if (entryEntity.isEmpty() || StringUtil.isEmpty(text)) {
            return;
        }
        List<Integer> indexs = new ArrayList<>();
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject o = (DynamicObject) entryEntity.get(i);
            String fullNumber = o.getString(FULL_NUMBER);
            String name = o.getString(NAME);
            if (StringUtils.contains(fullNumber, text) || StringUtils.contains(name, text)) {
                indexs.add(i);
            }
        }
        if (indexs.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("未找到符合条件的数据!", "OpenApiEntityPropertyPlugin_8", BOS_OPEN_FORMPLUGIN));
            return;
        }

        // 将list转换为int数组
        int[] rows = indexs.stream().mapToInt(Integer::valueOf).toArray();
        // Highlights are only added, so rows matched by an earlier search stay coloured.
        grid.setRowBackcolor("#eff3fd", rows);
        grid.focusCell(rows[0], NUMBER);
    }

    /**
     * 点击确定按钮时把选中的字段返回给父页面
     */
    @Override
    public void click(EventObject evt) {
        // In batch mode, OK needs at least one row in the selected list and passes it to
        // checkPropSelect. In single mode exactly one grid row must be selected, and it is
        // returned without the parent check. Cancel just closes.
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case KEY_BTN_OK:
                boolean isBatch = DataUtil.x(getPageCache().get(IS_BATCH));
                if (isBatch) {
                    DynamicObjectCollection entrySelects = getModel().getEntryEntity(KEY_ENTRY_SELECT);
                    if (entrySelects.size() == 0) {
                        throw new KDBizException(ResManager.loadKDString("请至少选择一行。", "OpenApiEntityPropertyPlugin_9", BOS_OPEN_FORMPLUGIN));
                    }

                    // Columns of the selected list carry an s prefix, e.g. sfull_number.
                    checkPropSelect("s", entrySelects);
                    break;
                }

                EntryGrid entry = this.getControl(KEY_ENTRY_ENTITY);
                int[] rows = entry.getSelectRows();
                if (rows.length != 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择一行。", "OpenApiEntityPropertyPlugin_10", BOS_OPEN_FORMPLUGIN));
                    return;
                }

                // Wraps the one row in a collection so single and batch mode return the same
                // format.
                DynamicObjectCollection collection = new DynamicObjectCollection();
                collection.add(this.getModel().getEntryEntity(KEY_ENTRY_ENTITY).get(rows[0]));
                this.getView().returnDataToParent(getBatchSelectedRowData("", collection));
                this.getView().close();
                break;
            case KEY_BTN_CANCEL:
                this.getView().close();
                break;
            default:
                break;
        }
    }

    /**
     * Returns $type, $row and $data to the parent. The TreeSet keyed on full_number sorts rows and
     * keeps only the first row per full number, so a field chosen twice is returned once.
     */
    private Map<String, Object> getBatchSelectedRowData(String prefix, DynamicObjectCollection entrySelects) {
        List<Map<String, Object>> list = new ArrayList<>(entrySelects.size());
        for (DynamicObject entrySelect : entrySelects) {
            list.add(toMap(prefix, entrySelect));
        }
        Map<String, Object> map = new HashMap<>(3);
        map.put(PARAM_TYPE, this.getPageCache().get(PARAM_TYPE));
        map.put($_ROW, this.getPageCache().get($_ROW));

        // 按照full_number进行排序，并在排序完成后进行去重处理
        List<Map<String, Object>> collect = list.stream().collect(
                Collectors.collectingAndThen(
                    Collectors.toCollection(
                        () -> new TreeSet<>(
                            Comparator.comparing(
                                    it -> DataUtil.s(it.get(FULL_NUMBER)),
                                    ComparatorUtil.getStringComparator())
                            )
                    ),
                ArrayList::new
        ));
        // The map is built with room for these three keys only.
        map.put(PARAM_DATA, collect);
        return map;
    }

    /**
     * 检查选择的属性是否符合上级属性已选
     *
     * @param prefix         分录字段选中的实体前缀
     * @param entrySelects   选中字段数据
     */
    private void checkPropSelect(String prefix, DynamicObjectCollection entrySelects) {
        // 选中字段
        String fullNumName = prefix + FULL_NUMBER;
        // For each selected field that is not first-level, drops dotCount trailing path segments
        // to get its parent path. Parents not selected themselves are collected; for example,
        // entry.material.number with a count of 1 needs entry.material.
        Set<String> fullNumSet = entrySelects.stream().map(it -> it.getString(fullNumName)).collect(Collectors.toSet());
        // 上级未选中字段
        Set<String> notSelectSet = new TreeSet<>(ComparatorUtil.getStringComparator());
        for (DynamicObject map : entrySelects) {
            String fullNumber = map.getString(fullNumName);
            String[] nums = fullNumber.split("\\.");
            // 父父节点的类型
            Pair<String, String> dataType = OpenApiFormPlugin.getParentDataType(map.getString(prefix + PARENT_DATA_TYPE));
            // The stored parent data type is split into its grandparent and parent parts, as built
            // by getParentDataType.
            String ppDataType = dataType.getKey();
            String parentDataType = dataType.getValue();
            String parentAllType = map.getString(prefix + PARENT_ALL_TYPE);
            if (OpenApiFormPlugin.isFirstLevel(ppDataType, parentDataType, nums, parentAllType)) {
                continue;
            }

            int dotCount = OpenApiFormPlugin.getDotCount(ppDataType, parentDataType, parentAllType);
            String upNum = String.join(".", Arrays.copyOfRange(nums, 0, nums.length - dotCount));
            // Collected in a sorted set so each missing parent is named once in the prompt.
            if (!fullNumSet.contains(upNum)) {
                notSelectSet.add(upNum);
            }
        }

        // With nothing missing, the data is returned at once; otherwise the user confirms first
        // and confirmCallBack finishes the return.
        if (notSelectSet.isEmpty()) {
            this.getView().returnDataToParent(getBatchSelectedRowData(prefix, entrySelects));
            this.getView().close();
            return;
        }

        this.getView().showConfirm(
                String.format(
                        ResManager.loadKDString("上级属性 %s  未选择，是否继续？", "OpenApiEntityPropertyPlugin_11", BOS_OPEN_FORMPLUGIN),
                        notSelectSet
                ),
                MessageBoxOptions.YesNo,
                new ConfirmCallBackListener(NOT_SELECT)
        );
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        // Only the NOT_SELECT prompt is handled. Yes returns the selected rows as they are, and No
        // leaves the dialog open for changes.
        if (NOT_SELECT.equals(callBackId)) {
            if (event.getResult() == MessageBoxResult.No) {
                return;
            }

            DynamicObjectCollection entrySelects = getModel().getEntryEntity(KEY_ENTRY_SELECT);
            this.getView().returnDataToParent(getBatchSelectedRowData("s", entrySelects));
            this.getView().close();
        }

    }

    /**
     * Copies the ten row columns into unprefixed keys, so single and batch selections return
     * identical maps.
     */
    private Map<String, Object> toMap(String prefix, DynamicObject rowEntity) {
        Map<String, Object> map = new HashMap<>(10);
        map.put(NUMBER, rowEntity.get(prefix + NUMBER));
        map.put(FULL_NUMBER, rowEntity.get(prefix + FULL_NUMBER));
        map.put(NAME, rowEntity.get(prefix + NAME));
        map.put(DATA_TYPE, rowEntity.get(prefix + DATA_TYPE));
        map.put(REQUIRED, rowEntity.get(prefix + REQUIRED));
        map.put(PARENT_DATA_TYPE, rowEntity.get(prefix + PARENT_DATA_TYPE));
        map.put(VALUE, rowEntity.get(prefix + VALUE));
        map.put(DATA_SCHEMA, rowEntity.get(prefix + DATA_SCHEMA));
        map.put(IS_PARENT, rowEntity.get(prefix + IS_PARENT));
        map.put(PARENT_ALL_TYPE, rowEntity.get(prefix + PARENT_ALL_TYPE));

        return map;
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
    }

    /**
     * Modes for $ShowProperty, applied in getChildNodes to the tree and in showNodeProperty to the
     * grid.
     */
    public enum ShowProperty {
        PROPERTY,
        NOT_MB_PROPERTY,
        ONLY_PROPERTY,
        REF,
        ENTRIES,
        REAL_ENTRIES,
        REF_ENTRIES
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        RowClickEventListener.super.entryRowClick(evt);

        // Single-selection mode keeps no selected list; OK reads the grid selection directly.
        boolean isBatch = DataUtil.x(this.getPageCache().get(IS_BATCH));

        if (isBatch) {
            // 选中字段
            addSelectFields();
            DynamicObjectCollection selects = getModel().getEntryEntity(KEY_ENTRY_SELECT);
            // Counts every selected field across all nodes, not just the node on display.
            Label label = this.getView().getControl("labelcount");
            label.setText(String.format(ResManager.loadKDString("已选（%s）", "OpenApiEntityPropertyPlugin_13", BOS_OPEN_FORMPLUGIN), selects.size()));
        }
    }

    /**
     * 每次勾选新字段，添加到选中列表
     */
    private void addSelectFields() {
        // Classifies the click by how the number of checked rows changed. Without history, more
        // than one checked row means select-all. With history, a gain of two or more is
        // select-all, a loss of two or more is clear-all, and anything else is a single toggle.
        EntryGrid entryGrid = this.getControl(KEY_ENTRY_ENTITY);
        int[] selectRows = entryGrid.getSelectRows();
        String rowsHis = this.getPageCache().get(SELECT_ROWS_HIS);
        if (null == rowsHis) {
            if (selectRows.length > 1) {
                this.alreadySelectFieldBatch();
                this.getPageCache().put(SELECT_ROWS_HIS, JSON.toJSONString(selectRows));
            } else {
                this.alreadySelectField();
            }
        } else {
            JSONArray selectRowsHis = JSON.parseArray(rowsHis);
            if (selectRows.length - selectRowsHis.size() > 1) {
                this.alreadySelectFieldBatch();
                this.getPageCache().put(SELECT_ROWS_HIS, JSON.toJSONString(selectRows));
            } else if (selectRows.length - selectRowsHis.size() < -1) {
                this.batchDeleteSelectEntryRows();
                // After clear-all the history is dropped, so the next click is classified from
                // scratch.
                this.getPageCache().put(SELECT_ROWS_HIS, null);
            } else {
                this.alreadySelectField();
            }
        }
        getModel().updateCache();
    }

    /**
     * 非全选状态下，已选中字段和选中的字段信息，其中根据checkbox是否被选（就是比较当前行是否在已选中数组中），
     * 进行增加和删除。
     */
    private void alreadySelectField() {
        // A newly checked row is taken to be the grid's current row.
        int rowIndex = getModel().getEntryCurrentRowIndex(KEY_ENTRY_ENTITY);
        Map<String, Object> checkMap = this.entryRowIsCheck(KEY_ENTRY_ENTITY);
        if (!(boolean) checkMap.get("isCheck")) {
            // The unchecked row is the first history row missing from the current selection. Its
            // selected-list entry is found by nodeId#row and deleted at seq minus one.
            int rowIndexDel = (int) checkMap.get("rowIndex");
            String currNodeId = this.getPageCache().get("currNodeId");
            DynamicObjectCollection selects = getModel().getEntryEntity(KEY_ENTRY_SELECT);
            for (DynamicObject select : selects) {
                if (select.getString("selectfieldid").equals(currNodeId + "#" + rowIndexDel)) {
                    getModel().deleteEntryRow(KEY_ENTRY_SELECT, select.getInt("seq") - 1);
                    this.getView().updateView(KEY_ENTRY_SELECT);
                    break;
                }
            }
        } else {
            this.createNewSelectEntryRow(rowIndex, null);
        }
    }

    /**
     * 追加勾选行
     */
    private void alreadySelectFieldBatch() {
        // 删除全选在勾选的行，重新进行添加
        DynamicObjectCollection selects = getModel().getEntryEntity(KEY_ENTRY_SELECT);
        // Only rows of the node on display are replaced; rows chosen under other nodes stay.
        String currNodeId = this.getPageCache().get("currNodeId");
        if (selects.size() > 0) {
            List<Integer> delRowList = new ArrayList<>();
            for (DynamicObject select : selects) {
                // Rows whose id before '#' equals the current node are removed first, so re-adding
                // every checked row leaves no duplicates.
                String currNodeId_S = StringUtils.substringBefore(select.getString("selectfieldid"), "#");
                if (currNodeId.equals(currNodeId_S)) {
                    delRowList.add(select.getInt("seq") - 1);
                }
            }
            getModel().deleteEntryRows(KEY_ENTRY_SELECT, delRowList.stream().mapToInt(Integer::valueOf).toArray());
        }

        this.batchCreateNewSelectEntryRows();
    }

    /**
     * 全选时，选中字段的添加
     */
    private void batchCreateNewSelectEntryRows() {
        EntryGrid entryGrid = this.getControl(KEY_ENTRY_ENTITY);
        int[] selectRows = entryGrid.getSelectRows();
        String currNodeId = this.getPageCache().get("currNodeId");
        // Each checked grid index becomes one selected-list row tagged with the current node id.
        for (int i : selectRows) {
            this.createNewSelectEntryRow(i, currNodeId);
        }
    }

    /**
     * 将字段数据添加进选中的entry
     *
     * @param rowIndex       控件选中行
     * @param parentNodeId parentNodeId不为null,是批量添加
     */
    private void createNewSelectEntryRow(int rowIndex, String parentNodeId) {
        // selectfieldid is nodeId#rowIndex, e.g. bill.customer@REF@REF#3, which entryRowSelect
        // uses to re-check the row later. The other columns copy the grid row under s-prefixed
        // names.
        String name = "";
        String currNodeId = null != parentNodeId ? parentNodeId : this.getPageCache().get("currNodeId");
        name = this.getModel().getValue("full_number", rowIndex).toString();
        int index = this.getModel().createNewEntryRow(KEY_ENTRY_SELECT);

        this.getModel().setValue("selectfieldid", currNodeId + "#" + rowIndex, index);
        this.getModel().setValue("sfull_number", name, index);
        this.getModel().setValue("snumber", this.getModel().getValue("number", rowIndex), index);
        this.getModel().setValue("sname", this.getModel().getValue(NAME, rowIndex), index);
        this.getModel().setValue("sdata_type", this.getModel().getValue(DATA_TYPE, rowIndex), index);
        this.getModel().setValue("srequired", this.getModel().getValue(REQUIRED, rowIndex), index);
        this.getModel().setValue("sparent_data_type", this.getModel().getValue(PARENT_DATA_TYPE, rowIndex), index);
        this.getModel().setValue("svalue", this.getModel().getValue(VALUE, rowIndex), index);
        this.getModel().setValue("sdata_schema", this.getModel().getValue(DATA_SCHEMA, rowIndex), index);
        this.getModel().setValue("sis_parent", this.getModel().getValue(IS_PARENT, rowIndex), index);
        this.getModel().setValue("sparent_all_type", this.getModel().getValue(PARENT_ALL_TYPE, rowIndex), index);
    }

    /**
     * 判断grid选择的行是不是已选择,如果选择的行个数比历史选择的少则表示取消
     */
    private Map<String, Object> entryRowIsCheck(String entrykey) {
        // The first call records the selection and reports a check at row -1. Later calls report a
        // check when more rows are now checked, name the first old row now missing (or -1), then
        // replace the history.
        EntryGrid entryGrid = this.getControl(entrykey);
        int[] selectRows = entryGrid.getSelectRows();
        boolean isCheck = true;//判断是否选择
        int rowIndex = -1;
        Map<String, Object> result = new HashMap<>(2);
        if (this.getPageCache().get(SELECT_ROWS_HIS) == null) {
            this.getPageCache().put(SELECT_ROWS_HIS, JSON.toJSONString(selectRows));
        } else {
            JSONArray selectRowsHis = JSON.parseArray(this.getPageCache().get(SELECT_ROWS_HIS));
            isCheck = selectRowsHis.size() < selectRows.length;
            rowIndex = compareWithHis(selectRows, selectRowsHis);
            this.getPageCache().put(SELECT_ROWS_HIS, JSON.toJSONString(selectRows));
        }
        result.put("isCheck", isCheck);
        result.put("rowIndex", rowIndex);
        return result;
    }

    /**
     * Returns the first history row that is absent from the current selection, or -1 when none is
     * missing.
     */
    private int compareWithHis(int[] selectRows, JSONArray selectRowsHis) {
        int reRow = -1;
        List<Integer> selectRowsList = Arrays.stream(selectRows).boxed().collect(Collectors.toList());
        for (Object index : selectRowsHis) {
            if (!selectRowsList.contains(index)) {
                reRow = (int) index;
                break;
            }
        }
        return reRow;
    }

    /**
     * Restores check marks after a node switch: this node's row numbers after '#' are selected in
     * the grid with the first focused, and saved as the new history.
     */
    private void entryRowSelect(String currNodeId) {
        DynamicObjectCollection selects = getModel().getEntryEntity(KEY_ENTRY_SELECT);
        if (selects.size() > 0) {
            List<Integer> selectRows = new ArrayList<>();
            for (DynamicObject select : selects) {
                String currNodeId_S = StringUtils.substringBefore(select.getString("selectfieldid"), "#");
                if (currNodeId_S.equals(currNodeId)) {
                    selectRows.add(Integer.valueOf(StringUtils.substringAfter(select.getString("selectfieldid"), "#")));
                }
            }
            if (selectRows.size() > 0) {
                int[] selectRowsArr = selectRows.stream().mapToInt(Integer::valueOf).toArray();
                EntryGrid grid = this.getControl(KEY_ENTRY_ENTITY);
                grid.selectRows(selectRowsArr, selectRowsArr[0]);
                this.getPageCache().put(SELECT_ROWS_HIS, JSON.toJSONString(selectRowsArr));
            }
        }
    }

    /**
     * True when some selected-list row has exactly this selectfieldid.
     */
    private boolean isAlreadySelect(String selectfieldid) {
        DynamicObjectCollection selects = getModel().getEntryEntity(KEY_ENTRY_SELECT);
        if (selects.size() > 0) {
            for (DynamicObject select : selects) {
                if (selectfieldid.equals(select.getString("selectfieldid"))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 删除当前节点下的所有已选字段
     */
    private void batchDeleteSelectEntryRows() {
        DynamicObjectCollection selects = getModel().getEntryEntity(KEY_ENTRY_SELECT);
        List<Integer> delRowsIndexList = new ArrayList<>();
        String currNodeId = this.getPageCache().get("currNodeId");
        for (DynamicObject select : selects) {
            // Row positions are collected first and deleted in one call, at seq minus one.
            if (select.getString("selectfieldid").contains(currNodeId)) {
                delRowsIndexList.add(select.getInt("seq") - 1);
            }

        }
        getModel().deleteEntryRows(KEY_ENTRY_SELECT, delRowsIndexList.stream().mapToInt(Integer::valueOf).toArray());
        this.getView().updateView(KEY_ENTRY_SELECT);
    }

    /**
     * 多选默认显示已勾选区域，单选不显示
     */
    private void isMul() {
        // Single-selection mode hides the selected-fields panel; the ismul flag is pushed into the
        // grid's control metadata in either mode.
        boolean isBatch = DataUtil.x(this.getPageCache().get(IS_BATCH));
        if (!isBatch) {
            this.getView().setVisible(false, "alreadyselectflex");
        }
        Map<String, Object> ismul = new HashMap<>();
        ismul.put("ismul", isBatch);
        this.getView().updateControlMetadata(KEY_ENTRY_ENTITY, ismul);
    }


}

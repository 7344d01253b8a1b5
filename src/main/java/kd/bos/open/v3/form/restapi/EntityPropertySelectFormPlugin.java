/*
 * Runs a field-picker form for one entity. A lazily expanded tree shows the entity's reference,
 * entry and multilingual properties, a grid lists the plain fields of the clicked node, and a
 * second grid collects the rows the user ticks. Custom show parameters switch filters such as
 * header-only, entry-only, extended-field-only and single selection. Tree node ids encode the
 * property path and the type of each step. The page cache holds a JSON map from node id to display
 * name and must-input flag, the current node id, and the full numbers picked in the current node.
 * On ok, collected rows become maps, flat or keyed by every path prefix, returned to the parent
 * view.
 */
package kd.bos.open.v3.form.restapi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.LinkEntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.RefBillProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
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
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.open.enums.ParamTypeEnum;
import kd.bos.inte.api.EnabledLang;
import kd.bos.isc.util.dt.D;
import kd.bos.isc.util.misc.Json;
import kd.bos.isc.util.misc.Triple;
import kd.bos.metadata.entity.LinkSetItem;
import kd.bos.open.v3.core.model.cache.Field;
import kd.bos.open.v3.core.model.cache.FieldTree;
import kd.bos.open.v3.core.model.schema.Schema;
import kd.bos.open.v3.core.model.schema.SchemaType;
import kd.bos.openapi.base.util.EntityMetadataBean;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.openapi.form.util.FormOpener;
import kd.bos.servicehelper.inte.InteServiceHelper;

/**
 * Registered as listener for tree clicks, lazy child queries, search enter and grid row clicks;
 * every option is read from the form's custom params on each call rather than being kept in
 * fields.
 */
public class EntityPropertySelectFormPlugin extends AbstractFormPlugin implements TreeNodeClickListener, TreeNodeQueryListener, SearchEnterListener, RowClickEventListener {
    /**
     * Matching is a case-sensitive substring test on a row's full number or name. Every row is
     * first reset to white so highlights from an earlier search never linger, and an empty grid or
     * text that StringUtil.isEmpty accepts stops after that reset. Example: text qty over rows
     * items.qty and items.price highlights row 0 only and focuses its number cell.
     */
    @Override
    public void search(SearchEnterEvent searchEnterEvent) {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        EntryGrid grid = (EntryGrid)this.getView().getControl("entryentity");
        this.resetRowBackColor(entryEntity, grid);
        String text = searchEnterEvent.getText();
        if (!entryEntity.isEmpty() && !StringUtil.isEmpty(text)) {
            List<Integer> indexs = new ArrayList();

            for(int i = 0; i < entryEntity.size(); ++i) {
                DynamicObject o = (DynamicObject)entryEntity.get(i);
                String fullNumber = o.getString("full_number");
                String name = o.getString("name");
                if (fullNumber.contains(text) || name.contains(text)) {
                    indexs.add(i);
                }
            }

            // With no match only a tip is shown and the grid stays all white.
            if (indexs.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("未找到符合条件的数据!", "EntityPropertySelectFormPlugin_0", "bos-open-formplugin", new Object[0]));
            } else {
                // The boxed indexes are copied into an int array because setRowBackcolor and
                // focusCell take plain row indexes.
                int[] rows = new int[indexs.size()];

                for(int i = 0; i < indexs.size(); ++i) {
                    Integer index = indexs.get(i);
                    rows[i] = index;
                }

                grid.setRowBackcolor("rgba(144, 238, 144, 0.2)", rows);
                // Focus goes to the first match, which is the lowest index since indexs was filled
                // in row order.
                grid.focusCell(rows[0], "number");
            }
        }
    }

    /**
     * Builds the indexes 0 to size-1 so the whole grid is painted white in one call; an empty grid
     * gives an empty array.
     */
    private void resetRowBackColor(DynamicObjectCollection entryEntity, EntryGrid grid) {
        int[] rows = new int[entryEntity.size()];

        for(int i = 0; i < entryEntity.size(); ++i) {
            rows[i] = i;
        }

        grid.setRowBackcolor("#ffffff", rows);
    }

    /**
     * Control keys treeviewap, searchap and entryentity must match the form layout; each listener
     * calls back into this plugin.
     */
    @Override
    public void registerListener(EventObject e) {
        TreeView treeView = (TreeView)this.getView().getControl("treeviewap");
        treeView.addTreeNodeClickListener(this);
        treeView.addTreeNodeQueryListener(this);
        Search search = (Search)this.getControl("searchap");
        search.addEnterListener(this);
        EntryGrid entryGrid = (EntryGrid)this.getControl("entryentity");
        entryGrid.addRowClickListener(this);
    }

    /**
     * Tree and grid are set up only when an entityId custom param is present; ismul on entryentity
     * is the inverse of the single param, so the property grid allows multi-row selection unless
     * single is set.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String entityId = this.getEntityId();
        if (entityId != null) {
            this.initTree(entityId);
            Map<String, Object> ismul = new HashMap();
            ismul.put("ismul", !this.isSingleSelect());
            this.getView().updateControlMetadata("entryentity", ismul);
        }
    }

    /**
     * Returns D.s of the entityId custom param; afterBindData skips all setup when this is null,
     * and the extended-field filters build their FieldTree from it.
     */
    private String getEntityId() {
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        return D.s(params.get("entityId"));
    }

    /**
     * Read from the single custom param through D.x; it also decides in addSelectFields whether
     * all earlier picks are cleared before adding.
     */
    private boolean isSingleSelect() {
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        return D.x(params.get("single"));
    }

    /**
     * When onlyExtendField is on, both the grid and the tree build a FieldTree for the entity and
     * keep only fields it reports as extended.
     */
    private boolean onlyExtendField() {
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        return D.x(params.get("onlyExtendField"));
    }

    /**
     * Builds the root node with id entityId@REF and makes it the current node, so a click on it is
     * ignored. It seeds node_data_cache with the root key mapped to null before getChildNodes
     * reads and extends that map. It then loads the first tree level and fills the grid with the
     * entity's own fields. Example: entity bill gives root bill@REF.
     */
    private void initTree(String entityId) {
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityId);
        TreeView treeView = (TreeView)this.getView().getControl("treeviewap");
        treeView.deleteAllNodes();
        treeView.setMulti(Boolean.FALSE);
        String nodeId = entityId + "@REF";
        this.getPageCache().put("currNodeId", nodeId);
        TreeNode root = new TreeNode((String)null, nodeId, dataEntityType.getDisplayName().getLocaleValue(), true);
        root.setExpend(true);
        root.setType("REF");
        root.setChildren(new ArrayList());
        treeView.addNode(root);
        treeView.setRootVisible(true);
        treeView.expand(nodeId);
        treeView.focusNode(root);
        Map<String, Object> nodeDataMap = new HashMap();
        nodeDataMap.put(nodeId, null);
        this.getView().getPageCache().put("node_data_cache", Json.toString(nodeDataMap));
        // A null current property makes getRefProp return no restriction, so every top-level
        // property is a candidate.
        List<TreeNode> childNodes = this.getChildNodes(nodeId, entityId, dataEntityType, (DynamicProperty)null, (DynamicProperty)null);
        treeView.addNodes(childNodes);
        // The parent id @REF here, not the root id, is what the grid-only checks such as
        // hiddenHeaderId compare against.
        this.showNodeProperty((String)null, dataEntityType, "@REF", (DynamicProperty)null);
        // In entry-only mode with a key, the root is hidden and the first child, which the root
        // filter limits to that entry, becomes the focused node; its fields replace the header
        // rows just shown.
        if (this.justShowEntryField() && this.justShowEntryFieldKey() != null) {
            treeView.setRootVisible(Boolean.FALSE);
            if (!childNodes.isEmpty()) {
                treeView.focusNode(childNodes.get(0));
                this.showNodeProperty(childNodes.get(0).getId());
            }
        }

    }

    // Collects the type, joined names and joined must-input flags of all ancestor nodes of the given node
    private Triple<String, String, String> getParentInfo(String parentNodeId) {
        // Example: for node bill.items@REF@Entries the ancestor ids are bill@REF and
        // bill.items@REF@Entries. The root maps to null in the cache and adds nothing, so the
        // result is @Entries, then @ plus the items node text, then @ plus its must-input flag.
        String parentType = this.getParentType(parentNodeId);
        List<String> nodeIdList = this.getNodeIdList(parentNodeId);
        String jsonCache = this.getView().getPageCache().get("node_data_cache");
        Map<String, Object> nodeDataMap = (Map)Json.toObject(jsonCache);
        StringBuilder parentName = new StringBuilder();
        StringBuilder parentMustInput = new StringBuilder();
        Iterator<String> nodeIdIterator = nodeIdList.iterator();

        while(true) {
            String s;
            do {
                if (!nodeIdIterator.hasNext()) {
                    return new Triple(parentType, parentName.toString(), parentMustInput.toString());
                }

                s = nodeIdIterator.next();
            } while(s.endsWith("@field"));

            Object o = nodeDataMap.get(s);
            // Only ids recorded by getChildNodes hold a map; the root and any uncached id add
            // nothing, so both strings carry one @-segment per cached ancestor.
            if (o instanceof Map) {
                Map<String, Object> temp = (Map)o;
                parentName.append("@").append(D.s(temp.get("name")));
                parentMustInput.append("@").append(D.s(temp.get("mustInput")));
            }
        }
    }

    /**
     * Returns (isRef, names, childHasRef). For a single basedata property these are the names of
     * the properties in its complex type and whether any of them is itself basedata. A
     * multi-select basedata property is answered through its fbasedataid item property. Any other
     * property, including null, gives false, an empty set and false, which means no restriction.
     */
    private kd.bos.openapi.common.util.Triple<Boolean, Set<String>, Boolean> getRefProp(DynamicProperty rootProp) {
        Set<String> refSet = new HashSet();
        boolean isRef = false;
        boolean childHasRef = false;
        if (rootProp instanceof BasedataProp) {
            isRef = true;
            BasedataProp prop = (BasedataProp)rootProp;
            DynamicObjectType complexPropertyType = prop.getDynamicComplexPropertyType();

            for (IDataEntityProperty property : complexPropertyType.getProperties()) {
                if (property instanceof BasedataProp) {
                    childHasRef = true;
                }

                refSet.add(property.getName());
            }
        } else if (rootProp instanceof MulBasedataProp) {
            MulBasedataProp prop = (MulBasedataProp)rootProp;
            DynamicObjectType itemPropertyType = prop.getDynamicCollectionItemPropertyType();
            DynamicProperty property = itemPropertyType.getProperty("fbasedataid");
            return this.getRefProp(property);
        }

        return new kd.bos.openapi.common.util.Triple(isRef, refSet, childHasRef);
    }

    /**
     * Tree filter tied to the parent reference: under a basedata node only properties its complex
     * type carries are kept. Link entries are dropped when hiddenLinkEntryProp is set, and under a
     * multi-select basedata node nested multi-select or entry properties are never offered.
     */
    private boolean isIgnorePropertyNode(kd.bos.openapi.common.util.Triple<Boolean, Set<String>, Boolean> refPropPair, IDataEntityProperty property, DynamicProperty currProp) {
        if ((Boolean)refPropPair.getA() && !((Set)refPropPair.getB()).contains(property.getName())) {
            return true;
        } else if (property instanceof LinkEntryProp && this.hiddenLinkEntryProp()) {
            return true;
        } else {
            return currProp instanceof MulBasedataProp && (property instanceof MulBasedataProp || property instanceof EntryProp);
        }
    }

    /**
     * Rebuilds the property grid for one node. The collection is cleared, then each plain property
     * of the node's type that survives the filters becomes a row. seq counts from 0, so it equals
     * the row index that entryRowSelect later passes to selectRows. parentNum is the dotted path
     * below the entity and null at the root. Example: parentNum items and property qty give
     * full_number items.qty.
     */
    private void showNodeProperty(String parentNum, DynamicObjectType dataEntityType, String parentNodeId, DynamicProperty currProp) {
        DynamicObjectCollection collection = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        collection.clear();
        int seq = 0;
        // Under a reference node only properties present in the referencing property's complex
        // type are listed.
        kd.bos.openapi.common.util.Triple<Boolean, Set<String>, Boolean> refProp = this.getRefProp(currProp);
        Triple<String, String, String> parentInfo = this.getParentInfo(parentNodeId);
        // Row names are prefixed with the last ancestor's text stripped of its type marker, for
        // example Items. before Qty.
        String parentName = this.getParentName(parentInfo);
        boolean onlyExtendField = this.onlyExtendField();
        FieldTree fieldTree = onlyExtendField ? new FieldTree(this.getEntityId()) : null;

        for (IDataEntityProperty property : dataEntityType.getProperties()) {
            if (!this.isIgnoreProperty(parentNodeId, property, currProp)) {
                if ((Boolean)refProp.getA() && !((Set)refProp.getB()).contains(property.getName())) {
                    continue;
                }

                String fullNumber = (D.s(parentNum) == null ? "" : parentNum + ".") + property.getName();
                // With onlyExtendField off every row is kept. With it on, rows of the root and of
                // entry nodes must be extended or have extended sub-fields in the FieldTree, while
                // link entry nodes and all other node kinds are not filtered.
                if (!onlyExtendField || !("@REF".equals(parentNodeId) || currProp instanceof EntryProp) || currProp instanceof LinkEntryProp || isExtended(fieldTree, fullNumber)) {
                    DynamicObject row = collection.addNew();
                    row.set("seq", seq++);
                    row.set("number", property.getName());
                    row.set("parenttype", parentInfo.getA());
                    row.set("parentname", parentInfo.getB());
                    row.set("parentinput", parentInfo.getC());
                    row.set("full_number", fullNumber);
                    LocaleString displayName = property.getDisplayName();
                    // A missing display name falls back to the property name; the ancestor prefix
                    // is applied in both cases.
                    row.set("name", displayName == null ? parentName + property.getName() : parentName + displayName);
                    // data_type later feeds getDataType2 and the returned maps, while data_schema
                    // keeps the property class's simple name.
                    row.set("data_type", this.getPropertyType(property));
                    row.set("required", this.getRequiredStatus(property, currProp));
                    row.set("data_schema", property.getClass().getSimpleName());
                    // Must run after name is set, because combo rows get their option list
                    // appended to that name.
                    this.setComboPropExampleValue(row, property);
                }
            }
        }

        this.getView().updateView("entryentity");
    }

    /**
     * A field counts as extended when it is extended itself or has an extended sub-field; a null
     * tree or an unknown full number gives false.
     */
    private static boolean isExtended(FieldTree tree, String fullNumber) {
        if (tree != null) {
            Field field = tree.getFieldByFullNumber(fullNumber);
            return field != null && (field.isExtended() || field.hasExtendedSubField());
        } else {
            return false;
        }
    }

    /**
     * For a combo, the first option's value becomes the row's example value and the name gets a
     * bracketed value:name list. sb.length() > 1 means something follows the opening bracket, so
     * the separator only goes between items. The result goes through trim with limit 200. Example:
     * options A Open and B Closed append [A:Open, B:Closed]. An empty option list leaves the row
     * unchanged.
     */
    private void setComboPropExampleValue(DynamicObject row, IDataEntityProperty property) {
        if (property instanceof ComboProp) {
            ComboProp comboProp = (ComboProp)property;
            List<ValueMapItem> comboItems = comboProp.getComboItems();
            if (!comboItems.isEmpty()) {
                row.set("value", comboItems.get(0).getValue());
                StringBuilder sb = new StringBuilder("[");
                Iterator<ValueMapItem> itemIterator = comboItems.iterator();

                while(itemIterator.hasNext()) {
                    ValueMapItem item = itemIterator.next();
                    if (sb.length() > 1) {
                        sb.append(", ");
                    }

                    sb.append(item.getValue()).append(":").append(item.getName().getLocaleValue());
                }

                sb.append("]");
                row.set("name", kd.bos.isc.util.misc.StringUtil.trim(D.s(row.get("name")) + sb, 200));
            }
        }

    }

    /**
     * Takes the text after the last @ of the joined ancestor names and appends a dot. It then
     * removes the entry, multilingual and multi-select markers that setChildNodeText added, so
     * only the plain ancestor name prefixes row names.
     */
    private String getParentName(Triple<String, String, String> parentInfo) {
        String[] parentNameArray = ((String)parentInfo.getB()).split("@");
        String parentName = D.s(parentNameArray[parentNameArray.length - 1]);
        parentName = parentName != null ? parentName + "." : "";
        parentName = parentName.replace(ResManager.loadKDString("[分录]", "EntityPropertySelectFormPlugin_9", "bos-open-formplugin", new Object[0]), "");
        parentName = parentName.replace(ResManager.loadKDString("[多语言]", "EntityPropertySelectFormPlugin_10", "bos-open-formplugin", new Object[0]), "");
        parentName = parentName.replace(ResManager.loadKDString("[多选基础资料]", "EntityPropertySelectFormPlugin_11", "bos-open-formplugin", new Object[0]), "");
        return parentName;
    }

    /**
     * A property counts as required only when its must-input flag is set and StringUtil.isEmpty
     * accepts its must-input condition; property kinds other than the four checked here are never
     * required.
     */
    private boolean isMustInput(IDataEntityProperty property) {
        boolean isMustInput = false;
        String mustInputCondition = null;
        if (property instanceof FieldProp) {
            isMustInput = ((FieldProp)property).isMustInput();
            mustInputCondition = ((FieldProp)property).getMustInputCondition();
        } else if (property instanceof EntryProp) {
            isMustInput = ((EntryProp)property).isEntryMustInput();
            mustInputCondition = ((EntryProp)property).getMustInputCondition();
        } else if (property instanceof BasedataProp) {
            isMustInput = ((BasedataProp)property).isMustInput();
            mustInputCondition = ((BasedataProp)property).getMustInputCondition();
        } else if (property instanceof MulBasedataProp) {
            isMustInput = ((MulBasedataProp)property).isMustInput();
            mustInputCondition = ((MulBasedataProp)property).getMustInputCondition();
        }

        return isMustInput && StringUtil.isEmpty(mustInputCondition);
    }

    /**
     * Inside a basedata, multi-select basedata or bill reference node, every listed field reports
     * the required flag of that reference property itself, not its own; elsewhere each field
     * reports its own.
     */
    private boolean getRequiredStatus(IDataEntityProperty property, DynamicProperty currProp) {
        return !(currProp instanceof BasedataProp) && !(currProp instanceof MulBasedataProp) && !(currProp instanceof RefBillProp) ? this.isMustInput(property) : this.isMustInput(currProp);
    }

    private String getParentType(String parentNodeId) {
        String parentType = "";
        if (parentNodeId != null) {
            parentType = parentNodeId.substring(parentNodeId.indexOf("@") + 1);
            parentType = parentType.substring(3);
            parentType = parentType.replace("@field", "");
        }

        return parentType;
    }

    /**
     * The order of checks decides the label. Flex comes first, then Entries for entry and
     * multi-select basedata, ml_string for any property whose value type is ILocaleString, and REF
     * for basedata and bill references. Date, DateTime and the number kinds follow, and only what
     * remains falls back to ParamTypeEnum on the value class.
     */
    private String getPropertyType(IDataEntityProperty property) {
        Class<?> clazz = property.getPropertyType();
        if (property instanceof FlexProp) {
            return "Flex";
        } else if (!(property instanceof EntryProp) && !(property instanceof MulBasedataProp)) {
            if (clazz.equals(ILocaleString.class)) {
                return "ml_string";
            } else if (!(property instanceof BasedataProp) && !(property instanceof RefBillProp)) {
                if (property instanceof DateProp) {
                    return "Date";
                } else if (property instanceof DateTimeProp) {
                    return "DateTime";
                } else if (clazz.equals(Integer.class)) {
                    return "Integer";
                } else if (property instanceof BigIntProp) {
                    return "Long";
                } else if (property instanceof IntegerProp) {
                    return "Integer";
                } else if (property instanceof DecimalProp) {
                    return "Decimal";
                } else {
                    return ParamTypeEnum.getParamTypeByPropertyType(clazz).getType();
                }
            } else {
                return "REF";
            }
        } else {
            return "Entries";
        }
    }

    /**
     * Builds the next tree level under currNodeId and records each kept node's text and must-input
     * flag in node_data_cache, which getParentInfo later reads. The cache is parsed, extended and
     * written back as JSON in the same call, so it must already exist. In header-only mode the
     * tree never gets children.
     */
    private List<TreeNode> getChildNodes(String currNodeId, String currId, DynamicObjectType dataEntityType, DynamicProperty parentProp, DynamicProperty currProp) {
        if (this.justShowHeaderField()) {
            return new ArrayList();
        } else {
            List<TreeNode> childNodes = new ArrayList();
            String jsonCache = this.getView().getPageCache().get("node_data_cache");
            Map<String, Object> nodeDataMap = (Map)Json.toObject(jsonCache);
            kd.bos.openapi.common.util.Triple<Boolean, Set<String>, Boolean> refPropPair = this.getRefProp(currProp);
            boolean onlyExtendField = this.onlyExtendField();
            FieldTree fieldTree = onlyExtendField ? new FieldTree(this.getEntityId()) : null;
            EntityMetadataBean entityMetadataBean = onlyExtendField ? new EntityMetadataBean(this.getEntityId()) : null;

            for (IDataEntityProperty property : dataEntityType.getProperties()) {
                // A property becomes a node only if it passes the entry-only and header filters,
                // the parent-reference filter, and both extended-field filters.
                if (!this.isIgnorePropertyNode(currNodeId, property) && !this.isIgnorePropertyNode(refPropPair, property, currProp) && !isNotExtendNode(currProp, currId, property, onlyExtendField, fieldTree) && !isNotExtendLinkEntryProp(entityMetadataBean, property, onlyExtendField)) {
                    TreeNode childNode = new TreeNode();
                    childNode.setParentid(currNodeId);
                    childNode.setIsOpened(Boolean.FALSE);
                    // The id must be set before the next checks, since isSupportOpened and
                    // isShowRightTree decide by the id's type suffixes.
                    this.setChildNodeId(currNodeId, currId, property, childNode);
                    this.setChildNodeText(property, childNode);
                    // An empty children list makes the node expandable, so queryTreeNodeChildren
                    // runs when it is opened; multilingual and multi-select basedata nodes are
                    // given null children instead.
                    if (this.isSupportOpened(property, childNode)) {
                        childNode.setChildren(new ArrayList());
                        if (property instanceof MuliLangTextProp || property instanceof MulBasedataProp) {
                            childNode.setChildren((List)null);
                        }
                    }

                    // A basedata whose complex type holds further basedata is made expandable
                    // again unless its id ends in three REF steps. Example:
                    // bill.items.material@REF@Entries@REF opens, while bill.a.b@REF@REF@REF stays
                    // closed.
                    kd.bos.openapi.common.util.Triple<Boolean, Set<String>, Boolean> refProp = this.getRefProp((DynamicProperty)property);
                    if ((Boolean)refProp.getA() && (Boolean)refProp.getC() && !childNode.getId().endsWith("@REF@REF@REF")) {
                        childNode.setChildren(new ArrayList());
                    }

                    // Plain fields never become tree nodes; only kept nodes are cached, so
                    // getParentInfo sees exactly the visible ancestors.
                    if (this.isShowRightTree(childNode)) {
                        childNodes.add(childNode);
                        Map<String, Object> temp = new HashMap();
                        temp.put("name", childNode.getText());
                        temp.put("mustInput", this.isMustInput(property));
                        nodeDataMap.put(childNode.getId(), temp);
                    }
                }
            }

            this.getView().getPageCache().put("node_data_cache", Json.toString(nodeDataMap));
            return childNodes;
        }
    }

    /**
     * In extended-only mode a link entry is hidden when the metadata bean has a link item for its
     * name and isOriLink reports it for this page cache; without a matching item it is kept.
     */
    private boolean isNotExtendLinkEntryProp(EntityMetadataBean metadataBean, IDataEntityProperty property, boolean onlyExtendField) {
        if (onlyExtendField && property instanceof LinkEntryProp) {
            LinkSetItem item = (LinkSetItem)metadataBean.getKeyLinkItemMap().get(property.getName());
            if (item == null) {
                return false;
            } else {
                return metadataBean.isOriLink(this.getPageCache(), item);
            }
        } else {
            return false;
        }
    }

    /**
     * Entries are always kept so extended fields inside them stay reachable. With no dot in currId
     * the node is the entity root, and the property name itself must be extended. Under an entry
     * the path starts after the entity, so currId bill.items and qty check items.qty. Under other
     * nodes nothing is filtered.
     */
    private static boolean isNotExtendNode(DynamicProperty currProp, String currId, IDataEntityProperty property, boolean onlyExtendField, FieldTree fieldTree) {
        if (onlyExtendField && currId != null) {
            if (property instanceof EntryProp) {
                return false;
            } else {
                int dotIndex = currId.indexOf(".");
                if (dotIndex <= -1) {
                    return !isExtended(fieldTree, property.getName());
                } else if (currProp instanceof EntryProp) {
                    String fullNumber = currId.substring(dotIndex + 1) + "." + property.getName();
                    return !isExtended(fieldTree, fullNumber);
                } else {
                    return false;
                }
            }
        } else {
            return false;
        }
    }

    // Node id: "<dotted path>@<type>@<type>...", one type segment per path element
    private void setChildNodeId(String currNodeId, String entityId, IDataEntityProperty property, TreeNode childNode) {
        // The parent's types from its first @ (char code 64) are reused, so the child inherits
        // every ancestor type and appends its own. Example: parent bill.items@REF@Entries with
        // basedata material gives bill.items.material@REF@Entries@REF.
        String id = entityId + "." + property.getName() + currNodeId.substring(currNodeId.indexOf(64));
        if (!(property instanceof BasedataProp) && !(property instanceof RefBillProp)) {
            if (!(property instanceof EntryProp) && !(property instanceof MulBasedataProp)) {
                if (property instanceof MuliLangTextProp) {
                    id = id + "@ml_string";
                } else {
                    id = id + "@field";
                }
            } else {
                id = id + "@Entries";
            }
        } else {
            id = id + "@REF";
        }

        childNode.setId(id);
    }

    /**
     * Counts the @ characters, which equals the number of type segments in a node id; null counts
     * as 0. Example: bill.items@REF@Entries has level 2.
     */
    private int countLevel(String id) {
        if (id == null) {
            return 0;
        } else {
            int count = 0;

            for(int i = 0; i < id.length(); ++i) {
                if (id.charAt(i) == '@') {
                    ++count;
                }
            }

            return count;
        }
    }

    // Expands a node id into the ids of itself and all its ancestors, from the root down
    public List<String> getNodeIdList(String input) {
        // Only the first @ splits the path from the types, so the types part may hold further @. A
        // missing @ or unequal segment counts throw IllegalArgumentException. Example:
        // bill.items.material@REF@Entries@REF yields bill@REF, bill.items@REF@Entries and the
        // input itself, while the grid's @REF yields just @REF.
        String[] mainSplit = input.split("@", 2);
        if (mainSplit.length != 2) {
            throw new IllegalArgumentException(ResManager.loadKDString("输入格式无效，必须包含至少一个@符号", "EntityPropertySelectFormPlugin_1", "bos-open-formplugin", new Object[0]));
        } else {
            String dotPart = mainSplit[0];
            String atPart = mainSplit[1];
            String[] dotParts = dotPart.split("\\.");
            String[] atParts = atPart.split("@");
            if (dotParts.length != atParts.length) {
                throw new IllegalArgumentException(ResManager.loadKDString("点部分和@部分的长度不一致", "EntityPropertySelectFormPlugin_2", "bos-open-formplugin", new Object[0]));
            } else {
                List<String> result = new ArrayList(dotParts.length);

                for(int i = 1; i <= dotParts.length; ++i) {
                    String[] currentDotParts = Arrays.copyOfRange(dotParts, 0, i);
                    String dotString = String.join(".", currentDotParts);
                    String[] currentAtParts = Arrays.copyOfRange(atParts, 0, i);
                    String atString = String.join("@", currentAtParts);
                    result.add(dotString + "@" + atString);
                }

                return result;
            }
        }
    }

    /**
     * Checks run in this order, so depth limits win over the type test. A field, entry or fourth
     * REF behind two REF steps is dropped. REF and Entries nodes are then shown, ml_string nodes
     * only when multilingual expansion is allowed, and plain field nodes never.
     */
    private boolean isShowRightTree(TreeNode childNode) {
        if (childNode.getId().endsWith("@REF@REF@field")) {
            return false;
        } else if (childNode.getId().endsWith("@REF@REF@REF@REF")) {
            return false;
        } else if (childNode.getId().endsWith("@REF@REF@Entries")) {
            return false;
        } else if (childNode.getId().endsWith("@REF")) {
            return true;
        } else if (childNode.getId().endsWith("@ml_string") && !this.notExpandMultiLangNode()) {
            return true;
        } else {
            return childNode.getId().endsWith("@Entries");
        }
    }

    /**
     * Depth rules come first: deep fields and references, fields under a reference, references
     * inside an entry, and any id with more than four @ are leaves. Basedata other than item class
     * and multilingual nodes open only when multilingual expansion is allowed. Entries and
     * multi-select basedata always open, bill references never.
     */
    private boolean isSupportOpened(IDataEntityProperty property, TreeNode childNode) {
        if (childNode.getId().endsWith("@REF@REF@field")) {
            return false;
        } else if (childNode.getId().endsWith("@REF@REF@REF")) {
            return false;
        } else if (childNode.getId().endsWith("@REF@field")) {
            return false;
        } else if (childNode.getId().endsWith("@Entries@REF")) {
            return false;
        } else if (this.countLevel(childNode.getId()) > 4) {
            return false;
        } else if (property instanceof BasedataProp) {
            if (property instanceof ItemClassProp) {
                return false;
            } else {
                return !this.notExpandMultiLangNode();
            }
        } else if (property instanceof EntryProp) {
            return true;
        } else if (property instanceof MuliLangTextProp) {
            return !this.notExpandMultiLangNode();
        } else if (property instanceof MulBasedataProp) {
            return true;
        } else if (property instanceof RefBillProp) {
            return false;
        } else {
            return false;
        }
    }

    /**
     * This param also blocks basedata expansion in isSupportOpened and collapses a multilingual
     * node to a single text property in getCurrProperty.
     */
    private boolean notExpandMultiLangNode() {
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        return D.x(params.get("notExpandMultiLangNode"));
    }

    private boolean hiddenLinkEntryProp() {
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        return D.x(params.get("hiddenLinkEntryProp"));
    }

    /**
     * With ignoreNoDbField on, isIgnorePropertyNode drops properties whose alias gives null from
     * D.s and that are marked db-ignored.
     */
    private boolean ignoreNoDbField() {
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        return D.x(params.get("ignoreNoDbField"));
    }

    /**
     * Header-only mode: getChildNodes returns no nodes, and getDataType2 maps ml_string to string.
     */
    private boolean justShowHeaderField() {
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        return D.x(params.get("justShowHeaderField"));
    }

    /**
     * Entry-only mode: at the root only entry properties are listed, or just the one named by
     * justShowEntryFieldKey. With a key the root is hidden and the returned tree map is rebased
     * onto that entry.
     */
    private boolean justShowEntryField() {
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        return D.x(params.get("justShowEntryField"));
    }

    private boolean hiddenHeaderId() {
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        return D.x(params.get("hiddenHeaderId"));
    }

    private String justShowEntryFieldKey() {
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        return D.s(params.get("justShowEntryFieldKey"));
    }

    /**
     * hiddenFlexField removes flex fields from the grid; the tree never shows them.
     */
    private boolean hiddenFlexField() {
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        return D.x(params.get("hiddenFlexField"));
    }

    /**
     * Only changes the spelling of the flex data_type2 in getDataType2.
     */
    private boolean openByFilterOrSort() {
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        return D.x(params.get("openByFilterOrSort"));
    }

    /**
     * Node text is the localized display name or the property name, with a type marker appended
     * for entries, multi-select basedata and multilingual text. getParentName strips the same
     * markers when building row names, so both must load the same resource texts.
     */
    private void setChildNodeText(IDataEntityProperty property, TreeNode childNode) {
        LocaleString displayName = property.getDisplayName();
        String text;
        if (displayName != null) {
            text = displayName.getLocaleValue();
        } else {
            text = property.getName();
        }

        if (property instanceof EntryProp) {
            text = String.format(ResManager.loadKDString("%1$s [分录]", "EntityPropertySelectFormPlugin_6", "bos-open-formplugin", new Object[0]), text);
        }

        if (property instanceof MulBasedataProp) {
            text = String.format(ResManager.loadKDString("%1$s [多选基础资料]", "EntityPropertySelectFormPlugin_7", "bos-open-formplugin", new Object[0]), text);
        }

        if (property instanceof MuliLangTextProp) {
            text = String.format(ResManager.loadKDString("%1$s [多语言]", "EntityPropertySelectFormPlugin_8", "bos-open-formplugin", new Object[0]), text);
        }

        childNode.setText(text);
    }

    /**
     * Grid filter: a flex field is listed unless hiddenFlexField is set, which bypasses the node
     * filter that always drops flex. Entries and reference-type properties are left to the tree,
     * and under a bill reference only id and billno remain.
     */
    private boolean isIgnoreProperty(String id, IDataEntityProperty property, DynamicProperty currProp) {
        if (property instanceof FlexProp && !this.hiddenFlexField()) {
            return false;
        } else if (this.isIgnorePropertyNode(id, property)) {
            return true;
        } else if (!(property instanceof EntryProp) && !(property instanceof MulBasedataProp) && !(property instanceof BasedataProp) && !(property instanceof RefBillProp)) {
            return currProp instanceof RefBillProp && !property.getName().equals("id") && !property.getName().equals("billno");
        } else {
            return true;
        }
    }

    private boolean isIgnorePropertyNode(String id, IDataEntityProperty property) {
        String entityId = this.getEntityId();
        if (this.justShowEntryField() && ((entityId + "@REF").equals(id) || "@REF".equals(id))) {
            if (!(property instanceof EntryProp)) {
                return true;
            }

            String s = this.justShowEntryFieldKey();
            if (s != null && !property.getName().equals(s)) {
                return true;
            }
        }

        if (this.hiddenHeaderId() && "@REF".equals(id) && "id".equals(property.getName())) {
            return true;
        } else if (this.notIncludeProperty(property)) {
            return true;
        } else if (property instanceof FlexProp) {
            return true;
        } else {
            return this.ignoreNoDbField() && D.s(property.getAlias()) == null && property.isDbIgnore();
        }
    }

    /**
     * A property named multilanguagetext, or a LongProp flagged as ref id, is never listed in the
     * tree or the grid.
     */
    public boolean notIncludeProperty(IDataEntityProperty property) {
        return "multilanguagetext".equals(property.getName()) || property instanceof LongProp && ((LongProp)property).isRefId();
    }

    /**
     * Lazy load for an expanded node: the path before the first @ (64) is resolved to a type. A
     * dot (46) means a nested node, walked from the entity in nums[0]; otherwise the id is the
     * root and its entity type is used directly. Any exception is shown through FormOpener instead
     * of reaching the view.
     */
    @Override
    public void queryTreeNodeChildren(TreeNodeEvent treeNodeEvent) {
        try {
            TreeView treeView = (TreeView)this.getView().getControl("treeviewap");
            String currNodeId = treeNodeEvent.getNodeId().toString();
            String currId = currNodeId.substring(0, currNodeId.indexOf(64));
            DynamicProperty currProp = null;
            DynamicProperty parentProp = null;
            int index = currNodeId.indexOf(46);
            DynamicObjectType entityType;
            if (index > 0) {
                String[] nums = currId.split("\\.");
                MainEntityType main = EntityMetadataCache.getDataEntityType(nums[0]);
                Triple<DynamicObjectType, DynamicProperty, DynamicProperty> triple = this.getCurrProperty(nums, main, 1, (DynamicProperty)null);
                entityType = (DynamicObjectType)triple.getA();
                currProp = (DynamicProperty)triple.getB();
                parentProp = (DynamicProperty)triple.getC();
            } else {
                entityType = EntityMetadataCache.getDataEntityType(currId);
            }

            List<TreeNode> childNodes = this.getChildNodes(currNodeId, currId, entityType, parentProp, currProp);
            treeView.addNodes(childNodes);
        } catch (Exception e) {
            FormOpener.showErrorMessage(this.getView(), e);
        }

    }

    /**
     * Walks path segments from index 1, descending into the type each reference or entry points
     * to. It returns the type whose properties are shown, the last segment's property and the
     * property before it. Example: bill.items.material passes entry items, then basedata material;
     * index reaches 3, giving material's entity type, material and items. One segment returns the
     * entity type and null.
     */
    private Triple<DynamicObjectType, DynamicProperty, DynamicProperty> getCurrProperty(String[] nums, DynamicObjectType entityType, int index, DynamicProperty parent) {
        if (nums.length == 1) {
            return new Triple(entityType, null, parent);
        } else {
            String num = nums[index];
            DynamicProperty property = entityType.getProperty(num);
            DynamicObjectType objectType;
            String entityId;
            // Flex segments end the walk at once with the flex data type, whatever segments
            // follow.
            if (property instanceof FlexProp) {
                FlexProp prop = (FlexProp)property;
                objectType = prop.getFlexDataType();
                return new Triple(objectType, property, parent);
            } else if (property instanceof BasedataProp) {
                BasedataProp prop = (BasedataProp)property;
                entityId = prop.getBaseEntityId();
                objectType = EntityMetadataCache.getDataEntityType(entityId);
                ++index;
                return index == nums.length ? new Triple(objectType, property, parent) : this.getCurrProperty(nums, objectType, index, prop);
            } else if (property instanceof MuliLangTextProp) {
                MainEntityType type = new MainEntityType();
                type.getProperties().clear();
                List<EnabledLang> langEnabledLang = InteServiceHelper.getMultiLangEnabledLang();
                Iterator<EnabledLang> langIterator = langEnabledLang.iterator();

                while(langIterator.hasNext()) {
                    EnabledLang enabledLang = langIterator.next();
                    TextProp textProp = new TextProp();
                    textProp.setName(enabledLang.getNumber());
                    textProp.setDisplayName(new LocaleString(enabledLang.getName()));
                    type.getProperties().add(textProp);
                }

                // With multilingual expansion off, the language properties are replaced by one
                // text property named like the original, with its display name and its
                // unconditional must-input flag.
                if (this.notExpandMultiLangNode()) {
                    type.getProperties().clear();
                    TextProp textProp = new TextProp();
                    textProp.setName(property.getName());
                    textProp.setDisplayName(property.getDisplayName());
                    textProp.setMustInput(((MuliLangTextProp)property).isMustInput() && StringUtil.isEmpty(((MuliLangTextProp)property).getMustInputCondition()));
                    type.getProperties().add(textProp);
                }

                return new Triple(type, property, parent);
            } else if (property instanceof EntryProp) {
                EntryProp prop = (EntryProp)property;
                objectType = prop.getDynamicCollectionItemPropertyType();
                ++index;
                return index == nums.length ? new Triple(objectType, property, parent) : this.getCurrProperty(nums, objectType, index, prop);
            } else if (property instanceof MulBasedataProp) {
                MulBasedataProp prop = (MulBasedataProp)property;
                entityId = prop.getBaseEntityId();
                objectType = EntityMetadataCache.getDataEntityType(entityId);
                ++index;
                return index == nums.length ? new Triple(objectType, property, parent) : this.getCurrProperty(nums, objectType, index, prop);
            } else if (property instanceof RefBillProp) {
                RefBillProp prop = (RefBillProp)property;
                entityId = prop.getBillEntityId();
                objectType = EntityMetadataCache.getDataEntityType(entityId);
                ++index;
                return index == nums.length ? new Triple(objectType, property, parent) : this.getCurrProperty(nums, objectType, index, prop);
            } else {
                return new Triple(entityType, property, property);
            }
        }
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        try {
            String currNodeId = evt.getNodeId().toString();
            if (null != this.getPageCache().get("currNodeId") && this.getPageCache().get("currNodeId").equals(currNodeId)) {
                return;
            }

            int index = currNodeId.indexOf(46);
            if (index > 0) {
                this.showNodeProperty(currNodeId);
            } else {
                String currId = currNodeId.substring(0, currNodeId.indexOf(64));
                MainEntityType main = EntityMetadataCache.getDataEntityType(currId);
                this.showNodeProperty((String)null, main, "@REF", (DynamicProperty)null);
            }

            if (!currNodeId.equals(this.getPageCache().get("currNodeId"))) {
                this.entryRowSelect();
            }

            this.getPageCache().put("currNodeId", currNodeId);
        } catch (Exception e) {
            FormOpener.showErrorMessage(this.getView(), e);
        }

    }

    /**
     * Resolves the node's type and property through getCurrProperty and passes the path after the
     * entity, the text after the first dot, as parentNum. Example:
     * bill.items.material@REF@Entries@REF gives parentNum items.material, so its name field
     * becomes items.material.name.
     */
    private void showNodeProperty(String currNodeId) {
        String currId = currNodeId.substring(0, currNodeId.indexOf(64));
        String[] nums = currId.split("\\.");
        MainEntityType main = EntityMetadataCache.getDataEntityType(nums[0]);
        Triple<DynamicObjectType, DynamicProperty, DynamicProperty> triple = this.getCurrProperty(nums, main, 1, (DynamicProperty)null);
        DynamicObjectType entityType = (DynamicObjectType)triple.getA();
        this.showNodeProperty(currId.substring(currId.indexOf(46) + 1), entityType, currNodeId, (DynamicProperty)triple.getB());
    }

    /**
     * Only the ok operation returns data, and only when at least one row is collected; otherwise a
     * tip is shown and the form stays open.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
        super.afterDoOperation(eventArgs);
        if ("ok".equals(eventArgs.getOperateKey())) {
            DynamicObjectCollection entrySelects = this.getModel().getEntryEntity("entryselect");
            if (entrySelects.size() == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请至少选择一行", "EntityPropertySelectFormPlugin_3", "bos-open-formplugin", new Object[0]));
            } else {
                this.returnDataToParent(entrySelects);
            }
        }

    }

    /**
     * This param makes the id field of any entry required in the output, and makes checkData
     * demand it whenever another field of the same entry is picked.
     */
    private boolean entriesIdIsMustInput() {
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        return D.x(params.get("entriesIdIsMustInput"));
    }

    /**
     * Order matters: maps are built, then the optional entry id check may throw KDBizException
     * before anything is returned. Next the tree map or the flat list goes to the parent, a tip
     * with the data is shown, and the view closes.
     */
    private void returnDataToParent(DynamicObjectCollection entrySelects) {
        List<Map<String, Object>> returnData = this.buildReturnData(entrySelects);
        if (this.entriesIdIsMustInput()) {
            this.checkData(returnData);
        }

        if (this.returnTreeData()) {
            this.returnTreeDataToParent(returnData);
        } else {
            this.returnDataToParent(returnData);
        }

        this.getView().showTipNotification(D.s(returnData));
        this.getView().close();
    }

    private List<Map<String, Object>> buildReturnData(DynamicObjectCollection entrySelects) {
        List<Map<String, Object>> returnData = new ArrayList();
        Iterator<DynamicObject> selectIterator = entrySelects.iterator();

        while(selectIterator.hasNext()) {
            DynamicObject entrySelect = selectIterator.next();
            Map<String, Object> map = new HashMap();
            String sparenttype = entrySelect.getString("sparenttype");
            String sfull_number = entrySelect.getString("sfull_number");
            map.put("parent_type", sparenttype);
            map.put("parent_name", entrySelect.getString("sparentname"));
            map.put("parent_input", entrySelect.getString("sparentinput"));
            map.put("full_number", sfull_number);
            map.put("data_type", entrySelect.getString("sdata_type"));
            map.put("example_value", this.buildExampleValue(entrySelect));
            map.put("name", entrySelect.getString("sname"));
            map.put("input", entrySelect.getString("srequired"));
            if (this.entriesIdIsMustInput() && sparenttype != null && sparenttype.endsWith("@Entries") && sfull_number.endsWith(".id")) {
                map.put("input", "true");
            }

            returnData.add(map);
        }

        return returnData;
    }

    /**
     * A stored combo value wins; otherwise the example comes from the SchemaType of the mapped
     * data_type2, and flex fields get a dash.
     */
    private Object buildExampleValue(DynamicObject entrySelect) {
        String svalue = D.s(entrySelect.getString("svalue"));
        if (svalue != null) {
            return svalue;
        } else {
            String dataType2 = this.getDataType2(D.s(entrySelect.getString("sdata_type")));
            if ("Flex".equals(dataType2)) {
                return "-";
            } else {
                Schema schema = SchemaType.get(dataType2).builder().extConfig(null).build();
                return schema.getExample();
            }
        }
    }

    /**
     * Flat form: each map is reduced by setBaseInfo to data type, data_type2, array flag, full
     * number, must-input, name and example, in selection order.
     */
    private void returnDataToParent(List<Map<String, Object>> returnData) {
        List<Map<String, Object>> returnDataList = new ArrayList(returnData.size());
        Iterator<Map<String, Object>> dataIterator = returnData.iterator();

        while(dataIterator.hasNext()) {
            Map<String, Object> map = dataIterator.next();
            Map<String, Object> temp = new HashMap();
            this.setBaseInfo(map, temp);
            returnDataList.add(temp);
        }

        this.getView().returnDataToParent(returnDataList);
    }

    /**
     * Tree form keyed by full number: a top-level field is stored as is with an empty
     * parent_number, while a dotted path adds an entry for every prefix through putParentData.
     * LinkedHashMap keeps first-insertion order, and a prefix shared by several picks is rewritten
     * by each of them, the last write winning.
     */
    private void returnTreeDataToParent(List<Map<String, Object>> returnData) {
        Map<String, Map<String, Object>> returnDataMap = new LinkedHashMap();
        Iterator<Map<String, Object>> dataIterator = returnData.iterator();

        while(dataIterator.hasNext()) {
            Map<String, Object> map = dataIterator.next();
            String full_number = D.s(map.get("full_number"));
            if (full_number != null && full_number.contains(".")) {
                this.putParentData(returnDataMap, map);
            } else {
                Map<String, Object> temp = new HashMap();
                this.setBaseInfo(map, temp);
                temp.put("number", map.get("full_number"));
                temp.put("parent_number", "");
                returnDataMap.put(full_number, temp);
            }
        }

        if (this.justShowEntryField() && this.justShowEntryFieldKey() != null) {
            this.replaceEntryFieldKeyTreeDataToParent(returnDataMap);
        } else {
            this.getView().returnDataToParent(returnDataMap);
        }

    }

    // Strips the entry field key prefix from keys, full numbers and parent numbers before returning
    private void replaceEntryFieldKeyTreeDataToParent(Map<String, Map<String, Object>> returnDataMap) {
        // Example with key items: map key items.qty becomes qty, and its full_number and
        // parent_number are cut the same way. Each cut is made after the first occurrence of the
        // key in that string, and keys whose remainder gives null from D.s are dropped.
        String s = this.justShowEntryFieldKey();
        int length = s.length();
        Map<String, Map<String, Object>> temp = new LinkedHashMap(returnDataMap.size());
        Iterator<Map.Entry<String, Map<String, Object>>> entryIterator = returnDataMap.entrySet().iterator();

        while(entryIterator.hasNext()) {
            Map.Entry<String, Map<String, Object>> entry = entryIterator.next();
            Map<String, Object> value = entry.getValue();
            String substring = entry.getKey().substring(entry.getKey().indexOf(s) + length);
            if (D.s(substring) != null) {
                substring = substring.startsWith(".") ? substring.substring(1) : substring;
                String full_number = D.s(value.get("full_number"));
                if (full_number != null) {
                    full_number = full_number.substring(full_number.indexOf(s) + length);
                    full_number = full_number.startsWith(".") ? full_number.substring(1) : full_number;
                    value.put("full_number", full_number);
                }

                String parent_number = D.s(value.get("parent_number"));
                if (parent_number != null) {
                    parent_number = parent_number.substring(parent_number.indexOf(s) + length);
                    parent_number = parent_number.startsWith(".") ? parent_number.substring(1) : parent_number;
                    value.put("parent_number", parent_number);
                }

                temp.put(substring, value);
            }
        }

        this.getView().returnDataToParent(temp);
    }

    /**
     * Collects the full numbers of fields directly under an entry. Each one not ending in .id
     * requires its sibling id path among them. Example: items.qty needs items.id, otherwise
     * KDBizException names items.id.
     */
    private void checkData(List<Map<String, Object>> returnData) {
        List<String> numbers = new ArrayList(returnData.size());
        Iterator<Map<String, Object>> dataIterator = returnData.iterator();

        while(dataIterator.hasNext()) {
            Map<String, Object> map = dataIterator.next();
            String data_type = D.s(map.get("parent_type"));
            if (data_type != null && data_type.endsWith("@Entries")) {
                String full_number = D.s(map.get("full_number"));
                numbers.add(full_number);
            }
        }

        Iterator<String> numberIterator = numbers.iterator();

        while(numberIterator.hasNext()) {
            String number = numberIterator.next();
            if (number != null && !number.endsWith(".id")) {
                String temp = number.substring(0, number.lastIndexOf("."));
                temp = temp + ".id";
                if (!numbers.contains(temp)) {
                    throw new KDBizException(String.format(ResManager.loadKDString("%s 必须选择。", "EntityPropertySelectFormPlugin_5", "bos-open-formplugin", new Object[0]), temp));
                }
            }
        }

    }

    /**
     * Fields shared by the flat and tree forms; is_array is true only for the Entries data type.
     */
    private void setBaseInfo(Map<String, Object> map, Map<String, Object> temp) {
        String data_type = D.s(map.get("data_type"));
        temp.put("data_type", data_type);
        temp.put("data_type2", this.getDataType2(data_type));
        temp.put("is_array", "Entries".equals(data_type));
        temp.put("full_number", map.get("full_number"));
        temp.put("must_input", map.get("input"));
        temp.put("name", map.get("name"));
        temp.put("example_value", map.get("example_value"));
    }

    private boolean returnTreeData() {
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        return D.x(params.get("returnTreeData"));
    }

    private void putParentData(Map<String, Map<String, Object>> returnDataMap, Map<String, Object> map) {
        String dataType = D.s(map.get("data_type"));
        String parent_type = D.s(map.get("parent_type"));
        String parent_name = D.s(map.get("parent_name"));
        String name = D.s(map.get("name"));
        String input = D.s(map.get("input"));
        String full_number = D.s(map.get("full_number"));
        String parent_input = D.s(map.get("parent_input"));
        List<String> parentTypeList = this.getParentInfo(dataType, parent_type);
        List<String> parentNameList = this.getParentInfo(name, parent_name);
        List<String> parentInputList = this.getParentInfo(input, parent_input);
        List<Triple<String, String, String>> fullNumberTriple = this.getFullNumberTriple(full_number);

        for(int i = 0; i < fullNumberTriple.size(); ++i) {
            Triple<String, String, String> triple = fullNumberTriple.get(i);
            String a = (String)triple.getA();
            String b = (String)triple.getB();
            String c = (String)triple.getC();
            Map<String, Object> temp = new HashMap();
            String data_type = parentTypeList.get(i);
            String dataType2 = this.getDataType2(data_type);
            temp.put("data_type", data_type);
            temp.put("is_array", "Entries".equals(data_type));
            temp.put("data_type2", dataType2);
            temp.put("full_number", a);
            temp.put("number", c);
            temp.put("parent_number", b);
            temp.put("name", parentNameList.get(i));
            temp.put("must_input", parentInputList.get(i));
            // Only the level equal to the picked field keeps its example value; ancestor levels
            // take schema examples for their own types.
            this.setExampleValue(map, a.equals(full_number), temp, dataType2);
            returnDataMap.put(a, temp);
        }

    }

    private void setExampleValue(Map<String, Object> map, boolean hasValue, Map<String, Object> temp, String dataType2) {
        if (hasValue) {
            temp.put("example_value", D.s(map.get("example_value")));
        } else {
            Schema schema = SchemaType.get(dataType2).builder().extConfig(null).build();
            temp.put("example_value", schema.getExample());
        }

    }

    /**
     * Maps the grid data_type to the lower-case schema type. Entries and REF both become object,
     * and unknown labels become string. ml_string becomes string in header-only mode, and Flex
     * keeps its capital only when the form was opened for filter or sort.
     */
    private String getDataType2(String data_type) {
        switch(data_type) {
            case "Long":
                return "long";
            case "String":
                return "string";
            case "ml_string":
                return this.justShowHeaderField() ? "string" : "ml_string";
            case "Entries":
            case "REF":
                return "object";
            case "Flex":
                return this.openByFilterOrSort() ? "Flex" : "flex";
            case "DateTime":
                return "datetime";
            case "Boolean":
                return "boolean";
            case "Integer":
                return "integer";
            case "Date":
                return "date";
            case "Decimal":
                return "decimal";
            default:
                return "string";
        }
    }

    /**
     * Splits the @-joined parent string, keeps the parts for which D.s is non-null, and appends
     * the field's own value as the last element.
     */
    private List<String> getParentInfo(String dataType, String parentType) {
        String[] split = parentType.split("@");
        List<String> parentTypeList = new ArrayList();

        for (String s : split) {
            String temp = D.s(s);
            if (temp != null) {
                parentTypeList.add(temp);
            }
        }

        parentTypeList.add(dataType);
        return parentTypeList;
    }

    // For "a.b.c" returns (a, "", a), (a.b, a, b), (a.b.c, a.b, c): full number, parent number, last part
    private List<Triple<String, String, String>> getFullNumberTriple(String input) {
        String[] parts = input.split("\\.");
        List<String> prefixes = new ArrayList(parts.length);
        StringBuilder currentPrefix = new StringBuilder();

        for(int i = 0; i < parts.length; ++i) {
            if (i > 0) {
                currentPrefix.append(".");
            }

            currentPrefix.append(parts[i]);
            prefixes.add(currentPrefix.toString());
        }

        List<Triple<String, String, String>> triples = new ArrayList(prefixes.size());
        Iterator<String> prefixIterator = prefixes.iterator();

        while(prefixIterator.hasNext()) {
            String prefix = prefixIterator.next();
            String[] subParts = prefix.split("\\.");
            String parent;
            String last;
            // A one-part prefix is top level, so it gets an empty parent and is its own last part.
            if (subParts.length == 1) {
                parent = "";
                last = prefix;
            } else {
                parent = String.join(".", Arrays.copyOf(subParts, subParts.length - 1));
                last = subParts[subParts.length - 1];
            }

            triples.add(new Triple(prefix, parent, last));
        }

        return triples;
    }

    /**
     * Each row click re-syncs the collected rows with the grid's current selection, then shows the
     * number of collected rows in select_count.
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        this.addSelectFields();
        DynamicObjectCollection selects = this.getModel().getEntryEntity("entryselect");
        Label label = (Label)this.getView().getControl("select_count");
        label.setText(String.format(ResManager.loadKDString("已选（%s）", "EntityPropertySelectFormPlugin_4", "bos-open-formplugin", new Object[0]), selects.size()));
    }

    /**
     * Diffs the current grid selection against current_entry_selected, the full numbers picked in
     * this node last time. Ones no longer selected leave entryselect, single mode then clears
     * everything, and selected rows not already collected are added. Picks from other nodes
     * survive, since only this node's cached numbers can be removed. Example: cached items.qty and
     * items.price, now items.qty, removes items.price.
     */
    private void addSelectFields() {
        EntryGrid entryGrid = (EntryGrid)this.getControl("entryentity");
        int[] selectRows = entryGrid.getSelectRows();
        DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
        DynamicObjectCollection entryselect = this.getModel().getEntryEntity("entryselect");
        Set<String> rightSet = new HashSet(entryselect.size());
        Set<String> leftSet = new HashSet(selectRows.length);
        Iterator<DynamicObject> selectIterator = entryselect.iterator();

        while(selectIterator.hasNext()) {
            DynamicObject object = selectIterator.next();
            rightSet.add(object.getString("sfull_number"));
        }

        List<String> leftListFormCache;
        for (int selectRow : selectRows) {
            leftSet.add(((DynamicObject)entryentity.get(selectRow)).getString("full_number"));
        }

        // When the parsed list is null or empty, as before any pick in this node, nothing is
        // removed.
        leftListFormCache = (List)Json.toObject(this.getView().getPageCache().get("current_entry_selected"));
        List<String> deleteList;
        if (leftListFormCache != null && !leftListFormCache.isEmpty()) {
            deleteList = new ArrayList();

            for (String s : leftListFormCache) {
                if (!leftSet.contains(s)) {
                    deleteList.add(s);
                }
            }

            List<Integer> deleteRowSeq = new ArrayList();
            Iterator<DynamicObject> rowIterator = entryselect.iterator();

            while(rowIterator.hasNext()) {
                DynamicObject object = rowIterator.next();
                if (deleteList.contains(object.getString("sfull_number"))) {
                    // The entryselect seq minus one is used as the row index handed to
                    // deleteEntryRows.
                    deleteRowSeq.add(object.getInt("seq") - 1);
                }
            }

            this.deleteEntryRows(deleteRowSeq);
        }

        // In single mode every collected row is removed before the current selection is added.
        if (this.isSingleSelect()) {
            this.deleteAllEntryRows(entryselect);
            rightSet.clear();
        }

        this.addSelectEntry(selectRows, entryentity, rightSet, leftSet);
    }

    private void deleteAllEntryRows(DynamicObjectCollection entryselect) {
        List<Integer> deleteRowSeq = new ArrayList();
        Iterator<DynamicObject> rowIterator = entryselect.iterator();

        while(rowIterator.hasNext()) {
            DynamicObject object = rowIterator.next();
            deleteRowSeq.add(object.getInt("seq") - 1);
        }

        this.deleteEntryRows(deleteRowSeq);
    }

    /**
     * Deletes by row index in one model call and then refreshes the selection grid.
     */
    private void deleteEntryRows(List<Integer> deleteRowSeq) {
        int[] rowIndex = new int[deleteRowSeq.size()];

        for(int i = 0; i < deleteRowSeq.size(); ++i) {
            Integer integer = deleteRowSeq.get(i);
            rowIndex[i] = integer;
        }

        this.getModel().deleteEntryRows("entryselect", rowIndex);
        this.getView().updateView("entryselect");
    }

    /**
     * rightSet holds the full numbers collected before this click, so a row already collected is
     * not added twice; leftSet becomes the cached selection for the next diff.
     */
    private void addSelectEntry(int[] selectRows, DynamicObjectCollection entryentity, Set<String> rightSet, Set<String> leftSet) {
        for(int selectRow : selectRows) {
            DynamicObject object = (DynamicObject)entryentity.get(selectRow);
            if (!rightSet.contains(object.getString("full_number"))) {
                this.createNewSelectEntryRow(object);
            }
        }

        this.getView().updateView("entryselect");
        this.getView().getPageCache().put("current_entry_selected", Json.toString(leftSet));
    }

    // Re-selects the rows of the current node that are already in the selection entry
    private void entryRowSelect() {
        // Row seq in entryentity counts from 0 in showNodeProperty, so it is used directly as the
        // grid index, and the first match gets focus.
        DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
        DynamicObjectCollection entryselect = this.getModel().getEntryEntity("entryselect");
        EntryGrid entryGrid = (EntryGrid)this.getControl("entryentity");
        List<Integer> arr = new ArrayList();
        Set<String> set = new HashSet();
        List<String> list = new ArrayList();
        Iterator<DynamicObject> rowIterator = entryselect.iterator();

        while(rowIterator.hasNext()) {
            DynamicObject object = rowIterator.next();
            set.add(object.getString("sfull_number"));
        }

        rowIterator = entryentity.iterator();

        while(rowIterator.hasNext()) {
            DynamicObject object = rowIterator.next();
            String fullNumber = object.getString("full_number");
            if (set.contains(fullNumber)) {
                arr.add(object.getInt("seq"));
                list.add(fullNumber);
            }
        }

        if (!arr.isEmpty()) {
            int[] integers = new int[arr.size()];

            for(int i = 0; i < arr.size(); ++i) {
                integers[i] = arr.get(i);
            }

            entryGrid.selectRows(integers, integers[0]);
        }

        // Caches this node's re-selected full numbers so that the next addSelectFields removes
        // only picks unticked in this node.
        this.getView().getPageCache().put("current_entry_selected", Json.toString(list));
    }

    /**
     * Copies the grid row into a new entryselect row column by column, each target named like the
     * source with an s prefix. value carries the combo example, and the parent columns carry what
     * buildReturnData and putParentData need.
     */
    private void createNewSelectEntryRow(DynamicObject object) {
        String name = object.getString("full_number");
        int index = this.getModel().createNewEntryRow("entryselect");
        this.getModel().setValue("sfull_number", name, index);
        this.getModel().setValue("snumber", object.getString("number"), index);
        this.getModel().setValue("sname", object.getString("name"), index);
        this.getModel().setValue("sdata_type", object.getString("data_type"), index);
        this.getModel().setValue("srequired", object.getString("required"), index);
        this.getModel().setValue("svalue", object.getString("value"), index);
        this.getModel().setValue("sparenttype", object.getString("parenttype"), index);
        this.getModel().setValue("sparentname", object.getString("parentname"), index);
        this.getModel().setValue("sparentinput", object.getString("parentinput"), index);
    }
}

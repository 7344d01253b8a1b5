/*
 * List plugin for MCP servers with an application tree beside the list. Choosing a cloud in
 * "chcloud" rebuilds the tree with that cloud's applications under a "root_all_app" root. Clicking
 * a node stores its id in the page cache under "nodeId", and setFilter later reads it to restrict
 * rows by app_id. setFilter also adds a filter on the chosen cloud. A hyperlink opens the server
 * in view status in a new tab. The "getmcpurl" operation joins a system-parameter base URL with
 * the server number and shows the result in a separate form.
 */
package kd.bos.open.v3.form.restapi;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ListboxClickListener;
import kd.bos.form.control.events.ListboxEvent;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.isc.util.dt.D;
import kd.bos.list.BillList;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.open.v3.core.model.api.RestApiCommonConst;
import kd.bos.openapi.common.spi.OpenApiDataServiceFactory;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.openapi.form.util.FormOpener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * @desc mcp服务管理界面插件
 */
public class McpServerListPlugin extends StandardTreeListPlugin implements RestApiCommonConst, ListboxClickListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        if ("chcloud".equals(e.getProperty().getName())) {
            // Only the first change in the change set is read.
            DynamicObject cloud = (DynamicObject) e.getChangeSet()[0].getNewValue();
            if (cloud != null) {
                buildTreeByCloud(cloud.getString("id"));
                // Clears the selection and refreshes so that rows picked under the previous cloud
                // do not stay selected, and the list is filtered again for the new cloud.
                BillList billList = this.getControl("billlistap");
                billList.clearSelection();
                billList.refresh();
            } else {
                buildTreeByCloud(null);
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        TreeView tv1 = (TreeView) getView().getControl("treeview");
        // Clears the tree on new data; buildTreeByCloud(null) then lists applications from every
        // cloud.
        tv1.deleteAllNodes();
        buildTreeByCloud(null);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    /**
     * 传递的云环境未选择时为null
     */
    private void buildTreeByCloud(String cloudId) {
        TreeNode rootNode = new TreeNode(null, "root_all_app", ResManager.loadKDString("全部应用", "OpenApiListPlugin_9", "bos-open-formplugin"), true);
        rootNode.setIsOpened(true);
        QFilter[] filters = null;
        // A null or empty cloudId adds no filter, so the query returns all applications.
        if (!StringUtil.isEmpty(cloudId)) {
            QFilter bizcloudFilter = new QFilter("bizcloud", "=", cloudId);
            filters = bizcloudFilter.toArray();
        }
        // 云环境下的、应用树
        DynamicObjectCollection apps = QueryServiceHelper.query("bos_devportal_bizapp", "id,name,number,type", filters);
        for (DynamicObject app : apps) {
            String appId = app.getString("id");
            String number = app.getString("number");
            String name = app.getString("name");
            // An application with an empty name falls back to its number as the node text.
            String nodeName = StringUtil.isEmpty(name) ? number : name;
            // Applications of type "2" get an extension suffix on their node text.
            if ("2".equals(app.getString("type"))) {
                nodeName += ResManager.loadKDString("【扩展】", "TreeNodeUtil_1", "bos-open-formplugin");
            }
            TreeNode appNode = new TreeNode(D.s("root_all_app"), appId, nodeName, false);
            rootNode.addChild(appNode);
        }
        TreeView tree = (TreeView) this.getView().getControl("treeview");
        // Deleting all nodes first makes repeated calls replace the tree rather than append a
        // second root.
        tree.deleteAllNodes();
        tree.addNode(rootNode);
        tree.focusNode(rootNode);
        // Clicks, focuses and checks the root, then records it as the tree model's root and
        // current node, so later node refreshes find children in this model.
        tree.treeNodeClick(null, rootNode.getId());
        tree.checkNode(rootNode);
        this.getTreeModel().setRoot(rootNode);
        this.getTreeModel().setCurrentNodeId(rootNode.getId());
        this.getView().updateView("treeview");
    }

    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Cancels the default hyperlink handling. Instead it opens the clicked row's record in
        // view status, passing the id also as the MUTEX_OBJ_ID custom parameter.
        args.setCancel(true);
        BillList billList = (BillList) args.getHyperLinkClickEvent().getSource();
        long id = D.l(billList.getCurrentSelectedRowInfo().getPrimaryKeyValue());
        BillShowParameter param = new BillShowParameter();
        param.setFormId("open_mcp_server");
        param.setPkId(id);
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        param.setCustomParam("MUTEX_OBJ_ID", String.valueOf(id));
        param.setStatus(OperationStatus.VIEW);
        this.getView().showForm(param);
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // The filter is null when no node was clicked or the root was clicked; in that case no
        // application restriction is intended.
        QFilter f = this.buildCustomFilterByNodeId();
        e.addCustomQFilter(f);
        this.addCloudFilter(e);
    }

    private QFilter buildCustomFilterByNodeId() {
        String nodeId = (String) getView().getPageCache().get("nodeId");
        // For example, a cached nodeId of "root_all_app" or none returns null, while an
        // application node id "123" returns app_id = "123".
        if (nodeId != null && !"root_all_app".equals(nodeId)) {
            return new QFilter("app_id", "=", nodeId);
        }
        return null;
    }

    private void addCloudFilter(SetFilterEvent e) {
        // The cloud filter follows the app.bizcloud.id path and is added only when a cloud id
        // value is present.
        String cid = D.s(this.getModel().getValue("chcloud_id"));
        if (cid != null) {
            QFilter f = new QFilter("app.bizcloud.id", "=", cid);
            e.addCustomQFilter(f);
        }
    }

    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        super.treeNodeClick(e);
        // Stored as a string for buildCustomFilterByNodeId to read when the list filter is next
        // built.
        getView().getPageCache().put("nodeId", D.s(e.getNodeId()));
    }

    @Override
    public void listboxClick(ListboxEvent listboxEvent) {

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if ("getmcpurl".equals(operateKey)) {
            String url = D.s(OpenApiDataServiceFactory.getOpenApiDataService().getSysParameter("api_mcp_server_url", ""));
            // A null parameter value shows a tip pointing to the OpenAPI system parameters, and no
            // form opens.
            if (url == null) {
                this.getView().showTipNotification(ResManager.loadKDString("MCP服务URL未配置，请前往“公共设置>参数配置>系统参数>OpenAPI参数”设置MCP服务参数。", "McpServerListPlugin_0", "bos-open-formplugin"));
            } else {
                long selectedId = D.l(FormOpener.getSelectedId(this, args));
                // With no selected row, or one whose record is not found, nothing is shown.
                if (selectedId != 0) {
                    DynamicObject obj = BusinessDataServiceHelper.loadSingle("open_mcp_server", "number", new QFilter[]{new QFilter("id", "=", selectedId)});
                    if (obj != null) {
                        String number = obj.getString("number");
                        // Joins without a doubled slash: base "base" or "base/" with number
                        // "srv01" both give "base/srv01". The URL passed on is then
                        // "base/srv01/sse".
                        url = url.endsWith("/") ? url + number : url + "/" + number;

                        Map<String, Object> customParams = new HashMap<>(1);
                        customParams.put("mcp_url", url + "/sse");
                        FormOpener.showForm(this, "open_mcp_server_url", null, customParams, null);
                    }
                }
            }
        }
    }

    @Override
    public void refreshNode(RefreshNodeEvent e) {
        super.refreshNode(e);

        TreeNode root = this.getTreeModel().getRoot();
        String currNodeId = (String) e.getNodeId();
        // Looks up the node being expanded in the stored tree, searching to depth 5. If the node
        // has children, they are handed back, so application nodes built in buildTreeByCloud
        // appear when the root expands.
        TreeNode currNode = root.getTreeNode(currNodeId, 5);
        if (currNode.getChildren() != null && !currNode.getChildren().isEmpty()) {
            e.setChildNodes(currNode.getChildren());
        }
    }

}

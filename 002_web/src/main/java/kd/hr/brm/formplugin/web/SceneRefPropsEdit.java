/*
 * Lets a user pick bill-head fields of an entity by moving nodes between a left and a right tree
 * view, then returns the picks to the calling page. The full field tree is built once per depth
 * and kept as JSON in the page cache. The left view shows that tree minus the picked ids, and the
 * right view shows only the picked ids plus the parents needed to hold them. Every click, move or
 * depth switch reloads state from the page cache and rebuilds both views, left first, because the
 * right view is derived from the cached left tree.
 */
package kd.hr.brm.formplugin.web;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.treebuilder.EntityFieldTreeBuildOption;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.brm.common.constants.SceneConstants;
import kd.hr.brm.formplugin.web.copybos.EntityFieldTreeBuilderImpl;
import kd.hr.hbp.formplugin.web.util.TreeViewSearchTool;

public class SceneRefPropsEdit extends AbstractFormPlugin implements SceneConstants, SearchEnterListener {
    // 树控件
    private static final String FIELD_TREE = "fieldtree";
    private static final String LEFT_FIELD_TREE = "leftfieldtree";
    private static final String RIGHT_FIELD_TREE = "rightfieldtree";
    /**
     * Cache key for the list of picked node ids, the ones shown on the right; despite its name, it
     * decides what is removed from the left tree.
     */
    private static final String LEFT_CHECK_NODES = "checkNodes";
    /**
     * Cache key for the ids removed from the right tree on its last rebuild.
     */
    private static final String RIGHT_CHECK_NODES = "unCheckNodes";

    private static final String LEFT_SEARCH_AP = "leftsearchap";
    private static final String RIGHT_SEARCH_AP = "rightsearchap";

    /**
     * Cache flag; "false" makes the next treelv change skip the rebuild, and is used while the
     * checkbox is forced back to true.
     */
    private static final String CHANGE_LV = "changelv";

    /**
     * Tree depths: 2 builds bill-head fields only, 3 also includes base-data reference properties.
     */
    private static final int LV_2 = 2;
    private static final int LV_3 = 3;

    // 按钮
    private static final String BTN_OK = "btnok";
    private static final String BTN_MOVE_RIGHT = "moveright";
    private static final String BTN_MOVE_LEFT = "moveleft";

    private EntityMetadata getEntityMetadata() {
        String entityId = (String) this.getView().getFormShowParameter().getCustomParam("entityId");
        return MetadataDao.readRuntimeMeta(entityId, MetaCategory.Entity);
    }

    private int getTreeLv() {
        // The page cache wins over the show parameter, so after a depth switch the cached value
        // replaces the one passed in; a blank value from both gives depth 2.
        String showLv = getPageCache().get("treelv");
        if (StringUtils.isEmpty(showLv)) {
            showLv = (String) this.getView().getFormShowParameter().getCustomParam("treelv");
        }
        return StringUtils.isBlank(showLv) ? LV_2 : Integer.parseInt(showLv);
    }

    private void setTreeLv(int treeLv) {
        getPageCache().put("treelv", String.valueOf(treeLv));
    }

    /**
     * 注册事件监听
     *
     * @param e 事件对象
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTN_OK, BTN_MOVE_RIGHT, BTN_MOVE_LEFT);
        // Both search boxes share this plugin as listener; search() tells them apart by key.
        Search searchEdit = this.getControl(LEFT_SEARCH_AP);
        searchEdit.addEnterListener(this);
        Search rightSearchEdit = this.getControl(RIGHT_SEARCH_AP);
        rightSearchEdit.addEnterListener(this);
    }

    /**
     * 按钮点击事件
     *
     * @param evt 事件源
     */
    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        if (BTN_MOVE_RIGHT.equals(key)) {
            moveRight();
        } else if (BTN_MOVE_LEFT.equals(key)) {
            moveLeft();
        } else if (BTN_OK.equals(key)) {
            returnData();
        }
    }

    /**
     * 字段改变事件
     *
     * @param args 事件源
     */
    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        String key = args.getProperty().getName();
        if ("treelv".equals(key)) {
            String leftCheckNodeStr = getPageCache().get(LEFT_CHECK_NODES);
            if (StringUtils.isNotEmpty(leftCheckNodeStr)) {
                List<String> checkNodeIds = SerializationUtils.fromJsonStringToList(leftCheckNodeStr, String.class);
                // A two-part dotted id such as "org.id" is a depth-3 property pick, which depth 2
                // cannot show.
                boolean isHasChildProp = checkNodeIds.stream().anyMatch(nodeId -> nodeId.split("\\.").length == 2);
                // Only turning depth 3 off is blocked; the new value of the treelv property is
                // read as a boolean.
                if (isHasChildProp && !(boolean) args.getChangeSet()[0].getNewValue()) {
                    // Set before forcing the value back, so that if setValue re-enters this
                    // handler, that pass skips the rebuild.
                    getPageCache().put(CHANGE_LV, Boolean.FALSE.toString());
                    // 已经勾选基础资料属性字段，无法取消勾选
                    getView().showTipNotification(ResManager.loadKDString("已经勾选基础资料属性字段，无法取消勾选", "", " "));
                    getModel().setValue("treelv", true);
                    return;
                }
            }
            String changeLv = getPageCache().get(CHANGE_LV);
            if (StringUtils.isEmpty(changeLv) || Boolean.parseBoolean(changeLv)) {
                changeLv();
            }
            // Reset on every pass so the next real change rebuilds again.
            getPageCache().put(CHANGE_LV, Boolean.TRUE.toString());
        }
    }

    private void changeLv() {
        boolean isLv3 = (boolean) this.getModel().getValue("treelv");
        // The depth must be cached before getTree runs below, because getTree takes its cache key
        // and build option from it.
        setTreeLv(isLv3 ? LV_3 : LV_2);
        if (isLv3) {
            List<String> checkNodeIds = getCheckNodeIds();
            List<String> baseDataIds = getBaseDataIds(getTree());
            ListIterator<String> iterator = checkNodeIds.listIterator();
            while (iterator.hasNext()) {
                String nodeId = iterator.next();
                // At depth 3 a base-data field becomes a parent node, so its pick is rewritten to
                // the id property under it, e.g. "org" becomes "org.id", instead of standing for
                // the whole parent.
                if (baseDataIds.contains(nodeId)) {
                    iterator.set(nodeId + ".id");
                }
            }
            getPageCache().put(LEFT_CHECK_NODES, SerializationUtils.toJsonString(checkNodeIds));
        }
        // Left is rebuilt before right because getUnCheckNodeIds reads the cached left tree.
        initLeftTree();
        initRightTree();
    }

    /**
     * 获取引用属性所属的父字段id
     *
     * @param checkNodeIds 查找范围ids
     * @return 父字段ids
     */
    private Set<String> getParentIds(List<String> checkNodeIds) {
        Set<String> parentIds = new HashSet<>();
        for (String nodeId : checkNodeIds) {
            // Only dotted ids have a parent: "org.id" adds "org", while a plain "billno" adds
            // nothing.
            if (nodeId.contains(".")) {
                String[] keys = nodeId.split("\\.");
                parentIds.add(keys[0]);
            }
        }
        return parentIds;
    }

    /**
     * 将右树勾选的字段移回左树
     */
    private void moveLeft() {
        TreeView tree = getView().getControl(RIGHT_FIELD_TREE);
        List<String> checkNodeIds = SerializationUtils.fromJsonStringToList(getPageCache().get(LEFT_CHECK_NODES),
            String.class);
        // Ids checked on the right leave the picked list, so they reappear on the left.
        checkNodeIds.removeAll(tree.getTreeState().getCheckedNodeIds());
        if (isLv3()) {
            // 3级包含引用属性id
            Set<String> parentIds = getParentIds(tree.getTreeState().getCheckedNodeIds());
            checkNodeIds.removeAll(parentIds);
        }
        getPageCache().put(LEFT_CHECK_NODES, SerializationUtils.toJsonString(checkNodeIds));
        initLeftTree();
        initRightTree();
    }

    /**
     * 将左树勾选的字段移到右树
     */
    private void moveRight() {
        TreeView tree = getView().getControl(LEFT_FIELD_TREE);
        List<String> checkedNodeIds = tree.getTreeState().getCheckedNodeIds();
        String leftCheckNodeStr = getPageCache().get(LEFT_CHECK_NODES);
        if (StringUtils.isNotEmpty(leftCheckNodeStr)) {
            List<String> oldCheckNodeIds = SerializationUtils.fromJsonStringToList(leftCheckNodeStr, String.class);
            // The union keeps earlier picks first and drops duplicates, e.g. ["a","b"] plus
            // ["b","c"] gives ["a","b","c"].
            checkedNodeIds = Stream.of(oldCheckNodeIds, checkedNodeIds).flatMap(Collection::stream).distinct().collect(
                Collectors.toList());
        }
        getPageCache().put(LEFT_CHECK_NODES, SerializationUtils.toJsonString(checkedNodeIds));
        initLeftTree();
        initRightTree();
    }

    /**
     * 根据左/右树搜索框过滤树节点
     */
    @Override
    public void search(SearchEnterEvent evt) {
        Search source = (Search) evt.getSource();
        String searchText = evt.getText();
        if (StringUtils.equals(LEFT_SEARCH_AP, source.getKey())) {
            TreeView tv = getView().getControl(LEFT_FIELD_TREE);
            TreeViewSearchTool.search(searchText, tv, super.getPageCache());
        } else {
            TreeView tv = getView().getControl(RIGHT_FIELD_TREE);
            TreeViewSearchTool.search(searchText, tv, super.getPageCache());
        }
    }

    /**
     * 新建时执行.
     *
     * @param e 事件对象
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // The value is cast straight to boolean, so the caller must pass showTreeLv.
        boolean showTreeLv = (boolean) this.getView().getFormShowParameter().getCustomParam("showTreeLv");
        this.getView().setVisible(showTreeLv, "treelv");
        this.getModel().setValue("treelv", isLv3());
        String entityId = (String) getView().getFormShowParameter().getCustomParam("entityId");
        // 实体标识不为空则实例化左右两树
        if (StringUtils.isNotEmpty(entityId)) {
            initLeftTree();
            initRightTree();
        }
    }

    /**
     * 是否为三级树
     *
     * @return 是否为三级树
     */
    private boolean isLv3() {
        return getTreeLv() == LV_3;
    }

    /**
     * 初始化左树
     */
    private void initLeftTree() {
        initTree(true);
    }

    /**
     * 初始化右树
     */
    private void initRightTree() {
        initTree(false);
    }

    private TreeNode getTree() {
        // The depth is appended to the cache key, e.g. "fieldtree3", so the two depths are cached
        // apart.
        String fieldTree = getPageCache().get(FIELD_TREE + getTreeLv());
        if (StringUtils.isNotEmpty(fieldTree)) {
            return SerializationUtils.fromJsonString(fieldTree, TreeNode.class);
        } else {
            EntityFieldTreeBuildOption option = new EntityFieldTreeBuildOption();
            option.setIncludeBDRefProp(isLv3());
            option.setOnlyBillHead(true);
            EntityFieldTreeBuilderImpl builder = new EntityFieldTreeBuilderImpl(getEntityMetadata(), option);
            TreeNode root = builder.build();
            // The JSON is written before root is returned, so deletions that initTree makes on the
            // returned node do not reach the cache, and every cache hit yields a fresh copy.
            getPageCache().put(FIELD_TREE + getTreeLv(), SerializationUtils.toJsonString(root));
            return root;
        }
    }

    /**
     * Rebuilds one view from a fresh copy of the full field tree. The left view drops picked ids.
     * The right view drops every id still on the left except picked ones and, at depth 3, their
     * parents. Both then drop parents left with no children, and the pruned tree is cached under
     * the view's key for getUnCheckNodeIds and returnData.
     */
    public void initTree(boolean isLeft) {
        TreeNode root = getTree();
        TreeView tree = getView().getControl(isLeft ? LEFT_FIELD_TREE : RIGHT_FIELD_TREE);
        tree.deleteAllNodes();
        tree.addNode(root);
        // 展开第一个子节点
        if (!CollectionUtils.isEmpty(root.getChildren())) {
            tree.expand(root.getChildren().get(0).getId());
        }
        if (isLeft) {
            // 移除左树已经选择的字段
            List<String> checkNodeIds = getCheckNodeIds();
            checkNodeIds.forEach(root::deleteChildNode);
            // 删除空节点
            List<String> emptyNodeIds = deleteEmptyNode(root);
            // For the left tree, emptied parents join the picked list written back below, so a
            // field whose properties were all picked counts as picked.
            checkNodeIds.addAll(emptyNodeIds);
            // 根据勾选删除左树
            tree.deleteNodes(checkNodeIds);
            getPageCache().put(LEFT_CHECK_NODES, SerializationUtils.toJsonString(checkNodeIds));
        } else {
            // 移除右树未选框的字段
            List<String> unCheckNodeIds = getUnCheckNodeIds();
            unCheckNodeIds.forEach(root::deleteChildNode);
            // 删除空节点
            List<String> emptyNodeIds = deleteEmptyNode(root);
            unCheckNodeIds.addAll(emptyNodeIds);
            // 根据未勾选列表删除右树
            tree.deleteNodes(unCheckNodeIds);
            getPageCache().put(RIGHT_CHECK_NODES, SerializationUtils.toJsonString(unCheckNodeIds));
        }
        getPageCache().put((isLeft ? LEFT_FIELD_TREE : RIGHT_FIELD_TREE), SerializationUtils.toJsonString(root));
    }

    private List<String> getCheckNodeIds() {
        // Cached picks win; on first open, the picks come from the "Name" entries of the value
        // parameter, skipping entries without one.
        List<String> checkNodeIds = Lists.newArrayListWithExpectedSize(10);
        String leftCheckNodeStr = getPageCache().get(LEFT_CHECK_NODES);
        if (StringUtils.isNotEmpty(leftCheckNodeStr)) {
            checkNodeIds = SerializationUtils.fromJsonStringToList(leftCheckNodeStr, String.class);
        } else {
            List<Map<String, Object>> refProps = (List<Map<String, Object>>) this.getView().getFormShowParameter().getCustomParams().get("value");
            if (refProps == null) {
                refProps = Lists.newArrayListWithExpectedSize(10);
            }
            for (Map<String, Object> refProp : refProps) {
                String nodeId = (String) refProp.get("Name");
                if (nodeId != null) {
                    checkNodeIds.add(nodeId);
                }
            }
        }
        // 过滤实体标识节点和单据头节点
        checkNodeIds.remove(getEntityMetadata().getKey());
        checkNodeIds.remove("_headNode_");
        return checkNodeIds;
    }

    /**
     * 获取右树未勾选属性列表
     */
    private List<String> getUnCheckNodeIds() {
        List<String> checkNodeIds = getCheckNodeIds();
        // Reads the left tree cached by initLeftTree, so this must run after it; its ids are the
        // ones not picked.
        TreeNode leftRoot = SerializationUtils.fromJsonString(getPageCache().get(LEFT_FIELD_TREE), TreeNode.class);
        List<String> allNodeIds = getTreeIds(leftRoot);
        allNodeIds.removeAll(checkNodeIds);
        allNodeIds.remove(getEntityMetadata().getKey());
        allNodeIds.remove("_headNode_");
        // At depth 3 a parent such as "org" can sit in both trees when only some of its properties
        // were picked; it is kept on the right so "org.id" has a place there.
        if (isLv3()) {
            // 3级包含引用属性id
            Set<String> parentIds = new HashSet<>();
            for (String nodeId : checkNodeIds) {
                if (nodeId.contains(".")) {
                    String[] keys = nodeId.split("\\.");
                    parentIds.add(keys[0]);
                }
            }
            allNodeIds.removeAll(parentIds);
        }
        return allNodeIds;
    }

    private List<String> getBaseDataIds(TreeNode root) {
        // Collects the ids of every node that has children, except the entity key and head node;
        // changeLv treats these as base-data fields.
        Set<String> nodeIds = new HashSet<>();
        getBaseDataIds(root, nodeIds);
        return new ArrayList<>(nodeIds);
    }

    private void getBaseDataIds(TreeNode node, Set<String> nodeIds) {
        if (!CollectionUtils.isEmpty(node.getChildren())) {
            String nodeId = node.getId();
            if (!nodeId.equals(getEntityMetadata().getKey()) && (!nodeId.equals("_headNode_"))) {
                nodeIds.add(nodeId);
            }
            for (TreeNode child : node.getChildren()) {
                getBaseDataIds(child, nodeIds);
            }
        }
    }

    private List<String> getTreeIds(TreeNode root) {
        Set<String> nodeIds = new HashSet<>();
        getTreeIds(root, nodeIds);
        return new ArrayList<>(nodeIds);
    }

    private void getTreeIds(TreeNode root, Set<String> nodeIds) {
        // Walks the whole tree including the root; null or empty ids are skipped.
        String id = root.getId();
        if (StringUtils.isNotEmpty(id)) {
            nodeIds.add(id);
        }
        if (!CollectionUtils.isEmpty(root.getChildren())) {
            for (TreeNode child : root.getChildren()) {
                getTreeIds(child, nodeIds);
            }
        }
    }

    /**
     * 将右树已选字段返回给父页面
     */
    protected void returnData() {
        // Uses the right tree cached by the last initRightTree, so the returned picks match what
        // the user sees.
        TreeNode treeNode = SerializationUtils.fromJsonString(getPageCache().get(RIGHT_FIELD_TREE), TreeNode.class);
        List<Map<String, String>> refProps = root2ListMap(treeNode, getDisplayMap());
        Map<String, Object> returnData = new HashMap<>();
        // The parent receives JSON shaped like {"treelv":3,"refProps":[...]}.
        returnData.put("treelv", getTreeLv());
        returnData.put("refProps", refProps);
        getView().returnDataToParent(SerializationUtils.toJsonString(returnData));
        this.getView().close();
    }

    private Map<String, String> getDisplayMap() {
        // Maps Name to fDName for original entries that had a display name, so picks kept through
        // the dialog keep their name; new picks get null.
        List<Map<String, String>> oldRefProps = (List<Map<String, String>>) this.getView().getFormShowParameter().getCustomParams().get("value");
        if (oldRefProps == null) {
            return new HashMap<>();
        }
        Map<String, String> displayNameMap = new HashMap<>(oldRefProps.size());
        for (Map<String, String> refProp : oldRefProps) {
            if (refProp.containsKey("fDName")) {
                displayNameMap.put(refProp.get("Name"), refProp.get("fDName"));
            }
        }
        return displayNameMap;
    }

    private List<Map<String, String>> root2ListMap(TreeNode root, Map<String, String> displayNameMap) {
        List<Map<String, String>> mapList = new ArrayList<>();
        if (!CollectionUtils.isEmpty(root.getChildren())) {
            // Only the first child of root is read, as the bill head.
            TreeNode billHeadNode = root.getChildren().get(0);
            if (!CollectionUtils.isEmpty(billHeadNode.getChildren())) {
                for (TreeNode propNode : billHeadNode.getChildren()) {
                    // At depth 3 a field with children yields one entry per child and none for
                    // itself, e.g. "org" holding "org.id" and "org.name" gives two entries; a
                    // field without children gives one.
                    if (isLv3()) {
                        if (!CollectionUtils.isEmpty(propNode.getChildren())) {
                            for (TreeNode node : propNode.getChildren()) {
                                mapList.add(node2Map(node, displayNameMap));
                            }
                        } else {
                            mapList.add(node2Map(propNode, displayNameMap));
                        }
                    } else {
                        mapList.add(node2Map(propNode, displayNameMap));
                    }
                }
            }
        }
        return mapList;
    }

    // treenode 转hashmap
    private Map<String, String> node2Map(TreeNode node, Map<String, String> displayNameMap) {
        Map<String, String> map = new HashMap<>();
        map.put("fDName", displayNameMap.get(node.getId()));
        // fName is the long text cut at its last "(", e.g. "Org(org)" gives "Org".
        map.put("fName", node.getLongText().substring(0, node.getLongText().lastIndexOf("(")));
        map.put("Name", node.getId());
        map.put("parentId", node.getParentid());
        return map;
    }

    private List<String> deleteEmptyNode(TreeNode root) {
        List<String> deleteNodeIds = new ArrayList<>(10);
        if (!CollectionUtils.isEmpty(root.getChildren())) {
            // Looks only one level below the bill head.
            TreeNode billHeadNode = root.getChildren().get(0);
            if (!CollectionUtils.isEmpty(billHeadNode.getChildren())) {
                Iterator<TreeNode> iterator = billHeadNode.getChildren().iterator();
                while (iterator.hasNext()) {
                    TreeNode treeNode = iterator.next();
                    // Only a child whose list exists but is empty, such as a parent emptied by
                    // earlier deletions, is removed; nodes whose children list is null are kept.
                    if (null != treeNode.getChildren() && treeNode.getChildren().isEmpty()) {
                        deleteNodeIds.add(treeNode.getId());
                        // Iterator removal prunes the list in place without a
                        // ConcurrentModificationException.
                        iterator.remove();
                    }
                }
            }
        }
        return deleteNodeIds;
    }
}

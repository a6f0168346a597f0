/* Stand-in for the host platform: a tree control; it holds a copy of the nodes sent to it. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;

public class TreeView extends Control {
    private final List<TreeNode> nodes = new ArrayList<>();
    private final TreeState treeState = new TreeState();
    private String focusNodeId;

    public TreeView(String key) {
        super(key);
    }

    public void addNode(TreeNode node) {
        nodes.add(SerializationUtils.fromJsonString(SerializationUtils.toJsonString(node), TreeNode.class));
    }

    public void deleteAllNodes() {
        nodes.clear();
        treeState.checkedNodeIds.clear();
    }

    public void deleteNodes(List<String> ids) {
        ids.forEach(id -> {
            nodes.removeIf(node -> id.equals(node.getId()));
            nodes.forEach(node -> node.deleteChildNode(id));
        });
        treeState.checkedNodeIds.removeAll(ids);
    }

    /**
     * Does nothing in this stub, so no node is expanded and show() prints the same either way; the
     * platform's tree control expands the node with this id on the page.
     */
    public void expand(String id) {
    }

    public void focusNode(String id) {
        focusNodeId = id;
    }

    public List<TreeNode> getNodes() {
        return nodes;
    }

    public TreeState getTreeState() {
        return treeState;
    }

    @Override
    public String show() {
        StringBuilder text = new StringBuilder();
        nodes.forEach(node -> append(text, node, ""));
        return text + (focusNodeId == null ? "" : "focused: " + focusNodeId);
    }

    private void append(StringBuilder text, TreeNode node, String indent) {
        text.append(indent).append(node.getId()).append("  ").append(node.getText()).append('\n');
        if (node.getChildren() != null) {
            node.getChildren().forEach(child -> append(text, child, indent + "  "));
        }
    }

    /** The nodes the user has checked. */
    public static class TreeState {
        private final List<String> checkedNodeIds = new ArrayList<>();

        public List<String> getCheckedNodeIds() {
            return checkedNodeIds;
        }
    }
}

/* Stand-in for the host platform: finds tree nodes whose text holds the search text and focuses the next
   match each time the same text is searched again, keeping its place in the page cache. */
package kd.hr.hbp.formplugin.web.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;

public final class TreeViewSearchTool {
    private TreeViewSearchTool() {
    }

    public static void search(String text, TreeView treeView, IPageCache pageCache) {
        List<String> matches = new ArrayList<>();
        treeView.getNodes().forEach(node -> collect(node, text, matches));
        if (matches.isEmpty()) {
            return;
        }
        String key = "treesearch_" + treeView.getKey();
        int next = text.equals(pageCache.get(key + "_text")) ? Integer.parseInt(pageCache.get(key + "_index")) + 1 : 0;
        next = next % matches.size();
        pageCache.put(key + "_text", text);
        pageCache.put(key + "_index", String.valueOf(next));
        treeView.focusNode(matches.get(next));
    }

    private static void collect(TreeNode node, String text, List<String> matches) {
        if (node.getText() != null && node.getText().contains(text)) {
            matches.add(node.getId());
        }
        if (node.getChildren() != null) {
            node.getChildren().forEach(child -> collect(child, text, matches));
        }
    }
}

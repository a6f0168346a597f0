/*
 * Tests the field picker form brm_sceneparamprop for hrpi_employee. The form moves fields between
 * a left and a right tree and returns the chosen ones as refProps with Name and display names.
 * open passes a tree level and the earlier choices, ok clicks btnok and parses the JSON handed
 * back, and tree renders a tree control as text for substring checks. One test builds a field tree
 * directly with EntityFieldTreeBuilderImpl.
 */
package kd.hr.brm.formplugin.web;

import static kd.hr.brm.formplugin.web.SceneParamsPluginTest.open;
import static kd.hr.brm.formplugin.web.SceneParamsPluginTest.play;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

import host.FormView;
import host.Metadata;
import host.Runner;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.metadata.treebuilder.EntityFieldTreeBuildOption;
import kd.hr.brm.formplugin.web.copybos.EntityFieldTreeBuilderImpl;

public class SceneRefPropsEditTest {
    /**
     * value is raw JSON for the fields already chosen and is inserted unquoted. treelv is passed
     * as a level string such as "2" or "3".
     */
    private static FormView open(String treeLv, String value) throws IOException {
        return SceneParamsPluginTest.open("brm_sceneparamprop",
            "{'entityId':'hrpi_employee','treelv':'" + treeLv + "','showTreeLv':true,'value':" + value + "}");
    }

    private static List<JSONObject> ok(FormView form) {
        play(form, "{'click':'btnok'}");
        // The form hands back a JSON string. refProps is read from it in the order it was
        // returned.
        return JSON.parseObject((String) form.getReturnData()).getJSONArray("refProps").toJavaList(JSONObject.class);
    }

    private static String tree(FormView form, String key) {
        return form.<TreeView>getControl(key).show();
    }

    @Test
    public void choosingFieldsReturnsThemWithTheirNames() throws IOException {
        FormView form = open("2", "[]");
        play(form, "{'check':{'leftfieldtree':['name','gender']}}", "{'click':'moveright'}");
        List<JSONObject> props = ok(form);
        assertEquals("name 姓名", props.get(0).getString("Name") + " " + props.get(0).getString("fName"));
        assertEquals("gender 性别", props.get(1).getString("Name") + " " + props.get(1).getString("fName"));
        assertEquals(2, props.size());
    }

    @Test
    public void switchingLevelKeepsChoicesAndRefusesWhileReferencePropertyChosen() throws IOException {
        FormView form = open("2", "[{'Name':'dept'}]");
        // Turning treelv on expands dept in the right tree to dept.id but does not add dept.name.
        play(form, "{'set':{'treelv':true}}");
        assertTrue(tree(form, "rightfieldtree").contains("dept.id") && !tree(form, "rightfieldtree").contains("dept.name"));
        play(form, "{'check':{'leftfieldtree':['dept.name']}}", "{'click':'moveright'}");
        // While dept.name, a property of base data, is chosen, turning treelv off is refused with
        // a tip, and the value stays true.
        assertTrue(play(form, "{'set':{'treelv':false}}").contains("tip: 已经勾选基础资料属性字段，无法取消勾选"));
        assertEquals(true, form.getModel().getValue("treelv"));
        // Once both dept entries move back, turning treelv off succeeds and nothing is returned.
        play(form, "{'check':{'rightfieldtree':['dept.id','dept.name']}}", "{'click':'moveleft'}", "{'set':{'treelv':false}}");
        assertEquals(false, form.getModel().getValue("treelv"));
        assertTrue(ok(form).isEmpty());
    }

    @Test
    public void idOfMultiSelectBaseDataIsNamedOnceAsSingleSelectIs() throws IOException {
        JSONArray metadata = JSON.parseArray(new String(Files.readAllBytes(SceneParamsPluginTest.SCRIPTS.resolve("metadata.json")), "UTF-8"));
        // Adds a multi-select base data field posts to the first entity's metadata, for this run
        // only.
        metadata.getJSONObject(0).getJSONArray("fields").add(JSON.parseObject("{'key':'posts','name':'兼职部门','type':'mulbasedata','entity':'haos_adminorghr'}"));
        JSONObject script = JSON.parseObject("{'data':'data.json','form':'brm_sceneparamprop',"
            + "'params':{'entityId':'hrpi_employee','treelv':'2','showTreeLv':true,'value':[]}}");
        script.put("metadata", metadata);
        FormView form = Runner.run(script, SceneParamsPluginTest.SCRIPTS);
        // Both fields are chosen before treelv is switched on. Single-select dept and multi-select
        // posts must each come back once as .id with their own names.
        play(form, "{'check':{'leftfieldtree':['posts','dept']}}", "{'click':'moveright'}", "{'set':{'treelv':true}}");
        List<JSONObject> props = ok(form);
        assertEquals("dept.id 部门", props.get(0).getString("Name") + " " + props.get(0).getString("fName"));
        assertEquals("posts.id 兼职部门", props.get(1).getString("Name") + " " + props.get(1).getString("fName"));
    }

    @Test
    public void unnamedEntryIsNamedByItsKeyInTheFieldTree() {
        // The entry items is defined with no name.
        Metadata.load(JSON.parseArray("[{'number':'brm_unnamedentry','name':'单据','fields':[{'key':'title','name':'标题'}],"
            + "'entries':[{'key':'items','fields':[{'key':'qty','name':'数量'}]}]}]"));
        TreeNode entry = new EntityFieldTreeBuilderImpl(Metadata.design("brm_unnamedentry"), new EntityFieldTreeBuildOption()).build().getChildren().get(1);
        // Without a name, the entry shows its key items where a name would stand, and its field is
        // labelled items.数量(qty).
        assertEquals("items(单据体) items", entry.getText() + " " + entry.getLongText());
        assertEquals("items.数量(qty)", entry.getChildren().get(0).getLongText());
    }

    @Test
    public void emptiedParentLeavesLeftTreeAndDisplayNamesStay() throws IOException {
        FormView form = open("3", "[{'Name':'number','fName':'工号','fDName':'员工工号'}]");
        // Moving all five org fields empties the org node on the left, so the node leaves that
        // tree and heads them on the right.
        play(form, "{'check':{'leftfieldtree':['org.id','org.number','org.name','org.enable','org.status']}}", "{'click':'moveright'}");
        assertFalse(tree(form, "leftfieldtree").contains("org  业务单元(org)"));
        assertTrue(tree(form, "rightfieldtree").contains("    org  业务单元(org)\n      org.id"));
        List<JSONObject> props = ok(form);
        // The fDName passed in is kept. org.name, fourth of the six, takes its parent's name as
        // 业务单元.名称.
        assertEquals("员工工号", props.get(0).getString("fDName"));
        assertEquals("业务单元.名称", props.get(3).getString("fName"));
        assertEquals(6, props.size());
    }

    @Test
    public void searchFocusesTheNextMatchEachTime() throws IOException {
        FormView form = open("3", "[]");
        // Searching 部门 a second time moves the focus from dept to the next match, dept.id.
        play(form, "{'search':{'leftsearchap':'部门'}}");
        assertTrue(tree(form, "leftfieldtree").endsWith("focused: dept"));
        play(form, "{'search':{'leftsearchap':'部门'}}");
        assertTrue(tree(form, "leftfieldtree").endsWith("focused: dept.id"));
    }
}

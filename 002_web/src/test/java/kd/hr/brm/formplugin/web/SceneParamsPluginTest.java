/*
 * Drives the scene parameter forms brm_sceneinput and brm_sceneoutput through the Runner host and
 * checks what they return or tell the user. open builds a script from the example metadata and
 * data plus a form id and its show parameters. play applies steps such as setting fields, filling
 * entry rows, running operations, checking tree nodes or clicking buttons, and returns only the
 * host output those steps add. Other test classes reuse open, play and SCRIPTS.
 */
package kd.hr.brm.formplugin.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;

import host.FormView;
import host.Runner;
import kd.bos.dataentity.entity.DynamicObject;

public class SceneParamsPluginTest {
    public static final Path SCRIPTS = Paths.get("../example/scripts");
    /**
     * Show parameters for adding an output parameter to a scene that already has rate named 比例.
     * The duplicate checks below collide with that parameter.
     */
    private static final String OUTPUT_ADD = "{'openType':'ADD','isEdit':false,'sceneid':0,'ioType':'output','entityNumber':'brm_sceneoutput',"
        + "'allOutputParamNumber':'[\"rate\"]','allOutputParamName':'[\"比例\"]'}";
    /**
     * Edit parameters without their outer braces, so each test wraps them with its own keys.
     * dynprop lists name and gender as already imported.
     */
    private static final String EDIT = "'openType':'EDIT','isEdit':true,'sceneid':1500000000000000001,'paramsobject':'hrpi_employee',"
        + "'dynprop':'[{\"Name\":\"name\",\"fName\":\"姓名\"},{\"Name\":\"gender\",\"fName\":\"性别\"}]'";

    static FormView open(String form, String params) throws IOException {
        JSONObject script = JSON.parseObject("{'metadata':'metadata.json','data':'data.json'}");
        script.put("form", form);
        script.put("params", JSON.parseObject(params));
        return Runner.run(script, SCRIPTS);
    }

    /** Plays the steps and returns what they made the host say. */
    static String play(FormView form, String... steps) {
        // Recording the size first lets play return just the lines its own steps add, taken by
        // subList from this index.
        int from = Runner.output().size();
        for (String step : steps) {
            // Each step is applied to whatever form.current() is at the moment it runs.
            Runner.step(form.current(), JSON.parseObject(step));
        }
        return String.join("\n", Runner.output().subList(from, Runner.output().size()));
    }

    @Test
    public void addingBusinessObjectParameterReturnsItWithImportedFields() throws IOException {
        // Runs a whole script from scene-param.json rather than using open, so the form, params
        // and steps all come from that file.
        FormView form = Runner.run(JSON.parseObject(new String(java.nio.file.Files.readAllBytes(SCRIPTS.resolve("scene-param.json")),
            "UTF-8")), SCRIPTS);
        DynamicObject param = (DynamicObject) form.getReturnData();
        assertEquals("employee", param.getString("number"));
        assertEquals("hrpi_employee", param.getString("paramsobject.number"));
        // Maps each imported field to its Name, so the order name then dept is checked as well.
        assertEquals("[\"name\",\"dept\"]", JSON.toJSONString(JSON.parseArray(param.getString("dynprop")).stream()
            .map(prop -> ((JSONObject) prop).getString("Name")).toArray()));
    }

    @Test
    public void importingFieldsAgainKeepsNamesTypedOnThePage() throws IOException {
        FormView form = open("brm_sceneinput", "{" + EDIT + ",'entryName':'sceneinputparams','number':'emp','name':'员工',"
            + "'paramstype':'dynamicobject','treelv':'2','ioType':'input','entityNumber':'brm_sceneinput'}");
        // The names are typed before importfield runs, and dept is moved over from the left tree
        // afterwards.
        play(form, "{'entry':{'entryentity':[{'fieldnumber':'name','fieldname':'员工姓名'},{'fieldnumber':'gender','fieldname':'员工性别'}]}}",
            "{'op':'importfield'}", "{'check':{'leftfieldtree':['dept']}}", "{'click':'moveright'}", "{'click':'btnok'}");
        // The typed names survive the import, and dept gets its own name 部门.
        assertEquals("[员工姓名, 员工性别, 部门]", form.getModel().getEntryEntity("entryentity").stream()
            .map(row -> row.getString("fieldname")).collect(java.util.stream.Collectors.toList()).toString());
    }

    @Test
    public void saveRefusesBadKeysAndNames() throws IOException {
        FormView form = open("brm_sceneoutput", OUTPUT_ADD);
        // The name is set first so that the key checks that follow fail on the key alone.
        play(form, "{'set':{'name':'等级'}}");
        // All steps act on one form, so each save sees the key set just before it: empty, starting
        // with a digit, the keyword null, then rate, which already exists.
        assertTrue(play(form, "{'set':{'number':''}}", "{'op':'save'}").contains("请按要求填写参数标识。"));
        assertTrue(play(form, "{'set':{'number':'1abc'}}", "{'op':'save'}").contains("参数标识不合法"));
        assertTrue(play(form, "{'set':{'number':'null'}}", "{'op':'save'}").contains("参数标识不能是特殊关键字：null。"));
        assertTrue(play(form, "{'set':{'number':'rate'}}", "{'op':'save'}").contains("参数标识已存在"));
        // grade passes the key checks, so this failure comes from the name 比例 already used by
        // rate.
        assertTrue(play(form, "{'set':{'number':'grade','name':'比例'}}", "{'op':'save'}").contains("参数名称已存在"));
        // With key grade and name 等级 the save goes through and the parameter is returned to the
        // parent form.
        assertTrue(play(form, "{'set':{'name':'等级'}}", "{'op':'save'}").contains("returned to parent: {number=grade, name=等级"));
    }

    @Test
    public void saveRefusesIncompleteTypes() throws IOException {
        FormView form = open("brm_sceneoutput", OUTPUT_ADD);
        play(form, "{'set':{'number':'grade','name':'等级'}}");
        // Each step changes one field and saves, so the messages move from a missing business
        // object, to missing imported fields, to missing base data once the type changes.
        assertTrue(play(form, "{'set':{'paramstype':'dynamicobject'}}", "{'op':'save'}").contains("请按要求填写业务对象。"));
        assertTrue(play(form, "{'set':{'paramsobject':'hrpi_employee'}}", "{'op':'save'}").contains("请导入业务对象字段。"));
        assertTrue(play(form, "{'set':{'paramstype':'basedata'}}", "{'op':'save'}").contains("请按要求填写基础资料。"));
        play(form, "{'set':{'paramstype':'enum'}}");
        // With type enum, the base data field is hidden and the combo entry is shown.
        assertTrue(form.getHidden().contains("basedatafield") && !form.getHidden().contains("comboap"));
        // The second row has a title but no value.
        assertTrue(play(form, "{'entry':{'entryentity1':[{'combotitle':'高','combovalue':'H'},{'combotitle':'低'}]}}", "{'op':'save'}")
            .contains("请按要求填写下拉项。"));
        // Two rows titled 高 are refused even though their values differ.
        assertTrue(play(form, "{'entry':{'entryentity1':[{'combotitle':'高','combovalue':'H'},{'combotitle':'高','combovalue':'M'}]}}",
            "{'op':'save'}").contains("下拉标题重复。"));
        // Valid rows come back as a JSON list of name and value pairs in entry order.
        assertTrue(play(form, "{'entry':{'entryentity1':[{'combotitle':'高','combovalue':'H'},{'combotitle':'低','combovalue':'L'}]}}",
            "{'op':'save'}").contains("combofield=[{\"name\":\"高\",\"value\":\"H\"},{\"name\":\"低\",\"value\":\"L\"}]"));
    }

    @Test
    public void editOfSavedSceneRefusesRemovingWhatPoliciesUse() throws IOException {
        FormView form = open("brm_sceneinput", "{" + EDIT + ",'entryName':'sceneinputparams','number':'emp','name':'员工',"
            + "'paramstype':'dynamicobject','treelv':'2','ioType':'input','entityNumber':'brm_sceneinput'}");
        // Dropping gender is refused because a rule of 调薪政策 uses emp.hrpi_employee.gender, while
        // keeping gender and dropping name is allowed.
        assertTrue(play(form, "{'entry':{'entryentity':[{'fieldnumber':'name'}]}}", "{'op':'save'}")
            .contains("政策“调薪政策”的规则“男员工”使用了参数emp.hrpi_employee.gender。"));
        assertTrue(play(form, "{'entry':{'entryentity':[{'fieldnumber':'gender'}]}}", "{'op':'save'}").contains("returned to parent"));

        FormView level = open("brm_sceneinput", "{" + EDIT + ",'entryName':'sceneinputparams','number':'level','name':'职级','paramstype':'string','ioType':'input',"
            + "'entityNumber':'brm_sceneinput'}");
        // Saving level, even unchanged, is refused because a decision table row uses it.
        assertTrue(play(level, "{'op':'save'}").contains("政策“津贴标准”的决策表规则“高职级津贴”使用了参数level。"));

        // isSys 'true' opens a preset output parameter. Removing its gender field is refused with
        // the preset message.
        FormView preset = open("brm_sceneoutput", "{" + EDIT + ",'isSys':'true','entryName':'sceneoutputparams','number':'emp',"
            + "'name':'员工','paramstype':'dynamicobject','ioType':'output','entityNumber':'brm_sceneoutput'}");
        assertTrue(play(preset, "{'entry':{'entryentity':[{'fieldnumber':'name'}]}}", "{'op':'save'}")
            .contains("预置的输出参数如果是业务对象字段，属性字段不能删除。"));
    }
}

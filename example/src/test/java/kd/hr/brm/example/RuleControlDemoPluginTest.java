/*
 * Plays the rule-control demo form through the script host and checks what its plug-ins hand to
 * the platform. The first test sets selector arguments on the form model and clicks controls. It
 * then inspects the list parameter that the click opens and the value that reaches the form once
 * rows are picked. Finally it checks the error for an unknown entity and the input parameters of a
 * scene. The second test calls IRulePlugin's default getF7Param on dotted paths and compares the
 * entity, org function and view scheme it derives.
 */
package kd.hr.brm.example;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;

import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;

import host.FormView;
import host.Runner;
import kd.bos.ext.hr.ruleengine.controls.IRule;
import kd.bos.list.ListShowParameter;
import kd.hr.brm.formplugin.web.customplugin.IRulePlugin;

public class RuleControlDemoPluginTest {
    private static final Path SCRIPTS = Paths.get("scripts");

    @Test
    public void valueSelectorOpensFilteredOrgListAndChosenRowsReachTheControl() throws Exception {
        FormView form = Runner.run(JSON.parseObject("{'metadata':'metadata.json','data':'data.json','form':'brm_rulecontrol_demo'}"), SCRIPTS);
        Runner.step(form, JSON.parseObject("{'set':{'args':{'entityNumber':'emp.hrpi_employee.org.id','index':'3','isMulti':true,"
            + "'value':'1500000000000000201,1500000000000000202','filters':'[{\"property\":\"number\",\"cp\":\"!=\",\"value\":\"BU02\"}]'}}}"));
        Runner.step(form, JSON.parseObject("{'click':'openf7'}"));
        // current() follows the child chain, so after the click it is the list form that the
        // selector opened.
        ListShowParameter list = (ListShowParameter) form.current().getFormShowParameter();
        assertEquals("bos_org", list.getBillFormId());
        assertEquals("{\"orgFuncId\":\"01\",\"orgViewSchemeNumber\":\"HR_VIEW\"}", JSON.toJSONString(list.getCustomParams()));
        assertEquals("[enable = 1, status = C, number != BU02]", list.getListFilterParameter().getQFilters().toString());
        assertArrayEquals(new Long[] {1500000000000000201L, 1500000000000000202L}, list.getSelectedRows());
        // The callback id is paramf7_ followed by the index set in the args.
        assertEquals("paramf7_3", list.getCloseCallBack().getActionId());
        // select keeps only ids found among the filtered list rows, returns them to the opener and
        // closes the list. Closing calls the parent's closedCallBack with action id paramf7_3.
        Runner.step(form.current(), JSON.parseObject("{'select':[1500000000000000201,1500000000000000204]}"));
        assertTrue(form.show().contains("{f7Result={idList=[1500000000000000201, 1500000000000000204], numberList=[BU01, BU04], "
            + "index=3, nameList=[华东公司, 华北公司]}"));

        Runner.step(form, JSON.parseObject("{'set':{'args':{'entityNumber':'emp.hrpi_nosuch.id','index':'1','isMulti':false}}}"));
        Runner.step(form, JSON.parseObject("{'click':'openf7'}"));
        // Runner.output() holds every line said since the run began, and error notifications are
        // said with an "error: " prefix.
        assertTrue(Runner.output().contains("error: 打开实体hrpi_nosuch列表异常"));
        Runner.step(form, JSON.parseObject("{'set':{'sceneid':'1500000000000000001'}}"));
        Runner.step(form, JSON.parseObject("{'click':'inputparams'}"));
        assertTrue(form.show().contains("{inputParams=[{number=emp, name=员工, paramstype=dynamicobject}, {number=level"));
    }

    /**
     * An empty anonymous class reaches the interface's default methods, and a null part prints as
     * the word null.
     */
    private static String f7(String path) {
        IRule.F7Param param = new IRulePlugin() {
        }.getF7Param(path.split("\\."));
        return param.getEntityNumber() + " " + param.getOrgFunId() + " " + param.getOrgViewSchemeNumber();
    }

    @Test
    public void selectorEntityFollowsThePathLength() throws Exception {
        Runner.run(JSON.parseObject("{'metadata':'metadata.json'}"), SCRIPTS);
        assertEquals("haos_adminorghr null null", f7("a.b.c.hrpi_employee.dept.id"));
        assertEquals("bos_org 02 null", f7("emp.hrpi_employee.dept.org.id"));
        assertEquals("bos_org 01 HR_VIEW", f7("emp.hrpi_employee.org.id"));
        assertEquals("null null null", f7("emp.hrpi_employee.gender.id"));
        assertEquals("haos_adminorghr null null", f7("emp.haos_adminorghr.id"));
        assertEquals("bos_org null null", f7("bos_org"));
        // A close event that carries no return data gives no result.
        assertNull(new IRulePlugin() {
        }.getF7CallBack("0", new kd.bos.form.events.ClosedCallBackEvent(this, "paramf7_0", null)));
    }
}

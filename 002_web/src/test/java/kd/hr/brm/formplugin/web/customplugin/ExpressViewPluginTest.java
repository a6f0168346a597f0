/*
 * Checks the HTML that brm_expressview renders for a condition list. Operators are shown by name,
 * values are HTML-escaped and rows are joined by logical words. A line break follows each row
 * where every open bracket is closed, and the last row.
 */
package kd.hr.brm.formplugin.web.customplugin;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.nio.file.Files;

import org.junit.Test;

import host.FormView;
import host.Runner;
import kd.bos.form.control.Html;
import kd.hr.brm.formplugin.web.SceneParamsPluginTest;

public class ExpressViewPluginTest {
    private static String html(String comparisonOpt) throws IOException {
        JSONObject script = JSON.parseObject(new String(Files.readAllBytes(SceneParamsPluginTest.SCRIPTS.resolve("express-view.json")), "UTF-8"));
        // comparisonOpt maps operators to display words. With null, default names such as 等于 and
        // 大于等于 are used.
        script.getJSONObject("params").put("comparisonOpt", comparisonOpt);
        FormView form = Runner.run(script, SceneParamsPluginTest.SCRIPTS);
        return form.<Html>getControl("htmlap").show();
    }

    @Test
    public void conditionsShowWithOperatorNamesEscapedValuesAndBreaksAfterGroups() throws IOException {
        // The value <b> is shown as &lt;b&gt;. No break follows the first row because its bracket
        // is still open.
        assertEquals("<span>(员工.性别 等于 男 并且</span>\n<span>职级 大于等于 P5) 或者</span><br/>\n<span>备注 包含 &lt;b&gt; </span><br/>\n",
            html(null));
        assertEquals("<span>(员工.性别 是 男 并且</span>\n<span>职级 不低于 P5) 或者</span><br/>\n<span>备注 含有 &lt;b&gt; </span><br/>\n",
            html("{\"==\":\"是\",\">=\":\"不低于\",\"contains\":\"含有\"}"));
    }

    @Test
    public void eachBracketCharacterCountsTowardsTheGroup() throws IOException {
        String row = "{'param':'p','operators':'==','displayParam':'P','displayValue':'1'}";
        JSONObject script = JSON.parseObject("{'form':'brm_expressview','params':{}}");
        // Row one opens two brackets with one "((" string, so the break comes only after row three
        // closes the second one.
        script.getJSONObject("params").put("conditions", "{'conditionList':[" + row + "," + row + "," + row + "," + row + "],"
            + "'conditionExpressList':[{'leftBracket':'((','logical':'and'},{'rightBracket':')','logical':'or'},{'rightBracket':')','logical':'and'},{}]}");
        assertEquals("<span>((P 等于 1 并且</span>\n<span>P 等于 1) 或者</span>\n<span>P 等于 1) 并且</span><br/>\n<span>P 等于 1 </span><br/>\n",
            Runner.run(script, SceneParamsPluginTest.SCRIPTS).<Html>getControl("htmlap").show());
    }
}

/*
 * Renders a read-only view of a rule's condition expression into the form's "htmlap" HTML control
 * once data is bound. afterBindData loads a FreeMarker template, fills it with the model from
 * getParamValues, and writes the output into that control. getParamValues reads the "conditions"
 * and "comparisonOpt" custom parameters of the show parameter and builds one map per condition
 * row. Every displayed string passes through preventXss before it reaches the template.
 */
package kd.hr.brm.formplugin.web.customplugin;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import freemarker.template.Template;

import java.io.StringWriter;
import java.io.Writer;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.ext.hr.ruleengine.enums.RuleOperatorEnum;
import kd.bos.ext.hr.ruleengine.infos.ConditionExpressInfo;
import kd.bos.ext.hr.ruleengine.infos.ConditionInfo;
import kd.bos.ext.hr.ruleengine.infos.RuleConditionInfo;
import kd.bos.form.control.Html;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.brm.business.web.RuleTransferService;
import kd.hr.brm.common.constants.RuleControlConstants;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseList;

public class ExpressViewPlugin extends HRCoreBaseList implements RuleControlConstants {

    private static final Log LOGGER = LogFactory.getLog(ExpressViewPlugin.class);

    @Override
    public void afterBindData(EventObject eventObject) {
        try {
            Template template = RuleTransferService.getRuleTemplate("/template/expressView");
            Writer writer = new StringWriter();
            // The model holds a single key, "expresses", whose value is the ordered list of row
            // maps built by getParamValues.
            template.process(getParamValues(), writer);
            Html html = this.getView().getControl("htmlap");
            html.setConent(writer.toString());
        } catch (Exception e) {
            // A parse, lookup or template error is only logged, so the HTML control keeps whatever
            // content it had before.
            LOGGER.error(e);
        }

    }

    private Map<String, Object> getParamValues() {
        Map<String, Object> paramValues = Maps.newHashMapWithExpectedSize(16);
        String conditions = (String) this.getView().getFormShowParameter().getCustomParam("conditions");
        String comparisonOpt = (String) this.getView().getFormShowParameter().getCustomParam("comparisonOpt");
        RuleConditionInfo conditionInfo = SerializationUtils.fromJsonString(conditions, RuleConditionInfo.class);
        // The two lists are read in parallel by index i, so the express list must have at least as
        // many entries as the condition list, or get(i) throws.
        List<ConditionInfo> conditionList = conditionInfo.getConditionList();
        List<ConditionExpressInfo> conditionExpressList = conditionInfo.getConditionExpressList();
        List<Map<String, Object>> paramList = Lists.newArrayListWithExpectedSize(16);
        // Net bracket depth: each character of a bracket string counts once. When the depth is back
        // at 0 after a row, that row ends a group and gets "br". For example, the brackets "((",
        // ")", ")" give depths 2, 1, 0, so only the third row breaks. Rows outside any bracket
        // break every time.
        int leftBracket = 0; // 左扩号的数量
        for (int i = 0; i < conditionList.size(); i++) {
            Map<String, Object> param = Maps.newHashMapWithExpectedSize(16);
            param.put("leftBracket", preventXss(conditionExpressList.get(i).getLeftBracket()));
            param.put("param", preventXss(conditionList.get(i).getDisplayParam()));
            // When present, comparisonOpt is a JSON object that maps operator codes to display
            // labels; an operator missing from it yields null, which preventXss passes through.
            // Without it the label comes from RuleOperatorEnum.
            if (StringUtils.isNotEmpty(comparisonOpt)) {
                // The option map is parsed again for every row.
                Map<String, String> optMap = SerializationUtils.fromJsonString(comparisonOpt, Map.class);
                param.put("comparisonOpt", preventXss(optMap.get(conditionList.get(i).getOperators())));
            } else {
                param.put("comparisonOpt",
                    preventXss(RuleOperatorEnum.getEnum(conditionList.get(i).getOperators()).getName()));
            }
            param.put("value", preventXss(conditionList.get(i).getDisplayValue()));
            param.put("rightBracket", preventXss(conditionExpressList.get(i).getRightBracket()));
            // A null logical gives the row no connector. Only "and", after trimming, maps to the
            // 并且 label; any other value, including an unknown word, is shown as 或者.
            if (null == conditionExpressList.get(i).getLogical()) {
                param.put("logic", null);
            } else if ("and".equals(conditionExpressList.get(i).getLogical().trim())) {
                param.put("logic", ResManager.loadKDString("并且", "ExpressViewPlugin_0", "hrmp-brm-formplugin"));
            } else {
                param.put("logic", ResManager.loadKDString("或者", "ExpressViewPlugin_1", "hrmp-brm-formplugin"));
            }
            // Each bracket string adds or removes its full length, so "((" counts as two.
            if (HRStringUtils.isNotEmpty(conditionExpressList.get(i).getLeftBracket())) {
                leftBracket += conditionExpressList.get(i).getLeftBracket().length();
            }
            if (HRStringUtils.isNotEmpty(conditionExpressList.get(i).getRightBracket())) {
                leftBracket -= conditionExpressList.get(i).getRightBracket().length();
            }
            // There is no else branch, so a row still inside a group has no "br" key at all rather
            // than a false value.
            if (leftBracket == 0) {
                param.put("br", "true");
            }
            paramList.add(param);
        }

        paramValues.put("expresses", paramList);
        return paramValues;
    }

    /**
     * 防xss注入
     */
    private String preventXss(String value) {
        // Null and empty strings are returned unchanged.
        if (StringUtils.isEmpty(value)) {
            return value;
        }
        // The ampersand is replaced first, so the entities added by the later replacements are not
        // escaped twice; for example "<" becomes "&lt;" and not "&amp;lt;".
        return value.replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;")
            .replaceAll("'", "&#39;").replaceAll("\"", "&quot;");
    }
}

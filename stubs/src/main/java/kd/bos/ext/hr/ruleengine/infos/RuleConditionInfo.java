/* Stand-in for the host platform: the conditions of a rule and, at the same index, their brackets and links. */
package kd.bos.ext.hr.ruleengine.infos;

import java.util.List;

public class RuleConditionInfo {
    private List<ConditionInfo> conditionList;
    private List<ConditionExpressInfo> conditionExpressList;

    public List<ConditionInfo> getConditionList() {
        return conditionList;
    }

    public void setConditionList(List<ConditionInfo> conditionList) {
        this.conditionList = conditionList;
    }

    public List<ConditionExpressInfo> getConditionExpressList() {
        return conditionExpressList;
    }

    public void setConditionExpressList(List<ConditionExpressInfo> conditionExpressList) {
        this.conditionExpressList = conditionExpressList;
    }
}

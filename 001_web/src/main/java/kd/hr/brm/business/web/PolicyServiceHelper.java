/*
 * Loads the decision tables of the given policies with their condition, result, order and
 * policy-reference fields, which are the fields SceneParamRefTool.isReferred reads from them.
 */
package kd.hr.brm.business.web;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 政策服务
 */
public class PolicyServiceHelper {
    /**
     * 决策表实体标识
     */
    private static final String DECISION_TABLE = "brm_decisiontable";

    /**
     * 查询政策下的决策表规则
     */
    public DynamicObject[] queryDecisionTabs(List<Long> policyIds) {
        return BusinessDataServiceHelper.load(DECISION_TABLE, "id,name,number,conditions,results,ruleorder,policy",
            new QFilter[] {new QFilter("policy.id", "in", policyIds)});
    }
}

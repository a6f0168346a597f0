/*
 * Converts stored condition and result JSON into arrays whose items each carry a param field, and
 * reads target result values. Blank input gives an empty array or empty string rather than null.
 * SceneParamRefTool scans these items to find where a parameter is used.
 */
package kd.hr.brm.business.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;

/**
 * 规则条件、结果转换工具
 */
public final class RuleTransferTool {
    private RuleTransferTool() {
    }

    /**
     * 条件JSON转为条件数组：conditionList[i] 与 conditionExpressList[i] 合并为一项
     * (leftBracket, param, operator, value, rightBracket, logical)
     */
    public static JSONArray transferConditionJson(String conditions) {
        JSONArray params = new JSONArray();
        if (StringUtils.isBlank(conditions)) {
            return params;
        }
        JSONObject conditionJson = JSON.parseObject(conditions);
        JSONArray conditionList = conditionJson.getJSONArray("conditionList");
        JSONArray expressList = conditionJson.getJSONArray("conditionExpressList");
        // Items pair by index: a condition with no expression at its index gets empty brackets and
        // logical, and extra expressions are ignored. Example:
        // [{param:"a",operators:"=",value:"1"}] with [{leftBracket:"(",rightBracket:")",logical:"
        // and "}] gives
        // {leftBracket:"(",param:"a",operator:"=",value:"1",rightBracket:")",logical:"and"}.
        for (int i = 0; conditionList != null && i < conditionList.size(); i++) {
            JSONObject condition = conditionList.getJSONObject(i);
            JSONObject express = expressList == null || i >= expressList.size() ? new JSONObject() : expressList.getJSONObject(i);
            JSONObject param = new JSONObject();
            param.put("leftBracket", StringUtils.defaultString(express.getString("leftBracket")));
            param.put("param", condition.getString("param"));
            // The stored key is operators, but the output key is operator.
            param.put("operator", condition.getString("operators"));
            param.put("value", StringUtils.defaultString(condition.getString("value")));
            param.put("rightBracket", StringUtils.defaultString(express.getString("rightBracket")));
            param.put("logical", StringUtils.defaultString(express.getString("logical")).trim());
            params.add(param);
        }
        return params;
    }

    /**
     * 结果JSON(结果项数组，每项 param、value)转为数组
     */
    public static JSONArray transferResultJson(String results) {
        // Blank text gives an empty array without parsing.
        return StringUtils.isBlank(results) ? new JSONArray() : JSON.parseArray(results);
    }

    /**
     * 指标命中时的结果值
     */
    public static String transferTargetResult(DynamicObject target) {
        return StringUtils.defaultString(target.getString("result"));
    }

    /**
     * 指标未命中时的结果值
     */
    public static String transferTargetElse(DynamicObject target) {
        return StringUtils.defaultString(target.getString("elseresult"));
    }
}

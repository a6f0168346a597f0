/*
 * Default helpers that rule-platform form plugins mix in to pick basedata values for a rule
 * control. openParamF7 takes the arguments sent by the control and resolves the entity to list
 * through getF7Param. It then builds the list filters with getQFilters, preselects the current ids
 * and opens a modal list whose close callback id is actionId followed by index. getF7CallBack
 * turns the returned selection into id, name and number lists tagged with that index.
 * updateControlData pushes such maps to a custom control.
 */
package kd.hr.brm.formplugin.web.customplugin;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.org.OrgViewSchemeProp;
import kd.bos.exception.KDException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.ext.hr.ruleengine.controls.IRule;
import kd.bos.ext.hr.ruleengine.utils.ParamsUtil;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.brm.common.constants.RuleConstants;
import kd.hr.brm.common.constants.RuleControlConstants;

import org.apache.commons.beanutils.ConvertUtils;

/**
 * @Description 规则平台扩展插件接口
 */
public interface IRulePlugin extends RuleControlConstants, RuleConstants {

    /**
     * the Log
     */
    Log logger = LogFactory.getLog(IRulePlugin.class);


    /**
     * 设置选择器参数
     */
    default IRule.F7Param getF7Param(String entityNumber, String field) {
        // If the field key is not found, prop is null and no instanceof test matches, so an empty
        // F7Param is returned.
        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(entityNumber);
        DynamicProperty prop = (DynamicProperty) mainEntityType.getAllFields().get(field);
        // Org fields are tested first so they get the three-argument form carrying the org
        // function and the view scheme number, which is null when the field has no scheme.
        if (prop instanceof OrgProp) {
            OrgProp orgProp = (OrgProp) prop;
            OrgViewSchemeProp orgViewScheme = orgProp.getOrgViewScheme();
            return new IRule.F7Param(orgProp.getBaseEntityId(), orgProp.getOrgFunc(),
                orgViewScheme == null ? null : orgViewScheme.getNumber());
        } else if (prop instanceof BasedataProp) {
            return new IRule.F7Param(((BasedataProp) prop).getBaseEntityId());
        } else if (prop instanceof MulBasedataProp) {
            return new IRule.F7Param(((MulBasedataProp) prop).getBaseEntityId());
        } else {
            return new IRule.F7Param();
        }
    }

    /**
     * 获取值选择器参数
     */
    default IRule.F7Param getF7Param(String[] entities) {
        IRule.F7Param f7Param;
        // The number of dotted segments picks the case. With six segments the entity and field sit
        // at positions 3 and 4, and with four segments at positions 1 and 2. With five, the field
        // at position 2 of the entity at position 1 is a reference, and its base entity is then
        // searched for the field at position 3. Three segments list the entity at position 1
        // directly, and any other count lists the first segment; for example "x.y.z" yields
        // F7Param("y").
        if (entities.length == 6) {
            f7Param = getF7Param(entities[3], entities[4]);
        } else if (entities.length == 5) {
            String entityNumber = "";
            MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(entities[1]);
            DynamicProperty prop = (DynamicProperty) mainEntityType.getAllFields().get(entities[2]);
            if (prop instanceof BasedataProp) {
                entityNumber = ((BasedataProp) prop).getBaseEntityId();
            } else if (prop instanceof MulBasedataProp) {
                entityNumber = ((MulBasedataProp) prop).getBaseEntityId();
            }

            f7Param = getF7Param(entityNumber, entities[3]);

        } else if (entities.length == 4) {
            f7Param = getF7Param(entities[1], entities[2]);
        } else if (entities.length == 3) {
            f7Param = new IRule.F7Param(entities[1]);
        } else {
            f7Param = new IRule.F7Param(entities[0]);
        }
        return f7Param;
    }

    default List<QFilter> getQFilters(MainEntityType mainEntityType, String filterStr) {
        List<QFilter> qFilters = Lists.newArrayListWithExpectedSize(2);
        // The enable and status filters are added only when the entity actually has those
        // properties.
        if (null != mainEntityType.findProperty("enable")) {
            qFilters.add(new QFilter("enable", "=", "1"));
        }
        if (null != mainEntityType.findProperty("status")) {
            qFilters.add(new QFilter("status", "=", "C"));
        }
        // filterStr is a JSON array of QFilter objects that is appended after the default filters;
        // a null or empty string adds nothing.
        if (StringUtils.isNotEmpty(filterStr)) {
            List<QFilter> qFilterList = SerializationUtils.fromJsonStringToList(filterStr, QFilter.class);
            if (!CollectionUtils.isEmpty(qFilterList)) {
                qFilters.addAll(qFilterList);
            }
        }
        return qFilters;
    }

    default void openParamF7(AbstractFormPlugin plugin, LinkedHashMap<String, Object> argsJson, String actionId) {

        //获取参数
        String entityNumber = argsJson.get("entityNumber").toString();
        String index = argsJson.get("index").toString();
        boolean isMulti = Boolean.parseBoolean(argsJson.get("isMulti").toString());
        // value holds the currently selected ids as one comma-separated string, and is treated as
        // empty when absent.
        String selectedIdStr = null == argsJson.get("value") ? "" : argsJson.get("value").toString();
        String filterStr = (String) argsJson.get("filters");

        String[] entities = entityNumber.split("\\.");
        IRule.F7Param f7Param = getF7Param(entities);
        // From here on entityNumber is the resolved entity from the F7 parameter, not the raw
        // dotted path.
        entityNumber = f7Param.getEntityNumber();
        try {
            ListShowParameter fsp = ShowFormHelper.createShowListForm(entityNumber, isMulti);
            // The callback id joins actionId and index with no separator, so actionId "f7" with
            // index "2" gives "f72"; the close handler must split it the same way.
            fsp.setCloseCallBack(new CloseCallBack(plugin, actionId + index));
            fsp.getOpenStyle().setShowType(ShowType.Modal);
            fsp.setShowTitle(false);
            fsp.setHasRight(true);
            // 设置业务单元组织功能
            fsp.setCustomParam("orgFuncId", f7Param.getOrgFunId());
            // 设置业务单元组织功能视图方案
            fsp.setCustomParam("orgViewSchemeNumber", f7Param.getOrgViewSchemeNumber());
            // 行政组织列表传入架构项目ID
            if (entityNumber.equals("haos_adminorghr")) {
                // The admin org list receives a one-element JSON list of project ids.
                fsp.setCustomParam("struct_project_ids", SerializationUtils.toJsonString(Collections.singletonList("1010")));
            }
            // The entity metadata drives both the default filters and the key type used for
            // preselection below.
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityNumber);

            List<QFilter> qFilters = this.getQFilters(mainEntityType, filterStr);
            fsp.setListFilterParameter(new ListFilterParameter(qFilters, null));

            // Only multi-select lists get preselected rows; in single-select mode the incoming
            // value is ignored.
            if (isMulti && StringUtils.isNotEmpty(selectedIdStr)) {
                String[] selectedIds = selectedIdStr.split(",");
                // Ids are converted to Long[] only when the primary key is a LongProp, and are
                // otherwise passed as strings.
                if (mainEntityType.getPrimaryKey() instanceof LongProp) {
                    fsp.setSelectedRows((Long[]) ConvertUtils.convert(selectedIds, Long.class));
                } else {
                    fsp.setSelectedRows(selectedIds);
                }
            }

            plugin.getView().showForm(fsp);
        } catch (KDException exc) {
            plugin.getView().showErrorNotification(ResManager.loadKDString("打开实体%s列表异常",
                "IRule_0", "hrmp-brm-formplugin", entityNumber));
            logger.error(String.format(Locale.ROOT, "打开实体%s列表异常", entityNumber), exc);
        }
    }

    default Map<String, Object> getF7CallBack(String index, ClosedCallBackEvent closedCallBackEvent) {
        ListSelectedRowCollection selectedCol = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
        // A close that returns no selection gives null rather than an empty map, so callers must
        // check for null.
        if (null == selectedCol) {
            return null;
        }
        Map<String, Object> resultMap = Maps.newHashMapWithExpectedSize(32);
        List<String> idList = Lists.newArrayListWithExpectedSize(32);
        List<String> nameList = Lists.newArrayListWithExpectedSize(32);
        List<String> numberList = Lists.newArrayListWithExpectedSize(32);
        // The three lists stay parallel, so the same position in each describes one selected row.
        for (ListSelectedRow select : selectedCol) {
            idList.add(select.getPrimaryKeyValue().toString());
            // An empty name falls back to the primary key text, so every row has a displayable
            // label; numbers are added as they are, even when null.
            nameList.add(StringUtils.isEmpty(select.getName()) ? select.getPrimaryKeyValue().toString() : select.getName());
            numberList.add(select.getNumber());
        }
        resultMap.put("idList", idList);
        resultMap.put("nameList", nameList);
        resultMap.put("numberList", numberList);
        resultMap.put("index", index);
        return resultMap;
    }

    /**
     * 更新控件信息
     */
    default void updateControlData(IFormView formView, String controlKey, String key, Object value) {
        // Wraps a single key and value in a new map and delegates to the map overload below.
        Map<String, Object> data = Maps.newHashMapWithExpectedSize(16);
        data.put(key, value);
        updateControlData(formView, controlKey, data);
    }

    /**
     * 更新控件信息
     */
    default void updateControlData(IFormView formView, String controlKey, Map<String, Object> data) {
        CustomControl customcontrol = formView.getControl(controlKey);
        // The caller's map is changed in place, and any timestamp key it already has is
        // overwritten with the current time in milliseconds.
        data.put("timestamp", System.currentTimeMillis());
        customcontrol.setData(data);
    }

    default List getInputParamNoContainTarget(Long sceneId) {
        // Returns the input parameters of the scene as given by ParamsUtil, as a raw List.
        return ParamsUtil.getInputParam(sceneId);
    }
}

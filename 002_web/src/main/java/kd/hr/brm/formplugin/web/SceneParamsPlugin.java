/*
 * Drives a dialog for editing one scene parameter. It fills the form from custom params sent by
 * the parent, shows the controls for the chosen parameter type, checks the input on save, and
 * returns a newly built DynamicObject to the parent once the save succeeds. For business-object
 * parameters, the property rows come from a passed JSON list or are generated from entity
 * metadata. They can also be picked in a modal property dialog, whose result comes back through
 * closedCallBack. The page cache key "dynprop" is written in afterBindData and read in
 * validEnabledScene. beforeDoOperation writes "combofield" before afterDoOperation copies it into
 * the returned object.
 */
package kd.hr.brm.formplugin.web;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.businessfield.BasedataPropField;
import kd.bos.metadata.treebuilder.EntityFieldTreeBuildOption;
import kd.hr.brm.business.util.SceneParamRefTool;
import kd.hr.brm.business.web.PolicyServiceHelper;
import kd.hr.brm.common.constants.SceneConstants;
import kd.hr.brm.common.enums.ParamTypeEnum;
import kd.hr.brm.formplugin.util.OperateLogUtil;
import kd.hr.brm.formplugin.web.copybos.EntityFieldTreeBuilderImpl;
import kd.hr.hbp.business.service.ruleengine.RuleEngineValidatorService;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseList;

/**
 * Description: 场景事实字段、结果字段插件
 */
public class SceneParamsPlugin extends HRCoreBaseList implements SceneConstants, BeforeF7SelectListener {
    /**
     * 不能作为Code的特殊关键字
     */
    private final Set<String> specialParamNum = Stream.of("true", "false", "null").collect(Collectors.toSet());

    /**
     * 系统云id,标识
     */
    private static String SYS_CLOUD_ID = "83bfebc800000bac,0QLCSO6KKZC9";

    /**
     * 动态属性字段实体，标识
     */
    private static String DYNAMICOBJECT_ENTRY_FIELD = "entryentity";

    /**
     * 下拉项实体标识
     */
    private static String COMBO_ENTRY_FIELD = "entryentity1";

    /**
     * 表单初始化后加载数据前事件
     */
    @Override
    public void afterCreateNewData(EventObject evt) {
        // Both values come from the parent's custom params. The index is written to the model only
        // when openType is exactly "ADD"; for any other openType, including null, the index field
        // is left untouched.
        Object index = this.getView().getFormShowParameter().getCustomParam("index");
        String openType = (String) this.getView().getFormShowParameter().getCustomParam("openType");
        if (StringUtils.equals(openType, "ADD")) {
            this.getModel().setValue("index", index);
        }
    }

    /**
     * 表单界面的数据绑定完成后触发的事件。
     */
    @Override
    public void afterBindData(EventObject evt) {
        super.afterBindData(evt);
        FormShowParameter parameter = this.getView().getFormShowParameter();
        // Stored values are copied into the model only when the parent passes "entryName". Without
        // it, the else branch just shows the controls for the string type.
        if (parameter.getCustomParam("entryName") != null) {
            getModel().setValue("number", parameter.getCustomParam("number"));
            getModel().setValue("name", parameter.getCustomParam("name"));
            String paramType = (String) parameter.getCustomParam("paramstype");
            getModel().setValue("paramstype", paramType);

            if (HRStringUtils.equals(paramType, ParamTypeEnum.DYNAMICOBJECT.getValue())) {
                getModel().setValue("paramsobject", parameter.getCustomParam("paramsobject"));
                // 场景输入参数才有树层级界面
                if (this.isSceneInput()) {
                    getModel().setValue("treelv", parameter.getCustomParam("treelv"));
                }

                // The property rows come from the passed "dynprop" JSON. When it is empty,
                // genDynPropList builds them from the entity set on the line above, so
                // paramsobject must be set first. The generated list is also cached under
                // "dynprop" so that validEnabledScene can use it as the original list on save.
                String dynProp = (String) parameter.getCustomParam("dynprop");
                final List<Map<String, String>> maps;
                if (StringUtils.isEmpty(dynProp)) {
                    maps = genDynPropList();
                    getPageCache().put("dynprop", SerializationUtils.toJsonString(maps));
                } else {
                    maps = SerializationUtils.fromJsonStringToList(dynProp, Map.class);
                }
                setDynamicFieldEntry(maps);
            } else if (HRStringUtils.equals(paramType, ParamTypeEnum.BASEDATA.getValue())) {
                getModel().setValue("basedatafield", parameter.getCustomParam("paramsobject"));
                // "multiple" arrives as a string. Only the exact value "1" gives true; anything
                // else, including null, becomes false.
                getModel().setValue("multiple", "1".equals(parameter.getCustomParam("multiple")));
            } else if (HRStringUtils.equals(paramType, ParamTypeEnum.ENUM.getValue())) {
                getModel().setValue("multiple", "1".equals(parameter.getCustomParam("multiple")));
                String comboField = (String) parameter.getCustomParam("combofield");
                // The combo rows are rebuilt from the "combofield" JSON, which beforeDoOperation
                // writes from a list of the same EnumInfo type on save.
                setComboFieldEntry(SerializationUtils.fromJsonStringToList(comboField, EnumInfo.class));
            } else if (HRStringUtils.equals(paramType, ParamTypeEnum.DATE.getValue())) {
                getModel().setValue("dateformat", parameter.getCustomParam("dateformat"));
            }
            // Visibility is set after the values, so the controls of the loaded type are shown and
            // their entry columns get the matching mandatory flags.
            setParamsTypeObjectVisible(paramType);
        } else {
            setParamsTypeObjectVisible(ParamTypeEnum.STRING.getValue());
        }

        // A system-preset parameter ("isSys" equal to "true") has its number, type and
        // type-specific fields locked. Its name and property rows stay editable.
        if (HRStringUtils.equals(Boolean.TRUE.toString(), (String) parameter.getCustomParam("isSys"))) {
            getView().setEnable(false, "number", "paramstype", "paramsobject", "basedatafield", "multiple", "dateformat");
        }
        // The setValue calls above only load data, so the dirty flag is reset and they are not
        // counted as user changes.
        getModel().setDataChanged(false);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        final AbstractOperate op = (AbstractOperate) args.getSource();
        String key = op.getOperateKey();
        // The save checks run in a fixed order and stop at the first failure. Each failure shows a
        // tip, writes a log and cancels the operation. validEnabledScene cancels on its own before
        // returning false, so the caller only has to return.
        if (StringUtils.equalsIgnoreCase("save", key)) {
            if (!this.validEnabledScene(args)) {
                return;
            }

            // This flag is cached on every save attempt that passes the reference check, before
            // any of the field checks below.
            getPageCache().put("needcallback", "true");
            String paramNum = (String) this.getModel().getValue("number");
            // 参数标识为空，不可保存
            if (HRStringUtils.isEmpty(paramNum)) {
                OperateLogUtil.showTipAndWriteLog(getView(), args,
                    ResManager.loadKDString("请按要求填写参数标识。", "SceneParamsPlugin_0", "hrmp-brm-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            // 参数标识不合法,不可保存
            if (!RuleEngineValidatorService.validateParamCode(paramNum)) {
                OperateLogUtil.showTipAndWriteLog(getView(), args,
                    ResManager.loadKDString("参数标识不合法，请修改。", "SceneParamsPlugin_1", "hrmp-brm-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            // 参数标识为特殊关键字,不可保存
            if (validateParamCodeForSpecialNum(paramNum)) {
                OperateLogUtil.showTipAndWriteLog(getView(), args,
                    String.format(Locale.ROOT, ResManager.loadKDString("参数标识不能是特殊关键字：%s。", "SceneParamsPlugin_2", "hrmp-brm-formplugin", new Object[0]), paramNum));
                args.setCancel(true);
                return;
            }
            // 参数标识重复,不可保存
            if (!validateRepeatParamNumber(paramNum)) {
                OperateLogUtil.showTipAndWriteLog(getView(), args,
                    ResManager.loadKDString("参数标识已存在，请修改。", "SceneParamsPlugin_3", "hrmp-brm-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }

            // 类型为动态对象，参数对象不可为空，且有数据
            String paramsType = (String) this.getModel().getValue("paramstype");
            if (HRStringUtils.equals(paramsType, ParamTypeEnum.DYNAMICOBJECT.getValue())) {
                if (this.getModel().getValue("paramsobject") == null) {
                    OperateLogUtil.showTipAndWriteLog(getView(), args,
                        ResManager.loadKDString("请按要求填写业务对象。", "SceneParamsPlugin_4", "hrmp-brm-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                // A business object alone is not enough. At least one property row must exist,
                // either generated on load or filled in by the import dialog.
                DynamicObjectCollection colls = this.getModel().getEntryEntity(DYNAMICOBJECT_ENTRY_FIELD);
                if (colls.size() == 0) {
                    OperateLogUtil.showTipAndWriteLog(getView(), args,
                        ResManager.loadKDString("请导入业务对象字段。", "SceneParamsPlugin_11", "hrmp-brm-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
            }

            // 类型为基础资料类型，基础资料信息不可为空
            if (HRStringUtils.equals(paramsType, ParamTypeEnum.BASEDATA.getValue())
                    && this.getModel().getValue("basedatafield") == null) {
                OperateLogUtil.showTipAndWriteLog(getView(), args,
                    ResManager.loadKDString("请按要求填写基础资料。", "SceneParamsPlugin_5", "hrmp-brm-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            // 类型为下拉
            if (HRStringUtils.equals(paramsType, ParamTypeEnum.ENUM.getValue())) {
                // Rows are checked in order, and the first row with an empty title or value
                // cancels the save. Duplicates are found with List.contains, so they depend on
                // EnumInfo equality.
                final List<EnumInfo> enumList = Lists.newArrayListWithCapacity(10);
                DynamicObjectCollection colls = this.getModel().getEntryEntity(COMBO_ENTRY_FIELD);
                for (DynamicObject dy : colls) {
                    String comboTitle = dy.getString("combotitle");
                    String comboValue = dy.getString("combovalue");
                    if (StringUtils.isEmpty(comboValue) || StringUtils.isEmpty(comboTitle)) {
                        OperateLogUtil.showTipAndWriteLog(getView(), args,
                            ResManager.loadKDString("请按要求填写下拉项。", "SceneParamsPlugin_8", "hrmp-brm-formplugin", new Object[0]));
                        args.setCancel(true);
                        return;
                    }
                    final EnumInfo info = new EnumInfo(comboTitle, comboValue);
                    if (enumList.contains(info)) {
                        OperateLogUtil.showTipAndWriteLog(getView(), args,
                            ResManager.loadKDString("下拉标题重复。", "SceneParamsPlugin_9", "hrmp-brm-formplugin", new Object[0]));
                        args.setCancel(true);
                        return;
                    }
                    enumList.add(info);
                }

                // 将下拉项汇总存入dynamicobject后再保存
                this.getModel().setValue("combofield", SerializationUtils.toJsonString(enumList));
            }
            // 参数名称重复,不可保存
            if (!validateRepeatParamName(((OrmLocaleValue) this.getModel().getValue("name")).getLocaleValue())) {
                OperateLogUtil.showTipAndWriteLog(getView(), args,
                    ResManager.loadKDString("参数名称已存在，请修改。", "SceneParamsPlugin_6", "hrmp-brm-formplugin", new Object[0]));
                args.setCancel(true);
            }
        } else if (StringUtils.equalsIgnoreCase("importfield", key)) {
            // Import needs a business object with a non-empty "dentityid". On success the
            // operation is not cancelled and the rows are filled later, when the modal picker
            // closes.
            final DynamicObject dy = (DynamicObject) this.getModel().getValue("paramsobject");
            if (null == dy || StringUtils.isEmpty(dy.getString("dentityid"))) {
                OperateLogUtil.showTipAndWriteLog(getView(), args,
                    ResManager.loadKDString("请先选择业务对象。", "SceneParamsPlugin_10", "hrmp-brm-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }

            openBasePropertyRef(dy.getString("dentityid"));
        }
    }

    /**
     * @Description 业务对象下拉引用
     */
    private void openBasePropertyRef(String entityId) {
        // 是否是场景输入，这会影响树层级
        final boolean input = isSceneInput();
        // Output parameters always open the picker with tree level "2" and showTreeLv false. Input
        // parameters pass the tree level stored on the form.
        final String treeLv = input ? this.getModel().getDataEntity().getString("treelv") : "2";

        final FormShowParameter fsp = new FormShowParameter();
        // 业务对象下拉引用界面
        fsp.setFormId("brm_sceneparamprop");
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setHasRight(true);
        fsp.setCustomParam("entityId", entityId);
        fsp.setCustomParam("treelv", treeLv);
        fsp.setCustomParam("showTreeLv", input);
        // The current rows are passed in the Name/fName/fDName map shape, the same shape
        // closedCallBack reads back from the picker's "refProps". The result arrives under action
        // id "brm_sceneparamprop".
        fsp.setCustomParam("value", this.getRefPropsList());
        fsp.setCloseCallBack(new CloseCallBack(this, "brm_sceneparamprop"));
        this.getView().showForm(fsp);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        if (StringUtils.equals("brm_sceneparamprop", closedCallBackEvent.getActionId())) {
            // Null return data leaves the tree level and the rows unchanged.
            if (closedCallBackEvent.getReturnData() != null) {
                final Map<String, Object> returnData = SerializationUtils
                        .fromJsonString((String) closedCallBackEvent.getReturnData(), Map.class);
                // 设置树层级
                // 仅场景输入
                if (isSceneInput()) {
                    getModel().setValue("treelv", returnData.get("treelv"));
                }

                // Rows already on the page whose field number reappears in "refProps" keep their
                // names, so names edited by the user survive a re-import.
                this.setDynamicFieldEntry((List<Map<String, String>>) returnData.get("refProps"));
            }
        }
    }

    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        final AbstractOperate op = (AbstractOperate) args.getSource();
        String key = op.getOperateKey();
        if (StringUtils.equalsIgnoreCase("save", key)) {
            // A new instance of the form's own entity type is built. Only number, name, type and
            // the fields of that type are copied. For example, a date parameter returns no
            // basedatafield even if one was selected earlier.
            final DynamicObjectType mainType = (DynamicObjectType) this.getModel().getDataEntity().getDataEntityType();
            final DynamicObject sceneDy = (DynamicObject) mainType.createInstance();

            String type = (String) this.getModel().getValue("paramstype");
            sceneDy.set("number", this.getModel().getValue("number"));
            sceneDy.set("name", this.getModel().getValue("name"));
            sceneDy.set("paramstype", type);

            if (HRStringUtils.equals(ParamTypeEnum.DYNAMICOBJECT.getValue(), type)) {
                sceneDy.set("paramsobject", this.getModel().getValue("paramsobject"));
                // "dynprop" is re-serialized from the current rows in the same map format that
                // afterBindData and setPresetIsEdit parse.
                sceneDy.set("dynprop", SerializationUtils.toJsonString(this.getRefPropsList()));
                // 仅场景输入，设置树层级
                if (isSceneInput()) {
                    sceneDy.set("treelv", this.getModel().getValue("treelv"));
                }
                setPresetIsEdit(sceneDy);
            } else if (HRStringUtils.equals(ParamTypeEnum.BASEDATA.getValue(), type)) {
                sceneDy.set("basedatafield", this.getModel().getValue("basedatafield"));
                sceneDy.set("multiple", this.getModel().getValue("multiple"));
            } else if (HRStringUtils.equals(ParamTypeEnum.ENUM.getValue(), type)) {
                sceneDy.set("combofield", this.getModel().getValue("combofield"));
                sceneDy.set("multiple", this.getModel().getValue("multiple"));
            } else if (HRStringUtils.equals(ParamTypeEnum.DATE.getValue(), type)) {
                sceneDy.set("dateformat", this.getModel().getValue("dateformat"));
            }
            // 返回父界面
            this.getView().returnDataToParent(sceneDy);
        }
        // The dirty flag is cleared after every operation, not only after save.
        this.getModel().setDataChanged(false);
    }

    /**
     * 判断预置事实字段是否编辑过
     *
     * @param sceneParamDy 返回数据
     */
    private void setPresetIsEdit(DynamicObject sceneParamDy) {
        // Only preset parameters are checked. Example: the original props are ["a","b"] and the
        // current rows are ["a","b","c"]; "c" was added, so presetisedit is set. For input
        // entries, current ["a"] means "b" was removed, which also sets it. Removals from output
        // entries are not flagged here, because validEnabledScene already blocks them. Otherwise
        // presetisedit is left unset.
        boolean isSysPreset = HRStringUtils.equals(Boolean.TRUE.toString(),
            (String) this.getView().getFormShowParameter().getCustomParam("isSys"));
        // 非预置场景不用判断
        if (!isSysPreset) {
            return;
        }
        String originDynProp = (String) this.getView().getFormShowParameter().getCustomParam("dynprop");
        List<Map<String, String>> originDynPropMap = SerializationUtils.fromJsonStringToList(originDynProp, Map.class);

        List<String> originDynPropList = originDynPropMap.stream().map(map -> map.get("Name")).collect(
            Collectors.toList());
        // 页面当前的动态属性list
        List<String> curDynPropList = this.getModel().getEntryEntity(DYNAMICOBJECT_ENTRY_FIELD).stream().map(
            dy -> dy.getString("fieldnumber")).collect(Collectors.toList());
        // 如果有新增,则预置参数修改为非标准的
        if (!originDynPropList.containsAll(curDynPropList)) {
            sceneParamDy.set("presetisedit", true);
            return;
        }

        String entryName = (String) this.getView().getFormShowParameter().getCustomParam("entryName");
        // 如果预置场景是输入参数,有删除则修改为非标准的,输出参数删除已经在保存时校验
        if (HRStringUtils.equals(entryName, "sceneinputparams") && !curDynPropList.containsAll(originDynPropList)) {
            sceneParamDy.set("presetisedit", true);
        }
    }

    /**
     * 字段值改变后配置界面的变化
     */
    @Override
    public void propertyChanged(final PropertyChangedArgs evt) {
        String prop = evt.getProperty().getName();
        if (HRStringUtils.equals("paramstype", prop)) {
            final ChangeData[] changeSet = evt.getChangeSet();
            // The new type is read from the changed row and only visibility is updated. Values of
            // other types' fields stay in the model, but afterDoOperation copies only the fields
            // of the current type.
            final DynamicObject dobj = changeSet[0].getDataEntity();
            final String type = dobj.getString("paramstype");

            setParamsTypeObjectVisible(type);
        } else if (HRStringUtils.equals("paramsobject", prop)) {
            final DynamicObject object = (DynamicObject) this.getModel().getValue("paramsobject");
            OrmLocaleValue name = (OrmLocaleValue) this.getModel().getValue("name");
            // The entity's name is copied into the parameter name only while that name is null or
            // blank, so a name the user typed is never overwritten.
            if (object != null && (name == null || HRStringUtils.isEmpty(name.getLocaleValue()))) {
                ILocaleString localeString = object.getLocaleString("name");
                if (localeString != null) {
                    this.getModel().setValue("name", new LocaleString(localeString.getLocaleValue()));
                }
            }
            // 删除所有动态属性字段明细
            this.getModel().deleteEntryData(DYNAMICOBJECT_ENTRY_FIELD);
            // Any change of paramsobject, including clearing it, drops every property row. The
            // save check then requires a new import before saving.
            this.getView().updateView(DYNAMICOBJECT_ENTRY_FIELD);
        }
    }

    private void setParamsTypeObjectVisible(final String type) {
        // Each type shows its own controls: dynamic object shows paramsobject and propertyap,
        // basedata shows basedatafield, enum shows comboap, and date shows dateformat. "multiple"
        // is shown for both basedata and enum. A type matching none of these, such as string,
        // hides all of them.
        boolean isEnum = HRStringUtils.equals(ParamTypeEnum.ENUM.getValue(), type);
        boolean isBaseData = HRStringUtils.equals(ParamTypeEnum.BASEDATA.getValue(), type);
        boolean isDynamicObject = HRStringUtils.equals(ParamTypeEnum.DYNAMICOBJECT.getValue(), type);

        this.getView().setVisible(isDynamicObject, "paramsobject", "propertyap");
        this.getView().setVisible(isBaseData, "basedatafield");
        this.getView().setVisible(isEnum, "comboap");
        this.getView().setVisible(isBaseData || isEnum, "multiple");
        this.getView().setVisible(HRStringUtils.equals(ParamTypeEnum.DATE.getValue(), type), "dateformat");
        // Entry columns are made mandatory only for the type whose entry is visible. Combo title
        // and value follow enum, and the three property columns follow dynamic object.
        FieldEdit comboTitle = this.getView().getControl("combotitle");
        comboTitle.setMustInput(isEnum);
        FieldEdit comboValue = this.getView().getControl("combovalue");
        comboValue.setMustInput(isEnum);
        FieldEdit fieldNumber = this.getView().getControl("fieldnumber");
        fieldNumber.setMustInput(isDynamicObject);
        FieldEdit fieldName = this.getView().getControl("fieldname");
        fieldName.setMustInput(isDynamicObject);
        FieldEdit fieldDisplayName = this.getView().getControl("fielddisplayname");
        fieldDisplayName.setMustInput(isDynamicObject);
    }

    /**
     * 校验参数标识是否重复
     */
    private boolean validateRepeatParamNumber(String paramNum) {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        final String entityNumber = (String) parameter.getCustomParam("entityNumber");
        String allParamStr;
        // The list is chosen by the "entityNumber" custom param, not by the form id that
        // isSceneInput uses. A missing list means there is nothing to compare against, so any
        // number passes. Example: the list is ["age","level"] and paramNum is "age", so the method
        // returns false and the save is cancelled.
        if (HRStringUtils.equals(entityNumber, "brm_sceneinput")) {
            allParamStr = (String) parameter.getCustomParam("allInputParamNumber");
        } else {
            allParamStr = (String) parameter.getCustomParam("allOutputParamNumber");
        }

        List<String> allParamList = allParamStr == null ? Lists.newArrayListWithCapacity(16) : SerializationUtils.fromJsonString(allParamStr, List.class);
        // 参数标识重复
        return !allParamList.contains(paramNum);
    }

    /**
     * 参数标识不能为特殊关键字
     *
     * @param paramCode 标识
     * @return 参数标识不能为特殊关键字 true false
     */
    private boolean validateParamCodeForSpecialNum(String paramCode) {
        // Unlike the other validate methods, true here means the code is forbidden.
        return specialParamNum.contains(paramCode);
    }

    /**
     * 校验参数名称是否重复
     */
    private boolean validateRepeatParamName(String paramName) {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        final String entityNumber = (String) parameter.getCustomParam("entityNumber");

        String allParamNameStr;
        // Uses the same input/output key choice as validateRepeatParamNumber. A missing list lets
        // every name pass.
        if (HRStringUtils.equals(entityNumber, "brm_sceneinput")) {
            allParamNameStr = (String) parameter.getCustomParam("allInputParamName");
        } else {
            allParamNameStr = (String) parameter.getCustomParam("allOutputParamName");
        }
        List<String> allParamNameList = allParamNameStr == null ? Lists.newArrayListWithCapacity(16) : SerializationUtils.fromJsonString(allParamNameStr, List.class);

        return !allParamNameList.contains(paramName);
    }

    /**
     * 有效场景中的参数被策略或决策表使用时，不能被删除或更改名称
     */
    private boolean validEnabledScene(BeforeDoOperationEventArgs args) {
        FormShowParameter parameter = this.getView().getFormShowParameter();

        // Returns true early in three cases: the number is empty (beforeDoOperation reports that
        // itself), the dialog is not in edit mode, or the scene id is the Integer 0. Otherwise the
        // scene's policies and decision tables are loaded once and reused for every reference
        // check below.
        String originNum = (String) parameter.getCustomParam("number");
        String paramsType = (String) parameter.getCustomParam("paramstype");
        String paramNum = (String) this.getModel().getValue("number");
        if (HRStringUtils.isEmpty(paramNum)) {
            return true;
        }
        // 只有是编辑状态才会判断场景中是否已经使用,即才会查库
        if (!((Boolean) parameter.getCustomParam("isEdit"))) {
            return true;
        }
        Object sceneId = parameter.getCustomParam("sceneid");
        // 编辑场景中的参数，但场景为添加，保存后才能创建策略决策表
        if (sceneId instanceof Integer && ((Integer) sceneId).intValue() == 0) {
            return true;
        }
        String ioType = (String) parameter.getCustomParam("ioType");
        final StringBuilder errorMsg = new StringBuilder();
        final DynamicObject[] policyCol = SceneParamRefTool.queryDefaultResultsPolicy((Long) sceneId);
        // Only policies of type "decision_table" have their ids passed to queryDecisionTabs. The
        // full policy array is still passed to isReferred.
        final List<Long> policyIds = Arrays.stream(policyCol).filter(policy -> "decision_table".equals(policy.getString("policytype")))
                .map(policy -> policy.getLong("id")).collect(Collectors.toList());
        final PolicyServiceHelper helper = new PolicyServiceHelper();
        final DynamicObject[] decisionTabs = helper.queryDecisionTabs(policyIds);
        // 业务对象不可修改，只可能是增减动态属性字段，判断这些属性字段
        if (ParamTypeEnum.DYNAMICOBJECT.getValue().equals(paramsType)) {
            // When the parent passed no "dynprop", the list that afterBindData generated and
            // cached serves as the original.
            String originDynProp = (String) parameter.getCustomParam("dynprop");
            if (HRStringUtils.isEmpty(originDynProp)) {
                originDynProp = getPageCache().get("dynprop");
            }
            String paramsObject = (String) parameter.getCustomParam("paramsobject");

            List<Map<String, String>> originDynPropMap = SerializationUtils.fromJsonStringToList(originDynProp, Map.class);
            List<String> originDynPropList = originDynPropMap.stream().map(map -> map.get("Name")).collect(
                    Collectors.toList());
            // 页面当前的动态属性list
            List<String> curDynPropList = this.getModel().getEntryEntity(DYNAMICOBJECT_ENTRY_FIELD).stream().map(
                    dy -> dy.getString("fieldnumber")).collect(Collectors.toList());
            // 原始字段中当前页面已删除的动态属性字段
            List<String> deleteProp = originDynPropList.stream()
                    .filter(prop -> !curDynPropList.contains(prop) && !curDynPropList.contains(prop + ".id"))
                    .map(prop -> originNum + "." + paramsObject + "." + prop).collect(Collectors.toList());
            // 预置的输出参数删除了属性字段则不可保存
            boolean isPresetAndOutPutParam = HRStringUtils.equals(Boolean.TRUE.toString(),
                    (String) this.getView().getFormShowParameter().getCustomParam("isSys"))
                    && HRStringUtils.equals((String) this.getView().getFormShowParameter().getCustomParam("entryName"),
                    "sceneoutputparams");
            // For a preset output parameter, any deletion is rejected without checking references.
            if (isPresetAndOutPutParam && !deleteProp.isEmpty()) {
                OperateLogUtil.showTipAndWriteLog(getView(), args,
                        ResManager.loadKDString("预置的输出参数如果是业务对象字段，属性字段不能删除。",
                                "SceneParamsPlugin_12", "hrmp-brm-formplugin", new Object[0]));
                args.setCancel(true);
                return false;
            }

            if (!deleteProp.isEmpty()) {
                // The first deleted property that is still referred to cancels the save. errorMsg,
                // filled by isReferred, is shown in the tip.
                for (String prop : deleteProp) {
                    if (SceneParamRefTool.isReferred((Long) sceneId, prop, policyCol, decisionTabs, ioType, errorMsg)) {
                        OperateLogUtil.showTipAndWriteLog(getView(), args,
                                String.format(Locale.ROOT, ResManager.loadKDString("修改失败：\r\n%s", "SceneParamsPlugin_7", "hrmp-brm-formplugin", new Object[0]), errorMsg));
                        args.setCancel(true);
                        return false;
                    }
                }
            }
        } else {
            // For all other types the check uses the original number from the show params. Any
            // edit of a referred parameter is blocked, not only a change of its number.
            if (SceneParamRefTool.isReferred((Long) sceneId, originNum, policyCol, decisionTabs, ioType, errorMsg)) {
                OperateLogUtil.showTipAndWriteLog(getView(), args,
                        String.format(Locale.ROOT, ResManager.loadKDString("修改失败：\r\n%s", "SceneParamsPlugin_7", "hrmp-brm-formplugin", new Object[0]), errorMsg));
                args.setCancel(true);
                return false;
            }
        }
        return true;
    }

    @Override
    public void registerListener(final EventObject evt) {
        super.registerListener(evt);
        // Registers this plugin for both lookup fields so that beforeF7Select receives their
        // events.
        BasedataEdit paramsObject = this.getView().getControl("paramsobject");
        paramsObject.addBeforeF7SelectListener(this);
        BasedataEdit baseDataField = this.getView().getControl("basedatafield");
        baseDataField.addBeforeF7SelectListener(this);
    }

    /**
     * 对于系统提供的通用业务对象，需限制其查询结果中只返回系统云的对象
     */
    @Override
    public void beforeF7Select(final BeforeF7SelectEvent beforeF7SelectEvent) {
        String fieldKey = beforeF7SelectEvent.getProperty().getName();
        if (HRStringUtils.equals(fieldKey, "paramsobject") || HRStringUtils.equals(fieldKey, "basedatafield")) {
            // Adds SYS_CLOUD_ID as the "extCloudId" custom param of the lookup list for these two
            // fields only.
            beforeF7SelectEvent.getFormShowParameter().setCustomParam("extCloudId", SYS_CLOUD_ID);
        }
    }

    /**
     * 设置动态属性字段明细实体
     *
     * @param dynamicFieldList 导入需要添加的动态属性字段
     */
    private void setDynamicFieldEntry(List<Map<String, String>> dynamicFieldList) {
        final AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // The rows are mapped before the entry is cleared. They are matched by field number below so
        // that names already on the page are carried over.
        DynamicObjectCollection entryColls = this.getModel().getEntryEntity(DYNAMICOBJECT_ENTRY_FIELD);
        // Rows are keyed by field number so the loop below can match incoming maps by their
        // "Name".
        Map<String, DynamicObject> dynamicObjectMap = entryColls.stream().collect(Collectors.toMap(dy -> dy.get("fieldnumber").toString(), dy -> dy));
        model.deleteEntryData(DYNAMICOBJECT_ENTRY_FIELD);
        model.beginInit();

        final TableValueSetter vs = new TableValueSetter();
        vs.addField("fieldnumber");
        vs.addField("fieldname");
        vs.addField("fielddisplayname");

        // The new rows follow the order of the incoming list, and old rows that are missing from
        // it are dropped. Example: the page has "age" with an edited name, and the list holds
        // "age" and "dept". "age" keeps its page names, while "dept" takes fName and fDName from
        // its map.
        for (Map<String, String> dynamicObjMap : dynamicFieldList) {
            // 已存在的字段保留页面上的名称
            if (dynamicObjectMap.containsKey(dynamicObjMap.get("Name"))) {
                final DynamicObject dy = dynamicObjectMap.get(dynamicObjMap.get("Name"));
                vs.addRow(new Object[]{dy.get("fieldnumber"), dy.get("fieldname"), dy.get("fielddisplayname")});
            } else {
                vs.addRow(new Object[]{dynamicObjMap.get("Name"), dynamicObjMap.get("fName"), dynamicObjMap.get("fDName")});
            }
        }
        model.batchCreateNewEntryRow(DYNAMICOBJECT_ENTRY_FIELD, vs);
        model.endInit();
        this.getView().updateView(DYNAMICOBJECT_ENTRY_FIELD);
    }

    /**
     * 获取属性字段列表
     */
    private List<Map<String, String>> getRefPropsList() {
        // Converts the rows back into the Name/fName/fDName maps, in row order. These maps are the
        // input to setDynamicFieldEntry, the picker's "value" and the stored "dynprop" JSON.
        final DynamicObjectCollection entryColls = getModel().getEntryEntity(DYNAMICOBJECT_ENTRY_FIELD);

        List<Map<String, String>> fieldList = Lists.newArrayListWithExpectedSize(entryColls.size());
        for (final DynamicObject field : entryColls) {
            final Map<String, String> fMap = Maps.newHashMapWithExpectedSize(4);
            fMap.put("Name", field.getString("fieldnumber"));
            fMap.put("fName", field.getString("fieldname"));
            fMap.put("fDName", field.getString("fielddisplayname"));
            fieldList.add(fMap);
        }
        return fieldList;
    }

    /**
     * 设置下拉项实体
     *
     * @param enumList 下拉项数据
     */
    private void setComboFieldEntry(List<EnumInfo> enumList) {
        final AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.deleteEntryData(COMBO_ENTRY_FIELD);
        model.beginInit();

        final TableValueSetter vs = new TableValueSetter();
        vs.addField("combotitle");
        vs.addField("combovalue");

        for (final EnumInfo enumInfo : enumList) {
            // The title cell gets the string form of the enum name, and the value is stored as it
            // is.
            vs.addRow(new Object[] {enumInfo.getName().toString(), enumInfo.getValue()});
        }
        model.batchCreateNewEntryRow(COMBO_ENTRY_FIELD, vs);
        model.endInit();
        // 视图更新
        this.getView().updateView(COMBO_ENTRY_FIELD);
    }

    /**
     * 生成动态属性字段,map中包含字段标识、字段名称、字段显示名称
     */
    private List<Map<String, String>> genDynPropList() {
        // Requires paramsobject to be set. The entity's runtime metadata is read by "dentityid"
        // and turned into a field tree. The tree is limited to the bill head, includes all master
        // props, and excludes BasedataPropField and basedata reference props.
        final DynamicObject dy = (DynamicObject) this.getModel().getValue("paramsobject");
        final EntityMetadata entityMetadata = (EntityMetadata) MetadataDao
                .readRuntimeMeta(dy.getString("dentityid"), MetaCategory.Entity);
        final EntityFieldTreeBuildOption option = new EntityFieldTreeBuildOption();
        option.setIncludeAllMasterProps(true);
        option.addInvalidClassTypes(BasedataPropField.class);
        option.setIncludeBDRefProp(false);
        option.setOnlyBillHead(true);
        final TreeNode root = new EntityFieldTreeBuilderImpl(entityMetadata, option).build();
        // The first child of the root is taken as the bill node, and each of its direct children
        // becomes one property row.
        TreeNode billNode = root.getChildren().get(0);

        List<Map<String, String>> fieldList = Lists.newArrayListWithExpectedSize(billNode.getChildren().size());
        for (TreeNode node : billNode.getChildren()) {
            final Map<String, String> fMap = Maps.newHashMapWithExpectedSize(8);
            fMap.put("Name", node.getId());
            String name = node.getText();

            // 名称为空时以标识代替，否则截去最后一个括号及其后的内容
            if (StringUtils.isEmpty(name)) {
                fMap.put("fName", node.getId());
            } else {
                // Example: text "Age(age)" gives fName "Age". fDName is always left empty for
                // generated rows.
                fMap.put("fName", name.substring(0, name.lastIndexOf("(")));
            }
            fMap.put("fDName", "");
            fieldList.add(fMap);
        }
        return fieldList;
    }

    /**
     * 是否是场景输入
     */
    private boolean isSceneInput() {
        // Only the form id "brm_sceneinput" counts as input; any other form id is treated as
        // output.
        return "brm_sceneinput".equals(this.getView().getFormShowParameter().getFormId());
    }
}

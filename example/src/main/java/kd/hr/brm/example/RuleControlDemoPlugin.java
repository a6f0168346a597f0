package kd.hr.brm.example;

import com.alibaba.fastjson.JSON;

import java.util.EventObject;
import java.util.LinkedHashMap;

import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.hr.brm.formplugin.web.customplugin.IRulePlugin;

/**
 * Example plug-in of a rule control form: the caller that implements IRulePlugin. The button openf7 opens
 * the value selector described by the JSON in the field args (entityNumber, index, isMulti, value, filters);
 * the rows chosen there, and the input parameters of the scene in the field sceneid, go to the custom
 * control rulecontrol.
 */
public class RuleControlDemoPlugin extends AbstractFormPlugin implements IRulePlugin {
    private static final String F7_ACTION = "paramf7_";

    @Override
    public void registerListener(EventObject event) {
        addClickListeners("openf7", "inputparams");
    }

    @Override
    public void click(EventObject event) {
        String key = ((Control) event.getSource()).getKey();
        if ("openf7".equals(key)) {
            openParamF7(this, new LinkedHashMap<>(JSON.parseObject((String) getModel().getValue("args"))), F7_ACTION);
        } else if ("inputparams".equals(key)) {
            Long sceneId = Long.valueOf((String) getModel().getValue("sceneid"));
            updateControlData(getView(), "rulecontrol", "inputParams", getInputParamNoContainTarget(sceneId));
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        if (event.getActionId().startsWith(F7_ACTION)) {
            String index = event.getActionId().substring(F7_ACTION.length());
            updateControlData(getView(), "rulecontrol", "f7Result", getF7CallBack(index, event));
        }
    }
}

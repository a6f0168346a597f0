/* Stand-in for the host platform: one condition of a rule. */
package kd.bos.ext.hr.ruleengine.infos;

public class ConditionInfo {
    private String param;
    private String operators;
    private String value;
    private String displayParam;
    private String displayValue;

    public String getParam() {
        return param;
    }

    public void setParam(String param) {
        this.param = param;
    }

    public String getOperators() {
        return operators;
    }

    public void setOperators(String operators) {
        this.operators = operators;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getDisplayParam() {
        return displayParam;
    }

    public void setDisplayParam(String displayParam) {
        this.displayParam = displayParam;
    }

    public String getDisplayValue() {
        return displayValue;
    }

    public void setDisplayValue(String displayValue) {
        this.displayValue = displayValue;
    }
}

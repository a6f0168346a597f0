/*
 * Names the sheets of a policy import by entity number; getEnum scans the constants and returns
 * null for an unknown sheet, and PolicyImportSheetHandler creates one logger per constant.
 */
package kd.hr.brm.common.enums;

/**
 * 方案导入的页签(页签名为实体标识)
 */
public enum PolicyImportEntityEnum {
    SCENE("brm_scene"),
    TARGET("brm_target"),
    POLICY_EDIT("brm_policy_edit"),
    POLICY_ENTRY_BU("brm_policy_bu"),
    POLICY_ENTRY_RULE("brm_policy_rule"),
    DECISION_TABLE("brm_decisiontable");

    private final String sheetNum;

    PolicyImportEntityEnum(String sheetNum) {
        this.sheetNum = sheetNum;
    }

    public String getSheetNum() {
        return sheetNum;
    }

    public static PolicyImportEntityEnum getEnum(String sheetNum) {
        for (PolicyImportEntityEnum value : values()) {
            if (value.sheetNum.equals(sheetNum)) {
                return value;
            }
        }
        return null;
    }
}

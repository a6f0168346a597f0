/* Stand-in for the host platform: what a business object's field tree holds. */
package kd.bos.metadata.treebuilder;

public class EntityFieldTreeBuildOption extends PropTreeBuildOption {
    private String currentEntity;
    private boolean includeParentEntity;
    private boolean includeChildEntity;
    private boolean onlyBillHead;
    private boolean includePKField;
    private boolean includeBDRefProp;
    private boolean outKey;
    private boolean includeAllMasterProps;
    private boolean specialTreatmentMulBDProp;

    public String getCurrentEntity() {
        return currentEntity;
    }

    public boolean isIncludeParentEntity() {
        return includeParentEntity;
    }

    public boolean isIncludeChildEntity() {
        return includeChildEntity;
    }

    public boolean isOnlyBillHead() {
        return onlyBillHead;
    }

    public void setOnlyBillHead(boolean onlyBillHead) {
        this.onlyBillHead = onlyBillHead;
    }

    public boolean isIncludePKField() {
        return includePKField;
    }

    public boolean isIncludeBDRefProp() {
        return includeBDRefProp;
    }

    public void setIncludeBDRefProp(boolean includeBDRefProp) {
        this.includeBDRefProp = includeBDRefProp;
    }

    public boolean isOutKey() {
        return outKey;
    }

    public void setIncludeAllMasterProps(boolean includeAllMasterProps) {
        this.includeAllMasterProps = includeAllMasterProps;
    }

    public boolean isSpecialTreatmentMulBDProp() {
        return specialTreatmentMulBDProp;
    }
}

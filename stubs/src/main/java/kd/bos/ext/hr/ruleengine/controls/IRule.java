/* Stand-in for the host platform: the rule control. */
package kd.bos.ext.hr.ruleengine.controls;

public interface IRule {
    /** Which entity a value selector lists, with the org function and view scheme of org fields. */
    class F7Param {
        private String entityNumber;
        private String orgFunId;
        private String orgViewSchemeNumber;

        public F7Param() {
        }

        public F7Param(String entityNumber) {
            this.entityNumber = entityNumber;
        }

        public F7Param(String entityNumber, String orgFunId, String orgViewSchemeNumber) {
            this(entityNumber);
            this.orgFunId = orgFunId;
            this.orgViewSchemeNumber = orgViewSchemeNumber;
        }

        public String getEntityNumber() {
            return entityNumber;
        }

        public String getOrgFunId() {
            return orgFunId;
        }

        public String getOrgViewSchemeNumber() {
            return orgViewSchemeNumber;
        }
    }
}

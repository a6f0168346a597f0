/* Stand-in for the host platform: an organisation field, with its org function and view scheme. */
package kd.bos.entity.property;

import kd.bos.entity.property.org.OrgViewSchemeProp;

public class OrgProp extends BasedataProp {
    private final String orgFunc;
    private final OrgViewSchemeProp orgViewScheme;

    public OrgProp(String name, String displayName, String baseEntityId, String orgFunc, String viewScheme) {
        super(name, "org", displayName, baseEntityId);
        this.orgFunc = orgFunc;
        this.orgViewScheme = viewScheme == null ? null : new OrgViewSchemeProp(viewScheme);
    }

    public String getOrgFunc() {
        return orgFunc;
    }

    public OrgViewSchemeProp getOrgViewScheme() {
        return orgViewScheme;
    }
}

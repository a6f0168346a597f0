/* Stand-in for the host platform: the view scheme of an organisation field. */
package kd.bos.entity.property.org;

public class OrgViewSchemeProp {
    private final String number;

    public OrgViewSchemeProp(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}

/* Stand-in for the host platform: the runtime type of a base-data object, named by "name" and "number". */
package kd.bos.entity;

public class BasedataEntityType extends MainEntityType {
    public BasedataEntityType(String name) {
        super(name);
    }

    public String getNameProperty() {
        return "name";
    }

    public String getNumberProperty() {
        return "number";
    }
}

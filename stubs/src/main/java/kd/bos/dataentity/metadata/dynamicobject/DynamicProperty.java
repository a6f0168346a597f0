/* Stand-in for the host platform: a field of an entity type, with the kind of value it holds
   (text, multilang, boolean, long, basedata, mulbasedata, org, entry). */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {
    private final String name;
    private final String kind;
    private final LocaleString displayName;

    public DynamicProperty(String name, String kind, String displayName) {
        this.name = name;
        this.kind = kind;
        this.displayName = displayName == null ? null : new LocaleString(displayName);
    }

    @Override
    public String getName() {
        return name;
    }

    public String getKind() {
        return kind;
    }

    public LocaleString getDisplayName() {
        return displayName;
    }
}

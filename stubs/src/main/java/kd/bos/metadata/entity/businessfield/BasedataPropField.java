/* Stand-in for the host platform: a design field that shows a property of another base-data field. */
package kd.bos.metadata.entity.businessfield;

import kd.bos.metadata.entity.commonfield.Field;

public class BasedataPropField extends Field<BasedataPropField> {
    public BasedataPropField(String key, String name) {
        super(key, name);
    }
}

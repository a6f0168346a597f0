/* Stand-in for the host platform: a design field that references one base-data row. */
package kd.bos.metadata.entity.businessfield;

public class BasedataField extends AbstractBasedataField<BasedataField> {
    public BasedataField(String key, String name, String baseEntityId) {
        super(key, name, baseEntityId);
    }
}

/* Stand-in for the host platform: a master-id design field; type 2 references base data. */
package kd.bos.metadata.entity.businessfield;

public class MasterIdField extends AbstractBasedataField<MasterIdField> {
    private final int masterIdType;

    public MasterIdField(String key, String name, String baseEntityId, int masterIdType) {
        super(key, name, baseEntityId);
        this.masterIdType = masterIdType;
    }

    public int getMasterIdType() {
        return masterIdType;
    }
}

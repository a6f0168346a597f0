/* Stand-in for the host platform: a design field that references several base-data rows. */
package kd.bos.metadata.entity.businessfield;

import java.util.List;

public class MulBasedataField extends AbstractBasedataField<MulBasedataField> {
    private final List<String> runtimeRefProps;

    public MulBasedataField(String key, String name, String baseEntityId, List<String> runtimeRefProps) {
        super(key, name, baseEntityId);
        this.runtimeRefProps = runtimeRefProps;
    }

    public List<String> getRuntimeRefProps() {
        return runtimeRefProps;
    }
}

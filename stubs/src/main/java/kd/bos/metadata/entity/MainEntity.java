/* Stand-in for the host platform: the head entity of a business object. */
package kd.bos.metadata.entity;

public class MainEntity extends Entity<MainEntity, Object> {
    public MainEntity(String key, String name) {
        super(key, name);
    }
}

/* Stand-in for the host platform: an entry of a business object. */
package kd.bos.metadata.entity;

public class EntryEntity extends Entity<EntryEntity, Object> {
    public EntryEntity(String key, String name) {
        super(key, name);
    }
}

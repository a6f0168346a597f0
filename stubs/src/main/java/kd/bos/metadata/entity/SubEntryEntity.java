/* Stand-in for the host platform: an entry below an entry. */
package kd.bos.metadata.entity;

public class SubEntryEntity extends EntryEntity {
    public SubEntryEntity(String key, String name) {
        super(key, name);
    }
}

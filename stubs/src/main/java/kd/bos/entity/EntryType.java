/* Stand-in for the host platform: the runtime type of an entry's rows. */
package kd.bos.entity;

public class EntryType extends EntityType {
    public EntryType(String name) {
        super(name);
    }
}

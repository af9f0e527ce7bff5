// Stand-in for the host platform's metadata API: an entry (or sub-entry) of a bill.
package kd.bos.entity;

public class EntryType extends EntityType {

    public EntryType(String name) {
        super(name);
    }
}

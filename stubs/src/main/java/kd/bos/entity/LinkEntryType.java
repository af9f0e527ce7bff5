// Stand-in for the host platform's metadata API: the entry that holds a bill's source links.
package kd.bos.entity;

public class LinkEntryType extends EntryType {

    public LinkEntryType(String name) {
        super(name);
    }
}

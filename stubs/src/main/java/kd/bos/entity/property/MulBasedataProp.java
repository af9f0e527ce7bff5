// Stand-in for the host platform's metadata API: a field that references several basedata rows.
// Its values are rows of a table of its own (fpkid, fid, fbasedataid), read as the collection
// "name" whose rows hold the basedata field "fbasedataid"; "name.fbasedataid" is its path.
package kd.bos.entity.property;

import kd.bos.entity.EntryType;

public class MulBasedataProp extends EntryProp {

    public MulBasedataProp(EntryType itemType) {
        super(itemType);
    }
}

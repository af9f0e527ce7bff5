// Stand-in for the host platform's metadata API: the entity type of a bill (metadata "bill": true).
package kd.bos.entity;

public class BillEntityType extends MainEntityType {

    public BillEntityType(String name) {
        super(name);
    }
}

// Stand-in for the host platform's metadata API: a data entity type (main entity, entry).
package kd.bos.dataentity.metadata;

public interface IDataEntityType {

    String getName();

    /** The table the entity is stored in. */
    String getAlias();
}

// Stand-in for the host platform's metadata API: a property whose value is a collection of rows
// (an entry).
package kd.bos.dataentity.metadata;

public interface ICollectionProperty extends IDataEntityProperty {
}

// Stand-in for the host platform's base of data entities: what every data object has.
package kd.bos.dataentity.entity;

public abstract class DataEntityBase {

    public abstract Object getPkValue();
}

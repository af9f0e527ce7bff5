// Stand-in for the host platform's metadata API: a quantity field.
package kd.bos.entity.property;

public class QtyProp extends DecimalProp {
}

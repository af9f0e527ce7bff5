// Stand-in for the host platform's metadata API: a date field.
package kd.bos.entity.property;

public class DateProp extends DateTimeProp {
}

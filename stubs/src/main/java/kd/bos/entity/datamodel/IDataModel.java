// Stand-in for the host platform's form data model: the values of the bill a form shows.
package kd.bos.entity.datamodel;

public interface IDataModel {

    Object getValue(String name);
}

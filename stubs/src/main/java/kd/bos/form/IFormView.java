// Stand-in for the host platform's form view: the form of an entity, over its data model.
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;

public interface IFormView {

    String getEntityId();

    IDataModel getModel();

    void updateView(String key);
}

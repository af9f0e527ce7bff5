// Stand-in for the host platform's form view: the form of an entity, over its data model.
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public interface IFormView {

    String getEntityId();

    IDataModel getModel();

    void updateView(String key);

    void showTipNotification(String message);

    void setEnable(Boolean enabled, int rowIndex, String... keys);

    Control getControl(String key);

    void showForm(FormShowParameter parameter);

    FormShowParameter getFormShowParameter();

    String getPageId();
}

// Stand-in for the host platform's form view: the page a plug-in works on, over its data model.
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public interface IFormView {

    void showForm(FormShowParameter parameter);

    void showTipNotification(String message);

    FormShowParameter getFormShowParameter();

    String getPageId();

    String getEntityId();

    IDataModel getModel();

    void updateView(String key);

    void setEnable(Boolean enabled, int rowIndex, String... keys);

    Control getControl(String key);
}

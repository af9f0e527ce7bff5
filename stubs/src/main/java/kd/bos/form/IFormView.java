// Stand-in for the host platform's form view: the page a plug-in works on.
package kd.bos.form;

public interface IFormView {

    void showForm(FormShowParameter parameter);

    void showTipNotification(String message);

    FormShowParameter getFormShowParameter();

    String getPageId();
}

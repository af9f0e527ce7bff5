// Host stand-in internals: a form page that records the forms it was asked to show and its tips.
package standin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;

public class FormView implements IFormView {

    private final FormShowParameter formShowParameter;
    private final String pageId;
    private final List<FormShowParameter> shown = new ArrayList<>();
    private final List<String> tips = new ArrayList<>();

    public FormView(FormShowParameter formShowParameter, String pageId) {
        this.formShowParameter = formShowParameter;
        this.pageId = pageId;
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        shown.add(parameter);
    }

    @Override
    public void showTipNotification(String message) {
        tips.add(message);
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    public List<FormShowParameter> shown() {
        return shown;
    }

    public List<String> tips() {
        return tips;
    }
}

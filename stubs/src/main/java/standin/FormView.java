// Host stand-in internals: a form view over a model; what it is asked to refresh is recorded, and
// the tips and enable states it is given are kept, and so are the forms it is asked to show.
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;

public class FormView implements IFormView {

    private final String entityId;
    private final IDataModel model;

    public FormView(String entityId, IDataModel model) {
        this.entityId = entityId;
        this.model = model;
    }

    @Override
    public String getEntityId() {
        return entityId;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public void updateView(String key) {
        Recorder.record("updateView " + entityId + " " + key);
    }

    private final List<String> tips = new ArrayList<>();
    private final Map<String, Boolean> enabled = new HashMap<>();
    private final Map<String, Control> controls = new HashMap<>();

    @Override
    public void showTipNotification(String message) {
        tips.add(message);
    }

    @Override
    public void setEnable(Boolean enable, int rowIndex, String... keys) {
        for (String key : keys) {
            enabled.put(key + "#" + rowIndex, enable);
        }
    }

    /** An entry of the model shows as an EntryGrid, any other key as a plain control. */
    @Override
    public Control getControl(String key) {
        return controls.computeIfAbsent(key, k -> model.getDataEntityType().getProperty(k) instanceof EntryProp
                ? new EntryGrid(k) : new Control(k));
    }

    /** Stand-in: the tips shown, in order. */
    public List<String> getTips() {
        return tips;
    }

    /** Stand-in: the last enable state set for the field on the row, or null if none was set. */
    public Boolean getEnable(String key, int rowIndex) {
        return enabled.get(key + "#" + rowIndex);
    }

    private final FormShowParameter formShowParameter = new FormShowParameter();
    private final String pageId = UUID.randomUUID().toString().replace("-", "");
    private final List<FormShowParameter> shown = new ArrayList<>();

    @Override
    public void showForm(FormShowParameter parameter) {
        shown.add(parameter);
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    /** Stand-in: the forms shown, in order. */
    public List<FormShowParameter> getShown() {
        return shown;
    }
}

// Host stand-in internals: a form view over a model; what it is asked to refresh is recorded.
package standin;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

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
}

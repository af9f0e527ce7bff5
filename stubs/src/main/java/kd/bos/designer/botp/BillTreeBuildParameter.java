// Stand-in for the host platform's designer: the options of a bill field tree.
package kd.bos.designer.botp;

import java.util.ArrayList;
import java.util.Collection;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

public class BillTreeBuildParameter {

    private final MainEntityType mainType;
    private Collection<String> selectedEntity = new ArrayList<>();
    private boolean includePKField;
    private boolean onlyPhysicsField;
    private IDataEntityProperty matchedProperty;
    private Class<?> matchedClassType;
    private boolean dynamicText;

    public BillTreeBuildParameter(MainEntityType mainType) {
        this.mainType = mainType;
    }

    public MainEntityType getMainType() {
        return mainType;
    }

    public Collection<String> getSelectedEntity() {
        return selectedEntity;
    }

    public void setSelectedEntity(Collection<String> selectedEntity) {
        this.selectedEntity = selectedEntity;
    }

    public boolean isIncludePKField() {
        return includePKField;
    }

    public void setIncludePKField(boolean includePKField) {
        this.includePKField = includePKField;
    }

    public boolean isOnlyPhysicsField() {
        return onlyPhysicsField;
    }

    public void setOnlyPhysicsField(boolean onlyPhysicsField) {
        this.onlyPhysicsField = onlyPhysicsField;
    }

    public IDataEntityProperty getMatchedProperty() {
        return matchedProperty;
    }

    public void setMatchedProperty(IDataEntityProperty matchedProperty) {
        this.matchedProperty = matchedProperty;
    }

    public Class<?> getMatchedClassType() {
        return matchedClassType;
    }

    public void setMatchedClassType(Class<?> matchedClassType) {
        this.matchedClassType = matchedClassType;
    }

    public boolean isDynamicText() {
        return dynamicText;
    }

    public void setDynamicText(boolean dynamicText) {
        this.dynamicText = dynamicText;
    }
}

// Stand-in for the host platform's operation data entity: a bill handed to an operation plug-in or
// validator, with its position in the batch.
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;

public class ExtendedDataEntity {

    private final DynamicObject dataEntity;

    /**
     * Stub drops both indexes; the platform class keeps them.
     */
    public ExtendedDataEntity(DynamicObject dataEntity, int rowIndex, int billIndex) {
        this.dataEntity = dataEntity;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public Object getBillPkId() {
        return dataEntity.getPkValue();
    }
}

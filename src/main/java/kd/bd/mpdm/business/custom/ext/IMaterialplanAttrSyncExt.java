package kd.bd.mpdm.business.custom.ext;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 物料定义同步预测时默认值扩展接口
 */
public interface IMaterialplanAttrSyncExt {

    /**
     * 为待处理定义数据设置默认值
     *
     * @param toSaveQueue 待处理定义数据集
     */
    void setMaterialplanDefValues(List<DynamicObject> toSaveQueue);

}

package kd.bd.mpdm.business.splitandrestruct.ext;

import kd.bd.mpdm.business.splitandrestruct.abstractservice.AbstractSplitAndRestructService;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * @Title: ISegResExt
 * @description: 分批重组扩展接口
 */
public interface ISegResExt {
    /**
     * 设置分批重组单据扩展数据
     *
     * @param segResbill          分批重组单据
     * @param sourceBill          源单据
     * @param targetBill          目标单据
     */
    void setSegResBillExt(DynamicObject segResbill, DynamicObject sourceBill, DynamicObject targetBill);

    /**
     * 获取分批重组服务扩展接口
     *
     * @param abstractSplitAndRestructService 分批重组基类
     * @return 分批重组服务扩展接口
     */
    ISplitAndRestructExtService getISplitAndRestructService(AbstractSplitAndRestructService abstractSplitAndRestructService);
}

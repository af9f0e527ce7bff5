package kd.bd.mpdm.business.splitandrestruct.service.init;

/**
 *  以原工单分录进行初始化：按分录汇总分割改制数量，并校验可分割改制数量、变更单和业务状态
 */
public class OrderSplitAndRestructInitService extends SplitAndRestructInitService{

}

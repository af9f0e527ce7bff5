// Host stand-in internals: one error of an operation on one bill.
package standin;

import kd.bos.entity.operate.result.IOperateInfo;

public class OperateInfo implements IOperateInfo {

    private final Object pkValue;
    private final String message;

    public OperateInfo(Object pkValue, String message) {
        this.pkValue = pkValue;
        this.message = message;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public Object getPkValue() {
        return pkValue;
    }
}

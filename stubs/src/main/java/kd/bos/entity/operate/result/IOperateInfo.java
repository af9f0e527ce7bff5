// Stand-in for the host platform's operation error or validation info: the bill and the message.
package kd.bos.entity.operate.result;

public interface IOperateInfo {

    String getMessage();

    Object getPkValue();
}

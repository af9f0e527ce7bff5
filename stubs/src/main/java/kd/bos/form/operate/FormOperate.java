// Stand-in for the host platform's form operation: the operation a form runs, with its option.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;

public class FormOperate {

    private final OperateOption option = OperateOption.create();

    public OperateOption getOption() {
        return option;
    }
}

// Stand-in for the host platform's library of expression functions. The stand-in's expressions are
// evaluated by Apache Commons JEXL with its own operators and functions; none are added here.
package kd.bos.entity.function;

public final class FunctionManage {

    private static final FunctionManage INSTANCE = new FunctionManage();

    private FunctionManage() {
    }

    public static FunctionManage get() {
        return INSTANCE;
    }
}

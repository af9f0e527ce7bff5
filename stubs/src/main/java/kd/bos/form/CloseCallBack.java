// Stand-in for the host platform's close callback: which plug-in is told, under which action id,
// when the opened form closes.
package kd.bos.form;

public class CloseCallBack {

    private final String className;
    private final String actionId;

    public CloseCallBack(String className, String actionId) {
        this.className = className;
        this.actionId = actionId;
    }
}

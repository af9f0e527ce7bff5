// Stand-in for the host platform's form show types.
package kd.bos.form;

public enum ShowType {
    Modal,
    MainNewTabPage
}

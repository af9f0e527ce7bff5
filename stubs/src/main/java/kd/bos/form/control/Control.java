// Stand-in for the host platform's form control: a control of a form, by key.
package kd.bos.form.control;

public class Control {

    /**
     * The key is not kept in this stub, unlike the platform's Control, which stores it and returns
     * it from getKey.
     */
    public Control(String key) {
    }
}

// Stand-in for the host platform's interaction context: what an operation asks the user to confirm.
package kd.bos.entity.operate.interaction;

public class InteractionContext {

    private String simpleMessage;

    public String getSimpleMessage() {
        return simpleMessage;
    }
}

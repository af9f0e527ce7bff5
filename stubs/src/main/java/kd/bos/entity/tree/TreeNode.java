// Stand-in for the host platform's tree control data: one node, pointing at its parent by id.
package kd.bos.entity.tree;

public class TreeNode {

    private final String parentid;
    private final String id;
    private String text;

    public TreeNode(String parentid, String id, String text) {
        this.parentid = parentid;
        this.id = id;
        this.text = text;
    }

    public String getParentid() {
        return parentid;
    }

    public String getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    /**
     * The opened flag is dropped in this stub, unlike the platform's TreeNode, which keeps it for
     * the tree control to show the node expanded.
     */
    public void setIsOpened(boolean isOpened) {
    }

    @Override
    public String toString() {
        return parentid + "/" + id + "(" + text + ")";
    }
}

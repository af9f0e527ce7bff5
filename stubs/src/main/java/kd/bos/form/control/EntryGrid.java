// Stand-in for the host platform's entry grid: the grid of an entry, with its selected rows.
package kd.bos.form.control;

public class EntryGrid extends Control {

    public EntryGrid(String key) {
        super(key);
    }

    public int[] getSelectRows() {
        return new int[0];
    }
}

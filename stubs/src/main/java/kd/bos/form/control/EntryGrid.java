// Stand-in for the host platform's entry grid: the grid of an entry, with its selected rows.
package kd.bos.form.control;

public class EntryGrid extends Control {

    private int[] selectRows = new int[0];

    public EntryGrid(String key) {
        super(key);
    }

    /** Selects the row, as a user's click on it does. */
    public void selectRows(int row) {
        selectRows = new int[] {row};
    }

    public int[] getSelectRows() {
        return selectRows.clone();
    }
}

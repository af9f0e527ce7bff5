// Stand-in for the host platform's BOTP table definition: the id under which a table is linked.
package kd.bos.entity.botp.runtime;

public class TableDefine {

    private final Long tableId;

    public TableDefine(Long tableId) {
        this.tableId = tableId;
    }

    public Long getTableId() {
        return tableId;
    }
}

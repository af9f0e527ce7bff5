// Stand-in for the host platform's expression parameter: an expression, the row model its fields
// are read from, and the active row.
package kd.bos.entity.formula;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.function.FunctionManage;

public class ExpressionParameter {

    private final String expression;
    private final RowDataModel rowDataModel;
    private DynamicObject activeRow;

    public ExpressionParameter(String expression, RowDataModel rowDataModel) {
        this.expression = expression;
        this.rowDataModel = rowDataModel;
    }

    /** The stand-in's expressions use the expression package's own functions (see FunctionManage). */
    public void setFcunLib(FunctionManage functionManage) {
    }

    public void setActiveRow(DynamicObject activeRow) {
        this.activeRow = activeRow;
    }

    /** Stand-in: the expression. */
    public String getExpression() {
        return expression;
    }

    /** Stand-in: the row model. */
    public RowDataModel getRowDataModel() {
        return rowDataModel;
    }

    /** Stand-in: the active row. */
    public DynamicObject getActiveRow() {
        return activeRow;
    }
}

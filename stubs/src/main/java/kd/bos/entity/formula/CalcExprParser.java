// Stand-in for the host platform's expression calculator: evaluates an expression on the active
// row, its variables read through the row model, with the stand-in FormulaEngine.
package kd.bos.entity.formula;

import java.util.HashMap;
import java.util.Map;

import kd.bos.formula.FormulaEngine;

public final class CalcExprParser {

    private CalcExprParser() {
    }

    public static Object getExpressionValue(ExpressionParameter parameter) {
        RowDataModel model = parameter.getRowDataModel();
        model.setRowContext(parameter.getActiveRow());
        Map<String, Object> values = new HashMap<>();
        for (String variable : FormulaEngine.extractVariables(parameter.getExpression())) {
            values.put(variable, model.getValue(variable));
        }
        return FormulaEngine.execExcelFormula(parameter.getExpression(), values);
    }
}

// Stand-in for the host platform's formula engine: the expressions are parsed and evaluated by
// Apache Commons JEXL. A variable may be a field path ("entry.qty"); its value is looked up under
// the whole path.
package kd.bos.formula;

import java.util.Map;

import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlEngine;
import org.apache.commons.jexl3.MapContext;

public final class FormulaEngine {

    private static final JexlEngine JEXL = new JexlBuilder().create();

    private FormulaEngine() {
    }

    /** The variables the expression reads, each once. */
    public static String[] extractVariables(String expression) {
        return JEXL.createScript(expression).getVariables().stream()
                .map(path -> String.join(".", path)).toArray(String[]::new);
    }

    public static Object execExcelFormula(String expression, Map<String, Object> params) {
        return JEXL.createExpression(expression).evaluate(new MapContext(params));
    }
}

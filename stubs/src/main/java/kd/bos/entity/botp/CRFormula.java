// Stand-in for the host platform's conversion-rule formula, as a rule saves it in JSON.
package kd.bos.entity.botp;

public class CRFormula {

    private String expression;

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }
}

/*
 * Several expressions in a row, as written: values, operators and parentheses of one statement
 * or one parameter, such as SL[a] * ( 1 + 0.1 ).
 */
package kd.swc.hsas.common.formula.expression.vo;

import java.util.ArrayList;
import java.util.List;

public class CalExpression extends Expression {

    private List<Expression> parameter = new ArrayList<>(10);

    public CalExpression() {
        super(null);
    }

    public List<Expression> getParameter() {
        return parameter;
    }

    public void setParameter(List<Expression> parameter) {
        this.parameter = parameter;
    }

    /** The texts of the parts joined by spaces. */
    @Override
    public String getNodeText() {
        StringBuilder text = new StringBuilder();
        for (Expression expression : parameter) {
            if (text.length() > 0) {
                text.append(' ');
            }
            text.append(expression.getNodeText());
        }
        return text.toString();
    }
}

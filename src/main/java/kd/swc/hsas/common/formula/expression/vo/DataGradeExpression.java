/*
 * A data grade look-up BR[grade]( conditions..., result ): the condition values select a grade
 * row, and the named result of that row is the value. The info map is the catalogue entry of the
 * grade and result.
 */
package kd.swc.hsas.common.formula.expression.vo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.swc.hsas.common.formula.vo.OriginalNode;

public class DataGradeExpression extends Expression {

    private Map<String, Object> dmInfoMap;

    private List<Expression> parameter = new ArrayList<>(4);

    private Expression result;

    public DataGradeExpression(OriginalNode node) {
        super(node);
    }

    public OriginalNode getDataGrade() {
        return node;
    }

    public Map<String, Object> getDMInfoMap() {
        return dmInfoMap;
    }

    public void setDMInfoMap(Map<String, Object> dmInfoMap) {
        this.dmInfoMap = dmInfoMap;
    }

    public void addParameter(Expression expression) {
        parameter.add(expression);
    }

    public List<Expression> getParameter() {
        return parameter;
    }

    public Expression getResult() {
        return result;
    }

    public void setResult(Expression result) {
        this.result = result;
    }
}

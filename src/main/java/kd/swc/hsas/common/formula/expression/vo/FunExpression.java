/*
 * A function call FC[name]( parameters ). The info map is the function's catalogue entry, with
 * its unique code, return type (funcdatatype) and parameter definitions (entryentity).
 */
package kd.swc.hsas.common.formula.expression.vo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.swc.hsas.common.formula.vo.OriginalNode;

public class FunExpression extends Expression {

    private Map<String, Object> funcInfoMap;

    private List<Expression> parameter = new ArrayList<>(4);

    public FunExpression(OriginalNode node) {
        super(node);
    }

    public OriginalNode getFunction() {
        return node;
    }

    public Map<String, Object> getFuncInfoMap() {
        return funcInfoMap;
    }

    public void setFuncInfoMap(Map<String, Object> funcInfoMap) {
        this.funcInfoMap = funcInfoMap;
    }

    public void addParameter(Expression expression) {
        parameter.add(expression);
    }

    public List<Expression> getParameter() {
        return parameter;
    }
}

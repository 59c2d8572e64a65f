/*
 * What compiling one statement gives: its kind (RESULT, ASS, DEFINE, OUTPUT, or CONDITION for the
 * expression after IF/ELSEIF), the data type of its value, its code, and for an assignment the
 * target it assigns to.
 */
package kd.swc.hsas.common.formula.expression.vo;

import kd.swc.hsas.common.formula.enums.ExpressionNodeTypeEnum;
import kd.swc.hsbp.common.enums.DataTypeEnum;

public class ResultExpression extends Expression {

    private final ExpressionNodeTypeEnum type;

    private final DataTypeEnum dataType;

    private String code;

    /** The assignment target (an AssExpression) for ASS and DEFINE; null otherwise. */
    private final AssExpression originalExp;

    public ResultExpression(ExpressionNodeTypeEnum type, DataTypeEnum dataType, String code,
            AssExpression originalExp) {
        super(originalExp == null ? null : originalExp.getItem());
        this.type = type;
        this.dataType = dataType;
        this.code = code;
        this.originalExp = originalExp;
    }

    public ExpressionNodeTypeEnum getType() {
        return type;
    }

    public DataTypeEnum getDataType() {
        return dataType;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public Expression getOriginalExp() {
        return originalExp;
    }
}

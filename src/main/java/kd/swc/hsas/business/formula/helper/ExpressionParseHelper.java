/*
 * Compiles one statement, or the expression after IF/ELSEIF, of a parsed formula into code for the
 * execute method that FormulaParseHelper assembles. The expression is type-checked on the way:
 * numbers compute with BigDecimal, text joins and compares, dates compare, conditions give a
 * boolean, and operators follow the usual precedence (unary minus, * /, + -, comparisons, AND,
 * OR). Values are read through the runtime methods of the generated code: getItemValue(type,
 * code) for salary, fetch and business items and accumulators, getBizItemPropValue(item, prop)
 * for business item properties, callFunction(code, args) for functions and
 * getDataGradeValue(grade, result, conditions) for data grades; support items and variables are
 * local variables named by their unique code. In a statement, each function or data grade call is
 * first stored in a temporary variable, whose declaration getTempVarExpressionList hands back to
 * be emitted before the statement; in a condition the calls stay inline.
 */
package kd.swc.hsas.business.formula.helper;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.swc.hsas.business.formula.utils.FormulaParseUtils;
import kd.swc.hsas.common.formula.enums.ConditionEnum;
import kd.swc.hsas.common.formula.enums.ExpressionNodeTypeEnum;
import kd.swc.hsas.common.formula.enums.OperatorEnum;
import kd.swc.hsas.common.formula.expression.vo.AssExpression;
import kd.swc.hsas.common.formula.expression.vo.CalExpression;
import kd.swc.hsas.common.formula.expression.vo.DataGradeExpression;
import kd.swc.hsas.common.formula.expression.vo.DateExpression;
import kd.swc.hsas.common.formula.expression.vo.Expression;
import kd.swc.hsas.common.formula.expression.vo.FunExpression;
import kd.swc.hsas.common.formula.expression.vo.ItemExpression;
import kd.swc.hsas.common.formula.expression.vo.NullExpression;
import kd.swc.hsas.common.formula.expression.vo.NumExpression;
import kd.swc.hsas.common.formula.expression.vo.OperatorExpression;
import kd.swc.hsas.common.formula.expression.vo.OutputFunExpression;
import kd.swc.hsas.common.formula.expression.vo.ResultExpression;
import kd.swc.hsas.common.formula.expression.vo.StrExpression;
import kd.swc.hsas.common.formula.vo.FormulaInfo;
import kd.swc.hsas.common.formula.vo.OriginalNode;
import kd.swc.hsas.common.utils.FormulaUtils;
import kd.swc.hsbp.business.datagrade.enums.DataGradeValueTypeEnum;
import kd.swc.hsbp.common.enums.DataTypeEnum;

/**
 * 表达式解析，一个表达式生成一段代码
 */
public class ExpressionParseHelper {

    /**
     * Resource group passed with every message key to ResManager.loadKDString, so all messages of
     * this class are looked up under the same group.
     */
    private static final String SYSTEMTYPE = "swc-hsas-business";

    /** Prefix of the temporary variables holding function and data grade results; line and column follow. */
    private static final String TEMP_VAR_NAME = "tempVar_";

    private final FormulaInfo formula;

    /**
     * The parsed statement or condition that compile() turns into code: a lone assignment target,
     * a message call, a CalExpression holding a sequence of parts, or a single value.
     */
    private final Expression expression;

    /** The keyword of the block (IF, THEN...), or null for a plain statement; used in messages. */
    private final OriginalNode conditionNode;

    /**
     * Decides through FormulaUtils.isOutputCondition whether compile() treats the expression as a
     * statement or as a condition; this in turn decides whether calls are hoisted into temporary
     * variables.
     */
    private final ConditionEnum conditionEnum;

    /**
     * Filled by callValue in the order calls finish compiling. Arguments are compiled before their
     * own call, so an inner call's declaration always precedes the outer call's declaration that
     * uses it. The list is never cleared here.
     */
    private final List<String> tempVarExpressionList = new ArrayList<>(4);

    /** Parts of the expression being read by the precedence parser, and the position in them. */
    private List<Expression> parts;

    /**
     * Index of the next unread entry of parts. Each parse method advances it past what it
     * consumes, and compileSequence saves and restores it around nested reads.
     */
    private int position;

    public ExpressionParseHelper(FormulaInfo formula, Expression expression, OriginalNode conditionNode,
            ConditionEnum conditionEnum) {
        this.formula = formula;
        this.expression = expression;
        this.conditionNode = conditionNode;
        this.conditionEnum = conditionEnum;
    }

    /** Declarations of the temporary variables the compiled code uses, to be emitted before it. */
    public List<String> getTempVarExpressionList() {
        // Returns the field itself, not a copy, so it holds every declaration only once compile()
        // has returned.
        return tempVarExpressionList;
    }

    /**
     * Type-checks the expression and generates its code. A bare variable definition gives DEFINE,
     * an assignment (target, =, value) gives ASS with the target's type, a message output call
     * gives OUTPUT, any other value gives RESULT in a statement and CONDITION after IF/ELSEIF.
     */
    public ResultExpression compile() {
        // In a statement, function and data grade results go into temporary variables and a plain
        // value is typed RESULT; otherwise calls stay inline and the value is typed CONDITION.
        boolean isStatement = FormulaUtils.isOutputCondition(conditionEnum);
        if (expression instanceof AssExpression) {
            AssExpression assExp = (AssExpression) expression;
            // A lone assignment target is valid only as a variable definition; a target of any
            // other kind with nothing after it is reported as incomplete.
            if (assExp.getKeyType() != ExpressionNodeTypeEnum.DEFINE) {
                throw error(assExp.getItem(), ResManager.loadKDString("第{0}行，第{1}列，表达式“{2}”不完整。",
                        "ExpressionParseHelper_0", SYSTEMTYPE), assExp.getItem().getNodeText());
            }
            // A definition produces no code; the AssExpression itself travels with the result so
            // the definition can be declared from it.
            return new ResultExpression(ExpressionNodeTypeEnum.DEFINE, getItemDataType(assExp.getItem(),
                    assExp.getItemType(), assExp.getItemInfoMap()), "", assExp);
        }
        if (isStatement && expression instanceof OutputFunExpression) {
            // 输出信息函数本身就是一条语句，不需要临时变量
            TypedCode call = compileFunction((FunExpression) expression, false);
            // Only a statement reaches this branch. In a condition, a message call falls through
            // to compileValue, which rejects it because it has no return value.
            return new ResultExpression(ExpressionNodeTypeEnum.OUTPUT, call.dataType, call.code, null);
        }
        if (isStatement && expression instanceof CalExpression) {
            List<Expression> parameter = ((CalExpression) expression).getParameter();
            // An assignment is recognised when the first part of a statement's sequence is an
            // AssExpression. In a condition, that same part reaches compileValue's fallback and is
            // reported as misplaced.
            if (!parameter.isEmpty() && parameter.get(0) instanceof AssExpression) {
                return compileAssignment((AssExpression) parameter.get(0), parameter);
            }
        }
        // The parts of a CalExpression are read as one sequence; any other expression is read as a
        // one-part sequence.
        TypedCode value = compileSequence(expression instanceof CalExpression
                ? ((CalExpression) expression).getParameter() : singleton(expression), isStatement);
        ExpressionNodeTypeEnum type = isStatement ? ExpressionNodeTypeEnum.RESULT : ExpressionNodeTypeEnum.CONDITION;
        return new ResultExpression(type, value.dataType, value.code, null);
    }

    /** target = value: the value must have the target's data type. */
    private ResultExpression compileAssignment(AssExpression target, List<Expression> parameter) {
        OriginalNode targetNode = target.getItem();
        // Needs at least a target, "=", and one value part. For example, "X =" has only two parts
        // and is reported as incomplete.
        if (parameter.size() < 3 || !isOperator(parameter.get(1), OperatorEnum.EQUAL)) {
            throw error(targetNode, ResManager.loadKDString("第{0}行，第{1}列，表达式“{2}”不完整。",
                    "ExpressionParseHelper_0", SYSTEMTYPE), targetNode.getNodeText());
        }
        DataTypeEnum targetType = getItemDataType(targetNode, target.getItemType(), target.getItemInfoMap());
        TypedCode value = compileSequence(parameter.subList(2, parameter.size()), true);
        // A value with no type, such as a bare NULL, or a call whose type maps to null, skips the
        // type check. Every other value must match exactly, so a text value cannot be assigned to
        // a numeric target.
        if (value.dataType != null && value.dataType != targetType) {
            throw error(targetNode, ResManager.loadKDString(
                    "第{0}行，第{1}列，“{2}”的数据类型为{3}，不能赋值为数据类型为{4}的表达式。",
                    "ExpressionParseHelper_1", SYSTEMTYPE), targetNode.getNodeText(),
                    FormulaParseUtils.getDataTypeDesc(targetType), FormulaParseUtils.getDataTypeDesc(value.dataType));
        }
        String variable = String.valueOf(target.getItemInfoMap().get("uniquecode"));
        // The code carries no semicolon. For example, "X = 1 + 2" gives the target's uniquecode
        // followed by " = new BigDecimal("1").add(new BigDecimal("2"))".
        return new ResultExpression(ExpressionNodeTypeEnum.ASS, targetType, variable + " = " + value.code, target);
    }

    private static List<Expression> singleton(Expression expression) {
        // Returns a fresh mutable list because compileSequence expects a list of parts.
        List<Expression> list = new ArrayList<>(1);
        list.add(expression);
        return list;
    }

    /** Reads the parts as one expression; every part must be used. */
    private TypedCode compileSequence(List<Expression> sequence, boolean hoistCalls) {
        // Nested reads of function arguments, grade conditions and inner CalExpressions share the
        // parts and position fields. Without saving and restoring them, the outer read would
        // resume in the wrong list at the wrong index.
        List<Expression> savedParts = parts;
        int savedPosition = position;
        parts = sequence;
        position = 0;
        try {
            TypedCode result = parseOr(hoistCalls);
            // Any part left unread is misplaced. For example, in "1 2" parseOr stops after "1", so
            // "2" is reported.
            if (position < parts.size()) {
                OriginalNode node = FormulaUtils.getExpressionNode(parts.get(position));
                throw error(node, ResManager.loadKDString("第{0}行，第{1}列，“{2}”位置不正确。",
                        "ExpressionParseHelper_2", SYSTEMTYPE), node.getNodeText());
            }
            return result;
        } finally {
            parts = savedParts;
            position = savedPosition;
        }
    }

    /**
     * Lowest precedence and left-associative. For example, "a OR b OR c" becomes "((a || b) ||
     * c)".
     */
    private TypedCode parseOr(boolean hoistCalls) {
        TypedCode left = parseAnd(hoistCalls);
        while (peekOperator() == OperatorEnum.OR) {
            OriginalNode operator = nextOperatorNode();
            TypedCode right = parseAnd(hoistCalls);
            // Both operands must be conditions. A NULL operand has no data type, so it fails here
            // as well.
            checkBoolean(operator, left, right);
            left = new TypedCode(DataTypeEnum.BOOLEAN, "(" + left.code + " || " + right.code + ")");
        }
        return left;
    }

    private TypedCode parseAnd(boolean hoistCalls) {
        // AND binds tighter than OR, so "a OR b AND c" becomes "(a || (b && c))".
        TypedCode left = parseCompare(hoistCalls);
        while (peekOperator() == OperatorEnum.AND) {
            OriginalNode operator = nextOperatorNode();
            TypedCode right = parseCompare(hoistCalls);
            checkBoolean(operator, left, right);
            left = new TypedCode(DataTypeEnum.BOOLEAN, "(" + left.code + " && " + right.code + ")");
        }
        return left;
    }

    /**
     * Reads at most one comparison between two additive operands. A second comparison right after
     * it, as in "1 < 2 < 3", is reported as misplaced.
     */
    private TypedCode parseCompare(boolean hoistCalls) {
        TypedCode left = parseAdd(hoistCalls);
        OperatorEnum operator = peekOperator();
        if (!isComparison(operator)) {
            return left;
        }
        OriginalNode operatorNode = nextOperatorNode();
        TypedCode right = parseAdd(hoistCalls);
        if (isComparison(peekOperator())) {
            OriginalNode node = FormulaUtils.getExpressionNode(parts.get(position));
            throw error(node, ResManager.loadKDString("第{0}行，第{1}列，“{2}”位置不正确。",
                    "ExpressionParseHelper_2", SYSTEMTYPE), node.getNodeText());
        }
        // UNEQUAL and UNEQUAL_OTHER are both treated as inequality here and in the NULL and text
        // cases below.
        boolean equality = operator == OperatorEnum.EQUAL || operator == OperatorEnum.UNEQUAL
                || operator == OperatorEnum.UNEQUAL_OTHER;
        // NULL is compared only with = and !=, and only against a value.
        if (left.isNull || right.isNull) {
            if (!equality || (left.isNull && right.isNull)) {
                throw error(operatorNode, ResManager.loadKDString("第{0}行，第{1}列，NULL只能放在=、!=右侧。",
                        "ExpressionParseHelper_3", SYSTEMTYPE));
            }
            // NULL may stand on either side; the other side's code is tested against null. For
            // example, "A = NULL" becomes "(A's code == null)", and either inequality operator
            // gives " != null".
            TypedCode value = left.isNull ? right : left;
            String cp = operator == OperatorEnum.EQUAL ? " == null" : " != null";
            return new TypedCode(DataTypeEnum.BOOLEAN, "(" + value.code + cp + ")");
        }
        // After this check the two sides share one data type, so left.dataType describes the whole
        // comparison.
        checkSameType(operatorNode, left, right);
        String code;
        if (operator == OperatorEnum.LIKE) {
            if (left.dataType != DataTypeEnum.STRING) {
                throw typeNotSupported(operatorNode, left.dataType);
            }
            // LIKE tests substring containment on text only. For example, "abc" LIKE "b" becomes
            // ("abc".contains("b")), which is true.
            code = "(" + left.code + ".contains(" + right.code + "))";
        } else if (equality && (left.dataType == DataTypeEnum.STRING || left.dataType == DataTypeEnum.BOOLEAN)) {
            // Text and boolean equality use Objects.equals, so a null value read at run time
            // compares as unequal instead of throwing.
            code = "(" + (operator == OperatorEnum.EQUAL ? "" : "!") + "java.util.Objects.equals(" + left.code + ", "
                    + right.code + "))";
        } else {
            // Booleans can only be tested for equality; ordering them is rejected.
            if (left.dataType == DataTypeEnum.BOOLEAN) {
                throw typeNotSupported(operatorNode, left.dataType);
            }
            // Numbers and dates compare through compareTo, which BigDecimal and Date both
            // implement. For BigDecimal it ignores scale, so 1.0 = 1.00 is true. Ordering
            // operators are written into the code as their alias.
            String cp = equality ? (operator == OperatorEnum.EQUAL ? "==" : "!=") : operator.getAlias();
            code = "(" + left.code + ".compareTo(" + right.code + ") " + cp + " 0)";
        }
        return new TypedCode(DataTypeEnum.BOOLEAN, code);
    }

    /**
     * Left-associative via method chaining. For example, "a - b + c" becomes a.subtract(b).add(c),
     * and "1 + 2 * 3" becomes new BigDecimal("1").add(new BigDecimal("2").multiply(new
     * BigDecimal("3"))).
     */
    private TypedCode parseAdd(boolean hoistCalls) {
        TypedCode left = parseMultiply(hoistCalls);
        OperatorEnum operator = peekOperator();
        while (operator == OperatorEnum.PLUS || operator == OperatorEnum.MINUS) {
            OriginalNode operatorNode = nextOperatorNode();
            TypedCode right = parseMultiply(hoistCalls);
            checkSameType(operatorNode, left, right);
            // Text allows only +, meaning concatenation. Text minus, or any sum of dates or
            // booleans, fails checkNumber below.
            if (operator == OperatorEnum.PLUS && left.dataType == DataTypeEnum.STRING) {
                // 文本相加即拼接
                left = new TypedCode(DataTypeEnum.STRING, left.code + ".concat(" + right.code + ")");
            } else {
                checkNumber(operatorNode, left);
                String method = operator == OperatorEnum.PLUS ? ".add(" : ".subtract(";
                left = new TypedCode(DataTypeEnum.NUMBERIC, left.code + method + right.code + ")");
            }
            operator = peekOperator();
        }
        return left;
    }

    /**
     * Binds tighter than + and -, and is left-associative. Both sides must be numbers.
     */
    private TypedCode parseMultiply(boolean hoistCalls) {
        TypedCode left = parseUnary(hoistCalls);
        OperatorEnum operator = peekOperator();
        while (operator == OperatorEnum.MULTIPLY || operator == OperatorEnum.DIVIDE) {
            OriginalNode operatorNode = nextOperatorNode();
            TypedCode right = parseUnary(hoistCalls);
            checkSameType(operatorNode, left, right);
            checkNumber(operatorNode, left);
            if (operator == OperatorEnum.MULTIPLY) {
                left = new TypedCode(DataTypeEnum.NUMBERIC, left.code + ".multiply(" + right.code + ")");
            } else {
                // A scale of 10 with HALF_UP keeps BigDecimal.divide from throwing on results that
                // do not terminate. For example, 1 / 3 gives 0.3333333333. Division by zero still
                // throws at run time.
                left = new TypedCode(DataTypeEnum.NUMBERIC,
                        left.code + ".divide(" + right.code + ", 10, java.math.RoundingMode.HALF_UP)");
            }
            operator = peekOperator();
        }
        return left;
    }

    /**
     * A sign at the start of an operand is unary and binds tighter than *. For example, "-a * b"
     * becomes a.negate().multiply(b). It also allows "a * -b" and repeated signs such as "--1".
     */
    private TypedCode parseUnary(boolean hoistCalls) {
        OperatorEnum operator = peekOperator();
        if (operator == OperatorEnum.MINUS || operator == OperatorEnum.PLUS) {
            OriginalNode operatorNode = nextOperatorNode();
            TypedCode operand = parseUnary(hoistCalls);
            checkNumber(operatorNode, operand);
            // Unary plus still requires a number but adds no code.
            return operator == OperatorEnum.MINUS
                    ? new TypedCode(DataTypeEnum.NUMBERIC, operand.code + ".negate()") : operand;
        }
        return parsePrimary(hoistCalls);
    }

    private TypedCode parsePrimary(boolean hoistCalls) {
        // Running past the end means an operator had nothing after it. For example, "1 +" reports
        // that "+" lacks an operand.
        if (position >= parts.size()) {
            OriginalNode last = FormulaUtils.getExpressionNode(parts.get(parts.size() - 1));
            throw error(last, ResManager.loadKDString("第{0}行，第{1}列，“{2}”后面缺少运算对象。",
                    "ExpressionParseHelper_4", SYSTEMTYPE), last.getNodeText());
        }
        Expression part = parts.get(position);
        if (part instanceof OperatorExpression) {
            OriginalNode node = ((OperatorExpression) part).getOperation();
            // Either opening form, LPARENTHESES or LPARENTHESES_CN, starts a group, and either
            // closing form ends it; the two need not be of the same form.
            if (isOperator(part, OperatorEnum.LPARENTHESES) || isOperator(part, OperatorEnum.LPARENTHESES_CN)) {
                position++;
                TypedCode inner = parseOr(hoistCalls);
                if (position >= parts.size() || !(isOperator(parts.get(position), OperatorEnum.RPARENTHESES)
                        || isOperator(parts.get(position), OperatorEnum.RPARENTHESES_CN))) {
                    throw error(node, ResManager.loadKDString("第{0}行，第{1}列，缺少与左括号“(”匹配的右括号“)”。",
                            "ExpressionParseHelper_5", SYSTEMTYPE));
                }
                // Steps past the closing bracket so the caller continues after the group.
                position++;
                // 括号内的代码本身已是完整的一项，加括号保证运算顺序
                return new TypedCode(inner.dataType, inner.isNull ? inner.code : "(" + inner.code + ")",
                        inner.isNull);
            }
            // Any other operator where an operand is expected, as in "* 2", is reported as lacking
            // an operand.
            throw error(node, ResManager.loadKDString("第{0}行，第{1}列，运算符“{2}”缺少运算对象。",
                    "ExpressionParseHelper_6", SYSTEMTYPE), node.getNodeText());
        }
        // The value part is consumed before it is compiled.
        position++;
        return compileValue(part, hoistCalls);
    }

    /** Code and data type of one value. */
    private TypedCode compileValue(Expression part, boolean hoistCalls) {
        if (part instanceof NumExpression) {
            // The literal's text goes to the BigDecimal string constructor, so its exact decimal
            // digits are kept. For example, 0.1 stays exactly 0.1, which a double literal would
            // not.
            return new TypedCode(DataTypeEnum.NUMBERIC,
                    "new BigDecimal(\"" + ((NumExpression) part).getValue().getNodeText() + "\")");
        }
        if (part instanceof StrExpression) {
            return new TypedCode(DataTypeEnum.STRING, toJavaString(((StrExpression) part).getValue().getNodeText()));
        }
        if (part instanceof NullExpression) {
            // NULL has no data type. Every check except = and !=, or passing it as a function
            // argument, rejects it.
            return new TypedCode(null, "null", true);
        }
        if (part instanceof DateExpression) {
            // The date literal is turned into a call to the generated code's parseDate, given the
            // literal text (with surrounding quotes removed) as a string.
            return new TypedCode(DataTypeEnum.DATE, "parseDate(" + toJavaString(part.getNodeText()) + ")");
        }
        if (part instanceof ItemExpression) {
            return compileItem((ItemExpression) part);
        }
        if (part instanceof OutputFunExpression) {
            OriginalNode node = ((OutputFunExpression) part).getFunction();
            throw error(node, ResManager.loadKDString("第{0}行，第{1}列，消息函数[{2}]没有返回值，不能参与运算。",
                    "ExpressionParseHelper_7", SYSTEMTYPE), FormulaUtils.subStringNodetext(node.getNodeText()));
        }
        if (part instanceof FunExpression) {
            return compileFunction((FunExpression) part, hoistCalls);
        }
        if (part instanceof DataGradeExpression) {
            return compileDataGrade((DataGradeExpression) part, hoistCalls);
        }
        if (part instanceof CalExpression) {
            // A nested part sequence is read on its own and wrapped in brackets, so its operators
            // cannot merge with those around it.
            TypedCode inner = compileSequence(((CalExpression) part).getParameter(), hoistCalls);
            return new TypedCode(inner.dataType, "(" + inner.code + ")", inner.isNull);
        }
        // 赋值目标只能出现在语句开头
        OriginalNode node = FormulaUtils.getExpressionNode(part);
        throw error(node, ResManager.loadKDString("第{0}行，第{1}列，“{2}”位置不正确。",
                "ExpressionParseHelper_2", SYSTEMTYPE), node == null ? "" : node.getNodeText());
    }

    private TypedCode compileItem(ItemExpression item) {
        OriginalNode node = item.getItem();
        Map<String, Object> infoMap = item.getItemInfoMap();
        String itemType = item.getItemType();
        DataTypeEnum dataType = getItemDataType(node, itemType, infoMap);
        String code;
        if ("SP".equals(itemType) || "VR".equals(itemType)) {
            // 支持项目和变量在执行代码开头已定义为同名变量
            code = String.valueOf(infoMap.get("uniquecode"));
        } else if (node.isBsPropItemNode()) {
            // A business item property is read by the item's bizItemUiqueCode and the property's
            // uniquecode, then cast to the Java type of its data type.
            code = "((" + getJavaType(dataType) + ")getBizItemPropValue(\"" + infoMap.get("bizItemUiqueCode")
                    + "\",\"" + infoMap.get("uniquecode") + "\"))";
        } else {
            // For example, a numeric SL item with uniquecode U becomes
            // ((BigDecimal)getItemValue("SL","U")).
            code = "((" + getJavaType(dataType) + ")getItemValue(\"" + itemType + "\",\"" + infoMap.get("uniquecode")
                    + "\"))";
        }
        return new TypedCode(dataType, code);
    }

    /**
     * The data type of an item from its catalogue entry: "showtype" for salary items, "datatype"
     * for the others (a show type code, a variable's NUM/TEXT/DATE, or a business item property's
     * data type id). Amounts compute as numbers.
     */
    private DataTypeEnum getItemDataType(OriginalNode node, String itemType, Map<String, Object> infoMap) {
        // A missing catalogue entry or type value leads to a null data type, which is reported as
        // unusable in formulas.
        Object typeValue = infoMap == null ? null
                : infoMap.get("SL".equals(itemType) ? "showtype" : "datatype");
        DataTypeEnum dataType = toFormulaType(DataTypeEnum.getDataType(typeValue == null ? null : String.valueOf(typeValue)));
        if (dataType == null) {
            throw error(node, ResManager.loadKDString("第{0}行，第{1}列，“{2}”的数据类型不能用于公式。",
                    "ExpressionParseHelper_8", SYSTEMTYPE), node.getNodeText());
        }
        return dataType;
    }

    private TypedCode compileFunction(FunExpression function, boolean hoistCalls) {
        OriginalNode node = function.getFunction();
        Map<String, Object> funcInfoMap = function.getFuncInfoMap();
        List<Map<String, Object>> paramDefines = (List<Map<String, Object>>) funcInfoMap.get("entryentity");
        StringBuilder args = new StringBuilder();
        int index = 0;
        for (Expression parameter : function.getParameter()) {
            // Each argument is compiled as its own sequence, so an argument cannot leak into the
            // next one.
            TypedCode arg = compileSequence(singleton(parameter), hoistCalls);
            // Declared types are matched by position against the rows of "entryentity". Arguments
            // beyond the declared rows get no type check.
            DataTypeEnum declared = paramDefines == null || paramDefines.size() <= index ? null
                    : javaTypeToDataType(String.valueOf(paramDefines.get(index).get("paramdatatype")));
            // 参数类型与函数定义不一致时报错，NULL可传给任何类型
            if (declared != null && !arg.isNull && arg.dataType != declared) {
                throw error(node, ResManager.loadKDString(
                        "第{0}行，第{1}列，函数[{2}]的第{3}个参数的数据类型应为{4}，维护的是{5}。",
                        "ExpressionParseHelper_9", SYSTEMTYPE), FormulaUtils.subStringNodetext(node.getNodeText()),
                        index + 1, FormulaParseUtils.getDataTypeDesc(declared),
                        FormulaParseUtils.getDataTypeDesc(arg.dataType));
            }
            if (index > 0) {
                args.append(", ");
            }
            // For example, two arguments 1 and "a" become new Object[] {new BigDecimal("1"), "a"}.
            args.append(arg.code);
            index++;
        }
        // A type name outside the four Java names handled by javaTypeToDataType is looked up as a
        // data type code. If that lookup gives null, callValue casts the result to Object.
        DataTypeEnum returnType = javaTypeToDataType(String.valueOf(funcInfoMap.get("funcdatatype")));
        String call = "callFunction(\"" + funcInfoMap.get("uniquecode") + "\", new Object[] {" + args + "})";
        if (function instanceof OutputFunExpression) {
            // A message call returns the raw call without a cast or a temporary variable, because
            // compile() emits it as a whole statement.
            return new TypedCode(returnType, call);
        }
        return callValue(node, returnType, call, hoistCalls);
    }

    private TypedCode compileDataGrade(DataGradeExpression dataGrade, boolean hoistCalls) {
        OriginalNode node = dataGrade.getDataGrade();
        Map<String, Object> dmInfoMap = dataGrade.getDMInfoMap();
        // An amount or decimal result computes as a number, text as text and a date as a date. Any
        // other result type maps to null and is reported below as a missing result.
        DataTypeEnum resultType = gradeValueTypeToDataType(String.valueOf(dmInfoMap.get("resultValType")));
        if (dataGrade.getResult() == null || resultType == null) {
            throw error(node, ResManager.loadKDString("第{0}行，第{1}列，数据分级[{2}]缺少结果项。",
                    "ExpressionParseHelper_10", SYSTEMTYPE), FormulaUtils.subStringNodetext(node.getNodeText()));
        }
        StringBuilder args = new StringBuilder();
        // Grade conditions are compiled in order without checking their types against the grade.
        for (Expression parameter : dataGrade.getParameter()) {
            TypedCode arg = compileSequence(singleton(parameter), hoistCalls);
            if (args.length() > 0) {
                args.append(", ");
            }
            args.append(arg.code);
        }
        String call = "getDataGradeValue(\"" + dmInfoMap.get("uniquecode") + "\", \"" + dmInfoMap.get("resultId")
                + "\", new Object[] {" + args + "})";
        return callValue(node, resultType, call, hoistCalls);
    }

    /**
     * The value of a call: in a statement a temporary variable named by the call's line and
     * column, declared in getTempVarExpressionList; in a condition the cast call itself.
     */
    private TypedCode callValue(OriginalNode node, DataTypeEnum dataType, String call, boolean hoistCalls) {
        String javaType = getJavaType(dataType);
        if (!hoistCalls) {
            return new TypedCode(dataType, "((" + javaType + ")" + call + ")");
        }
        String tempVar = TEMP_VAR_NAME + node.getLineIndex() + "_" + node.getStartColumnIndex();
        tempVarExpressionList.add("\t " + javaType + " " + tempVar + " = (" + javaType + ")" + call + ";");
        return new TypedCode(dataType, tempVar);
    }

    private void checkSameType(OriginalNode operatorNode, TypedCode left, TypedCode right) {
        // NULL cannot take part in arithmetic or ordering; only equality tests accept it.
        if (left.isNull || right.isNull) {
            throw error(operatorNode, ResManager.loadKDString("第{0}行，第{1}列。“NULL”只能用于判断表达式。",
                    "ExpressionParseHelper_11", SYSTEMTYPE));
        }
        // There is no implicit conversion: a number plus text, or a date compared with a number,
        // is rejected with both type names.
        if (left.dataType != right.dataType) {
            throw error(operatorNode, ResManager.loadKDString(
                    "第{0}行，第{1}列，运算符“{2}”两边表达式返回值的数据类型必须一致，左边为{3}，右边为{4}。",
                    "ExpressionParseHelper_12", SYSTEMTYPE), operatorNode.getNodeText(),
                    FormulaParseUtils.getDataTypeDesc(left.dataType), FormulaParseUtils.getDataTypeDesc(right.dataType));
        }
    }

    private void checkNumber(OriginalNode operatorNode, TypedCode operand) {
        if (operand.isNull) {
            throw error(operatorNode, ResManager.loadKDString("第{0}行，第{1}列。“NULL”只能用于判断表达式。",
                    "ExpressionParseHelper_11", SYSTEMTYPE));
        }
        // Rejects text, dates and booleans in arithmetic and under a sign.
        if (operand.dataType != DataTypeEnum.NUMBERIC) {
            throw typeNotSupported(operatorNode, operand.dataType);
        }
    }

    private void checkBoolean(OriginalNode operatorNode, TypedCode left, TypedCode right) {
        // Rejects any side that is not a condition, including NULL.
        if (left.dataType != DataTypeEnum.BOOLEAN || right.dataType != DataTypeEnum.BOOLEAN) {
            throw error(operatorNode, ResManager.loadKDString("第{0}行，第{1}列，运算符“{2}”两边必须是判断表达式。",
                    "ExpressionParseHelper_13", SYSTEMTYPE), operatorNode.getNodeText());
        }
    }

    private KDBizException typeNotSupported(OriginalNode operatorNode, DataTypeEnum dataType) {
        // Returns the exception rather than throwing it, so the callers' throw statements keep the
        // compiler's flow analysis intact.
        return error(operatorNode, ResManager.loadKDString("第{0}行，第{1}列，运算符“{2}”不能用于{3}类型的表达式。",
                "ExpressionParseHelper_14", SYSTEMTYPE), operatorNode.getNodeText(),
                FormulaParseUtils.getDataTypeDesc(dataType));
    }

    /** A message with the token's 1-based line and column first, then the other arguments. */
    private KDBizException error(OriginalNode node, String pattern, Object... args) {
        Object[] allArgs = new Object[args.length + 2];
        allArgs[0] = node == null ? 1 : node.getLineIndex() + 1;
        allArgs[1] = node == null ? 1 : node.getStartColumnIndex() + 1;
        System.arraycopy(args, 0, allArgs, 2, args.length);
        // MessageFormat formats the Integer line and column with grouping, so a line of 1234 shows
        // as 1,234.
        return new KDBizException(MessageFormat.format(pattern, allArgs));
    }

    private OperatorEnum peekOperator() {
        // Returns null at the end of the parts or on a non-operator, which ends every operator
        // loop in the parse methods.
        if (position >= parts.size() || !(parts.get(position) instanceof OperatorExpression)) {
            return null;
        }
        return OperatorEnum.getByAlias(((OperatorExpression) parts.get(position)).getOperation().getNodeText());
    }

    private OriginalNode nextOperatorNode() {
        // Callers use this only after peekOperator has shown that the current part is an operator.
        OriginalNode node = ((OperatorExpression) parts.get(position)).getOperation();
        position++;
        return node;
    }

    private static boolean isOperator(Expression part, OperatorEnum operator) {
        // Matches by the operator's text through getByAlias, so any alias of an operator counts as
        // that operator.
        return part instanceof OperatorExpression
                && OperatorEnum.getByAlias(((OperatorExpression) part).getOperation().getNodeText()) == operator;
    }

    private static boolean isComparison(OperatorEnum operator) {
        // LIKE shares the comparison level, so it is also limited to one per operand pair.
        return operator == OperatorEnum.EQUAL || operator == OperatorEnum.UNEQUAL
                || operator == OperatorEnum.UNEQUAL_OTHER || operator == OperatorEnum.GREATER
                || operator == OperatorEnum.GREATEREQUAL || operator == OperatorEnum.LESS
                || operator == OperatorEnum.LESSEQUAL || operator == OperatorEnum.LIKE;
    }

    /** Text in ASCII or full-width quotes as a Java string literal. */
    private static String toJavaString(String text) {
        // Backslashes are escaped before quotes; reversing the order would double the backslash
        // added before each quote. For example, say "hi" in quotes becomes the literal "say
        // \"hi\"".
        String value = FormulaUtils.isString(text) ? text.substring(1, text.length() - 1) : text;
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static DataTypeEnum toFormulaType(DataTypeEnum dataType) {
        // Folding AMOUNT into NUMBERIC lets amounts and plain numbers mix freely in arithmetic,
        // comparisons and assignments.
        return dataType == DataTypeEnum.AMOUNT ? DataTypeEnum.NUMBERIC : dataType;
    }

    /** Types of function parameters and results, given by their Java class name. */
    private static DataTypeEnum javaTypeToDataType(String javaType) {
        // Function parameter and return types are stored as Java class names; other names fall
        // back to data type codes.
        switch (javaType) {
            case "BigDecimal":
                return DataTypeEnum.NUMBERIC;
            case "String":
                return DataTypeEnum.STRING;
            case "Date":
                return DataTypeEnum.DATE;
            case "Boolean":
                return DataTypeEnum.BOOLEAN;
            default:
                return toFormulaType(DataTypeEnum.getDataType(javaType));
        }
    }

    private static DataTypeEnum gradeValueTypeToDataType(String valueType) {
        // Only amount, decimal, text and date grade results can be used; anything else yields
        // null.
        if (DataGradeValueTypeEnum.AMOUNT.getCode().equals(valueType)
                || DataGradeValueTypeEnum.DECIMAL.getCode().equals(valueType)) {
            return DataTypeEnum.NUMBERIC;
        }
        if (DataGradeValueTypeEnum.TEXT.getCode().equals(valueType)) {
            return DataTypeEnum.STRING;
        }
        if (DataGradeValueTypeEnum.DATE.getCode().equals(valueType)) {
            return DataTypeEnum.DATE;
        }
        return null;
    }

    private static String getJavaType(DataTypeEnum dataType) {
        // An untyped value is cast to Object, so the generated code still compiles.
        if (dataType == null) {
            return "Object";
        }
        switch (dataType) {
            case NUMBERIC:
            case AMOUNT:
                return "BigDecimal";
            case DATE:
                return "Date";
            case BOOLEAN:
                return "Boolean";
            default:
                // Text and every remaining data type are cast to String.
                return "String";
        }
    }

    /** Generated code of a value with its data type; a NULL keyword has no type. */
    private static final class TypedCode {

        /**
         * Null both for the NULL keyword and for a call whose type could not be mapped.
         */
        private final DataTypeEnum dataType;

        /**
         * Generated Java code for the value: an expression, a temporary variable name or a local
         * variable name.
         */
        private final String code;

        /**
         * Marks the NULL keyword apart from other untyped values, so NULL alone is allowed in =
         * and != comparisons and as a function argument.
         */
        private final boolean isNull;

        /**
         * Every value except the NULL keyword is built through this constructor.
         */
        private TypedCode(DataTypeEnum dataType, String code) {
            this(dataType, code, false);
        }

        private TypedCode(DataTypeEnum dataType, String code, boolean isNull) {
            this.dataType = dataType;
            this.code = code;
            this.isNull = isNull;
        }
    }
}

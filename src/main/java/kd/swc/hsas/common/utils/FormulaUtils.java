/*
 * Tells what a formula token is, from its text. Item and function tokens are a two-letter prefix
 * and a name in brackets: SL[name] salary item, FT fetch item, BS business item (BS[item].[prop]
 * for a property), SP support item, AC accumulator, VR temporary variable, FC function and BR
 * data grade. Keywords are matched in any case.
 */
package kd.swc.hsas.common.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import kd.swc.hsas.common.formula.enums.ConditionEnum;
import kd.swc.hsas.common.formula.enums.FormulaKeyEnum;
import kd.swc.hsas.common.formula.enums.OperatorEnum;
import kd.swc.hsas.common.formula.expression.vo.AssExpression;
import kd.swc.hsas.common.formula.expression.vo.CalExpression;
import kd.swc.hsas.common.formula.expression.vo.ConditionExpression;
import kd.swc.hsas.common.formula.expression.vo.DataGradeExpression;
import kd.swc.hsas.common.formula.expression.vo.Expression;
import kd.swc.hsas.common.formula.expression.vo.FunExpression;
import kd.swc.hsas.common.formula.expression.vo.ItemExpression;
import kd.swc.hsas.common.formula.expression.vo.NumExpression;
import kd.swc.hsas.common.formula.expression.vo.OperatorExpression;
import kd.swc.hsas.common.formula.expression.vo.StrExpression;
import kd.swc.hsas.common.formula.vo.FormulaInfo;
import kd.swc.hsas.common.formula.vo.OriginalNode;

public class FormulaUtils {

    /** Unique codes of the functions that output a message instead of giving a value. */
    private static final String[] OUTPUT_MESSAGE_FUNCTIONS = {"FC_4070_S", "FC_4050_S"};

    private static final Pattern NUMBER = Pattern.compile("^[+-]?\\d+(\\.\\d+)?$");

    private FormulaUtils() {
    }

    /** Upper-case condition keyword to its enum. */
    public static Map<String, ConditionEnum> getConditionMap() {
        Map<String, ConditionEnum> conditionMap = new HashMap<>(8);
        for (ConditionEnum conditionEnum : ConditionEnum.values()) {
            conditionMap.put(conditionEnum.getName(), conditionEnum);
        }
        return conditionMap;
    }

    /** The name inside the brackets: SL[Base pay] gives Base pay. Text too short is returned as it is. */
    public static String subStringNodetext(String nodeText) {
        if (nodeText == null || nodeText.length() < 4) {
            return nodeText;
        }
        return nodeText.substring(3, nodeText.length() - 1);
    }

    private static boolean isPrefixed(String nodeText, String prefix) {
        return nodeText != null && nodeText.length() > 3 && nodeText.startsWith(prefix + "[")
                && nodeText.endsWith("]");
    }

    public static boolean isFunction(String nodeText) {
        return isPrefixed(nodeText, "FC");
    }

    public static boolean isDataGrade(String nodeText) {
        return isPrefixed(nodeText, "BR");
    }

    public static boolean isSalaryItem(String nodeText) {
        return isPrefixed(nodeText, "SL");
    }

    public static boolean isFTItem(String nodeText) {
        return isPrefixed(nodeText, "FT");
    }

    /** A business item, or one of its properties (BS[item].[property]). */
    public static boolean isBSItem(String nodeText) {
        return isPrefixed(nodeText, "BS");
    }

    public static boolean isSPItem(String nodeText) {
        return isPrefixed(nodeText, "SP");
    }

    public static boolean isVRItem(String nodeText) {
        return isPrefixed(nodeText, "VR");
    }

    public static boolean isAcc(String nodeText) {
        return isPrefixed(nodeText, "AC");
    }

    /** Text in double quotes, ASCII ("a") or full-width (“a”). */
    public static boolean isString(String nodeText) {
        if (nodeText == null || nodeText.length() < 2) {
            return false;
        }
        char first = nodeText.charAt(0);
        char last = nodeText.charAt(nodeText.length() - 1);
        return (first == '"' && last == '"') || (first == '“' && last == '”');
    }

    /** A number with an optional sign, such as 1000, 0.1 or -2.5; formula text splits a sign off as an operator. */
    public static boolean isNumber(String nodeText) {
        return nodeText != null && NUMBER.matcher(nodeText).matches();
    }

    /** An operator or a parenthesis: + - * / > >= < <= = != <> AND OR LIKE ( ) and full-width parentheses. */
    public static boolean isOperation(String nodeText) {
        return OperatorEnum.getByAlias(nodeText) != null && !isComma(nodeText);
    }

    private static boolean isComma(String nodeText) {
        return OperatorEnum.COMMA.getAlias().equals(nodeText) || OperatorEnum.COMMA_CN.getAlias().equals(nodeText);
    }

    public static boolean isNullKey(String nodeText) {
        return FormulaKeyEnum.NULL.getCode().equalsIgnoreCase(nodeText);
    }

    public static boolean isExitKey(String nodeText) {
        return FormulaKeyEnum.EXIT.getCode().equalsIgnoreCase(nodeText);
    }

    public static boolean isResultKey(String nodeText) {
        return FormulaKeyEnum.RESULT.getCode().equalsIgnoreCase(nodeText);
    }

    /** A data type that starts a variable definition: NUM, TEXT or DATE. */
    public static boolean isTempVariableDataType(String nodeText) {
        return FormulaKeyEnum.NUM.getCode().equalsIgnoreCase(nodeText)
                || FormulaKeyEnum.TEXT.getCode().equalsIgnoreCase(nodeText)
                || FormulaKeyEnum.DATE.getCode().equalsIgnoreCase(nodeText);
    }

    /** Blocks whose tokens are statements (a plain run, THEN and ELSE), as against conditions. */
    public static boolean isOutputCondition(ConditionEnum conditionEnum) {
        return conditionEnum == null || conditionEnum == ConditionEnum.THEN || conditionEnum == ConditionEnum.ELSE;
    }

    /** A support item followed by "=": the target of an assignment. */
    public static boolean isSPAssignmentKey(String nodeText, String nextNodeText) {
        return isSPItem(nodeText) && OperatorEnum.EQUAL.getAlias().equals(nextNodeText);
    }

    /**
     * A variable followed by "=" that does not stand right after an operator: the target of an
     * assignment, with or without a data type before it.
     */
    public static boolean isVRAssignmentKey(String nodeText, String nextNodeText, String preNodeText) {
        return isVRItem(nodeText) && OperatorEnum.EQUAL.getAlias().equals(nextNodeText)
                && !isOperation(preNodeText);
    }

    /**
     * A variable assignment that starts a new statement. After a data type the statement has
     * already started at the data type, so that case is not a split point.
     */
    public static boolean isVRAssignmentForSplit(String nodeText, String nextNodeText, String preNodeText) {
        return isVRAssignmentKey(nodeText, nextNodeText, preNodeText) && !isTempVariableDataType(preNodeText);
    }

    /** A function token naming one of the message output functions of the formula's catalogue. */
    public static boolean isOutPutMessageFunction(String nodeText, FormulaInfo formula) {
        if (!isFunction(nodeText) || formula == null || formula.getFcMap() == null) {
            return false;
        }
        Map<String, Object> funcMap = formula.getFcMap().get(subStringNodetext(nodeText));
        if (funcMap == null) {
            return false;
        }
        Object uniqueCode = funcMap.get("uniquecode");
        for (String code : OUTPUT_MESSAGE_FUNCTIONS) {
            if (code.equals(uniqueCode)) {
                return true;
            }
        }
        return false;
    }

    /** The first token of an expression, where messages about it point; null when there is none. */
    public static OriginalNode getExpressionNode(Expression expression) {
        if (expression instanceof CalExpression) {
            for (Expression part : ((CalExpression) expression).getParameter()) {
                OriginalNode node = getExpressionNode(part);
                if (node != null) {
                    return node;
                }
            }
            return null;
        }
        if (expression instanceof ItemExpression) {
            return ((ItemExpression) expression).getItem();
        }
        if (expression instanceof AssExpression) {
            return ((AssExpression) expression).getItem();
        }
        if (expression instanceof FunExpression) {
            return ((FunExpression) expression).getFunction();
        }
        if (expression instanceof DataGradeExpression) {
            return ((DataGradeExpression) expression).getDataGrade();
        }
        if (expression instanceof NumExpression) {
            return ((NumExpression) expression).getValue();
        }
        if (expression instanceof StrExpression) {
            return ((StrExpression) expression).getValue();
        }
        if (expression instanceof OperatorExpression) {
            return ((OperatorExpression) expression).getOperation();
        }
        if (expression instanceof ConditionExpression) {
            return ((ConditionExpression) expression).getCondition();
        }
        // Date, NULL and EXIT expressions: the token they stand for.
        return expression == null ? null : expression.getNode();
    }
}

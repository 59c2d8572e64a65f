/*
 * Checks a salary formula, given as OriginalNode tokens, and turns it into Java-like source stored
 * on the FormulaInfo through setExecuteCode. parse runs its stages in order: comment tokens are
 * dropped, and tokens are grouped into ConditionExpression blocks at IF/THEN/ELSEIF/ELSE/ENDIF,
 * with nested blocks replaced by placeholder tokens. Keyword order is then checked, and each block
 * is split into statements, typed into Expression trees and compiled by ExpressionParseHelper into
 * a per-section loop. Every token gets a unique key, and the formula records the codes of the
 * items, functions and data grades it uses. functionList and spAndVrItemInfoMap gather state
 * across these stages and are never cleared, so one instance accumulates them over repeated parse
 * calls.
 */
package kd.swc.hsas.business.formula.helper;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Stack;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.sdk.swc.hsas.common.entity.Function;
import kd.sdk.swc.hsas.common.entity.Parameter;
import kd.sdk.swc.hsas.common.events.formula.BeforeSaveCheckEvent;
import kd.sdk.swc.hsas.formplugin.extpoint.formula.IFormulaBeforeSaveCheckExtPlugin;
import kd.swc.hsas.business.formula.FormulaBeforeSaveCheckExtService;
import kd.swc.hsas.business.formula.utils.FormulaParseUtils;
import kd.swc.hsas.common.formula.enums.ConditionEnum;
import kd.swc.hsas.common.formula.enums.ExpressionNodeTypeEnum;
import kd.swc.hsas.common.formula.enums.FormulaKeyEnum;
import kd.swc.hsas.common.formula.enums.OperatorEnum;
import kd.swc.hsas.common.formula.expression.vo.AssExpression;
import kd.swc.hsas.common.formula.expression.vo.CalExpression;
import kd.swc.hsas.common.formula.expression.vo.ConditionExpression;
import kd.swc.hsas.common.formula.expression.vo.DataGradeExpression;
import kd.swc.hsas.common.formula.expression.vo.DateExpression;
import kd.swc.hsas.common.formula.expression.vo.ExitExpression;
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
import kd.swc.hsas.common.formula.vo.SalaryItem;
import kd.swc.hsas.common.utils.FormulaUtils;
import kd.swc.hsbp.business.datagrade.enums.DataGradeValueTypeEnum;
import kd.swc.hsbp.common.enums.DataTypeEnum;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections.MapUtils;

/**
 * 解析公式
 */
public class FormulaParseHelper {
    private static Log logger = LogFactory.getLog(FormulaParseHelper.class);

    private static final char NEWLINE = '\n';

    /** 生成代码的缩进 */
    private static final String TAB = "    ";

    /**
     * Key under which getParamExp returns the index of the last token of the parameter it read.
     * Callers resume one position later, on the comma or closing parenthesis that ended the
     * parameter.
     */
    private static final String ENDINDEX = "endIndex";

    /**
     * Key under which getParamExp returns the parsed parameter. It holds the single Expression
     * when the parameter produced one, otherwise a CalExpression holding all of them in order.
     */
    private static final String EXPRESSIONFLAG = "expression";

    /**
     * Prefix of the synthetic token that stands in for a nested keyword block inside its parent's
     * node list. The numeric suffix is that block's position in the parent's child list, so
     * CONDITION_EXP_PLACEHOLDER_2 resolves to the third entry.
     */
    private static final String CONDITION_EXP_PLACEHOLDER = "CONDITION_EXP_PLACEHOLDER_";

    /**
     * Prefix of the unique codes created for temporary variables. The suffix is the number of
     * variable codes the formula held before this one, so the first definition gets vrItem_0 and
     * the next vrItem_1.
     */
    private static final String VRITEM_NAME = "vrItem_";
    /**
     * Resource project name passed to every ResManager.loadKDString call in this class.
     */
    private static final String SYSTEMTYPE = "swc-hsas-business";

    /**
     * Prefix of the result variable name for prorate formulas, which use the formula id instead of
     * a salary item code; for example, id 123 gives formula_123.
     */
    public static final String PRE_VAR_NAME = "formula_";

    /** 保存函数信息 */
    private List<Function> functionList = new ArrayList<>(10);

    /** 支持项目或变量的唯一编码和数据类型的映射关系 */
    private Map<String,String> spAndVrItemInfoMap = new HashMap<>(16);

    /**
     * 公式解析
     * 
     * @param formula
     * @throws KDBizException
     */
    public FormulaInfo parse(FormulaInfo formula) throws KDBizException {
        // Comment tokens are removed before grouping, so no later stage ever sees them. This step
        // throws when nothing but comments remains.
        List<OriginalNode> nodeList = filterCommentNode(formula.getOriginalNodes());
        // true marks the top level. Only there is a trailing run of plain statements after the
        // last keyword kept as a block of its own.
        List<ConditionExpression> conditionExpList = getConditionExpressionList(nodeList, true);
        // Keyword order and the placement of NULL and EXIT are validated on the raw blocks before
        // any code is generated, so those errors are reported ahead of item or type errors.
        checkCondition(conditionExpList, formula);
        // Besides generating the execute code, this pass fills functionList through
        // getFunctionExpression and addFunctionData, so it must run before the extension check on
        // the next line.
        parseAndBuildExecuteExp(formula, conditionExpList);
        // Sees only the functions collected during code generation. A formula with no function
        // calls skips the extension entirely.
        invokeFunctionCheckExt();
        // The same FormulaInfo is returned, now carrying the execute code, the collected unique
        // codes, the RESULT count and a unique key on each token.
        return formula;
    }

    /**
     * 调用公式函数的保存前校验扩展，校验不通过时抛出异常
     */
    private void invokeFunctionCheckExt(){
        // No function call was parsed, so there is nothing to hand to the save-check extension.
        if(SWCListUtils.isEmpty(functionList)){
            logger.info("functionList is empty");
            return;
        }

        logger.info("invokeFunctionCheckExt start");


        // The event wraps the list this instance accumulated, which includes functions nested
        // inside other functions' parameters and inside data grade parameters.
        BeforeSaveCheckEvent event = new BeforeSaveCheckEvent(functionList);

        // Default implementation handed to the proxy together with the extension point id; the
        // lambda below receives the plugin object the proxy supplies and calls functionCheck on
        // it.
        IFormulaBeforeSaveCheckExtPlugin formulaBeforeSaveCheckExtService = new FormulaBeforeSaveCheckExtService();
        HRPluginProxy<IFormulaBeforeSaveCheckExtPlugin> hrPluginProxy = HRPlugInProxyFactory
                .create(formulaBeforeSaveCheckExtService, IFormulaBeforeSaveCheckExtPlugin.class,
                        "kd.sdk.swc.hsas.formplugin.extpoint.formula.IFormulaBeforeSaveCheckExtPlugin#functionCheck", null);

        hrPluginProxy.callReplaceIfPresent(plugin -> {
            plugin.functionCheck(event);

            logger.info("invokeFunctionCheckExt end,success = {}", event.isSuccess());
            // A failed check aborts the whole parse. The plugin's messages are joined with CRLF,
            // and the generic configuration message is used when the plugin reported failure
            // without any message.
            if (!event.isSuccess()) {
                List<String> errorList = event.getErrorMsgList();
                String msg = null;
                if(SWCListUtils.isEmpty(errorList)){
                    msg = ResManager
                            .loadKDString("公式配置不正确。", "FormulaParseHelper_70", SYSTEMTYPE,
                                    new Object[0]);
                }else{
                    msg = errorList.stream().collect(Collectors.joining("\r\n"));
                }
                throw new KDBizException(msg);
            }
            // The callback's return value is not used; only the exception path affects the caller.
            return null;
        });

    }

    /**
     * 过滤掉注释内容
     * 
     * @param nodeList
     * @return
     */
    private List<OriginalNode> filterCommentNode(List<OriginalNode> nodeList) {
        List<OriginalNode> list = new ArrayList<OriginalNode>(nodeList.size());
        boolean isAllCommentNode = true;
        for (OriginalNode node : nodeList) {
            // Comment tokens still get their own text as unique key, even though they are left out
            // of the returned list.
            if (node.isCommontNode()) {
                node.setUniqueKey(node.getNodeText());
                continue;
            }
            list.add(node);
            isAllCommentNode = false;
        }
        // The flag stays true both for an all-comment list and for an empty one, so both are
        // rejected as a formula without effective content.
        if (isAllCommentNode) {
            throw new KDBizException(
                    ResManager.loadKDString("没有配置有效的公式内容。",
                            "FormulaParseHelper_16", SYSTEMTYPE, new Object[0]));
        }
        return list;
    }

    /**
     * 用条件关键字（IF、THEN、ELSEIF、ELSE、ENDIF）拆分表达式
     * 
     * @param nodeList
     * @return
     */
    private List<ConditionExpression> getConditionExpressionList(List<OriginalNode> nodeList,
            boolean isOutermost) {
        // Depth of the IF blocks opened in this call. At depth 0, a nested call stops on a THEN,
        // ELSE, ELSEIF or ENDIF, because that keyword belongs to the caller's IF.
        int complex = 0;
        List<ConditionExpression> expressionList = new ArrayList<>(10);
        Map<String, ConditionEnum> conditionKeyMap = FormulaUtils.getConditionMap();
        // Current block being filled. A null condition marks a run of plain statements, which is
        // stored only once a keyword ends it or, at top level, when the list ends.
        ConditionExpression conditionExpression = new ConditionExpression(null);
        OriginalNode ifConditionNode = null;
        int index = 0;
        while(index < nodeList.size()){
            OriginalNode node = nodeList.get(index);
            // The keyword lookup uses the upper-cased text with Locale.ROOT, so if, If and IF are
            // matched alike regardless of the default locale.
            ConditionEnum conditionEnum = conditionKeyMap.get(node.getNodeText().toUpperCase(Locale.ROOT));
            if (null != conditionEnum) {
                // ENDIF: the pending plain run is flushed first. The ENDIF then becomes a block
                // with no nodes of its own, and a fresh plain block starts.
                if (ConditionEnum.ENDIF == conditionEnum) {
                    if (!CollectionUtils.isEmpty(conditionExpression.getExpressions())
                            && Objects.isNull(conditionExpression.getCondition())) {
                        expressionList.add(conditionExpression);
                    }
                    // In a nested call at depth 0, the ENDIF closes the caller's IF. The loop
                    // stops without consuming it, and the caller handles it.
                    if (complex == 0 && !isOutermost) {
                        break;
                    }
                    conditionExpression = new ConditionExpression(node);
                    conditionExpression.setConditionEnum(conditionEnum);
                    expressionList.add(conditionExpression);
                    conditionExpression = new ConditionExpression(null);
                    complex--;
                    index++;
                    continue;
                } else if (ConditionEnum.THEN == conditionEnum || ConditionEnum.ELSE == conditionEnum) {
                    if (!CollectionUtils.isEmpty(conditionExpression.getExpressions()) && Objects.isNull(conditionExpression.getCondition())) {
                        expressionList.add(conditionExpression);
                    }
                    // Same hand-back rule as for ENDIF: an ELSE or THEN at depth 0 of a nested
                    // call belongs to the caller, so it is left unconsumed.
                    if (complex == 0 && !isOutermost) {
                        break;
                    }
                    // The sub-list starts right after the keyword. The recursive call works on its
                    // own indexes, which is why the count-based jump below is needed to resync
                    // this loop.
                    List<OriginalNode> childNodes = nodeList.stream().skip(index + 1).collect(Collectors.toList());
                    conditionExpression = new ConditionExpression(node);
                    conditionExpression.setConditionEnum(conditionEnum);
                    List<ConditionExpression> childConditions = getConditionExpressionList(childNodes, false);
                    // Advances past what the child consumed: its body tokens (placeholders
                    // included), one per direct keyword child, and the THEN or ELSE itself. For
                    // [IF, a, THEN, RESULT, =, 1, ENDIF], the THEN at index 2 gets the child
                    // [plain(RESULT,=,1)], so index becomes 2+3+0+1 = 6, the ENDIF.
                    index = index + getExpressionNodesCount(childConditions) + getCurrentConditionExpressionNodesCount(childConditions) + 1;
                    // Must follow the count on the previous line, because this call moves the
                    // child's plain tokens and placeholders into the THEN or ELSE block.
                    conditionExpression.setChildConditionExpressionList(getActualChildAndSetExpressions(conditionExpression, childConditions));
                    expressionList.add(conditionExpression);
                    continue;
                } else {
                    // IF, ELSEIF and any other keyword: pending plain statements are flushed, and
                    // a keyword block starts whose following tokens form its condition.
                    if (!CollectionUtils.isEmpty(conditionExpression.getExpressions())
                            && Objects.isNull(conditionExpression.getCondition())) {
                        expressionList.add(conditionExpression);
                    }
                    // Only IF raises the depth; ELSEIF stays at the level of the IF it continues.
                    if (ConditionEnum.IF == conditionEnum) {
                        ifConditionNode = node;
                        complex++;
                    }
                    // An ELSEIF at depth 0 of a nested call continues the caller's IF, so it is
                    // left for the caller.
                    if (ConditionEnum.ELSEIF == conditionEnum) {
                        if (!isOutermost && complex == 0) {
                            break;
                        }
                    }
                    conditionExpression = new ConditionExpression(node);
                    conditionExpression.setConditionEnum(conditionEnum);
                    expressionList.add(conditionExpression);
                    if (FormulaUtils.isResultKey(node.getNodeText())) {
                        conditionExpression.setIsResult(Boolean.TRUE);
                    }
                    index++;
                    continue;
                }
            }
            // Ordinary token: it is appended to the current block, which is either a plain run or
            // the condition of the last IF or ELSEIF.
            conditionExpression.addExpression(node);
            if (FormulaUtils.isResultKey(node.getNodeText())) {
                conditionExpression.setIsResult(Boolean.TRUE);
            }
            index++;
        }
        // Any IF depth left open when the list runs out is reported at the last IF seen, with its
        // line and column shown 1-based.
        if (complex > 0 && ifConditionNode != null) {
            String errorMsg = ResManager.loadKDString("第{0}行，第{1}列，“IF”缺少与之匹配的“ENDIF”。",
                    "FormulaParseHelper_49", SYSTEMTYPE, new Object[0]);
            throw new KDBizException(MessageFormat.format(errorMsg, ifConditionNode.getLineIndex() + 1,
                    ifConditionNode.getStartColumnIndex() + 1));
        }
        // Only the top level keeps a trailing plain run. In a nested call, that run is neither
        // returned nor counted, so the caller's index stops before it and the caller rescans those
        // tokens itself.
        if (isOutermost && !CollectionUtils.isEmpty(conditionExpression.getExpressions())) {
            expressionList.add(conditionExpression);
        }
        return expressionList;
    }

    /** 统计子条件表达式的节点数量，递归算法统计 这里的表达式包含条件关键字 */
    private int getExpressionNodesCount(List<ConditionExpression> conditionExpressionList) {
        // A null or empty child list consumed no tokens.
        if (CollectionUtils.isEmpty(conditionExpressionList)) {
            return 0;
        }
        // Counts tokens recursively: the node count of every block, plus that of every nested
        // keyword block. The keyword tokens of deeper blocks are counted through the placeholder
        // each one left in its parent's nodes.
        int count = conditionExpressionList.stream().filter(exp -> !CollectionUtils.isEmpty(exp.getChildConditionExpressionList()))
                .mapToInt(exp -> getExpressionNodesCount(exp.getChildConditionExpressionList())).sum();
        // For example, [plain(3 nodes), IF(2 nodes)] counts 5 here. The IF keyword itself is added
        // separately by getCurrentConditionExpressionNodesCount.
        return count + conditionExpressionList.stream().mapToInt(exp -> exp.getExpressions().size()).sum();
    }

    /** 统计当前条件表达式的子条件表达式数量 */
    private int getCurrentConditionExpressionNodesCount(List<ConditionExpression> conditionExpressionList) {
        if (CollectionUtils.isEmpty(conditionExpressionList)) {
            return 0;
        }
        // Each direct block with a condition came from exactly one keyword token, so this is the
        // number of keyword tokens at the top of the child list.
        return (int) conditionExpressionList.stream().filter(exp -> Objects.nonNull(exp.getCondition())).count();
    }

    /**
     * 设置条件表达式的实际子表达式，可以理解为将子条件表达式替换为一个特殊的节点（占位符），存入父条件表达式，
     * 后续解析时，在解析父条件表达式时根据这个占位KEY，到父条件表达式获取子条件表达式
     * @param parentConditionExp
     * @param childConditionExpressions
     * @return 只包含带条件关键字的子条件表达式列表
     */
    private List<ConditionExpression> getActualChildAndSetExpressions(ConditionExpression parentConditionExp,
                                                                      List<ConditionExpression> childConditionExpressions) {
        // A null or empty child list has nothing to merge, so it is returned as is.
        if (CollectionUtils.isEmpty(childConditionExpressions)) {
            return childConditionExpressions;
        }
        OriginalNode node;
        int index = 0;
        for (ConditionExpression childExp :  childConditionExpressions) {
            // Plain children are inlined: their tokens join the parent's nodes in their original
            // order.
            if (Objects.isNull(childExp.getCondition())) {
                childExp.getExpressions().forEach(parentConditionExp::addExpression);
                continue;
            }
            // Each keyword child is replaced by a placeholder whose suffix counts only keyword
            // children, so it matches the child's index in the filtered list returned below.
            // Children [plain(x,y), IF, THEN, ENDIF] give parent nodes x, y, P_0, P_1, P_2 and
            // return [IF, THEN, ENDIF].
            node = new OriginalNode();
            node.setNodeText(CONDITION_EXP_PLACEHOLDER.concat(String.valueOf(index)));
            parentConditionExp.addExpression(node);
            index++;
        }
        return childConditionExpressions.stream().filter(childExp -> Objects.nonNull(childExp.getCondition()))
                .collect(Collectors.toList());
    }

    /**
     * 获取表达式节点对象
     * 
     * @param nodeList
     * @return
     * @throws KDBizException 
     */
    private List<Expression> getExpression(ConditionExpression conditionExpression,
                                           List<OriginalNode> nodeList, FormulaInfo formula) throws KDBizException {
        // Final list, with one Expression per statement segment.
        List<Expression> expList = new ArrayList<>(10);
        // 第一阶段用于存放表达式
        List<List<Expression>> expressionLists = new ArrayList<>(10);
        // Segment currently being built. It is moved into expressionLists when an assignment, a
        // variable definition or the end of the list starts a new segment.
        List<Expression> expressionList = new ArrayList<>(10);
        // Null for a plain block. Assignments are recognised only when
        // FormulaUtils.isOutputCondition accepts this value, so inside an IF condition an SP or VR
        // token is read as a value.
        ConditionEnum conditionEnum = conditionExpression.getConditionEnum();
        
        int index = 0;
        OriginalNode node;
        String nextNodeText, preNodeText;
        Map<String, Object> tempResultMap;
        int length = nodeList.size();
        // Kind of the previous value token (otherType, assType or operatorType), used by
        // checkIsSameExpressType to reject two values in a row.
        String previousType = null;
        String errorMsg = null;
        OriginalNode preNode = null;
        // index does not always move by one: functions and data grades jump past their own closing
        // parenthesis.
        while (index < length) {
            node = nodeList.get(index);
             nextNodeText = null;
             preNodeText = null;
            // The neighbouring texts let assignment detection look at the token after the current
            // one (the =) and the token before it (a data type).
            if (index + 1 < length) {
                nextNodeText = nodeList.get(index + 1).getNodeText();
            }
            if(index > 0){
                preNode = nodeList.get(index - 1);
                preNodeText = preNode.getNodeText();
            }
            // Branch order matters: the first FormulaUtils predicate that accepts the text decides
            // the token's kind, and the later branches never see it.
            if (FormulaUtils.isFunction(node.getNodeText())) {// 是函数标识
                tempResultMap =
                        formula.getFcMap().get(FormulaUtils.subStringNodetext(node.getNodeText()));
                // Functions are looked up by their bare name in the formula's function map. An
                // unknown name stops the parse at the token's position.
                if (null == tempResultMap) {
                    errorMsg = ResManager.loadKDString("第{0}行，第{1}列，函数[{2}]不存在。",
                            "FormulaParseHelper_31", SYSTEMTYPE, new Object[0]);
                    throw new KDBizException(MessageFormat.format(errorMsg, node.getLineIndex() + 1,
                            node.getStartColumnIndex() + 1,
                            FormulaUtils.subStringNodetext(node.getNodeText())));
                }
                previousType = checkIsSameExpressType(previousType, "otherType", node);
                String uniqueCode = (String) tempResultMap.get("uniquecode");
                formula.addFcUniqueCode(uniqueCode);
                // The unique key wraps the function's unique code, as in FC[code], and the code is
                // also added to the formula's function set.
                node.setUniqueKey("FC[" + uniqueCode + "]");
                FunExpression expression = null;
                // Two specific function codes are built as OutputFunExpression; every other
                // function becomes a plain FunExpression.
                if("FC_4070_S".equals(uniqueCode) || "FC_4050_S".equals(uniqueCode)){
                    expression = new OutputFunExpression(node);
                } else{
                    expression = new FunExpression(node);
                }

                expression.setFuncInfoMap(tempResultMap);
                // Parses the parenthesised arguments and returns the index of the closing
                // parenthesis, so scanning resumes right after it.
                int tmpEndIndex = getFunctionExpression(expression, nodeList, index, formula);
                expressionList.add(expression);
                index = tmpEndIndex + 1;
            } else if (FormulaUtils.isExitKey(node.getNodeText())) {
                // EXIT becomes an expression of its own. checkCondition has already required EXIT
                // to be the last token of a THEN or ELSE body.
                ExitExpression expression = new ExitExpression(node);
                expressionList.add(expression);
                node.setUniqueKey(FormulaKeyEnum.EXIT.getCode());
                index++;
            } else if (FormulaUtils.isDataGrade(node.getNodeText())) {
                String gradeName = FormulaUtils.subStringNodetext(node.getNodeText());
                // The grade's info map is found by looking ahead for the result token inside the
                // parentheses, not by the name alone. Null means no matching grade and result pair
                // exists.
                tempResultMap =
                        getDataGradeMap(index, nodeList, formula.getDmMap(), gradeName);
                if (null == tempResultMap) {
                    errorMsg = ResManager.loadKDString("第{0}行，第{1}列，数据分级项目[{2}]不存在。",
                            "FormulaParseHelper_41", SYSTEMTYPE, new Object[0]);
                    throw new KDBizException(MessageFormat.format(errorMsg, node.getLineIndex() + 1,
                            node.getStartColumnIndex() + 1,
                            FormulaUtils.subStringNodetext(node.getNodeText())));
                }
                previousType = checkIsSameExpressType(previousType, "otherType", node);
                // The grade number is recorded with a BR_ prefix, while the token's key uses the
                // grade's unique code.
                formula.addDmUniqueCode("BR_" + tempResultMap.get("gradeNumber"));
                DataGradeExpression expression = new DataGradeExpression(node);
                expression.setDMInfoMap(tempResultMap);
                node.setUniqueKey("BR[" + tempResultMap.get("uniquecode") + "]");
                int tmpEndIndex = getDataGradeExpression(expression, nodeList, index, formula,
                        gradeName);
                expressionList.add(expression);
                index = tmpEndIndex + 1;
            } else if (FormulaUtils.isSalaryItem(node.getNodeText())) {// 是工资项
                // Salary, fetch and business items, and accumulators below, all go through the
                // same lookup-and-wrap helper; only the type code differs.
                checkItemAndAddItemExpression(node, "SL", formula,
                        expressionList);
                previousType = checkIsSameExpressType(previousType, "otherType", node);
                index++;
            } else if (FormulaUtils.isFTItem(node.getNodeText())) {// 取数项目key
                checkItemAndAddItemExpression(node, "FT", formula,
                        expressionList);
                previousType = checkIsSameExpressType(previousType, "otherType", node);
                index++;
            } else if (FormulaUtils.isBSItem(node.getNodeText())) {// 是业务项目
                checkItemAndAddItemExpression(node, "BS", formula,
                        expressionList);
                previousType = checkIsSameExpressType(previousType, "otherType", node);
                index++;
            } else if (FormulaUtils.isOutputCondition(conditionEnum)
                    && FormulaUtils.isSPAssignmentKey(node.getNodeText(), nextNodeText)) {
                // 支持项目赋值时，先把之前累积的表达式单独存起来，赋值表达式另起一组
                if (expressionList.size() > 0) {
                    // An SP assignment starts a new statement, so everything collected so far is
                    // closed off as its own segment first.
                    List<Expression> tempExpList = new ArrayList<>(expressionList);
                    expressionLists.add(tempExpList);
                    expressionList.clear();
                }
                // false builds an AssExpression, which marks the SP item as the assignment target
                // rather than a read value.
                checkAssItemAndAddAssExpression(node, formula, expressionList, false);
                previousType = checkIsSameExpressType(previousType, "assType", node);
                // Records the SP item's data type, so a declaration and a load line are generated
                // for it in the execute code.
                addSpItemInfoToMap(node, formula);
                index++;
            } else if (FormulaUtils.isSPItem(node.getNodeText())) {
                // 支持项目作为取值使用
                checkAssItemAndAddAssExpression(node, formula, expressionList, true);
                // An SP item read as a value still counts as assType, so two SP tokens in a row
                // are rejected as adjacent values.
                previousType = checkIsSameExpressType(previousType, "assType", node);
                addSpItemInfoToMap(node, formula);
                index++;
            } else if (FormulaUtils.isAcc(node.getNodeText())) {// 是累加器
                checkItemAndAddItemExpression(node, "AC", formula, expressionList);
                previousType = checkIsSameExpressType(previousType, "otherType", node);
                index++;
            } else if (FormulaUtils.isString(node.getNodeText())) {
                previousType = checkIsSameExpressType(previousType, "otherType", node);
                expressionList.add(new StrExpression(node));
                // Strings, operators and the other literal tokens keep their formatted text as
                // unique key when one exists, and their raw text otherwise.
                node.setUniqueKey(null == node.getFormatNodeText() ? node.getNodeText() : node.getFormatNodeText());
                index++;
            } else if (FormulaUtils.isOperation(node.getNodeText())) {
                // Operators may follow each other here, because checkIsSameExpressType exempts
                // operatorType.
                previousType = checkIsSameExpressType(previousType, "operatorType", node);
                expressionList.add(new OperatorExpression(node));
                node.setUniqueKey(null == node.getFormatNodeText() ? node.getNodeText() : node.getFormatNodeText());
                index++;
            } else if (FormulaUtils.isNumber(node.getNodeText())) {
                previousType = checkIsSameExpressType(previousType, "otherType", node);
                expressionList.add(new NumExpression(node));
                node.setUniqueKey(node.getNodeText());
                index++;
            } else if (FormulaUtils.isNullKey(node.getNodeText())) {
                previousType = checkIsSameExpressType(previousType, "otherType", node);
                expressionList.add(new NullExpression(node));
                node.setUniqueKey(FormulaKeyEnum.NULL.getCode());
                index++;
            } else if (isChildConditionKey(node.getNodeText())) {
                List<ConditionExpression> childConditionExpressionList = conditionExpression.getChildConditionExpressionList();
                // The prefix is stripped to get the index; for example,
                // CONDITION_EXP_PLACEHOLDER_1 gives 1.
                int tempIndex = Integer.parseInt(node.getNodeText().replace(CONDITION_EXP_PLACEHOLDER, ""));
                // An index beyond the child list means the placeholders and the child list
                // disagree. This is reported as a failed complex condition.
                if (childConditionExpressionList.size() <= tempIndex) {
                    errorMsg = ResManager.loadKDString("复杂条件表达式解析失败。",
                            "FormulaParseHelper_29", SYSTEMTYPE, new Object[0]);
                    throw new KDBizException(errorMsg);
                }
                List<Expression> childConditionKeyList = new ArrayList<>(1);
                childConditionKeyList.add(childConditionExpressionList.get(tempIndex));
                expressionLists.add(childConditionKeyList);
                index++;
            }  else if (FormulaUtils.isTempVariableDataType(node.getNodeText())) {
                 // 定义变量
                checkTempVariable(node, conditionExpression.getConditionEnum());
                // checkTempVariable has already thrown unless this is a plain block. The data-type
                // token closes the current segment and produces no expression of its own.
                if (expressionList.size() > 0) {
                    List<Expression> tempVariableExpList = new ArrayList<>();
                    tempVariableExpList.addAll(expressionList);
                    expressionLists.add(tempVariableExpList);
                    expressionList.clear();
                }
                node.setUniqueKey(null == node.getFormatNodeText() ? node.getNodeText() : node.getFormatNodeText());
                index++;
            }else if (FormulaUtils.isOutputCondition(conditionEnum) && FormulaUtils.isVRAssignmentKey(node.getNodeText(), nextNodeText, preNodeText)){
                // Runs before the expression is built: when the previous token is a data type,
                // this assignment also defines the variable, so the variable must be registered
                // before the lookup in checkVrItemAndAddExpression.
                checkVrItemAndAddItemData(preNode, node, formula, preNodeText);
                // 变量赋值时，先把之前累积的表达式单独存起来，赋值表达式另起一组
                if (expressionList.size() > 0) {
                    List<Expression> tempVariableExpList = new ArrayList<>();
                    tempVariableExpList.addAll(expressionList);
                    expressionLists.add(tempVariableExpList);
                    expressionList.clear();
                }
                // The AssExpression takes the node's key type, which transferExp set to DEFINE or
                // ASS.
                checkVrItemAndAddExpression(node, formula, expressionList, false);
                previousType = checkIsSameExpressType(previousType, "assType", node);
                node.setUniqueKey(null == node.getFormatNodeText() ? node.getNodeText() : node.getFormatNodeText());
                index++;
            }
            // 这个放拆表达式后面的原因是，主要是为了判断拆后的第一个表达式
            else if (FormulaUtils.isVRItem(node.getNodeText())) {
                checkVrItemAndAddItemData(preNode, node, formula, preNodeText);
                // The variable is read as a value (isResult true) unless the previous token is a
                // data type; after a data type it is a definition target.
                checkVrItemAndAddExpression(node, formula, expressionList, !FormulaUtils.isTempVariableDataType(preNodeText));
                previousType = checkIsSameExpressType(previousType, "assType", node);
                node.setUniqueKey(null == node.getFormatNodeText() ? node.getNodeText() : node.getFormatNodeText());
                index++;
            }
            else if(!FormulaUtils.isOutputCondition(conditionEnum) && FormulaUtils.isResultKey(node.getNodeText())){
                // RESULT may appear only in statement bodies; inside an IF or ELSEIF condition it
                // is rejected.
                errorMsg = ResManager.loadKDString("第{0}行，第{1}列，关键字“{2}”位置不对，条件关键字后面不能是结果表达式。",
                        "FormulaParseHelper_4", SYSTEMTYPE, new Object[0]);
                throw new KDBizException(
                        MessageFormat.format(errorMsg, node.getLineIndex() + 1,
                                node.getStartColumnIndex() + 1, node.getNodeText()));
            }
            else {
                // Any token that no branch accepted is reported as an undefined keyword, with its
                // 1-based position.
                errorMsg = ResManager.loadKDString("第{0}行，第{1}列，存在未定义的关键字“{2}”。",
                        "FormulaParseHelper_0", SYSTEMTYPE, new Object[0]);
                throw new KDBizException(
                        MessageFormat.format(errorMsg, node.getLineIndex() + 1,
                                node.getStartColumnIndex() + 1, node.getNodeText()));
            }
            // Every jump lands one past a closing parenthesis found within the list, so index
            // equals length exactly after the last token, and the final segment is flushed once.
            if (index == length && expressionList.size() > 0) {
                expressionLists.add(expressionList);
            }
        }

        Expression expression = null;
        // 最后一阶段，将前面整理好的表达式进行拼接
        for (List<Expression> tempExpressionList : expressionLists) {
            // A one-item segment is used directly, and longer ones are wrapped in a CalExpression.
            // [num 5] gives the NumExpression itself, while [SP target, =, 1, +, 2] gives one
            // CalExpression of five parts.
            if (tempExpressionList.size() == 1) {
                expression = tempExpressionList.get(0);
            } else {
                expression = new CalExpression();
                ((CalExpression) expression).setParameter(tempExpressionList);
            }
            expList.add(expression);
        }
        return expList;
    }

    /** 校验临时变量 */
    private void checkTempVariable(OriginalNode node, ConditionEnum conditionEnum) {
        // A null condition means a plain top-level block, the only place where a definition is
        // allowed. In any keyword block, the definition is always rejected.
        if(conditionEnum == null){
            return;
        }
        String errorMsg = ResManager.loadKDString("第{0}行，第{1}列，定义变量数据类型[{2}]位置不对。定义变量语句只能放在公式开头，不能在条件语句中定义变量。", "FormulaParseHelper_50",
                SYSTEMTYPE, new Object[0]);
        throw new KDBizException(MessageFormat.format(errorMsg, node.getLineIndex() + 1, node.getStartColumnIndex() + 1, node.getNodeText()));
    }

    /**
     * 保存临时变量值， 变量编码与变量名称的对应关系
     * 同时校验，防止变量名称重复
     */
    private void checkVrItemAndAddItemData(OriginalNode preNode, OriginalNode node, FormulaInfo formula,
                                           String preNodeText) {
        // Only a definition, where the previous token is a data type, registers a variable. A
        // later use of the same variable does nothing here.
        if (FormulaUtils.isTempVariableDataType(preNodeText)){
            String nodeText = FormulaUtils.subStringNodetext(node.getNodeText());
            // Names are unique within a formula, so a second definition of the same name fails,
            // even in a later statement.
            if (formula.getVrItemMap().containsKey(nodeText)) {
                String errorMsg = ResManager.loadKDString("第{0}行，第{1}列，临时变量[{2}]重复，同一个公式中定义的变量名称不能相同。", "FormulaParseHelper_43",
                        SYSTEMTYPE, new Object[0]);
                throw new KDBizException(MessageFormat.format(errorMsg, node.getLineIndex() + 1, node.getStartColumnIndex() + 1, nodeText));
            }
            Map<String, Object> vrDataMap = new HashMap<String, Object>(3);
            // The code is derived from the set size before adding; for example, two earlier
            // variables give vrItem_2.
            String uniqueCode = VRITEM_NAME.concat(String.valueOf(formula.getVrUniqueCodeSet().size()));
            vrDataMap.put("uniquecode", uniqueCode);
            vrDataMap.put("name", nodeText);
            vrDataMap.put("datatype", preNode.getNodeText());
            formula.addVrUniqueCode(uniqueCode);
            formula.addVRItemDataToMap(nodeText, vrDataMap);
            // The data-type text is kept for the declaration that addSPItemOrVRItemCode emits.
            spAndVrItemInfoMap.put(uniqueCode,preNode.getNodeText());
        }
    }

    /**
     * isResult: 是否是最后的结果赋值表达式
     */
    private void checkVrItemAndAddExpression(OriginalNode node, FormulaInfo formula,
                                             List<Expression> expressionList, boolean isResult) {
        String nodeText = FormulaUtils.subStringNodetext(node.getNodeText());
        // The variable is looked up in the formula's VR map, which definitions add to. Using a
        // name that no definition has added fails as undefined.
        Map<String, Object> tempResultMap = getResultMapByItemType("VR", formula, nodeText);
        if (null == tempResultMap) {
            throw new KDBizException(MessageFormat.format(getItemIsNotExistMsg("VR"),
                    node.getLineIndex() + 1, node.getStartColumnIndex() + 1, nodeText));
        }

        // true reads the variable as an ItemExpression; false makes it the assignment target as an
        // AssExpression.
        if (isResult) {
            ItemExpression vrExpression = new ItemExpression(node);
            vrExpression.setItemType("VR");
            vrExpression.setItemInfoMap(tempResultMap);
            expressionList.add(vrExpression);
        } else {
            AssExpression assExpression = new AssExpression(node.getKeyType(), node);
            assExpression.setItemInfoMap(tempResultMap);
            assExpression.setItemType("VR");
            expressionList.add(assExpression);
        }
    }

    /** 保存支持项目的唯一编码与数据类型，用于生成支持项目的定义代码 */
    private void addSpItemInfoToMap(OriginalNode node, FormulaInfo formula) {
        String nodeText = FormulaUtils.subStringNodetext(node.getNodeText());
        Map<String, Object> itemInfoMap = formula.getSpItemMap().get(nodeText);
        // Callers validate the SP item before calling, so the entry is present; the data type read
        // here ends up in spAndVrItemInfoMap under the item's code.
        String uniqueCode = MapUtils.getString(itemInfoMap, "uniquecode");
        String dataTypeStr = MapUtils.getString(itemInfoMap, "datatype");
        spAndVrItemInfoMap.put(uniqueCode, dataTypeStr);
    }


    /** 校验支持项目并添加赋值或取值表达式 */
    private void checkAssItemAndAddAssExpression(OriginalNode node, FormulaInfo formula,
            List<Expression> expressionList, boolean isResult) throws KDBizException {
        String nodeText = FormulaUtils.subStringNodetext(node.getNodeText());
        // 赋值表达式只支持支持项目
        Map<String, Object> tempResultMap =
                getResultMapByItemType("SP", formula, nodeText);
        if (null == tempResultMap) {
            throw new KDBizException(MessageFormat.format(getItemIsNotExistMsg("SP"), node.getLineIndex() + 1,
                    node.getStartColumnIndex() + 1, nodeText));
        }
        // The key format is SP[code], matching the other item keys.
        node.setUniqueKey("SP[" + tempResultMap.get("uniquecode") + "]");

        if (isResult) {
            ItemExpression spExpression = new ItemExpression(node);
            spExpression.setItemInfoMap(tempResultMap);
            spExpression.setItemType("SP");
            expressionList.add(spExpression);
        } else {
            AssExpression assExpression = new AssExpression(node);
            assExpression.setItemInfoMap(tempResultMap);
            assExpression.setItemType("SP");
            expressionList.add(assExpression);
        }
        addUniqueCodeByItemType(tempResultMap, "SP", formula);
    }

    /**
     * Resolves an item token of the given type against the formula's lookup maps, sets its unique
     * key, appends an ItemExpression and records the item's unique code. Business-item property
     * tokens are resolved in two steps: first the business item, then the property under a
     * combined key. A missing item or property stops the parse with a located error.
     */
    private void checkItemAndAddItemExpression(OriginalNode node, String itemType,
            FormulaInfo formula, List<Expression> expressionList) throws KDBizException {
        // 业务项目属性节点的查找键，格式为 业务项目名称_@_属性名称
        String bsPropItemName = null;
        // 属性名称，用于报错展示
        String bsPropName = null;
        String nodeText;
        if (node.isBsPropItemNode()) {
            // The part before the first dot names the item. The part after it loses its first and
            // last characters, so a second part [color] gives color.
            String[] itemArr = node.getNodeText().split("\\.");
            nodeText = FormulaUtils.subStringNodetext(itemArr[0]);
            bsPropName = itemArr[1].substring(1, itemArr[1].length() - 1);
            // Combined lookup key; for example, item pay and property color give pay_@_color.
            bsPropItemName = nodeText + "_@_" + bsPropName;
        } else {
            nodeText = FormulaUtils.subStringNodetext(node.getNodeText());
        }

        // 工资项 FT和sl类型要区分开
        Map<String, Object> tempResultMap = getResultMapByItemType(itemType, formula, nodeText);
        if (null == tempResultMap) {
            throw new KDBizException(MessageFormat.format(getItemIsNotExistMsg(itemType), node.getLineIndex() + 1,
                    node.getStartColumnIndex() + 1, nodeText));
        }

        // The base item is validated first. The property entry then replaces it as the info map
        // attached to the expression.
        if (node.isBsPropItemNode()) {
            tempResultMap = getResultMapByItemType("bspropitemkey", formula, bsPropItemName);
            if (null == tempResultMap) {
                throw new KDBizException(MessageFormat.format(
                        ResManager.loadKDString("第{0}行，第{1}列，业务项目[{2}]的属性“{3}”不存在。",
                                "FormulaParseHelper_66", SYSTEMTYPE, new Object[0]),
                        node.getLineIndex() + 1, node.getStartColumnIndex() + 1, nodeText, bsPropName));
            }
        }

        // A non-prorate formula may not reference the salary item it computes; the two are
        // compared by name.
        if (!formula.isProrateItemFormula() && "SL".equals(itemType) && SWCStringUtils
                .equals(nodeText, formula.getSalaryItem().getName())) {
            String errorMsg = ResManager.loadKDString("第{0}行，第{1}列，薪酬项目[{2}]维护错误，不能使用公式基本信息中的薪酬项目。",
                    "FormulaParseHelper_27", SYSTEMTYPE, new Object[0]);
            throw new KDBizException(
                    MessageFormat.format(errorMsg, node.getLineIndex() + 1, node.getStartColumnIndex() + 1,
                            nodeText));
        }
        // VR tokens use their text as key. Other types wrap the unique code, as in SL[code], and
        // properties combine the business item code with the property code.
        if ("VR".equalsIgnoreCase(itemType)) {
            node.setUniqueKey(
                    null == node.getFormatNodeText() ? node.getNodeText() : node.getFormatNodeText());
        } else if(node.isBsPropItemNode()){
            // 业务项目的唯一标识显示 业务项目的uniquecode + [属性名称]的uniquecode
            node.setUniqueKey(itemType + "[" + tempResultMap.get("bizItemUiqueCode")  + "]"
                    + OperatorEnum.FULLSTOP.getAlias() + "[" + tempResultMap.get("uniquecode") + "]");
        } else{
            node.setUniqueKey(itemType + "[" + tempResultMap.get("uniquecode") + "]");
        }
        ItemExpression itemExpression = new ItemExpression(node);
        itemExpression.setItemInfoMap(tempResultMap);
        itemExpression.setItemType(itemType);
        expressionList.add(itemExpression);
        // A property records both the owning business item and the property code.
        if(node.isBsPropItemNode()){
            addUniqueCodeByItemType(tempResultMap, "bspropitemkey", formula);
        } else{
            addUniqueCodeByItemType(tempResultMap, itemType, formula);
        }

    }

    /**
     * Returns the localised "not found" message for an item type, with placeholders for line,
     * column and name. For a type not listed, such as bspropitemkey, it returns null.
     */
    private String getItemIsNotExistMsg(String itemType){
        String errorMsg = null;
        switch (itemType) {
            case "SL":
                errorMsg =
                        ResManager.loadKDString("第{0}行，第{1}列，薪酬项目[{2}]不存在。",
                                "FormulaParseHelper_32", SYSTEMTYPE, new Object[0]);
                break;
            case "BS":
                errorMsg = ResManager.loadKDString("第{0}行，第{1}列，业务项目[{2}]不存在。",
                        "FormulaParseHelper_34", SYSTEMTYPE, new Object[0]);
                break;
            case "SP":
                errorMsg =
                        ResManager.loadKDString("第{0}行，第{1}列，支持项目[{2}]不存在。",
                                "FormulaParseHelper_36", SYSTEMTYPE, new Object[0]);
                break;
            case "AC":
                errorMsg = ResManager.loadKDString("第{0}行，第{1}列，累加器[{2}]不存在。",
                        "FormulaParseHelper_54", SYSTEMTYPE, new Object[0]);
                break;
            case "VR":
                errorMsg = ResManager
                        .loadKDString("第{0}行，第{1}列，临时变量[{2}]未定义。", "FormulaParseHelper_40",
                                SYSTEMTYPE, new Object[0]);
                break;
            case "FT":
                errorMsg = ResManager
                        .loadKDString("第{0}行，第{1}列，取数项目[{2}]未定义。", "FormulaParseHelper_47",
                                SYSTEMTYPE, new Object[0]);
                break;
            default:
                break;
        }
        return errorMsg;
    }


    /** 根据项目类型把唯一编码记录到公式信息中 */
    private void addUniqueCodeByItemType(Map<String, Object> resultMap, String itemType,
            FormulaInfo formula) {
        // Types not listed, VR included, record nothing.
        switch (itemType) {
            case "BS":
                formula.addBsUniqueCode((String)resultMap.get("uniquecode"));
                break;
            case "SL":
                formula.addSlUniqueCode((String)resultMap.get("uniquecode"));
                break;
            case "SP":
                formula.addSpUniqueCode((String)resultMap.get("uniquecode"));
                break;
            case "AC":
                formula.addAcUniqueCode((String)resultMap.get("uniquecode"));
                break;
            case "FT":
                formula.addFtUniqueCode((String)resultMap.get("uniquecode"));
                break;
            case "bspropitemkey":   // 业务项目属性
                formula.addBsUniqueCode((String)resultMap.get("bizItemUiqueCode"));
                formula.addBspUniqueCode((String)resultMap.get("uniquecode"));
                break;
            default:
                break;
        }
    }

    /**
     * Picks the lookup map by type code and returns the entry for the name. It returns null when
     * the type is not listed or the name is absent, and callers treat null as "item not found".
     */
    private Map<String, Object> getResultMapByItemType(String itemType, FormulaInfo formula,
            String nodeText) {
        Map<String, Object> resultMap = null;
        switch (itemType) {
            case "SL":
                resultMap = formula.getSlItemMap().get(nodeText);
                break;
            case "BS":
                resultMap = formula.getBsItemMap().get(nodeText);
                break;
            case "SP":
                resultMap = formula.getSpItemMap().get(nodeText);
                break;
            case "AC":
                resultMap = formula.getAcMap().get(nodeText);
                break;
            case "VR":
                resultMap = formula.getVrItemMap().get(nodeText);
                break;
            case "FT":
                resultMap = formula.getFtMap().get(nodeText);
                break;
            case "bspropitemkey":
                resultMap = formula.getBsPropItemMap().get(nodeText);
                break;
            default:
                break;
        }
        return resultMap;
    }

    /**
     * 检查关键词是否有连续维护的情况
     * 
     * @param previousType
     * @param currentType
     * @throws KDBizException
     */
    private String checkIsSameExpressType(String previousType, String currentType, OriginalNode node)
            throws KDBizException {
        // The first token of a statement is always accepted.
        if (previousType == null) {
            return currentType;
        }
        // Two values of the same kind in a row are rejected, but operators are exempt: in 1 2 the
        // 2 fails, while 1 + - 2 passes this check. Tokens that leave previousType unchanged, such
        // as placeholders and data types, are not part of this check.
        if (SWCStringUtils.equals(previousType, currentType)
                && !SWCStringUtils.equals("operatorType", previousType)) {
            String errorMsg = ResManager.loadKDString(
                    "第{0}行，第{1}列，关键字“{2}”维护不正确，项目、函数、字符串、数字、NULL等关键字不能连续出现，中间必须有运算符号、条件关键字。",
                    "FormulaParseHelper_14", SYSTEMTYPE, new Object[0]);
            throw new KDBizException(
                    MessageFormat.format(errorMsg, node.getLineIndex() + 1, node.getStartColumnIndex() + 1, node.getNodeText()));
        }
        return currentType;
    }

    /**
     * Finds the grade entry by scanning past the grade token for its result. At a closing
     * parenthesis at depth 1 whose token two positions back is a comma, the token just before the
     * parenthesis is the result, and the key is gradeName_result. For BR[g] ( x , r ), the result
     * is r and the key is g_r. Returns null on an empty map or when no match is found.
     */
    private Map<String, Object> getDataGradeMap(int index, List<OriginalNode> nodes,
            Map<String, Map<String, Object>> dmMap, String gradeName) {
        if (CollectionUtils.isEmpty(dmMap)) {
            return null;
        }
        int size = nodes.size();
        int leftParentCount = 0;
        OriginalNode resultNode = null;
        OriginalNode currentNode;
        OriginalNode beforeNode;
        index++;
        while (index < size) {
            currentNode = nodes.get(index);
            if (OperatorEnum.LPARENTHESES.getAlias().equals(currentNode.getNodeText())
                    || OperatorEnum.LPARENTHESES_CN.getAlias().equals(currentNode.getNodeText())) {
                leftParentCount++;
                index++;
            } else if (OperatorEnum.RPARENTHESES.getAlias().equals(currentNode.getNodeText())|| OperatorEnum.RPARENTHESES_CN.getAlias().equals(currentNode.getNodeText())) {
                // leftParentCount is tested before it is decremented, so 1 means this parenthesis
                // closes the first one after the grade token; inner closings only lower the depth.
                if(index>=2 && leftParentCount == 1){
                    beforeNode = nodes.get(index -2);
                    if(OperatorEnum.COMMA.getAlias().equals(beforeNode.getNodeText()) || OperatorEnum.COMMA_CN.getAlias().equals(beforeNode.getNodeText())){
                        resultNode = nodes.get(index -1);
                        break;
                    } 
                }
                leftParentCount--;
                index++;
            } else {
                index++;
            }
        }
        if (resultNode == null) {
            return null;
        }
        return dmMap.get(gradeName + "_" + resultNode.getNodeText());
    }

    /**
     * Parses a function call starting at its name token. A left parenthesis must follow, then
     * getParamExp reads the parameters one at a time until a closing parenthesis at the same
     * level. After checking the parameter count and recording the call in functionList, it returns
     * the index of that parenthesis. Full-width parentheses and commas are accepted and get the
     * ASCII alias as unique key.
     */
    private int getFunctionExpression(FunExpression expression, List<OriginalNode> nodes, int index,
            FormulaInfo formula) throws KDBizException {
        OriginalNode function = nodes.get(index);
        index++;
        int num, len, endIndex = 0;
        String errorMsg = null;
        OriginalNode node;
        OriginalNode firstNode;
        Map<String, Object> temResultMap = null;

        firstNode = nodes.get(index);
        if (!OperatorEnum.LPARENTHESES.getAlias().equals(firstNode.getNodeText())
                && !"（".equals(firstNode.getNodeText())) {// 函数后面没有带上符号“（”
            errorMsg = ResManager.loadKDString("第{0}行，第{1}列，函数[{2}]缺少括号。",
                    "FormulaParseHelper_3", SYSTEMTYPE, new Object[0]);
            throw new KDBizException(
                    MessageFormat.format(errorMsg, firstNode.getLineIndex() + 1,
                            firstNode.getStartColumnIndex() + 1, function.getNodeText()));

        }

        firstNode.setUniqueKey(OperatorEnum.LPARENTHESES.getAlias());
        // Scanning starts on the first token after the left parenthesis.
        num = index + 1;
        len = nodes.size();
        while (num < len) {
            node = nodes.get(num);
            // getParamExp stops on a depth-0 comma or closing parenthesis, so after each parameter
            // the loop lands on one of these two.
            if (OperatorEnum.RPARENTHESES.getAlias().equals(node.getNodeText())
                    || "）".equals(node.getNodeText())) {
                node.setUniqueKey(OperatorEnum.RPARENTHESES.getAlias());
                break;
            } else if (OperatorEnum.COMMA.getAlias().equals(node.getNodeText())
                    || "，".equals(node.getNodeText())) {
                node.setUniqueKey(OperatorEnum.COMMA.getAlias());
                // A comma means another parameter follows. An empty parameter, as in f(1,), makes
                // getParamExp throw.
                temResultMap = getParamExp(nodes, num + 1, formula, function);
                expression.addParameter((Expression)temResultMap.get(EXPRESSIONFLAG));
                endIndex = (Integer)temResultMap.get(ENDINDEX);
                num = endIndex + 1;

            } else if (num == index + 1) {
                // The first parameter has no leading comma, so it is read while the loop is still
                // on the first token. For f(), that token is the closing parenthesis, and the call
                // has zero parameters.
                temResultMap = getParamExp(nodes, num, formula, function);
                expression.addParameter((Expression)temResultMap.get(EXPRESSIONFLAG));
                endIndex = (Integer)temResultMap.get(ENDINDEX);
                num = endIndex + 1;
            } else {
                // Any other token where a comma or closing parenthesis is expected is reported as
                // a wrong parameter of this function.
                errorMsg = ResManager.loadKDString("第{0}行，第{1}列，函数[{2}]存在错误的参数[{3}]。",
                        "FormulaParseHelper_1", SYSTEMTYPE, new Object[0]);
                throw new KDBizException(
                        MessageFormat.format(errorMsg, function.getLineIndex() + 1,
                                function.getStartColumnIndex() + 1, function.getNodeText(),
                                node.getNodeText()));
            }
        }

        // num < len means the loop stopped on the closing parenthesis. Running off the end instead
        // falls through to the missing-parenthesis error below.
        if (num < len) {
            OriginalNode lastNode = nodes.get(num);
            if (!OperatorEnum.RPARENTHESES.getAlias().equals(lastNode.getNodeText())
                    && !"）".equals(lastNode.getNodeText())) {
                errorMsg = ResManager.loadKDString("第{0}行，第{1}列，函数[{2}]缺失右括号。",
                        "FormulaParseHelper_2", SYSTEMTYPE, new Object[0]);
                throw new KDBizException(
                        MessageFormat.format(errorMsg, function.getLineIndex() + 1,
                                function.getStartColumnIndex() + 1, function.getNodeText()));
            } else {
                endIndex = num;
            }
            // The parameter count is checked before addFunctionData, which pairs arguments with
            // their definitions by position.
            checkFuncParams(expression, formula);
            addFunctionData(expression);
            return endIndex;
        }
        errorMsg = ResManager.loadKDString("第{0}行，第{1}列，函数[{2}]缺失右括号。",
                "FormulaParseHelper_2", SYSTEMTYPE, new Object[0]);
        throw new KDBizException(MessageFormat.format(errorMsg, function.getLineIndex() + 1,
                function.getStartColumnIndex() + 1, function.getNodeText()));
    }

    /**
     * Builds a Function record for the extension check. It holds the bare name, the number from
     * the info map and the 1-based line, plus one Parameter per argument with its sequence,
     * declared data type and a value description. checkFuncParams runs first, so the argument
     * count equals the number of definitions in entryentity.
     */
    private void addFunctionData(FunExpression expression) {

        Function function = new Function();
        OriginalNode funcNode = expression.getFunction();
        Map<String,Object> funcMap = expression.getFuncInfoMap();

        function.setName(FormulaUtils.subStringNodetext(funcNode.getNodeText()));
        function.setNumber((String)funcMap.get("number"));
        //行语句
        function.setLineIndex(funcNode.getLineIndex() + 1);

        List<Expression> parameters = expression.getParameter();
        Parameter param = null;
        List<Parameter> parameterList = new ArrayList<>(10);

        List<Map<String,String>> fcParamList = (List<Map<String,String>>)expression.getFuncInfoMap().get("entryentity");

        int index = 0;
        Map<String,String> paramMap = null;
        for(Expression temp : parameters){
            param = new Parameter();
            paramMap = fcParamList.get(index);

            param.setSeq(index+1);
            // The declared Java type name of each definition is mapped to TEXT, NUM or DATE;
            // anything else gives null.
            param.setDataType(translateDataType(paramMap.get("paramdatatype")));

            setParamPropValue(param, temp);
            parameterList.add(param);
            index++;
        }

        function.setParameterList(parameterList);

        functionList.add(function);

    }

    /**
     * The type and value text depend on the argument's expression class: a number literal gives
     * NUM with its text, and a nested call gives FC with the function token. Classes not listed,
     * such as operators, leave both unset.
     */
    private void setParamPropValue(Parameter param, Expression expression) {

        if(expression instanceof NumExpression){
            param.setValueExp(((NumExpression)expression).getValue().getNodeText());
            param.setType("NUM");
        } else if(expression instanceof StrExpression){
            param.setValueExp(((StrExpression)expression).getValue().getNodeText());
            param.setType("TEXT");
        } else if(expression instanceof ItemExpression){
            param.setValueExp(((ItemExpression)expression).getItem().getNodeText());
            param.setType(((ItemExpression)expression).getItemType());
        } else if(expression instanceof FunExpression){
            param.setValueExp(((FunExpression)expression).getFunction().getNodeText());
            param.setType("FC");
        } else if(expression instanceof DataGradeExpression){
            param.setType("BR");
            param.setValueExp(((DataGradeExpression)expression).getDataGrade().getNodeText());
        } else if(expression instanceof CalExpression){
            param.setType("CAL");
            param.setValueExp(getCalNodeText((CalExpression)expression));
        }
    }

    /**
     * Joins the node text of each part with a trailing space, so a, +, b gives "a + b ". Returns
     * null when the CalExpression has no parts.
     */
    private String getCalNodeText(CalExpression expression) {

        if(SWCListUtils.isEmpty(expression.getParameter())){
            return null;
        }

        StringBuilder calText = new StringBuilder();
        for(Expression temp : expression.getParameter()){
            calText.append(temp.getNodeText()).append(' ');
        }

        return calText.toString();
    }

    /**
     * Maps the parameter definition's Java type name: String to TEXT, BigDecimal to NUM, Date to
     * DATE, and anything else to null.
     */
    private String translateDataType(String dataTypeValue){
        String type = null;
        if("String".equals(dataTypeValue)){
            type = "TEXT";
        } else if("BigDecimal".equals(dataTypeValue)){
            type = "NUM";
        } else if("Date".equals(dataTypeValue)){
            type = "DATE";
        }

        return type;
    }

    /**
     * Parses a data grade call like a function call, with one addition. A comma followed by a
     * token that is a known result of this grade, and then a closing parenthesis, sets the grade's
     * result instead of adding a parameter. Every other comma starts another condition parameter.
     * Returns the closing parenthesis index after comparing the parameter count with the grade's
     * conditions.
     */
    private int getDataGradeExpression(DataGradeExpression expression, List<OriginalNode> nodes,
            int index, FormulaInfo formula, String gradeName) throws KDBizException {
        OriginalNode datagrade = nodes.get(index);
        index++;
        int num, len, endIndex = 0;
        String errorMsg = null;
        OriginalNode node;
        OriginalNode firstNode;
        Map<String, Object> temResultMap = null;

        firstNode = nodes.get(index);
        if (!OperatorEnum.LPARENTHESES.getAlias().equals(firstNode.getNodeText())
                && !"（".equals(firstNode.getNodeText())) {// 数据分级后面没有带上符号“（”
            errorMsg = ResManager.loadKDString("第{0}行，第{1}列，数据分级[{2}]缺少括号。",
                    "FormulaParseHelper_42", SYSTEMTYPE, new Object[0]);
            throw new KDBizException(
                    MessageFormat.format(errorMsg, firstNode.getLineIndex() + 1,
                            firstNode.getStartColumnIndex() + 1, datagrade.getNodeText()));

        }

        firstNode.setUniqueKey(OperatorEnum.LPARENTHESES.getAlias());
        num = index + 1;
        len = nodes.size();
        while (num < len) {
            node = nodes.get(num);
            if (node.getNodeText().equals(OperatorEnum.RPARENTHESES.getAlias())
                    || "）".equals(node.getNodeText())) {
                node.setUniqueKey(OperatorEnum.RPARENTHESES.getAlias());
                break;
            } else if (node.getNodeText().equals(OperatorEnum.COMMA.getAlias())
                            || "，".equals(node.getNodeText())) {
                node.setUniqueKey(OperatorEnum.COMMA.getAlias());
                OriginalNode nextNode = nodes.get(num + 1);
                String nextNodeText = nextNode.getNodeText();
                OriginalNode rightLessNode = null;
                if (num + 2 < nodes.size()) {
                    rightLessNode = nodes.get(num + 2);
                }
                Map<String, Map<String, Object>> allDmInfoMap = formula.getDmMap();
                // The candidate result is recognised only through the gradeName_token key, the
                // same key that getDataGradeMap builds.
                Map<String, Object> resultMap =
                        allDmInfoMap.get(gradeName + "_" + nextNodeText);
                // The token is not a result when the key is unknown, the entry is empty, or the
                // following token is not a closing parenthesis. In those cases it starts an
                // ordinary parameter.
                if (resultMap == null || resultMap.size() <= 0 || rightLessNode == null
                        || (!rightLessNode.getNodeText().equals(OperatorEnum.RPARENTHESES.getAlias())
                        && !"）".equals(rightLessNode.getNodeText()))) {
                    temResultMap = getParamExp(nodes, num + 1, formula, datagrade);
                    expression.addParameter((Expression) temResultMap.get(EXPRESSIONFLAG));
                    endIndex = (Integer) temResultMap.get(ENDINDEX);
                    num = endIndex + 1;
                } else {
                    // The result token takes the grade's result id as unique key, and its
                    // expression class follows resultValType: text gives a StrExpression, amount
                    // or decimal a NumExpression, and date a DateExpression. Any other type leaves
                    // the result unset.
                    nextNode.setUniqueKey((String) resultMap.get("resultId"));
                    rightLessNode.setUniqueKey(OperatorEnum.RPARENTHESES.getAlias());
                    String resultValType = (String) resultMap.get("resultValType");
                    if (SWCStringUtils.equals(DataGradeValueTypeEnum.TEXT.getCode(), resultValType)){
                        StrExpression strExpression = new StrExpression(nextNode);
                        expression.setResult(strExpression);
                    }else if (SWCStringUtils.equals(DataGradeValueTypeEnum.AMOUNT.getCode(), resultValType)){
                        NumExpression numExpression = new NumExpression(nextNode);
                        expression.setResult(numExpression);
                    }else if (SWCStringUtils.equals(DataGradeValueTypeEnum.DECIMAL.getCode(), resultValType)){
                        NumExpression numExpression = new NumExpression(nextNode);
                        expression.setResult(numExpression);
                    }else if (SWCStringUtils.equals(DataGradeValueTypeEnum.DATE.getCode(), resultValType)){
                        DateExpression dateExpression = new DateExpression(nextNode);
                        expression.setResult(dateExpression);
                    }
                    // Jumps to the closing parenthesis, which ends the loop on the next pass. For
                    // BR[g](SL[a], r) with the key g_r known, SL[a] is the single parameter and r
                    // is the result.
                    num += 2;
                }
            } else if (num == index + 1) {
                temResultMap = getParamExp(nodes, num, formula, datagrade);
                expression.addParameter((Expression) temResultMap.get(EXPRESSIONFLAG));
                endIndex = (Integer) temResultMap.get(ENDINDEX);
                num = endIndex + 1;
            } else {
                errorMsg = ResManager.loadKDString("第{0}行，第{1}列，函数[{2}]存在错误的参数[{3}]。",
                        "FormulaParseHelper_1", SYSTEMTYPE, new Object[0]);
                throw new KDBizException(
                        MessageFormat.format(errorMsg, datagrade.getLineIndex() + 1,
                                datagrade.getStartColumnIndex() + 1, datagrade.getNodeText(),
                                node.getNodeText()));
            }
        }

        if (num < len) {
            OriginalNode lastNode = nodes.get(num);
            if (!lastNode.getNodeText().equals(OperatorEnum.RPARENTHESES.getAlias())
                    && !OperatorEnum.RPARENTHESES_CN.getAlias().equals(lastNode.getNodeText())) {
                errorMsg = ResManager.loadKDString("第{0}行，第{1}列，函数[{2}]缺失右括号。",
                        "FormulaParseHelper_2", SYSTEMTYPE, new Object[0]);
                throw new KDBizException(
                        MessageFormat.format(errorMsg, datagrade.getLineIndex() + 1,
                                datagrade.getStartColumnIndex() + 1, datagrade.getNodeText()));
            } else {
                endIndex = num;
            }
            // The result does not count as a parameter, so only the condition parameters are
            // compared with the grade's condition count.
            checkDataGradeParams(expression, formula);
            return endIndex;
        }
        errorMsg = ResManager.loadKDString("第{0}行，第{1}列，函数[{2}]缺失右括号。",
                "FormulaParseHelper_2", SYSTEMTYPE, new Object[0]);
        throw new KDBizException(MessageFormat.format(errorMsg, datagrade.getLineIndex() + 1,
                datagrade.getStartColumnIndex() + 1, datagrade.getNodeText()));
    }

    /**
     * 检查函数参数问题
     * 
     * @param expression
     * @param formula
     * @throws KDBizException
     */
    private void checkFuncParams(FunExpression expression, FormulaInfo formula)
            throws KDBizException {
        OriginalNode funcNode = expression.getFunction();
        List<Expression> parameters = expression.getParameter();
        Map<String, Map<String, Object>> fcMap = formula.getFcMap();
        Map<String, Object> funcMap =
                fcMap.get(FormulaUtils.subStringNodetext(funcNode.getNodeText()));
        List<Map<String, Object>> paramMap = null;
        paramMap = (List<Map<String, Object>>) funcMap.get("entryentity");
        String errorMsg = null;
        // The call must supply exactly as many arguments as the function defines in entryentity; 2
        // defined and 3 given reports both numbers.
        if (parameters.size() != paramMap.size()) {
            errorMsg = ResManager.loadKDString("第{0}行，第{1}列，函数[{2}]的参数有{3}个，维护了{4}个，不正确。",
                    "FormulaParseHelper_17", SYSTEMTYPE, new Object[0]);
            throw new KDBizException(MessageFormat.format(errorMsg, funcNode.getLineIndex() + 1,
                    funcNode.getStartColumnIndex() + 1, funcNode.getNodeText(), paramMap.size(),
                    parameters.size()));
        }
    }

    /**
     * Compares the number of condition parameters with getDataGradeConditionCount for the grade
     * name. A grade with no conditions accepts only zero parameters.
     */
    private void checkDataGradeParams(DataGradeExpression expression, FormulaInfo formula)
            throws KDBizException {
        OriginalNode datagradeNode = expression.getDataGrade();
        List<Expression> parameters = expression.getParameter();
        Map<String, Map<String, Object>> dmMap = formula.getDmMap();
        String errorMsg = null;
        // 数据分级的条件数量
        int conditionCount = getDataGradeConditionCount(dmMap,
                FormulaUtils.subStringNodetext(datagradeNode.getNodeText()));
        if (parameters.size() != conditionCount) {
            errorMsg = ResManager.loadKDString(
                    "第{0}行，第{1}列，数据分级[{2}]的参数有{3}个，维护了{4}个，不正确。",
                    "FormulaParseHelper_46", SYSTEMTYPE, new Object[0]);
            throw new KDBizException(MessageFormat.format(errorMsg, datagradeNode.getLineIndex() + 1,
                    datagradeNode.getStartColumnIndex() + 1, datagradeNode.getNodeText(),
                    conditionCount, parameters.size()));
        }
    }

    /**
     * Returns the condition count of the first entry with this grade name that has a non-empty
     * condition list. Entries with empty lists are passed over, and 0 is returned when no entry
     * qualifies.
     */
    private int getDataGradeConditionCount(Map<String, Map<String, Object>> dmMap, String nodeName) {
        for (Map.Entry<String, Map<String, Object>> entry : dmMap.entrySet()) {
            Map<String, Object> resultMap = entry.getValue();
            String gradeName = (String) resultMap.get("gradeName");
            if (SWCStringUtils.equals(nodeName, gradeName)) {
                List<Map<String, Object>> conditionList =
                        (List<Map<String, Object>>) resultMap.get("conditionList");
                if (conditionList != null && conditionList.size() > 0) {
                    return conditionList.size();
                }
            }
        }
        return 0;
    }

    /**
     * Reads one parameter from index, up to but not including a comma or closing parenthesis at
     * the parameter's own depth, and types the tokens as getExpression does. Nested parentheses
     * become counted OperatorExpressions, while nested functions and data grades are parsed
     * recursively and skipped. Returns the expression under EXPRESSIONFLAG and the last consumed
     * index under ENDINDEX. NULL, EXIT and assignments are not accepted here.
     */
    private Map<String, Object> getParamExp(List<OriginalNode> nodes, int index,
            FormulaInfo formula, OriginalNode function) throws KDBizException {
        List<Expression> subExpList = new ArrayList<>(nodes.size());
        OriginalNode node;
        int num, lpress, rpress, len, endIndex = 0;
        lpress = rpress = 0;
        num = index;
        // Opened parentheses are kept so that an unclosed one can be reported at its own position.
        List<OriginalNode> lParenyhesesList = new ArrayList<>(10);
        String errorMsg = null;
        Map<String, Object> tempResultMap = null;
        len = nodes.size();
        String previousType = null;
        while (num < len) {
            node = nodes.get(num);
            // A delimiter ends the parameter only when every parenthesis opened inside it has been
            // closed. Its unique key is set, but it is not consumed.
            if (lpress == rpress && (OperatorEnum.RPARENTHESES.getAlias().equals(node.getNodeText())
                    || OperatorEnum.COMMA.getAlias().equals(node.getNodeText())|| "）".equals(node.getNodeText())|| "，".equals(node.getNodeText()))) {
                node.setUniqueKey(null == node.getFormatNodeText() ? node.getNodeText() : node.getFormatNodeText());
                break;
            } else if (OperatorEnum.LPARENTHESES.getAlias().equals(node.getNodeText())|| "（".equals(node.getNodeText())) {
                // Parentheses bypass the adjacency check, so in a (b) only the two adjacent values
                // a and b cause the error.
                node.setUniqueKey(OperatorEnum.LPARENTHESES.getAlias());
                lParenyhesesList.add(node);
                subExpList.add(new OperatorExpression(node));
                lpress++;
                num++;
                continue;
            } else if (OperatorEnum.RPARENTHESES.getAlias().equals(node.getNodeText())|| "）".equals(node.getNodeText())) {
                node.setUniqueKey(OperatorEnum.RPARENTHESES.getAlias());
                subExpList.add(new OperatorExpression(node));
                rpress++;
                num++;
                continue;
            }
            if (FormulaUtils.isFunction(node.getNodeText())) {// 是函数
                tempResultMap = formula.getFcMap()
                        .get(FormulaUtils.subStringNodetext(node.getNodeText()));
                if (null == tempResultMap) {
                    errorMsg = ResManager.loadKDString("第{0}行，第{1}列，函数[{2}]不存在。",
                            "FormulaParseHelper_31", SYSTEMTYPE, new Object[0]);
                    throw new KDBizException(MessageFormat.format(errorMsg, node.getLineIndex() + 1,
                            node.getStartColumnIndex() + 1,
                            FormulaUtils.subStringNodetext(node.getNodeText())));
                }
                previousType = checkParamsExpressionType(previousType, "otherType", node, function);
                FunExpression expression = new FunExpression(node);
                expression.setFuncInfoMap(tempResultMap);
                int tmpEndIndex =
                        getFunctionExpression(expression, nodes, num, formula);
                subExpList.add(expression);
                // The nested call's code is recorded only after the nested call parsed
                // successfully.
                formula.addFcUniqueCode((String)tempResultMap.get("uniquecode"));
                node.setUniqueKey("FC[" + tempResultMap.get("uniquecode") + "]");
                num = tmpEndIndex + 1;
                continue;
            } else if (FormulaUtils.isDataGrade(node.getNodeText())) {
                String gradeName = FormulaUtils.subStringNodetext(node.getNodeText());
                tempResultMap = getDataGradeMap(num, nodes, formula.getDmMap(),
                        gradeName);
                if (null == tempResultMap) {
                    errorMsg = ResManager.loadKDString("第{0}行，第{1}列，数据分级项目[{2}]不存在。",
                            "FormulaParseHelper_41", SYSTEMTYPE, new Object[0]);
                    throw new KDBizException(MessageFormat.format(errorMsg, node.getLineIndex() + 1,
                            node.getStartColumnIndex() + 1,
                            FormulaUtils.subStringNodetext(node.getNodeText())));
                }
                previousType = checkIsSameExpressType(previousType, "otherType", node);
                formula.addDmUniqueCode("BR_" + tempResultMap.get("gradeNumber"));
                node.setUniqueKey("BR[" + tempResultMap.get("uniquecode") + "]");
                DataGradeExpression expression = new DataGradeExpression(node);
                expression.setDMInfoMap(tempResultMap);
                int tmpEndIndex = getDataGradeExpression(expression, nodes, num, formula,
                        gradeName);
                subExpList.add(expression);
                num = tmpEndIndex + 1;
                continue;

            } else if (FormulaUtils.isSalaryItem(node.getNodeText())) {
                checkItemAndAddItemExpression(node, "SL", formula,
                        subExpList);
                previousType = checkParamsExpressionType(previousType, "otherType", node, function);
                num++;
                continue;
            } else if (FormulaUtils.isFTItem(node.getNodeText())) {// 取数项目
                checkItemAndAddItemExpression(node, "FT", formula,
                        subExpList);
                previousType = checkParamsExpressionType(previousType, "otherType", node, function);
                num++;
                continue;
            } else if (FormulaUtils.isBSItem(node.getNodeText())) {// 是业务项目
                checkItemAndAddItemExpression(node, "BS", formula,
                        subExpList);
                previousType = checkParamsExpressionType(previousType, "otherType", node, function);
                num++;
                continue;
            } else if (FormulaUtils.isAcc(node.getNodeText())) {// 是累加器
                checkItemAndAddItemExpression(node, "AC", formula,
                        subExpList);
                previousType = checkParamsExpressionType(previousType, "otherType", node, function);
                num++;
                continue;
            } else if (FormulaUtils.isSPItem(node.getNodeText())) {
                // SP and VR items are read values here, and they use the general adjacency check
                // instead of the parameter-specific one.
                checkItemAndAddItemExpression(node, "SP", formula,
                        subExpList);
                previousType = checkIsSameExpressType(previousType, "otherType", node);
                addSpItemInfoToMap(node, formula);
                num++;
                continue;
            } else if (FormulaUtils.isVRItem(node.getNodeText())) {
                checkItemAndAddItemExpression(node, "VR", formula,
                        subExpList);
                previousType = checkIsSameExpressType(previousType, "otherType", node);
                num++;
                continue;
            } else if (FormulaUtils.isString(node.getNodeText())) {
                previousType = checkParamsExpressionType(previousType, "otherType", node, function);
                node.setUniqueKey(null == node.getFormatNodeText() ? node.getNodeText() : node.getFormatNodeText());
                subExpList.add(new StrExpression(node));
                num++;
                continue;
            } else if (FormulaUtils.isOperation(node.getNodeText())) {
                previousType = checkParamsExpressionType(previousType, "operatorType", node, function);
                subExpList.add(new OperatorExpression(node));
                node.setUniqueKey(null == node.getFormatNodeText() ? node.getNodeText() : node.getFormatNodeText());
                num++;
                continue;
            } else if (FormulaUtils.isNumber(node.getNodeText())) {
                previousType = checkParamsExpressionType(previousType, "otherType", node, function);
                subExpList.add(new NumExpression(node));
                node.setUniqueKey(node.getNodeText());
                num++;
                continue;
            } else {
                errorMsg = ResManager.loadKDString("第{0}行，第{1}列，存在未定义的关键字“{2}”。",
                        "FormulaParseHelper_0", SYSTEMTYPE, new Object[0]);
                throw new KDBizException(MessageFormat.format(errorMsg, node.getLineIndex() + 1,
                        node.getStartColumnIndex() + 1, node.getNodeText()));
            }
        }

        // More opening than closing parentheses means the scan ran out before closing them, so the
        // first opened one is reported.
        if (lpress > rpress) {
            node = lParenyhesesList.get(0);
            errorMsg = ResManager.loadKDString("第{0}行，第{1}列存在不匹配的符号“{2}”。",
                    "FormulaParseHelper_30", SYSTEMTYPE, new Object[0]);
            throw new KDBizException(MessageFormat.format(errorMsg, node.getLineIndex() + 1,
                    node.getStartColumnIndex() + 1, node.getNodeText()));
        }
        if (lpress < rpress) {
            node = lParenyhesesList.get(lParenyhesesList.size() - 1);
            errorMsg = ResManager.loadKDString("第{0}行，第{1}列存在不匹配的符号“{2}”。",
                    "FormulaParseHelper_30", SYSTEMTYPE, new Object[0]);
            throw new KDBizException(MessageFormat.format(errorMsg, node.getLineIndex() + 1,
                    node.getStartColumnIndex() + 1, node.getNodeText()));
        }
        // This is the last token of the parameter, so the caller's num = endIndex + 1 lands on the
        // delimiter. For f(a+(b), c), the first call returns a CalExpression of five parts and the
        // index of the inner ), which places the caller on the comma.
        endIndex = num - 1;
        Map<String, Object> resultMap = new HashMap<>(2);
        // An empty parameter, as in f(,1), is attributed to a data grade or a function by
        // getErrorConditionExpressionType, which picks the wording of the message.
        if (subExpList.size() == 0) {
            String expressionType = getErrorConditionExpressionType(nodes, num);
            if (SWCStringUtils.equals(expressionType, "BR")) {
                errorMsg = ResManager.loadKDString("第{0}行，第{1}列，数据分级[{2}]的参数填写不正确。",
                        "FormulaParseHelper_53", SYSTEMTYPE, new Object[0]);
            } else {
                errorMsg = ResManager.loadKDString("第{0}行，第{1}列，函数[{2}]的参数填写不正确。",
                        "FormulaParseHelper_11", SYSTEMTYPE, new Object[0]);
            }
            throw new KDBizException(MessageFormat.format(errorMsg, function.getLineIndex() + 1,
                    function.getStartColumnIndex() + 1, function.getNodeText()));
        } else if (subExpList.size() == 1) {
            resultMap.put(EXPRESSIONFLAG, subExpList.get(0));
        } else {
            CalExpression calExp = new CalExpression();
            calExp.setParameter(subExpList);
            resultMap.put(EXPRESSIONFLAG, calExp);
        }
        resultMap.put(ENDINDEX, endIndex);
        return resultMap;
    }

    /**
     * 在维护多个数据分级或者函数的情况下，里面参数维护不正确，找到其所属的表达式类型
     * 
     * @param nodes
     * @param index
     * @return
     */
    private String getErrorConditionExpressionType(List<OriginalNode> nodes, int index) {
        // Walks back from index, inclusive, to the start of the list. The first text beginning
        // with BR means a data grade, and FC means a function; function is also the default.
        for (; index >= 0; index--) {
            OriginalNode node = nodes.get(index);
            if (node.getNodeText().startsWith("BR")) {
                return "BR";
            } else if (node.getNodeText().startsWith("FC")) {
                return "FC";
            }
        }
        return "FC";
    }

    /**
     * Stricter than checkIsSameExpressType: inside parameters, two operators in a row are rejected
     * as well, so 1 + * 2 fails at *. Both messages name the enclosing function or grade.
     */
    private String checkParamsExpressionType(String previousType, String currentType,
            OriginalNode node, OriginalNode funcNode) throws KDBizException {
        if (SWCStringUtils.isEmpty(previousType)) {
            return currentType;
        }
        if (SWCStringUtils.equals(previousType, currentType)) {
            String errorMsg = null;
            if (SWCStringUtils.equals(currentType, "otherType")) {
                errorMsg = ResManager.loadKDString(
                        "第{0}行，第{1}列，函数[{2}]的参数“{3}”维护不正确，项目、函数、字符串、数字等关键字不能连续出现。",
                        "FormulaParseHelper_23", SYSTEMTYPE, new Object[0]);
            } else {
                errorMsg = ResManager.loadKDString(
                        "第{0}行，第{1}列，函数[{2}]的运算符号“{3}”维护不正确，运算符号关键字不能连续出现。",
                        "FormulaParseHelper_24", SYSTEMTYPE, new Object[0]);
            }
            throw new KDBizException(MessageFormat.format(errorMsg, funcNode.getLineIndex() + 1,
                    funcNode.getStartColumnIndex() + 1, funcNode.getNodeText(), node.getNodeText()));
        }
        return currentType;

    }

    /**
     * 生成公式的执行代码
     * 
     * @param formula
     * @param conditionExpList
     * @throws KDBizException
     */
    private void parseAndBuildExecuteExp(FormulaInfo formula,
            List<ConditionExpression> conditionExpList) throws KDBizException {
        SalaryItem item = formula.getSalaryItem();
        StringBuilder resultCode = new StringBuilder();// 表达式内容
        StringBuilder returnCode = new StringBuilder();
        DataTypeEnum type = item.getType();
        // Declaration pattern for the result variable, chosen from the salary item's data type.
        String typeStr = getDefineType(type);
        String itemUniqueCode;
        String resultItemName;
        // Prorate formulas use their id for both code and variable name. Other formulas use the
        // item's unique code, with dots and hyphens replaced by underscores in the variable name,
        // so a.b-c gives a_b_c.
        if(formula.isProrateItemFormula()){
            // 分摊公式使用公式id作为唯一编码和变量名
            itemUniqueCode = formula.getId();
            resultItemName = PRE_VAR_NAME + formula.getId();
        }else{
            itemUniqueCode = item.getUniquecode();
            resultItemName = itemUniqueCode.replace('.', '_').replace('-', '_');
        }
        // Generated header: return early when isNotNeedHandled(code) is true, declare the result
        // variable as null, and register the item code.
        returnCode.append(TAB).append(String.format(Locale.ROOT,"if(isNotNeedHandled(\"%s\")) {",itemUniqueCode)).append(NEWLINE);
        returnCode.append(TAB).append(TAB).append("return;").append(NEWLINE);
        returnCode.append(TAB).append('}').append(NEWLINE);
        returnCode.append(TAB).append(String.format(Locale.ROOT, typeStr, resultItemName)).append(NEWLINE);
        returnCode.append(TAB).append(String.format(Locale.ROOT, "setSalaryItemUniqueCode(\"%s\");",itemUniqueCode)).append(NEWLINE);
        // 按项目的区段逐个计算，addResultValue 记录每个区段的结果，sumItemResultValue 汇总多个结果
        resultCode.append(TAB).append(String.format(Locale.ROOT, "List itemSectionList =  getItemSectionList(\"%s\");",itemUniqueCode)).append(NEWLINE);
        resultCode.append(TAB).append("String sectionKey = null;").append(NEWLINE);
        // The formula body is evaluated once per section. The EXIT code generated later uses
        // continue to move on to the next section.
        resultCode.append(TAB).append("for(int index=0;index<itemSectionList.size();index++) {").append(NEWLINE);
        resultCode.append(TAB).append(TAB).append("sectionKey = (String)itemSectionList.get(index);").append(NEWLINE);
        resultCode.append(TAB).append(TAB).append("setCurrentSectionKey(sectionKey);").append(NEWLINE);
        // The result variable starts every section as null, so no value carries over from the
        // previous section.
        resultCode.append(TAB).append(TAB).append(resultItemName).append(" = null;").append(NEWLINE);
        // Keyword of the previous top-level block, handed to getResultExpression for each block.
        ConditionEnum preConditionEnum = null;
        for (ConditionExpression conditionExpression : conditionExpList) {
            getResultExpression(formula, resultCode, itemUniqueCode, resultItemName, conditionExpression, preConditionEnum);
            preConditionEnum = conditionExpression.getConditionEnum();
        }
        // 没有result，报错
        validatorResultExp(formula.getResultCount());
        // Stores the section's value after all blocks of the body have run.
        resultCode.append(TAB).append(TAB).append(String.format("addResultValue(\"%s\",%s,sectionKey);\n",itemUniqueCode, resultItemName));

        resultCode.append(TAB).append("}\n");
        // After the loop, the per-section values are combined for the item.
        resultCode.append(TAB).append(String.format(Locale.ROOT, "sumItemResultValue(\"%s\");", itemUniqueCode));

        // Declarations are generated last but placed before the body, because the SP and VR code
        // sets are complete only once every block has been parsed.
        addSPItemOrVRItemCode(formula.getSpUniqueCodeSet(), returnCode, "SP");
        addSPItemOrVRItemCode(formula.getVrUniqueCodeSet(), returnCode, "VR");
        // Final layout: header, SP and VR declarations, then the section loop.
        returnCode.append(resultCode);
        formula.setExecuteCode(returnCode.toString());
    }

    /** 对应的支持项目或者变量的代码 */
    private void addSPItemOrVRItemCode(Set<String> uniqueCodeSet,
                                       StringBuilder returnCode, String itemType) {
        // A null or empty set has nothing to declare.
        if (uniqueCodeSet == null || uniqueCodeSet.size() == 0) {
            return;
        }
        for (String uniqueCode : uniqueCodeSet) {
            // 未记录数据类型的跳过
            String dataTypeStr = spAndVrItemInfoMap.get(uniqueCode);
            if(dataTypeStr == null){
                continue;
            }
            // Each code becomes a variable of its recorded type, and an SP item gets a second line
            // that loads its stored value. A numeric SP code sp1 gives BigDecimal sp1 = null;
            // followed by the getSPItemValue conversion.
            DataTypeEnum dataType = DataTypeEnum.getDataType(dataTypeStr);
            returnCode.append(TAB).append(String.format(Locale.ROOT, getDefineType(dataType), uniqueCode)).append(NEWLINE);
            // 只有支持项目需要加这个语句，变量由于是事先定义的，所以到后面只需要进行赋值即可，所以不需要
            if (SWCStringUtils.equals(itemType, "SP")) {
                String expCode = String.format(getSPItemDefineCode(dataType), uniqueCode, uniqueCode, uniqueCode);
                returnCode.append(expCode).append(NEWLINE);
            }
        }
    }

    /**
     * Every formula needs at least one RESULT statement across all its blocks; transferExp counts
     * them as it classifies statements.
     */
    private void validatorResultExp(int resultCount) {
        if (resultCount < 1) {
            String errorMsg = ResManager.loadKDString("公式至少需要一个“RESULT”语句。",
                    "FormulaParseHelper_38", SYSTEMTYPE, new Object[0]);
            throw new KDBizException(errorMsg);
        }
    }

    /**
     * Completes the assignment code by closing the statement with a semicolon and newline. For SP
     * targets it appends addSPItemValue(code, code), so the new value is saved; VR targets are
     * only closed.
     */
    private void getAssItemMap(ResultExpression resultExp) {
        AssExpression exp = (AssExpression) resultExp.getOriginalExp();
        // 结束赋值语句并换行，支持项目还需要追加保存值的语句
        resultExp.setCode(resultExp.getCode() + ";\n");
        if (!"SP".equals(exp.getItemType())) {
            return;
        }

        Map<String, Object> iteminfoMap = exp.getItemInfoMap();
        String uniqueCode = MapUtils.getString(iteminfoMap, "uniquecode");
        resultExp
                .setCode(resultExp.getCode() + String.format("    addSPItemValue(\"%s\",%s);", uniqueCode, uniqueCode));
    }

    /**
     * Pattern with three %s: the variable, then the SP key twice. Numbers are converted with new
     * BigDecimal, dates with parseDate, and other types are used as returned; a null stored value
     * stays null.
     */
    private String getSPItemDefineCode(DataTypeEnum type) {
        String typeStr = null;
        if (type == DataTypeEnum.NUMBERIC) {
            typeStr =
                    "    %s=getSPItemValue(\"%s\") == null? null:new BigDecimal(getSPItemValue(\"%s\"));";
        } else if (type == DataTypeEnum.DATE) {
            typeStr =
                    "    %s=getSPItemValue(\"%s\") == null? null: parseDate(getSPItemValue(\"%s\"));";
        } else {
            typeStr =
                    "    %s=getSPItemValue(\"%s\")== null? null:getSPItemValue(\"%s\");";
        }
        return typeStr;
    }

    /**
     * Declaration pattern with one %s for the variable name: BigDecimal for NUMBERIC, Date for
     * DATE, and String for every other type.
     */
    private String getDefineType(DataTypeEnum type) {
        String typeStr;
        if (type == DataTypeEnum.NUMBERIC) {
            typeStr = "BigDecimal %s = null;";
        } else if (type == DataTypeEnum.DATE) {
            typeStr = "Date %s = null;";
        } else {
            typeStr = "String %s = null;";
        }
        return typeStr;
    }

    /**
     * 校验条件关键字
     * 
     * @param conditionExpList
     * @throws KDBizException
     */
    private void checkCondition(List<ConditionExpression> conditionExpList, FormulaInfo formula)
            throws KDBizException {
        // Net count of IF minus ENDIF for this list. Nested child lists are checked by a recursive
        // call that keeps its own count.
        int complex = 0;
        ConditionExpression conditionExp;
        OriginalNode condition, firstNode, previousNode = null, lastExpressionNode, nextNode, firstConditionNode = null;
        List<OriginalNode> expressionList;
        int expressionIndex, index, tempIndex;
        String errorMsg;
        for (index = 0; index < conditionExpList.size(); index++) {
            conditionExp = conditionExpList.get(index);
            condition = conditionExp.getCondition();// "if" "then"等 关键字
            expressionList = conditionExp.getExpressions();
            // Plain blocks are created only with at least one token, so the first node exists.
            if (condition == null) {
                firstNode = expressionList.get(0);
                if (conditionExpList.size() == 1 && index == 0 && expressionList.size() < 3) {
                    if(FormulaUtils.isResultKey(firstNode.getNodeText())) {
                        return;
                    } else{
                        errorMsg = ResManager.loadKDString("第{0}行，第{1}列，表达式不完整，需要完整的结果语句。",
                                "FormulaParseHelper_15", SYSTEMTYPE, new Object[0]);
                        throw new KDBizException(
                                MessageFormat.format(errorMsg,1,1));
                    }

                } else{
                    // Outside conditions, NULL may not start a statement or appear anywhere, and
                    // EXIT is not allowed at all.
                    if (FormulaUtils.isNullKey(firstNode.getNodeText())){
                        errorMsg = ResManager.loadKDString("第{0}行，第{1}列。“NULL”只能用于判断表达式。",
                                "FormulaParseHelper_60", SYSTEMTYPE, new Object[0]);
                        throw new KDBizException(
                                MessageFormat.format(errorMsg, firstNode.getLineIndex() + 1,
                                        firstNode.getStartColumnIndex() + 1));
                    }

                    for (OriginalNode originalNode : expressionList) {
                        if (FormulaUtils.isExitKey(originalNode.getNodeText())){
                            errorMsg = ResManager.loadKDString("第{0}行，第{1}列，“EXIT”不可放在条件语句之外。",
                                    "FormulaParseHelper_57", SYSTEMTYPE, new Object[0]);
                            throw new KDBizException(
                                    MessageFormat.format(errorMsg, originalNode.getLineIndex() + 1,
                                            originalNode.getStartColumnIndex() + 1));
                        }
                        if (FormulaUtils.isNullKey(originalNode.getNodeText())){
                            errorMsg = ResManager.loadKDString("第{0}行，第{1}列。“NULL”只能用于判断表达式。",
                                    "FormulaParseHelper_60", SYSTEMTYPE, new Object[0]);
                            throw new KDBizException(
                                    MessageFormat.format(errorMsg, originalNode.getLineIndex() + 1,
                                            originalNode.getStartColumnIndex() + 1));
                        }
                    }
                }
            } else {
                // The first keyword of this list is kept for the must-start-with-IF check after
                // the loop.
                if(firstConditionNode == null){
                    firstConditionNode = condition;
                }
                String conditionNodeText = condition.getNodeText();
                // The last block of every list, nested lists included, must be ENDIF.
                if(index == conditionExpList.size()-1 && !FormulaKeyEnum.ENDIF.getCode().equalsIgnoreCase(conditionNodeText)){
                    errorMsg = ResManager.loadKDString("第{0}行，第{1}列，不能以“{2}”作为最后一个条件关键字。",
                            "FormulaParseHelper_19", SYSTEMTYPE, new Object[0]);
                    throw new KDBizException(
                            MessageFormat.format(errorMsg, condition.getLineIndex() + 1,
                                    condition.getStartColumnIndex() + 1, condition.getNodeText()));
                }
                // previousNode threads each keyword to the next one, so checkConditionIsMatch can
                // validate the sequence.
                previousNode = checkConditionIsMatch(previousNode, condition);
                // Keyword blocks nested through placeholders are validated recursively, as
                // independent lists.
                if(!CollectionUtils.isEmpty(conditionExp.getChildConditionExpressionList())){
                    checkCondition(conditionExp.getChildConditionExpressionList(), formula);
                }
                if(FormulaKeyEnum.IF.getCode().equalsIgnoreCase(conditionNodeText)){
                    complex++;
                }
               if(FormulaKeyEnum.ENDIF.getCode().equalsIgnoreCase(conditionNodeText)){
                   complex--;
               }
                // Tracks the token before the current one for the NULL rule.
                lastExpressionNode = null;
                for(expressionIndex = 0; expressionIndex < expressionList.size(); expressionIndex++){
                    nextNode = expressionList.get(expressionIndex);
                    String nodeText = nextNode.getNodeText();
                    // EXIT is allowed only in a THEN or ELSE body, and only as its last token.
                    if(FormulaUtils.isExitKey(nodeText)){
                        if(FormulaKeyEnum.IF.getCode().equalsIgnoreCase(conditionNodeText) ||
                                FormulaKeyEnum.ELSEIF.getCode().equalsIgnoreCase(conditionNodeText) ||
                                FormulaKeyEnum.ENDIF.getCode().equalsIgnoreCase(conditionNodeText)){
                            errorMsg = ResManager.loadKDString("第{0}行，第{1}列，条件语句中“EXIT”只能放在条件关键字“THEN”/“ELSE”之后。",
                                    "FormulaParseHelper_58", SYSTEMTYPE, new Object[0]);
                            throw new KDBizException(
                                    MessageFormat.format(errorMsg, nextNode.getLineIndex() + 1,
                                            nextNode.getStartColumnIndex() + 1));
                        }
                        if(expressionIndex +1 < expressionList.size()){
                            errorMsg = ResManager.loadKDString("第{0}行，第{1}列，在条件语句的一个输出区段中“EXIT”后不能再接其他内容。",
                                    "FormulaParseHelper_59", SYSTEMTYPE, new Object[0]);
                            throw new KDBizException(
                                    MessageFormat.format(errorMsg, nextNode.getLineIndex() + 1,
                                            nextNode.getStartColumnIndex() + 1));
                        }
                    }
                    else if(FormulaUtils.isNullKey(nodeText)){
                        // NULL belongs only in conditions, never in a THEN, ELSE or ENDIF block.
                        if(FormulaKeyEnum.ELSE.getCode().equalsIgnoreCase(conditionNodeText) ||
                                FormulaKeyEnum.ENDIF.getCode().equalsIgnoreCase(conditionNodeText) ||
                                FormulaKeyEnum.THEN.getCode().equalsIgnoreCase(conditionNodeText)){
                            errorMsg = ResManager.loadKDString("第{0}行，第{1}列。“NULL”只能用于判断表达式。",
                                    "FormulaParseHelper_60", SYSTEMTYPE, new Object[0]);
                            throw new KDBizException(
                                    MessageFormat.format(errorMsg, nextNode.getLineIndex() + 1,
                                            nextNode.getStartColumnIndex() + 1));
                        }
                        // NULL must directly follow = or !=, so SL[a] = NULL passes but NULL =
                        // SL[a] fails.
                        String lastNodeText = lastExpressionNode == null ? null : lastExpressionNode.getNodeText();
                        if(SWCStringUtils.isEmpty(lastNodeText) || (!OperatorEnum.EQUAL.getAlias().equals(lastNodeText) &&
                                !OperatorEnum.UNEQUAL.getAlias().equals(lastNodeText))){
                            errorMsg = ResManager.loadKDString("第{0}行，第{1}列，NULL只能放在=、!=右侧。",
                                    "FormulaParseHelper_61", SYSTEMTYPE, new Object[0]);
                            throw new KDBizException(
                                    MessageFormat.format(errorMsg, nextNode.getLineIndex() + 1,
                                            nextNode.getStartColumnIndex() + 1));
                        }
                        // After NULL, parentheses are skipped, and the next token must be AND or
                        // OR, or there must be no further token. SL[a] = NULL AND b > 1 passes,
                        // while SL[a] = NULL + 1 fails.
                        if(expressionIndex +1 < expressionList.size()) {
                            OriginalNode nextExpressionNode = null;
                            for(tempIndex = expressionIndex +1; tempIndex<expressionList.size(); tempIndex++){
                                OriginalNode tempNode = expressionList.get(tempIndex);
                                if(!SWCStringUtils.equals("(",tempNode.getNodeText()) && !"（".equals(tempNode.getNodeText()) &&
                                        !SWCStringUtils.equals(")",tempNode.getNodeText()) && !"）".equals(tempNode.getNodeText())){
                                    nextExpressionNode = tempNode;
                                    break;
                                }
                            }
                            if(null != nextExpressionNode && (!FormulaKeyEnum.AND.getCode().equalsIgnoreCase(nextExpressionNode.getNodeText())
                                    && !FormulaKeyEnum.OR.getCode().equalsIgnoreCase(nextExpressionNode.getNodeText()))) {
                                errorMsg = ResManager.loadKDString("第{0}行，第{1}列，NULL只能单独参与判断，不可在判断表达式中进行其他计算。",
                                        "FormulaParseHelper_62", SYSTEMTYPE, new Object[0]);
                                throw new KDBizException(
                                        MessageFormat.format(errorMsg, nextNode.getLineIndex() + 1,
                                                nextNode.getStartColumnIndex() + 1));
                            }
                        }
                    } else if (FormulaUtils.isOutPutMessageFunction(nodeText, formula)
                            && (FormulaKeyEnum.IF.getCode().equalsIgnoreCase(conditionNodeText)
                            || FormulaKeyEnum.ELSEIF.getCode().equalsIgnoreCase(conditionNodeText))){
                        // Message output functions are statements, so they may not sit in an IF or
                        // ELSEIF condition.
                        errorMsg = ResManager.loadKDString("第{0}行，第{1}列，条件语句中消息函数只能放在条件关键字THEN/ELSE之后。",
                                "FormulaParseHelper_69", SYSTEMTYPE, new Object[] {nextNode.getLineIndex()+1, nextNode.getStartColumnIndex()+1 });
                        throw new KDBizException(errorMsg);
                    }
                    lastExpressionNode = nextNode;
                }
            }
        }
        // A list whose first keyword is not IF, such as one starting with THEN, is rejected at
        // that keyword.
        if(null != firstConditionNode && !FormulaKeyEnum.IF.getCode().equalsIgnoreCase(firstConditionNode.getNodeText())){
            errorMsg = ResManager.loadKDString("第{0}行，第{1}列，判断语句只能以[IF]开始。",
                    "FormulaParseHelper_9", SYSTEMTYPE, new Object[0]);
            throw new KDBizException(
                    MessageFormat.format(errorMsg, firstConditionNode.getLineIndex() + 1,
                            firstConditionNode.getStartColumnIndex() + 1));
        }
        // A positive count means IFs without an ENDIF, and a negative count means ENDIFs without
        // an IF; the absolute value is passed to the message.
        if (complex != 0) {
            if (complex > 0) {
                errorMsg = ResManager.loadKDString("该公式的ENDIF关键字缺少了{1}个,请检查。",
                        "FormulaParseHelper_7", SYSTEMTYPE, new Object[0]);
            } else {
                errorMsg = ResManager.loadKDString("该公式的ENDIF关键字多余了{1}个,请检查。",
                        "FormulaParseHelper_8", SYSTEMTYPE, new Object[0]);
            }
            throw new KDBizException(MessageFormat.format(errorMsg, Math.abs(complex)));
        }
    }

    /**
     * 检查条件关键词是否维护正确
     * 
     * @param previousNode 前面条件关键词
     * @param condition 当前关键词
     * @return
     * @throws KDBizException
     */
    private OriginalNode checkConditionIsMatch(OriginalNode previousNode, OriginalNode condition) throws KDBizException {
        // The first keyword has nothing to match against, so it simply becomes the previous one.
        if (previousNode == null) {
            return condition;
        }
        String errorMsg = null;
        // Allowed sequences: IF and ELSEIF must be followed by THEN, and THEN and ENDIF by
        // anything but THEN. ELSE may be followed only by ENDIF or IF, and a second ELSE is
        // reported as lacking its IF or ELSEIF.
        if (FormulaKeyEnum.IF.getCode().equalsIgnoreCase(previousNode.getNodeText())) {
            if (!FormulaKeyEnum.THEN.getCode().equalsIgnoreCase(condition.getNodeText())) {
                errorMsg = ResManager.loadKDString("第{0}行，第{1}列，此处不能是“{2}”，“{3}”后面的条件关键字必须是“{4}”。",
                        "FormulaParseHelper_22", SYSTEMTYPE, new Object[0]);
                throw new KDBizException(MessageFormat.format(errorMsg, condition.getLineIndex() + 1,
                        condition.getStartColumnIndex() + 1, condition.getNodeText(),
                        FormulaKeyEnum.IF.getCode(), FormulaKeyEnum.THEN.getCode()));
            }
        } else if (FormulaKeyEnum.THEN.getCode().equalsIgnoreCase(previousNode.getNodeText())) {
            if (FormulaKeyEnum.THEN.getCode().equalsIgnoreCase(condition.getNodeText())) {
                errorMsg = ResManager.loadKDString("第{0}行，第{1}列，此处不能是“{2}”，“{3}”后面的条件关键字可以是“{4}”、“{5}”、“{6}”、“{7}”。",
                        "FormulaParseHelper_25", SYSTEMTYPE, new Object[0]);
                throw new KDBizException(MessageFormat.format(errorMsg, condition.getLineIndex() + 1,
                        condition.getStartColumnIndex() + 1, condition.getNodeText(),
                        FormulaKeyEnum.THEN.getCode(), FormulaKeyEnum.ELSEIF.getCode(),
                        FormulaKeyEnum.ELSE.getCode(), FormulaKeyEnum.ENDIF.getCode(),FormulaKeyEnum.IF.getCode()));
            }
        } else if (FormulaKeyEnum.ELSEIF.getCode().equalsIgnoreCase(previousNode.getNodeText())) {
            if (!FormulaKeyEnum.THEN.getCode().equalsIgnoreCase(condition.getNodeText())) {
                errorMsg = ResManager.loadKDString("第{0}行，第{1}列，此处不能是“{2}”，“{3}”后面的条件关键字必须是“{4}”。",
                        "FormulaParseHelper_26", SYSTEMTYPE, new Object[0]);
                throw new KDBizException(MessageFormat.format(errorMsg, condition.getLineIndex() + 1,
                        condition.getStartColumnIndex() + 1, condition.getNodeText(),
                        FormulaKeyEnum.ELSEIF.getCode(), FormulaKeyEnum.THEN.getCode()));
            }
        } else if (FormulaKeyEnum.ELSE.getCode().equalsIgnoreCase(previousNode.getNodeText())) {
            if (FormulaKeyEnum.ELSE.getCode().equalsIgnoreCase(condition.getNodeText())) {
                errorMsg = ResManager.loadKDString("第{0}行，第{1}列，“{2}”缺少与之匹配的IF/ELSEIF。",
                        "FormulaParseHelper_51", SYSTEMTYPE, new Object[0]);
                throw new KDBizException(MessageFormat.format(errorMsg, condition.getLineIndex() + 1,
                        condition.getStartColumnIndex() + 1, condition.getNodeText()));
            } else if (!FormulaKeyEnum.ENDIF.getCode().equalsIgnoreCase(condition.getNodeText())
                    && !FormulaKeyEnum.IF.getCode().equalsIgnoreCase(condition.getNodeText())) {
                errorMsg = ResManager.loadKDString("第{0}行，第{1}列，此处不能是“{2}”，“{3}”后面的条件关键字必须是“{4}”、“{5}”。",
                        "FormulaParseHelper_18", SYSTEMTYPE, new Object[0]);
                throw new KDBizException(MessageFormat.format(errorMsg, condition.getLineIndex() + 1,
                        condition.getStartColumnIndex() + 1, condition.getNodeText(),
                        FormulaKeyEnum.ELSE.getCode(), FormulaKeyEnum.ENDIF.getCode(),FormulaKeyEnum.IF.getCode()));
            }
        } else if (FormulaKeyEnum.ENDIF.getCode().equalsIgnoreCase(previousNode.getNodeText())) {
            if (condition != null && FormulaKeyEnum.THEN.getCode().equalsIgnoreCase(condition.getNodeText())) {
                errorMsg = ResManager.loadKDString(
                        "第{0}行，第{1}列，此处不能是“{2}”，“{3}”后面的条件关键字必须是“{4}”、“{5}”、“{6}”、“{7}”或者为空。",
                        "FormulaParseHelper_28", SYSTEMTYPE, new Object[0]);
                throw new KDBizException(MessageFormat.format(errorMsg, condition.getLineIndex() + 1,
                        condition.getStartColumnIndex() + 1, condition.getNodeText(),
                        FormulaKeyEnum.ENDIF.getCode(), FormulaKeyEnum.IF.getCode(), FormulaKeyEnum.ELSEIF.getCode(),
                        FormulaKeyEnum.ELSE.getCode(), FormulaKeyEnum.ENDIF.getCode()));
            }
        }
        // The current keyword becomes the previous one for the next call.
        return condition;
    }

    /**
     * 将条件关键字部分的理解表达式和结果语句部分的表达式分析出来，其中结果部分的表达式最终是装配到下一步二阶段，解析成javacode
     * 
     * @param conditionExpression
     * @param formula
     * @return
     * @throws KDBizException
     */
    private List<Expression> transferExp(ConditionExpression conditionExpression,
                                         FormulaInfo formula) throws KDBizException {
        OriginalNode conditionNode = conditionExpression.getCondition();
        ConditionEnum conditionEnum = conditionExpression.getConditionEnum();
        List<OriginalNode> expressionList = conditionExpression.getExpressions();
        // A keyword block with no tokens, such as IF directly followed by THEN, is missing its
        // expression.
        if (conditionEnum != null && expressionList.size() == 0) {
            String msg = ResManager.loadKDString("第{0}行，第{1}列，条件语句“{2}”缺少表达式。",
                    "FormulaParseHelper_21", SYSTEMTYPE, new Object[0]);
            throw new KDBizException(MessageFormat.format(msg, conditionNode.getLineIndex() + 1,
                    conditionNode.getStartColumnIndex() + 1, conditionNode.getNodeText()));
        }
        int expressionSize = expressionList.size();
        // Only the last token decides hasExit, because checkCondition already allows EXIT only at
        // the end of a body.
        boolean hasExit = FormulaUtils.isExitKey(expressionList.get(expressionSize - 1).getNodeText());
        // A single token is incomplete unless it is EXIT. Two tokens are incomplete unless they
        // start with a data type, as in a bare variable definition, so RESULT = alone fails here
        // with both tokens named.
        if(expressionSize == 1 && !hasExit){
            OriginalNode node = expressionList.get(0);
            String msg = ResManager.loadKDString("第{0}行，第{1}列，表达式“{2}”不完整。",
                    "FormulaParseHelper_13", SYSTEMTYPE, new Object[0]);
            throw new KDBizException(MessageFormat.format(msg, node.getLineIndex() + 1,
                    node.getStartColumnIndex() + 1, node.getNodeText()));
        } else if(expressionSize == 2 && !FormulaUtils.isTempVariableDataType(expressionList.get(0).getNodeText())){
            OriginalNode node1 = expressionList.get(0);
            OriginalNode node2 = expressionList.get(1);
            if(hasExit){
                String msg = ResManager.loadKDString("第{0}行，第{1}列，表达式“{2}”不完整。",
                        "FormulaParseHelper_13", SYSTEMTYPE, new Object[0]);
                throw new KDBizException(
                        MessageFormat.format(msg, node1.getLineIndex() + 1,
                                node1.getStartColumnIndex() + 1, node1.getNodeText()));
            } else{
                String msg = ResManager.loadKDString("第{0}行，第{1}列，表达式“{2} {3}”不完整。",
                        "FormulaParseHelper_12", SYSTEMTYPE, new Object[0]);
                throw new KDBizException(
                        MessageFormat.format(msg, node1.getLineIndex() + 1,
                                node1.getStartColumnIndex() + 1, node1.getNodeText(),node2.getNodeText()));
            }
        }
        // Statement bodies (plain, THEN and ELSE blocks) may hold several statements and are
        // split. Condition blocks are typed as one expression at the end of the method.
        if (conditionEnum == null || conditionEnum == ConditionEnum.ELSE || conditionEnum == ConditionEnum.THEN) {
            // 其中最后RESULT表达式无非就是赋值表达式 或者工资项目调用或者支持项目调用
            if(hasExit){
                // With EXIT at the end, three tokens leave only two for a statement, such as
                // RESULT = EXIT, which is incomplete unless it is a definition.
                if(expressionList.size() == 3 && !FormulaUtils.isTempVariableDataType(expressionList.get(0).getNodeText())){
                    OriginalNode node1 = expressionList.get(0);
                    OriginalNode node2 = expressionList.get(1);
                    String msg = ResManager.loadKDString("第{0}行，第{1}列，表达式“{2} {3}”不完整。",
                            "FormulaParseHelper_12", SYSTEMTYPE, new Object[0]);
                    throw new KDBizException(
                            MessageFormat.format(msg, node1.getLineIndex() + 1,
                                    node1.getStartColumnIndex() + 1, node1.getNodeText(),node2.getNodeText()));
                }
            }
            // Statements are split at every token that can only start one: RESULT, a placeholder,
            // a data type, an SP or VR assignment target, an SP item not preceded by an operator,
            // EXIT, or a message output function. RESULT = 1 SP[a] = 2 becomes [RESULT, =, 1] and
            // [SP[a], =, 2].
            List<List<OriginalNode>> originalNodeList = new ArrayList<>(10);
            List<OriginalNode> newOriginalNodes = new ArrayList<>(16);
            int len = expressionList.size();
            String nextNodeText, preNodeText;
            for(int index = 0; index<len; index++){
                OriginalNode node = expressionList.get(index);
                nextNodeText = null;
                preNodeText = null;
                if (index + 1 < len) {
                    nextNodeText = expressionList.get(index + 1).getNodeText();
                }
                if (index > 0) {
                    preNodeText = expressionList.get(index - 1).getNodeText();
                }
                String nodeText = node.getNodeText();
                if (FormulaUtils.isResultKey(nodeText) || isChildConditionKey(nodeText)
                        || FormulaUtils.isTempVariableDataType(nodeText) ||
                        FormulaUtils.isSPAssignmentKey(nodeText, nextNodeText)
                        || FormulaUtils.isVRAssignmentForSplit(nodeText, nextNodeText, preNodeText)
                        || isSPAssignment(nodeText, preNodeText) ||
                        FormulaUtils.isExitKey(nodeText) ||
                        FormulaUtils.isOutPutMessageFunction(nodeText, formula)) {
                    if(newOriginalNodes.size()>0){
                        originalNodeList.add(newOriginalNodes);
                    }
                    newOriginalNodes = new ArrayList<>(10);
                }
                // Every = in a body must directly follow RESULT, an SP item or a VR item, so a = b
                // with an ordinary item a is rejected.
                if(SWCStringUtils.equals(node.getNodeText(), OperatorEnum.EQUAL.getAlias()) &&
                        !FormulaUtils.isResultKey(preNodeText) && !FormulaUtils.isSPItem(preNodeText) &&
                        !FormulaUtils.isVRItem(preNodeText)){
                    String msg = ResManager.loadKDString("第{0}行，第{1}列，结果或赋值表达式不正确，“=”前必须是RESULT、支持项目或变量。",
                            "FormulaParseHelper_45", SYSTEMTYPE, new Object[0]);
                    throw new KDBizException(
                            MessageFormat.format(msg, node.getLineIndex() + 1,
                                    node.getStartColumnIndex() + 1));
                }
                newOriginalNodes.add(node);
            }
            // The last statement is closed after the loop.
            if (newOriginalNodes.size() > 0) {
                originalNodeList.add(newOriginalNodes);
            }

            List<Expression> expList = new ArrayList<>(10);
            for (List<OriginalNode> nodeList : originalNodeList) {
                OriginalNode node1 = nodeList.get(0);
                OriginalNode node2 = null;
                String nodeText2= null;
                if(nodeList.size()>=2){
                    node2 = nodeList.get(1);
                    nodeText2 = node2.getNodeText();
                }

                // A RESULT statement needs at least RESULT, = and one value token. The leading two
                // are then dropped so only the value is typed, and the formula's RESULT count
                // rises by one.
                if (FormulaUtils.isResultKey(node1.getNodeText())) {
                    if (nodeList.size() < 3) {
                        String msg = ResManager.loadKDString("第{0}行，第{1}列，表达式“{2}”不完整。",
                                "FormulaParseHelper_13", SYSTEMTYPE, new Object[0]);
                        throw new KDBizException(
                                MessageFormat.format(msg, node1.getLineIndex() + 1,
                                        node1.getStartColumnIndex() + 1, node1.getNodeText()));
                    } else {
                        if (node2 != null && !OperatorEnum.EQUAL.getAlias().equals(nodeText2)) {
                            String msg = ResManager.loadKDString("第{0}行，第{1}列，结果表达语句“{2} {3}”不正确，请修改为“{4} =”。",
                                    "FormulaParseHelper_20", SYSTEMTYPE, new Object[0]);
                            throw new KDBizException(
                                    MessageFormat.format(msg, node2.getLineIndex() + 1,
                                            node2.getStartColumnIndex() + 1, node1.getNodeText(), node2.getNodeText(),FormulaKeyEnum.RESULT.getCode()));
                        }
                        nodeList = getNewExpressionList(nodeList);
                        conditionExpression.setExpressionNodes(nodeList);
                        conditionExpression.setIsResult(Boolean.TRUE);
                        node1.setKeyType(ExpressionNodeTypeEnum.RESULT);
                        node1.setUniqueKey(FormulaKeyEnum.RESULT.getCode());
                        if(node2 != null){
                            node2.setUniqueKey(node2.getNodeText());
                        }
                        formula.addResultCount();
                    }
                } else if (FormulaUtils.isSPAssignmentKey(node1.getNodeText(), nodeText2)) {
                    // An SP assignment keeps its target token, which is marked ASS and typed as
                    // the statement's AssExpression.
                    if (nodeList.size() < 3) {
                        String msg = ResManager.loadKDString("第{0}行，第{1}列，表达式“{2}”不完整。",
                                "FormulaParseHelper_13", SYSTEMTYPE, new Object[0]);
                        throw new KDBizException(
                                MessageFormat.format(msg, node1.getLineIndex() + 1,
                                        node1.getStartColumnIndex() + 1, node1.getNodeText()));
                    }
                    conditionExpression.setExpressionNodes(nodeList);
                    conditionExpression.setIsResult(Boolean.FALSE);
                    node1.setKeyType(ExpressionNodeTypeEnum.ASS);
                    node1.setUniqueKey(node1.getNodeText());
                } else if(FormulaUtils.isTempVariableDataType(node1.getNodeText())){
                    // Definitions are allowed only in plain blocks; inside any keyword block they
                    // are rejected.
                    if(conditionEnum != null){
                        String msg = ResManager.loadKDString("第{0}行，第{1}列，变量[{2}]不能在条件语句中定义。",
                                "FormulaParseHelper_44", SYSTEMTYPE, new Object[0]);
                        throw new KDBizException(
                                MessageFormat.format(msg, node1.getLineIndex() + 1,
                                        node1.getStartColumnIndex() + 1, node1.getNodeText()));
                    }
                    // Accepted shapes are type plus variable (2 tokens), or type, variable, = and
                    // a value (4 or more). Three tokens, as in NUM VR[x] =, fail.
                    if (nodeList.size() < 2 || null == node2 || nodeList.size() == 3) {
                        String msg = ResManager.loadKDString("第{0}行，第{1}列，语法错误，变量定义语句必须满足格式：NUM/TEXT/DATE VR[XXX](=表达式）。",
                                "FormulaParseHelper_37", SYSTEMTYPE, new Object[0]);
                        throw new KDBizException(
                                MessageFormat.format(msg, node1.getLineIndex() + 1,
                                        node1.getStartColumnIndex() + 1, node1.getNodeText()));
                    }
                    // The second token must be a VR item and, in the longer form, the third token
                    // must be =.
                    if(!FormulaUtils.isVRItem(nodeText2) || (nodeList.size() >=3 && !SWCStringUtils.equals(OperatorEnum.EQUAL.getAlias(), nodeList.get(2).getNodeText()))){
                        String msg = ResManager.loadKDString("第{0}行，第{1}列，语法错误，变量定义语句必须满足格式：NUM/TEXT/DATE VR[XXX](=表达式）。",
                                "FormulaParseHelper_37", SYSTEMTYPE, new Object[0]);
                        throw new KDBizException(
                                MessageFormat.format(msg, node2.getLineIndex() + 1,
                                        node2.getStartColumnIndex() + 1, node2.getNodeText()));
                    }
                    conditionExpression.setExpressionNodes(nodeList);
                    conditionExpression.setIsResult(Boolean.FALSE);
                    // NUM VR[x] marks the variable DEFINE, which generates no statement code,
                    // while NUM VR[x] = 1 marks it ASS.
                    if(null != node2){
                        if(nodeList.size() == 2){
                            node2.setKeyType(ExpressionNodeTypeEnum.DEFINE);
                        } else{
                            node2.setKeyType(ExpressionNodeTypeEnum.ASS);
                        }
                        node2.setUniqueKey(node2.getNodeText());
                    }
                } else if(FormulaUtils.isVRAssignmentKey(node1.getNodeText(), nodeText2, null)){
                    // VR assignment without a data type: the variable must already be defined when
                    // getExpression looks it up.
                    if (nodeList.size() < 3) {
                        String msg = ResManager.loadKDString("第{0}行，第{1}列，表达式“{2}”不完整。",
                                "FormulaParseHelper_13", SYSTEMTYPE, new Object[0]);
                        throw new KDBizException(
                                MessageFormat.format(msg, node1.getLineIndex() + 1,
                                        node1.getStartColumnIndex() + 1, node1.getNodeText()));
                    }
                    conditionExpression.setExpressionNodes(nodeList);
                    conditionExpression.setIsResult(Boolean.FALSE);
                    node1.setKeyType(ExpressionNodeTypeEnum.ASS);
                    node1.setUniqueKey(node1.getNodeText());
                } else if(FormulaUtils.isExitKey(node1.getNodeText())){
                    conditionExpression.setExpressionNodes(nodeList);
                    conditionExpression.setIsResult(Boolean.FALSE);
                    node1.setKeyType(ExpressionNodeTypeEnum.EXIT);
                    node1.setUniqueKey(OperatorEnum.EXIT.getName());
                } else if(FormulaUtils.isOutPutMessageFunction(node1.getNodeText(), formula)){
                    conditionExpression.setExpressionNodes(nodeList);
                    conditionExpression.setIsResult(Boolean.FALSE);
                    node1.setKeyType(ExpressionNodeTypeEnum.OUTPUT);
                    node1.setUniqueKey(node1.getNodeText());
                } else if(!isChildConditionKey(node1.getNodeText()))  {
                    // Placeholder statements pass through to getExpression, which resolves them to
                    // the nested block. Any other leading token is not a valid statement start.
                    String msg = ResManager.loadKDString("第{0}行，第{1}列，表达式“{2}”不正确。请按照以下赋值语句样式进行填写：RESULT/支持项目/临时变量 = A*B-C。",
                            "FormulaParseHelper_5", SYSTEMTYPE, new Object[0]);
                    throw new KDBizException(
                            MessageFormat.format(msg, node1.getLineIndex() + 1,
                                    node1.getStartColumnIndex() + 1, buildErrorMsg(nodeList)));
                }
                // Every statement is typed separately, and the resulting expressions are
                // concatenated in statement order.
                expList.addAll(getExpression(conditionExpression, nodeList, formula));
            }
            return expList;
        }
        // The condition tokens of IF, ELSEIF and other keyword blocks are typed as a whole.
        return getExpression(conditionExpression, expressionList, formula);
    }

    /**
     * Space-joined token texts for the error message, with a trailing space.
     */
    private String buildErrorMsg(List<OriginalNode> nodeList) {
        StringBuilder msg = new StringBuilder();
        for(OriginalNode node  : nodeList){
            msg.append(node.getNodeText()).append(' ');
        }
        return msg.toString();
    }

    /**
     * True when the token is an SP item not preceded by an operator. 1 SP[a] starts a new
     * statement at SP[a], and 1 + SP[a] reads it as a value. At the start of a body, the SP item
     * also starts a statement.
     */
    private boolean isSPAssignment(String nodeText, String preNodeText){
        if((!SWCStringUtils.isEmpty(preNodeText) && FormulaUtils.isOperation(preNodeText)) ||
                !FormulaUtils.isSPItem(nodeText)){
            return false;
        }
        return true;
    }

    /**
     * Drops the first two tokens, RESULT and =, so [RESULT, =, a, +, b] becomes [a, +, b].
     */
    private List<OriginalNode> getNewExpressionList(List<OriginalNode> expressionList) {
        List<OriginalNode> newExpressionList = new ArrayList<>(expressionList.size());
        int index = 0;
        for(OriginalNode node : expressionList) {
            if(index == 0 || index == 1){
                index++;
                continue;
            }
            newExpressionList.add(node);
        }
        return newExpressionList;
    }

    /**
     * Matches ASCII and full-width parentheses with a stack. A closing one with nothing open is
     * reported at itself, and after the scan the innermost unmatched opening one is reported; in (
     * ( a, that is the second.
     */
    private void checkParentheses(ConditionExpression conditionExpression) {
        List<OriginalNode> expressionList = conditionExpression.getExpressions();
        if(SWCListUtils.isEmpty(expressionList)){
            return;
        }
        Stack<OriginalNode> leftParenthesesStack = new Stack<>();
        for(OriginalNode node : expressionList) {
            if(OperatorEnum.LPARENTHESES.getAlias().equals(node.getNodeText()) || "（".equals(node.getNodeText())) {
                leftParenthesesStack.push(node);
            }
            if(OperatorEnum.RPARENTHESES.getAlias().equals(node.getNodeText()) || "）".equals(node.getNodeText())) {
                if(leftParenthesesStack.isEmpty()){
                    String errorMsg = ResManager.loadKDString("第{0}行，第{1}列，存在多余的右括号“{2}”。",
                            "ExpressionParseHelper_2", SYSTEMTYPE, new Object[0]);
                    throw new KDBizException(
                            MessageFormat.format(errorMsg, node.getLineIndex() + 1,
                                    node.getStartColumnIndex() + 1,node.getNodeText()));
                }
                leftParenthesesStack.pop();
            }
        }
        if(!leftParenthesesStack.isEmpty()){
            OriginalNode tempNode = leftParenthesesStack.pop();
            String errorMsg = ResManager.loadKDString("第{0}行，第{1}列，缺少与左括号“(”匹配的右括号“)”。",
                    "FormulaParseHelper_52", SYSTEMTYPE, new Object[0]);
            throw new KDBizException(
                    MessageFormat.format(errorMsg, tempNode.getLineIndex() + 1,
                            tempNode.getStartColumnIndex() + 1));
        }
    }

    /**
     * 第二阶段解析过程， 用于解析成javacode
     * @param formula
     * @param resultCode
     * @param itemUniqueCode
     * @param resultItemName
     * @param conditionExpression
     * @param preConditionEnum 前一个条件语句的关键字
     */
    private void getResultExpression(FormulaInfo formula, StringBuilder resultCode,
                                     String itemUniqueCode, String resultItemName, ConditionExpression conditionExpression,
                                     ConditionEnum preConditionEnum) {
        OriginalNode conditionNode = conditionExpression.getCondition();
        ConditionEnum conditionEnum = conditionExpression.getConditionEnum();
        if (conditionNode != null) {
            conditionNode.setKeyType(ExpressionNodeTypeEnum.CONDITION);
            // ENDIF blocks carry no tokens and produce no code; only their key type and unique key
            // are set.
            if(conditionEnum == ConditionEnum.ENDIF){
                conditionNode.setUniqueKey(ConditionEnum.ENDIF.getName());
                return;
            }
        }
        // Parentheses are checked for balance before splitting, so transferExp and getExpression
        // see only matched pairs.
        checkParentheses(conditionExpression);
        // 将公式及表达式信息解析为一个个的小的表达式列表
        List<Expression> expressions = transferExp(conditionExpression, formula);
        StringBuilder codeStr = new StringBuilder();
        // Passed down to nested blocks and updated after each one.
        ConditionEnum preChildConditionEnum = preConditionEnum;
        for (Expression expression : expressions) {
            // A nested keyword block that came from a placeholder generates its code into this
            // block's code, in place and in order.
            if (expression instanceof ConditionExpression) {
                getResultExpression(formula, codeStr, itemUniqueCode, resultItemName, (ConditionExpression) expression, preChildConditionEnum);
                preChildConditionEnum = ((ConditionExpression) expression).getConditionEnum();
                continue;
            }
            // EXIT stores the current section's value and continues with the next section of the
            // generated loop. A leading newline is added when EXIT produces the first code of the
            // block.
            if (expression instanceof ExitExpression) {
                if(codeStr.length() == 0){
                    codeStr.append(NEWLINE);
                }
                codeStr.append(String.format(Locale.ROOT, "\t \t addResultValue(\"%s\",%s,sectionKey);\n",itemUniqueCode, resultItemName));
                codeStr.append("\t \t continue;");
                continue;
            }

            // Every other expression is compiled, type-checked and appended by getResultJavaCode.
            getResultJavaCode(formula, resultItemName, conditionNode, conditionEnum, codeStr, expression);

        }

        // A plain block's code goes straight into the loop body. A plain block that generated
        // nothing, such as a bare definition, adds nothing.
        if (null == conditionEnum && codeStr.length() > 0) {
            resultCode.append(String.format(Locale.ROOT, "\t%s \n", codeStr));
            return;
        } else if (null == conditionNode) {
            return;
        }

        // Keyword blocks wrap the code: IF and ELSEIF as if(...) and else if(...) around the
        // condition code, THEN and ELSE as a braced body. IF a > 1 THEN RESULT = 1 ENDIF yields an
        // if around the condition code, followed by a body assigning 1 to the result variable.
        if (conditionEnum == ConditionEnum.IF) {
            resultCode.append(String.format(Locale.ROOT, "\n    if(%s)", codeStr));
            conditionNode.setUniqueKey(ConditionEnum.IF.getName());
        } else if (conditionEnum == ConditionEnum.ELSEIF) {
            resultCode.append(String.format(Locale.ROOT, "    else if(%s)", codeStr));
            conditionNode.setUniqueKey(ConditionEnum.ELSEIF.getName());
        } else if (conditionEnum == ConditionEnum.ELSE) {
            resultCode.append(String.format(Locale.ROOT, "    else{\n\t %s\n    }", codeStr)).append(NEWLINE);
            conditionNode.setUniqueKey(ConditionEnum.ELSE.getName());
        } else if (conditionEnum == ConditionEnum.THEN) {
            resultCode.append(String.format(Locale.ROOT, "{\n\t %s\n    }", codeStr)).append(NEWLINE);
            conditionNode.setUniqueKey(ConditionEnum.THEN.getName());
        }
    }

    /**
     * Compiles one expression with ExpressionParseHelper, checks its data type against where it
     * stands, and appends its code. In bodies, a RESULT value must match the salary item's type,
     * or be numeric for prorate formulas; in conditions, the expression must be boolean.
     * Temporary-variable lines produced by the helper are emitted before the statement itself.
     */
    private void getResultJavaCode(FormulaInfo formula, String resultItemName, OriginalNode conditionNode, ConditionEnum conditionEnum, StringBuilder codeStr, Expression expression) {
        // 解析每个表达式生成的java代码
        ExpressionParseHelper calExpHelper =
                new ExpressionParseHelper(formula, expression, conditionNode, conditionEnum);
        ResultExpression resultExp = calExpHelper.compile();
        // 仅定义变量的语句不生成代码
        if(resultExp != null && resultExp.getType() == ExpressionNodeTypeEnum.DEFINE){
            // A bare definition generates nothing here, because addSPItemOrVRItemCode declares its
            // variable.
            return;
        }
        SalaryItem item = formula.getSalaryItem();
        if(conditionEnum == null || conditionEnum == ConditionEnum.ELSE || conditionEnum == ConditionEnum.THEN){
            // A null result in a body is reported as an operator directly after RESULT =, reading
            // the expression as an OperatorExpression.
            if(resultExp == null){
                OperatorExpression opExp = (OperatorExpression) expression;
                String errorMsg = ResManager.loadKDString("第{0}行，第{1}列，结果表达语句中“{2} = {3}”维护不正确,“{4} =”后面不能是运算符。",
                        "FormulaParseHelper_68", SYSTEMTYPE, new Object[0]);
                throw new KDBizException(
                        MessageFormat.format(errorMsg, opExp.getOperation().getLineIndex() + 1,
                                opExp.getOperation().getStartColumnIndex() + 1, FormulaKeyEnum.RESULT.getCode(),opExp.getOperation().getNodeText(),FormulaKeyEnum.RESULT.getCode()));
            } else if(resultExp.getType() != ExpressionNodeTypeEnum.ASS && resultExp.getType() != ExpressionNodeTypeEnum.OUTPUT) {
            	// 分摊公式且非赋值表达式，返回值类型只支持数字
            	if (formula.isProrateItemFormula()) {
            		// Prorate formulas allow only numeric results. The message names the keyword
            		// when the statement sits in a THEN or ELSE body, and otherwise the
            		// expression's own position.
            		if (resultExp.getDataType() != DataTypeEnum.NUMBERIC) {
            			if(conditionNode != null){
            				String errorMsg = ResManager.loadKDString("第{0}行，第{1}列，关键字“{2}”后的结果表达式返回值的数据类型与公式“{3}”的数据类型不匹配，公式的数据类型为数值，而结果表达式返回值的数据类型为{4}。",
            						"FormulaParseHelper_64", SYSTEMTYPE, new Object[0]);
            				throw new KDBizException(
            						MessageFormat.format(errorMsg, conditionNode.getLineIndex() + 1,
            								conditionNode.getStartColumnIndex() + 1, conditionNode.getNodeText(), formula.getName(),FormulaParseUtils.getDataTypeDesc(resultExp.getDataType())));
            			}
            			OriginalNode tempNode = FormulaUtils.getExpressionNode(expression);
            			
            			String errorMsg = ResManager.loadKDString("第{0}行，第{1}列，结果表达式返回值的数据类型与公式[{2}]的数据类型不匹配，公式的数据类型为数值，而结果表达式返回值的数据类型为{3}。",
                        		"FormulaParseHelper_65", SYSTEMTYPE, new Object[0]);
            			throw new KDBizException(
                        		MessageFormat.format(errorMsg, tempNode.getLineIndex() + 1,
                                		tempNode.getStartColumnIndex() + 1,formula.getName(),FormulaParseUtils.getDataTypeDesc(resultExp.getDataType())));
            		}
            	} else if(item.getType() != resultExp.getDataType()){
                    // Ordinary formulas require the salary item's own data type, so a text value
                    // for a numeric item fails; the message is chosen the same way as for prorate
                    // formulas.
                    if(conditionNode != null){
                        String errorMsg = ResManager.loadKDString("第{0}行，第{1}列，关键字“{2}”后的结果表达语句返回值的数据类型与薪酬项目“{3}”的数据类型不匹配，薪酬项目的数据类型为{4}，而结果表达语句返回值的数据类型为{5}。",
                                "FormulaParseHelper_55", SYSTEMTYPE, new Object[0]);
                        throw new KDBizException(
                                MessageFormat.format(errorMsg, conditionNode.getLineIndex() + 1,
                                        conditionNode.getStartColumnIndex() + 1, conditionNode.getNodeText(), item.getName(),FormulaParseUtils.getDataTypeDesc(item.getType()),FormulaParseUtils.getDataTypeDesc(resultExp.getDataType())));
                    }
                    OriginalNode tempNode = FormulaUtils.getExpressionNode(expression);
                    String errorMsg = ResManager.loadKDString("第{0}行，第{1}列，结果表达式返回值的数据类型与薪酬项目[{2}]的数据类型不匹配，薪酬项目的数据类型为{3}，而结果表达式返回值的数据类型为{4}。",
                            "FormulaParseHelper_56", SYSTEMTYPE, new Object[0]);
                    throw new KDBizException(
                            MessageFormat.format(errorMsg, tempNode.getLineIndex() + 1,
                                    tempNode.getStartColumnIndex() + 1,item.getName(),FormulaParseUtils.getDataTypeDesc(item.getType()),FormulaParseUtils.getDataTypeDesc(resultExp.getDataType())));
                }
            }
        } else {
            // Conditions must compile to BOOLEAN, whatever their tokens are.
            if(resultExp.getDataType() != DataTypeEnum.BOOLEAN){
                String errorMsg = ResManager.loadKDString("第{0}行，第{1}列，关键字“{2}”后面必须是判断表达式。",
                        "FormulaParseHelper_63", SYSTEMTYPE, new Object[0]);
                throw new KDBizException(
                        MessageFormat.format(errorMsg, conditionNode.getLineIndex() + 1,
                                conditionNode.getStartColumnIndex() + 1, conditionNode.getNodeText()));
            }
            if(resultExp.getType() == ExpressionNodeTypeEnum.ASS && item.getType() != resultExp.getDataType()){
                String errorMsg = ResManager.loadKDString("第{0}行，第{1}列，运算符“=”两边表达式返回值的数据类型必须一致。",
                        "FormulaParseHelper_67", SYSTEMTYPE, new Object[0]);
                throw new KDBizException(
                        MessageFormat.format(errorMsg, conditionNode.getLineIndex() + 1,
                                conditionNode.getStartColumnIndex() + 1));
            }
        }
        // Supporting lines produced during compilation come first, so the statement that follows
        // can use them.
        List<String> tempVarExpressionList = calExpHelper.getTempVarExpressionList();
        for(String expressionCode : tempVarExpressionList){
            codeStr.append(expressionCode).append(NEWLINE);
        }

        // An assignment whose target is marked DEFINE only declares the variable, so no statement
        // code is added.
        AssExpression exp = (AssExpression) resultExp.getOriginalExp();
        if (resultExp.getType() == ExpressionNodeTypeEnum.ASS && exp != null &&
                exp.getItem().getKeyType() == ExpressionNodeTypeEnum.DEFINE) {
            return;
        }
        if (resultExp.getType() == ExpressionNodeTypeEnum.ASS) {
            getAssItemMap(resultExp);
        }
        // 输出信息函数，保存到运行过程中累加
        if(resultExp.getType() == ExpressionNodeTypeEnum.OUTPUT){
            // Message output calls are appended as standalone statements.
            codeStr.append(resultExp.getCode()).append(';').append(NEWLINE);
            return;
        }

        // In bodies, a RESULT value is assigned to the result variable as name = code;. Condition
        // code and assignment code are appended as compiled.
        if (resultExp.getType() == ExpressionNodeTypeEnum.RESULT
                && conditionEnum != ConditionEnum.IF && conditionEnum != ConditionEnum.ELSEIF) {
            codeStr.append(String.format("\t %s = %s;", resultItemName, resultExp.getCode())).append(NEWLINE);
        } else {
            codeStr.append(resultExp.getCode()).append(NEWLINE);
        }
    }

    /**
     * Matches any text containing the placeholder prefix; null or empty text is never a
     * placeholder.
     */
    private boolean isChildConditionKey(String nodeText) {
        return SWCStringUtils.isNotEmpty(nodeText) && nodeText.contains(CONDITION_EXP_PLACEHOLDER);
    }
    
}

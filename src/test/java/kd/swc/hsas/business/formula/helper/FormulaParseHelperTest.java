/*
 * Drives FormulaParseHelper.parse on a FormulaInfo made by formula(): the text split into nodes by
 * FormulaSplitHelper, plus a name-keyed map for each item category. parse fills the FormulaInfo
 * with generated execute code, the unique-code set of each category, the number of RESULT
 * statements and a unique-key text in which names are replaced by unique codes. Bad input must
 * raise KDBizException with a message naming line and column. The last test also runs the default
 * before-save function check on an empty event.
 */
package kd.swc.hsas.business.formula.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.sdk.swc.hsas.common.events.formula.BeforeSaveCheckEvent;
import kd.swc.hsas.business.formula.FormulaBeforeSaveCheckExtService;
import kd.swc.hsas.common.formula.vo.FormulaInfo;
import kd.swc.hsas.common.formula.vo.SalaryItem;
import kd.swc.hsbp.common.enums.DataTypeEnum;

class FormulaParseHelperTest {

    /**
     * Same pairing as FormulaCatalogueData.record: even positions are keys, odd positions values.
     */
    private static Map<String, Object> map(Object... keyValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put((String) keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    /** A formula for the numeric item Bonus, naming salary item a, support item s, function max and grade g. */
    private static FormulaInfo formula(String text) {
        FormulaInfo info = new FormulaInfo();
        info.setId("7");
        info.setName("Bonus formula");
        // The target item; every RESULT assigns the local variable SL_BONUS.
        info.setSalaryItem(new SalaryItem("Bonus", "SL_BONUS", DataTypeEnum.NUMBERIC));
        info.setOriginalNodes(new FormulaSplitHelper().getOriginalNodesWithComment(text));
        info.getSlItemMap().put("a", map("uniquecode", "SL_A", "showtype", "num"));
        // Listed so that a formula referring to its own target item can be rejected with its own
        // message.
        info.getSlItemMap().put("Bonus", map("uniquecode", "SL_BONUS", "showtype", "num"));
        info.getSpItemMap().put("s", map("uniquecode", "SP_S", "datatype", "num"));
        info.getBsItemMap().put("b", map("uniquecode", "BS_B", "datatype", "num"));
        info.getAcMap().put("c", map("uniquecode", "AC_C", "datatype", "num"));
        info.getFtMap().put("f", map("uniquecode", "FT_F", "datatype", "num"));
        // Two BigDecimal parameters, so a one-argument call is rejected with a count mismatch.
        info.getFcMap().put("max", map("uniquecode", "FC_MAX", "number", "max", "funcdatatype", "BigDecimal",
                "entryentity", Arrays.asList(map("paramdatatype", "BigDecimal"), map("paramdatatype", "BigDecimal"))));
        // Keyed as grade name, "_", result name, so BR[g](..., r1) resolves r1 to result id 77;
        // the single condition means one grade argument.
        info.getDmMap().put("g_r1", map("gradeName", "g", "gradeNumber", "G1", "uniquecode", "DG_G", "resultId", "77",
                "resultValType", "1", "conditionList", Arrays.asList(map("conditionId", 1L))));
        return info;
    }

    private static String parseError(String text) {
        // Returns the exception's message; the test fails if parse does not throw.
        return assertThrows(KDBizException.class, () -> new FormulaParseHelper().parse(formula(text))).getMessage();
    }

    /** An IF/ELSE salary formula compiles into the per-section execute code. */
    @Test
    void compilesAnIfElseFormula() {
        // The leading comment line is kept, and the indentation of the RESULT lines is dropped in
        // the unique-key text.
        FormulaInfo info = new FormulaParseHelper().parse(formula(
                "// ten percent above 1000\nIF SL[a] > 1000 THEN\n    RESULT = SL[a] * 0.1\nELSE\n    RESULT = 0\nENDIF"));
        String code = info.getExecuteCode();
        // The code opens with a guard that returns early, the result variable and the item's
        // unique code, then loops over itemSectionList; each section adds its result and the total
        // is summed at the end.
        assertTrue(code.startsWith("    if(isNotNeedHandled(\"SL_BONUS\")) {\n        return;\n    }\n"
                + "    BigDecimal SL_BONUS = null;\n    setSalaryItemUniqueCode(\"SL_BONUS\");\n"), code);
        assertTrue(code.contains("for(int index=0;index<itemSectionList.size();index++) {"), code);
        // Comparisons become compareTo against zero, and number literals become new BigDecimal
        // from their text.
        assertTrue(code.contains("if((((BigDecimal)getItemValue(\"SL\",\"SL_A\")).compareTo(new BigDecimal(\"1000\")) > 0)"),
                code);
        assertTrue(code.contains("SL_BONUS = ((BigDecimal)getItemValue(\"SL\",\"SL_A\")).multiply(new BigDecimal(\"0.1\"));"),
                code);
        assertTrue(code.contains("else{\n\t \t SL_BONUS = new BigDecimal(\"0\");"), code);
        assertTrue(code.endsWith("addResultValue(\"SL_BONUS\",SL_BONUS,sectionKey);\n    }\n    sumItemResultValue(\"SL_BONUS\");"),
                code);
        // One per RESULT statement, here the THEN and the ELSE branch.
        assertEquals(2, info.getResultCount());
        assertEquals("SL_A", String.join(",", info.getSlUniqueCodeSet()));
        assertEquals("// ten percent above 1000\nIF SL[SL_A] > 1000 THEN\nRESULT = SL[SL_A] * 0.1\nELSE\nRESULT = 0\nENDIF",
                info.getUniqueKeyCode());
    }

    /** Variables, support item assignment, functions, data grades, NULL, EXIT and nested IF. */
    @Test
    void compilesStatementsAndNestedConditions() {
        // Covers variable declaration, assignment to a support item, every item category, function
        // and grade calls, NULL, EXIT, ELSEIF, and an IF nested in ELSE.
        FormulaInfo info = new FormulaParseHelper().parse(formula("NUM VR[x] = SL[a] + 1\nSP[s] = VR[x] * 2\n"
                + "NUM VR[y] = BS[b] + AC[c] + FT[f]\n"
                + "IF SL[a] = NULL OR (SL[a] < 5 AND SP[s] >= 1) THEN RESULT = FC[max](VR[x], 3) EXIT\n"
                + "ELSEIF SL[a] > 10 THEN RESULT = BR[g](SL[a], r1)\n"
                + "ELSE IF SL[a] > 2 THEN RESULT = -1 ELSE RESULT = 2 ENDIF\nENDIF"));
        String code = info.getExecuteCode();
        // An assigned support item gets a local seeded from its current value and is written back
        // with addSPItemValue after the assignment.
        assertTrue(code.contains("    BigDecimal SP_S = null;\n    SP_S=getSPItemValue(\"SP_S\")"), code);
        // Variables are renamed vrItem_0, vrItem_1 in declaration order.
        assertTrue(code.contains("    BigDecimal vrItem_0 = null;\n"), code);
        assertTrue(code.contains("vrItem_0 = ((BigDecimal)getItemValue(\"SL\",\"SL_A\")).add(new BigDecimal(\"1\"));"), code);
        assertTrue(code.contains("SP_S = vrItem_0.multiply(new BigDecimal(\"2\"));\n    addSPItemValue(\"SP_S\",SP_S);"), code);
        // "= NULL" compiles to a Java null check.
        assertTrue(code.contains("if(((((BigDecimal)getItemValue(\"SL\",\"SL_A\")) == null) || "), code);
        assertTrue(code.contains("BigDecimal tempVar_3_60 = (BigDecimal)callFunction(\"FC_MAX\", new Object[] {vrItem_0, "
                + "new BigDecimal(\"3\")});\n\t SL_BONUS = tempVar_3_60;"), code);
        // EXIT becomes continue, which inside the section loop skips to the next section.
        assertTrue(code.contains("continue;"), code);
        assertTrue(code.contains("getDataGradeValue(\"DG_G\", \"77\", new Object[] {((BigDecimal)getItemValue(\"SL\",\"SL_A\"))})"),
                code);
        // A negative literal becomes negate() on its positive value.
        assertTrue(code.contains("SL_BONUS = new BigDecimal(\"1\").negate();"), code);
        assertEquals("[FC_MAX]", info.getFcUniqueCodeSet().toString());
        // A grade is recorded as "BR_" plus its grade number G1, not its unique code.
        assertEquals("[BR_G1]", info.getDmUniqueCodeSet().toString());
        assertEquals("[vrItem_0, vrItem_1]", info.getVrUniqueCodeSet().toString());
        assertEquals("[BS_B]", info.getBsUniqueCodeSet().toString());
        assertEquals("[AC_C]", info.getAcUniqueCodeSet().toString());
        assertEquals("[FT_F]", info.getFtUniqueCodeSet().toString());
        assertEquals(4, info.getResultCount());
        assertTrue(info.getUniqueKeyCode().contains("RESULT = BR[DG_G] ( SL[SL_A] , 77 )"), info.getUniqueKeyCode());
    }

    /** Each mistake gives its own message, with line and column. */
    @Test
    void reportsMistakesWithTheirPosition() {
        // Columns count from 1 at the start of the offending token: in "RESULT = SL[zz]" the item
        // starts at column 10, and in "RESULT = SL[a] SL[a]" the second item starts at column 16.
        String[][] cases = {
            {"// only a comment", "没有配置有效的公式内容。"},
            {"IF SL[a] > 1 THEN SP[s] = 1 ENDIF", "公式至少需要一个“RESULT”语句。"},
            {"RESULT = SL[zz]", "第1行，第10列，薪酬项目[zz]不存在。"},
            {"RESULT = FC[min](1)", "第1行，第10列，函数[min]不存在。"},
            {"IF SL[a] > 1 THEN RESULT = 1", "第1行，第1列，“IF”缺少与之匹配的“ENDIF”。"},
            {"RESULT = FC[max](1)", "第1行，第10列，函数[FC[max]]的参数有2个，维护了1个，不正确。"},
            {"RESULT = SL[Bonus]", "第1行，第10列，薪酬项目[Bonus]维护错误，不能使用公式基本信息中的薪酬项目。"},
            {"RESULT = SL[a] SL[a]", "第1行，第16列，关键字“SL[a]”维护不正确，项目、函数、字符串、数字、NULL等关键字不能连续出现，中间必须有运算符号、条件关键字。"},
            {"RESULT = (SL[a] + 1", "第1行，第10列，缺少与左括号“(”匹配的右括号“)”。"},
            {"IF SL[a] > 1 ELSE RESULT = 1 ENDIF", "第1行，第14列，此处不能是“ELSE”，“IF”后面的条件关键字必须是“THEN”。"},
            {"IF SL[a] + 1 THEN RESULT = 1 ENDIF", "第1行，第1列，关键字“IF”后面必须是判断表达式。"},
            {"IF SL[a] THEN RESULT = 1 ENDIF", "第1行，第4列，表达式“SL[a]”不完整。"},
            {"RESULT = \"x\"", "第1行，第10列，结果表达式返回值的数据类型与薪酬项目[Bonus]的数据类型不匹配，薪酬项目的数据类型为数值，而结果表达式返回值的数据类型为文本。"},
            {"RESULT = SL[a] + \"x\"", "第1行，第16列，运算符“+”两边表达式返回值的数据类型必须一致，左边为数值，右边为文本。"},
            {"NUM VR[x] = 1\nNUM VR[x] = 2\nRESULT = VR[x]", "第2行，第5列，临时变量[x]重复，同一个公式中定义的变量名称不能相同。"},
            {"RESULT = 1 EXIT", "第1行，第12列，“EXIT”不可放在条件语句之外。"},
        };
        for (String[] mistake : cases) {
            // The input text labels a failing case.
            assertEquals(mistake[1], parseError(mistake[0]), mistake[0]);
        }
    }

    /** The default before-save check, handed to the proxy by the formula parser, accepts the function calls. */
    @Test
    void defaultFunctionCheckAccepts() {
        FormulaInfo info = new FormulaParseHelper().parse(formula("RESULT = FC[max](SL[a], FC[max](1, 2))"));
        // Nested calls are rewritten too, with tokens separated by single spaces.
        assertEquals("RESULT = FC[FC_MAX] ( SL[SL_A] , FC[FC_MAX] ( 1 , 2 ) )", info.getUniqueKeyCode());
        // An event with an empty list; the default check must report success and add no messages.
        BeforeSaveCheckEvent event = new BeforeSaveCheckEvent(new java.util.ArrayList<>());
        new FormulaBeforeSaveCheckExtService().functionCheck(event);
        assertTrue(event.isSuccess());
        assertTrue(event.getErrorMsgList().isEmpty());
    }
}

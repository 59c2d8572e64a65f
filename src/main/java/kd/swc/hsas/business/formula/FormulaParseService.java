/*
 * Parses a stored formula (hsas_formula) against the formula editor's catalogue: its text
 * (originalexp) is split into tokens, the catalogue categories become the formula's look-up maps,
 * and FormulaParseHelper checks it and generates its code. The returned FormulaInfo carries the
 * unique codes of what the formula uses, and getUniqueKeyCode gives its text with unique codes.
 */
package kd.swc.hsas.business.formula;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hsas.business.formula.helper.FormulaParseHelper;
import kd.swc.hsas.business.formula.helper.FormulaSplitHelper;
import kd.swc.hsas.common.formula.vo.FormulaInfo;
import kd.swc.hsas.common.formula.vo.SalaryItem;
import kd.swc.hsbp.common.enums.DataTypeEnum;

public class FormulaParseService {

    /** usetype of a proration formula. */
    private static final String PRORATION_USE_TYPE = "1";

    /**
     * @param formula an hsas_formula object: id, name, usetype, originalexp and salaryitem (name,
     *            uniquecode, datatype.showtype)
     * @param dataMap the catalogue built by FormulaDataServiceHelper (category key → name → entry)
     */
    public FormulaInfo parseFormula(DynamicObject formula, Map<String, Map<String, Map<String, Object>>> dataMap) {
        FormulaInfo formulaInfo = new FormulaInfo();
        formulaInfo.setId(String.valueOf(formula.getLong("id")));
        formulaInfo.setName(formula.getString("name"));
        boolean isProration = PRORATION_USE_TYPE.equals(formula.getString("usetype"));
        formulaInfo.setProrateItemFormula(isProration);
        DynamicObject salaryItem = formula.getDynamicObject("salaryitem");
        if (salaryItem != null) {
            DataTypeEnum dataType = DataTypeEnum.getDataType(salaryItem.getString("datatype.showtype"));
            // 金额按数值计算
            if (dataType == DataTypeEnum.AMOUNT) {
                dataType = DataTypeEnum.NUMBERIC;
            }
            formulaInfo.setSalaryItem(new SalaryItem(salaryItem.getString("name"), salaryItem.getString("uniquecode"),
                    dataType));
        } else if (isProration) {
            // 分摊公式的结果是数值，以公式自身为结果项目
            formulaInfo.setSalaryItem(new SalaryItem(formula.getString("name"), formulaInfo.getId(),
                    DataTypeEnum.NUMBERIC));
        }
        formulaInfo.setOriginalNodes(new FormulaSplitHelper().getOriginalNodesWithComment(formula.getString("originalexp")));
        putAll(formulaInfo.getFcMap(), dataMap.get("funcKey"));
        putAll(formulaInfo.getSlItemMap(), dataMap.get("salaryitemkey"));
        putAll(formulaInfo.getFtMap(), dataMap.get("ftitemkey"));
        // 自定义业务项目和基础业务项目都用 BS 引用
        putAll(formulaInfo.getBsItemMap(), dataMap.get("bsitemkey"));
        putAll(formulaInfo.getBsItemMap(), dataMap.get("bsattitemkey"));
        putAll(formulaInfo.getSpItemMap(), dataMap.get("spitemkey"));
        putAll(formulaInfo.getDmMap(), dataMap.get("dmkey"));
        putAll(formulaInfo.getAcMap(), dataMap.get("ackey"));
        putAll(formulaInfo.getBsPropItemMap(), dataMap.get("bspropitemkey"));
        return new FormulaParseHelper().parse(formulaInfo);
    }

    private static void putAll(Map<String, Map<String, Object>> target, Map<String, Map<String, Object>> source) {
        if (source != null) {
            target.putAll(source);
        }
    }
}

/*
 * Catalogues the reasons a pay-setting update can fail or be skipped. Each reason pairs a
 * sequential code, a localized message and an external error number. Callers hand a constant to a
 * result observer, or read getCode, getDesc and getErrorEnum to report it.
 */
package kd.swc.hsas.business.paysalarysetting.paysetting.entity;

import kd.hr.hbp.common.model.MultiLangEnumBridge;

/**
 * 更新发放设置不通过原因枚举
 */
public enum UpdatePaySettingErrorEnum {

    /**
     * Messages with {0} or {1} placeholders (NOT_PAY_RULE, AMOUNT_ACCURACY, SALARY_ITEM_UNUSE)
     * come back from getDesc unformatted, so the caller must substitute the values.
     */
    ERROR_ENUM("0", new MultiLangEnumBridge("系统异常，请联系管理员。", "UpdatePaySettingErrorEnum_8", "swc-hsas-business"), "40000"),
    NOT_PAY_RULE("1", new MultiLangEnumBridge("{0}（{1}）：下无已审核可用的发放规则，生成发放设置失败。", "UpdatePaySettingErrorEnum_0", "swc-hsas-business"), "40004"),
    NOT_MATCH_RULE("2", new MultiLangEnumBridge("生成发放设置失败：发放规则中未设置默认规则，且特殊规则与薪资档案不匹配。", "UpdatePaySettingErrorEnum_1", "swc-hsas-business"), "40005"),
    NOT_BANK_CARD("3", new MultiLangEnumBridge("根据发放规则匹配不到银行卡，将无法进行薪资发放，请及时维护银行卡。", "UpdatePaySettingErrorEnum_2", "swc-hsas-business"), "40010"),
    MORE_BANK_CARD("4", new MultiLangEnumBridge("根据发放规则未匹配到唯一的银行卡，将无法进行薪资发放，请及时维护银行卡。", "UpdatePaySettingErrorEnum_3", "swc-hsas-business"), "40009"),
    NOT_UPDATE_RULE("5", new MultiLangEnumBridge("发放设置无变化，无需更新。", "UpdatePaySettingErrorEnum_4", "swc-hsas-business"), "40007"),
    NOT_UPDATE_BANK_CARD("6", new MultiLangEnumBridge("银行卡无变化，无需更新。", "UpdatePaySettingErrorEnum_5", "swc-hsas-business"), "40011"),
    BANK_CARD_DELETE("7", new MultiLangEnumBridge("使用的银行卡已删除，将无法进行薪资发放，请及时维护银行卡。", "UpdatePaySettingErrorEnum_6", "swc-hsas-business"), "40012"),
    AMOUNT_ACCURACY("8", new MultiLangEnumBridge("生成发放设置失败：发放规则中设置的“发放金额”与{0}金额精度要求（{1}位小数）不匹配。", "UpdatePaySettingErrorEnum_7", "swc-hsas-business"), "40006"),
    NOT_SALARY_FILE_PERM("9", new MultiLangEnumBridge("您没有该人员薪资档案的权限，无法更新。", "UpdatePaySettingErrorEnum_9", "swc-hsas-business"), "40002"),
    SALARY_FILE_ABANDON("10", new MultiLangEnumBridge("档案已废弃，无法更新。", "UpdatePaySettingErrorEnum_10", "swc-hsas-business"), "40003"),
    SALARY_ITEM_UNUSE("11", new MultiLangEnumBridge("规则设置中的实发项目{0}档案不可用，生成发放设置失败。", "UpdatePaySettingErrorEnum_11", "swc-hsas-business"), "40008"),
    /**
     * errorEnum values are not unique: 40002 is shared by NOT_SALARY_FILE_PERM,
     * SALARY_FILE_SUBMIT, SAVE_DATA and EXTRA_DATA, so only code identifies a single constant.
     */
    SALARY_FILE_SUBMIT("12", new MultiLangEnumBridge("档案已提交，无法更新。", "UpdatePaySettingErrorEnum_12", "swc-hsas-business"), "40002"),
    NOT_SALARY_FILE("13", new MultiLangEnumBridge("权限内计薪人员无关联薪资档案，或计薪人员不存在，无需更新发放设置。", "UpdatePaySettingErrorEnum_13", "swc-hsas-business"), "40001"),
    SAVE_DATA("14", new MultiLangEnumBridge("保存异常。", "UpdatePaySettingErrorEnum_14", "swc-hsas-business"),"40002"),
    EXTRA_DATA("15", new MultiLangEnumBridge("二开校验异常。", "UpdatePaySettingErrorEnum_15", "swc-hsas-business"),"40002");

    private String code;
    private MultiLangEnumBridge i18nParam;
    /**
     * External error number, kept separately from the sequential code string.
     */
    private String errorEnum;

    UpdatePaySettingErrorEnum(String code, MultiLangEnumBridge i18nParam, String errorEnum) {
        this.code = code;
        this.i18nParam = i18nParam;
        this.errorEnum = errorEnum;
    }

    public String getCode() {
        return code;
    }

    public MultiLangEnumBridge getI18nParam() {
        return i18nParam;
    }

    /**
     * Resolves the text through the bridge on every call rather than caching it, so the returned
     * string depends on the language in effect at call time.
     */
    public String getDesc() {
        return i18nParam.loadKDString();
    }

    public String getErrorEnum() {
        return errorEnum;
    }

}

/*
 * How a pay setting is updated: only its bank cards (a setting whose cards were changed by hand),
 * or rebuilt from the pay-account rule.
 */
package kd.swc.hsas.business.paysalarysetting.paysetting.entity;

public enum UpdatePaySettingEnum {

    /** 只更新银行卡 */
    UPDATE_ONLY_BANK,

    /** 按发放规则覆盖 */
    UPDATE_COVER
}

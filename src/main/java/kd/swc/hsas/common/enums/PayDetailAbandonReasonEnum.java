/*
 * Maps each reason for abandoning a payslip to a code and a description. Each constant overrides
 * getDesc to load its own text through ResManager on every call. Codes 01 to 03 are unaudits of
 * the calculation list, and codes 11 to 14 are unaudits of a pay-relief document or an approval
 * form. The static getDesc finds a constant by its code and calls that constant's own getDesc.
 */
package kd.swc.hsas.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * Reason stored in hsas_paydetail.abandonedres when a payslip is abandoned. The codes compare as
 * strings below the "99" that marks a payslip to keep.
 */
public enum PayDetailAbandonReasonEnum {

    /**
     * Codes are two-character strings, so "01" matches here while "1" matches no constant.
     */
    OFFER_END_UNAUDIT("01") {
        @Override
        public String getDesc() {
            return ResManager.loadKDString("报盘终止后核算名单反审核", "PayDetailAbandonReasonEnum_4", "swc-hsas-business");
        }
    },
    ACCOUNT_MODIFY_UNAUDIT("02") {
        @Override
        public String getDesc() {
            return ResManager.loadKDString("账号调整后核算名单反审核", "PayDetailAbandonReasonEnum_5", "swc-hsas-business");
        }
    },
    UNAUDIT("03") {
        @Override
        public String getDesc() {
            return ResManager.loadKDString("审批单审批通过后核算名单反审核", "PayDetailAbandonReasonEnum_6", "swc-hsas-business");
        }
    },
    PAY_RELIEF_UNAUDIT("11") {
        @Override
        public String getDesc() {
            return ResManager.loadKDString("停缓发单据反审核", "PayDetailAbandonReasonEnum_0", "swc-hsas-business");
        }
    },
    PAY_RELIEF_DISAPPROVE("12") {
        @Override
        public String getDesc() {
            return ResManager.loadKDString("停缓发释放后审批单反审核", "PayDetailAbandonReasonEnum_1", "swc-hsas-business");
        }
    },
    ACCOUNT_MODIFY_DISAPPROVE("13") {
        @Override
        public String getDesc() {
            return ResManager.loadKDString("账号调整后审批单反审核", "PayDetailAbandonReasonEnum_2", "swc-hsas-business");
        }
    },
    PAYFAIL_DISAPPROVE("14") {
        @Override
        public String getDesc() {
            return ResManager.loadKDString("发放失败后审批单反审核", "PayDetailAbandonReasonEnum_3", "swc-hsas-business");
        }
    };

    private final String code;

    PayDetailAbandonReasonEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * This is abstract, so each constant must supply a body, and a new constant without one does
     * not compile.
     */
    public abstract String getDesc();

    /**
     * The description of a reason code; null for a null or unknown code.
     */
    public static String getDesc(String code) {
        for (PayDetailAbandonReasonEnum reason : values()) {
            // reason.code sits on the left of equals, so a null argument fails each comparison
            // instead of throwing, and the loop falls through to return null.
            if (reason.code.equals(code)) {
                return reason.getDesc();
            }
        }
        return null;
    }
}

package kd.swc.hsas.common.enums;

/**
 * Bank-offer (payment file) export status of a payslip, stored in hsas_paydetail.bankofferstatus.
 */
public enum BankOfferEnum {

    UNDEXPORT("0"), EXPORTING("1"), EXPORTED("2"), INVALIDED("3");

    private final String code;

    BankOfferEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}

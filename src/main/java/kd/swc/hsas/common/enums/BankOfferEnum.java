/*
 * Bank-offer export states of a pay detail.
 */
package kd.swc.hsas.common.enums;

/**
 * 报盘状态
 */
public enum BankOfferEnum {
    UNDEXPORT("0"),
    EXPORTING("1"),
    EXPORTED("2"),
    INVALIDED("3");

    private final String code;

    BankOfferEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}

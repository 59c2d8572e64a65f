/*
 * Bank-offer export states of a pay detail.
 */
package kd.swc.hsas.common.enums;

import java.util.Arrays;
import java.util.List;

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

    /**
     * 已导出或导出中的报盘状态
     */
    public static List<String> getBankOfferExportArray() {
        // Arrays.asList gives a fixed-size list holding "1" and "2", so callers cannot add or
        // remove entries; UNDEXPORT and INVALIDED are left out.
        return Arrays.asList(EXPORTING.code, EXPORTED.code);
    }
}

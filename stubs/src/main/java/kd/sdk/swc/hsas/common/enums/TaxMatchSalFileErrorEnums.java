// Stand-in for the SDK enum of outcomes when tax files are matched to salary files.
package kd.sdk.swc.hsas.common.enums;

public enum TaxMatchSalFileErrorEnums {

    SUCCESS(0), NO_SAME_REGION(1), DATE_NO_OVERLAP(2), NO_SALFILE(3), MUL_SALFILES(4), RELED(5), REL_OTHER_TAXFILE(6);

    private final int code;

    TaxMatchSalFileErrorEnums(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}

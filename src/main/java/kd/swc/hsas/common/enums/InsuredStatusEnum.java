/*
 * Insured status of a Vietnam social-insurance record (hrpi_vninsuinfo / hsas_vninsuinfo
 * insuredstatus): enrolled in social insurance, medical insurance only, or not insured ("0").
 */
package kd.swc.hsas.common.enums;

public enum InsuredStatusEnum {

    ENROLL_SOCIAL_INSURANCE("1"),
    MEDICAL_ONLY("2"),
    NOT_INSURED("0");

    private final String code;

    InsuredStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}

// Stand-in for the HR base library's licence notice types.
package kd.hr.hbp.bussiness.cert;

public enum HRCertNoticeTypeEnum {

    ENCODE, EXCEED;

    public String getName() {
        return name();
    }
}

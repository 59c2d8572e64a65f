// Stand-in for the HR base library's licence prompt levels.
package kd.hr.hbp.bussiness.cert;

public enum HRCertPromptInfoTypeEnum {

    FORBIDDEN, EXCEED, WARNING, NORMAL;

    public String getName() {
        return name();
    }
}

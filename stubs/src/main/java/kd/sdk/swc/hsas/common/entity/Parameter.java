// Stand-in for the SDK's description of one argument of a function call in a formula.
package kd.sdk.swc.hsas.common.entity;

public class Parameter {

    private int seq;
    /** Declared type: TEXT, NUM or DATE. */
    private String dataType;
    /** Kind of the argument: NUM, TEXT, SL, FT, BS, SP, AC, VR, FC, BR or CAL. */
    private String type;
    private String valueExp;

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setValueExp(String valueExp) {
        this.valueExp = valueExp;
    }
}

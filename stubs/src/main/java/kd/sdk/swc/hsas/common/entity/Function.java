// Stand-in for the SDK's description of one function call in a formula, handed to the before-save check extension.
package kd.sdk.swc.hsas.common.entity;

import java.util.List;

public class Function {

    private String name;
    private String number;
    private int lineIndex;
    private List<Parameter> parameterList;

    public void setName(String name) {
        this.name = name;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setLineIndex(int lineIndex) {
        this.lineIndex = lineIndex;
    }

    public void setParameterList(List<Parameter> parameterList) {
        this.parameterList = parameterList;
    }
}

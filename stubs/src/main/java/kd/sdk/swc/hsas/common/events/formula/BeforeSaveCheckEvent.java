// Stand-in for the SDK's event of the formula before-save check: the function calls, and the outcome the extension sets.
package kd.sdk.swc.hsas.common.events.formula;

import java.util.ArrayList;
import java.util.List;

import kd.sdk.swc.hsas.common.entity.Function;

public class BeforeSaveCheckEvent {

    private final List<Function> functionList;
    private boolean success = true;
    private List<String> errorMsgList = new ArrayList<>();

    public BeforeSaveCheckEvent(List<Function> functionList) {
        this.functionList = functionList;
    }

    public boolean isSuccess() {
        return success;
    }

    public List<String> getErrorMsgList() {
        return errorMsgList;
    }
}

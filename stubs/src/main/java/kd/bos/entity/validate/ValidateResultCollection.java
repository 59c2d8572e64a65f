// Stand-in for the host platform's validation results of an operation: the failing validators and ids.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.entity.operate.result.OperateErrorInfo;

public class ValidateResultCollection {

    private final List<ValidateResult> validateErrors = new ArrayList<>();

    public void addValidateError(ValidateResult validateResult) {
        validateErrors.add(validateResult);
    }

    public List<ValidateResult> getValidateErrors() {
        return validateErrors;
    }

    public boolean isSuccess() {
        for (ValidateResult validateResult : validateErrors) {
            if (!validateResult.getAllErrorInfo().isEmpty()) {
                return false;
            }
        }
        return true;
    }

    public List<Object> getErrorPkIds() {
        Set<Object> ids = new LinkedHashSet<>();
        for (ValidateResult validateResult : validateErrors) {
            for (OperateErrorInfo errorInfo : validateResult.getAllErrorInfo()) {
                ids.add(errorInfo.getPkValue());
            }
        }
        return new ArrayList<>(ids);
    }
}

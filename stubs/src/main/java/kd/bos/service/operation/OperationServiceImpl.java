// Stand-in for the host platform's local operation service: "save" and "saveafteraudit" store the objects on the in-memory store.
package kd.bos.service.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.orm.store.EntityStore;

public class OperationServiceImpl {

    /**
     * "save" stores each object, with the option's "status" when one is given; "saveafteraudit"
     * stores it audited (status "C"). Any other operation is reported as an error for every object.
     */
    public OperationResult localInvokeOperation(String operationKey, DynamicObject[] dataEntities,
                                                OperateOption option) {
        OperationResult result = new OperationResult();
        ValidateResult errors = new ValidateResult();
        for (DynamicObject dataEntity : dataEntities) {
            if ("save".equals(operationKey) || "saveafteraudit".equals(operationKey)) {
                String status = "saveafteraudit".equals(operationKey) ? "C" : option.getVariableValue("status", null);
                if (status != null) {
                    dataEntity.set("status", status);
                }
                EntityStore.save(dataEntity);
                result.getSuccessPkIds().add(dataEntity.getPkValue());
            } else {
                errors.addErrorInfo(new OperateErrorInfo(dataEntity.getPkValue(),
                    "Operation " + operationKey + " is not supported"));
            }
        }
        if (!errors.getAllErrorInfo().isEmpty()) {
            result.getValidateResult().addValidateError(errors);
            result.setSuccess(false);
        }
        return result;
    }
}

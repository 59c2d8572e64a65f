// Stand-in for the host platform's operation service: "save" and "delete" run on the in-memory store.
package kd.bos.servicehelper.operation;

import java.util.Collections;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.orm.store.EntityStore;

public class OperationServiceHelper {

    /**
     * "save" gives new objects an id and stores them; "delete" removes the stored records by id.
     * An object of another entity, a record to delete that is not stored, or any other operation
     * key is reported as a validation error and makes the result unsuccessful.
     */
    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities,
                                                 OperateOption option) {
        OperationResult result = new OperationResult();
        ValidateResult errors = new ValidateResult();
        for (DynamicObject dataEntity : dataEntities) {
            String error = null;
            if (!entityNumber.equals(dataEntity.getDataEntityType().getName())) {
                error = "Data entity " + dataEntity.getDataEntityType().getName() + " is not " + entityNumber;
            } else if ("save".equals(operationKey)) {
                EntityStore.save(dataEntity);
            } else if ("delete".equals(operationKey)) {
                if (EntityStore.delete(entityNumber, Collections.singletonList(dataEntity.getPkValue())) == 0) {
                    error = "Record " + dataEntity.getPkValue() + " of " + entityNumber + " does not exist";
                }
            } else {
                error = "Operation " + operationKey + " is not supported";
            }
            if (error == null) {
                result.getSuccessPkIds().add(dataEntity.getPkValue());
            } else {
                errors.addErrorInfo(new OperateErrorInfo(dataEntity.getPkValue(), error));
            }
        }
        if (!errors.getAllErrorInfo().isEmpty()) {
            result.getValidateResult().addValidateError(errors);
            result.setSuccess(false);
            result.setMessage(errors.getAllErrorInfo().get(0).getMessage());
        }
        return result;
    }
}

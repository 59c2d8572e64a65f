// Stand-in for the host platform's form view contract.
package kd.bos.form;

public interface IFormView {

    IPageCache getPageCache();

    String getPageId();

    default FormShowParameter getFormShowParameter() {
        return null;
    }

    default <T> T getControl(String key) {
        return null;
    }

    default kd.bos.entity.datamodel.IDataModel getModel() {
        return null;
    }

    default void showForm(FormShowParameter parameter) {
    }

    default kd.bos.entity.operate.result.OperationResult invokeOperation(String operationKey) {
        return null;
    }

    default void showSuccessNotification(String message) {
    }

    default void showErrorNotification(String message) {
    }

    default void updateView(String key) {
    }

    default void setEnable(Boolean enable, int row, String... keys) {
    }

    default void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
    }

    default void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes confirmTypes,
                             ConfirmCallBackListener listener) {
    }
}

// Stand-in for the host platform's form view contract.
package kd.bos.form;

public interface IFormView {

    IPageCache getPageCache();

    String getPageId();

    /** The parameter this view was opened with. */
    default FormShowParameter getFormShowParameter() {
        throw new UnsupportedOperationException("getFormShowParameter");
    }

    /** The control of this key on the form. */
    default <T> T getControl(String key) {
        throw new UnsupportedOperationException("getControl");
    }

    default void showForm(FormShowParameter parameter) {
        throw new UnsupportedOperationException("showForm");
    }

    default kd.bos.entity.operate.result.OperationResult invokeOperation(String operationKey) {
        throw new UnsupportedOperationException("invokeOperation");
    }

    default void showSuccessNotification(String message) {
        throw new UnsupportedOperationException("showSuccessNotification");
    }

    default void showErrorNotification(String message) {
        throw new UnsupportedOperationException("showErrorNotification");
    }

    default kd.bos.entity.datamodel.IDataModel getModel() {
        throw new UnsupportedOperationException("getModel");
    }

    default void setEnable(Boolean enable, String... keys) {
        throw new UnsupportedOperationException("setEnable");
    }

    default void showTipNotification(String message) {
        throw new UnsupportedOperationException("showTipNotification");
    }
}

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
}

// Stand-in for the host platform's form view contract.
package kd.bos.form;

public interface IFormView {

    IPageCache getPageCache();

    String getPageId();

    /** The view that opened this one; a view that records no parent has none. */
    default IFormView getParentView() {
        throw new UnsupportedOperationException("this view has no parent view");
    }

    /** Shows a form; a view that records nothing cannot show one. */
    default void showForm(FormShowParameter parameter) {
        throw new UnsupportedOperationException("this view cannot show forms");
    }

    /** Pushes the other view's pending actions to the client. */
    default void sendFormAction(IFormView view) {
        throw new UnsupportedOperationException("this view cannot send form actions");
    }

    default void showErrorNotification(String message) {
        throw new UnsupportedOperationException("this view cannot show notifications");
    }
}

// Stand-in for the host platform's form view contract.
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;


public interface IFormView {

    IPageCache getPageCache();

    String getPageId();

    /** The parameter this view was opened with. */
    FormShowParameter getFormShowParameter();

    IDataModel getModel();

    /** The control of this key on the form. */
    <T> T getControl(String key);

    void updateView(String key);

    void showForm(FormShowParameter parameter);

    OperationResult invokeOperation(String operationKey);

    void showSuccessNotification(String message);

    void showErrorNotification(String message);

    /** The view that opened this one. */
    IFormView getParentView();

    /** Pushes the other view's pending actions to the client. */
    void sendFormAction(IFormView view);

    void setEnable(Boolean enable, String... keys);

    void showTipNotification(String message);

    /** Enables or disables the fields of one entry row. */
    void setEnable(Boolean enable, int row, String... keys);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes confirmTypes,
                     ConfirmCallBackListener listener);

    /** Sends the file at the url to the client. */
    void download(String url);
}

// Stand-in for the host platform's form view contract.
package kd.bos.form;

public interface IFormView {

    IPageCache getPageCache();

    String getPageId();

    void showForm(FormShowParameter parameter);

    kd.bos.entity.datamodel.IDataModel getModel();

    <T extends kd.bos.form.control.Control> T getControl(String key);

    void setEnable(Boolean enable, String... keys);

    void showTipNotification(String message);

    void showErrorNotification(String message);

    /** Parameters of the form this view shows (a history page's carry a history flag). */
    FormShowParameter getFormShowParameter();
}

// Stand-in for the host platform's form view contract.
package kd.bos.form;

public interface IFormView {

    IPageCache getPageCache();

    String getPageId();

    kd.bos.entity.datamodel.IDataModel getModel();

    void updateView(String key);

    <T extends kd.bos.form.control.Control> T getControl(String key);
}

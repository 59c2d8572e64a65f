// Stand-in for the host platform's form view contract.
package kd.bos.form;

public interface IFormView {

    IPageCache getPageCache();

    String getPageId();

    FormShowParameter getFormShowParameter();
}

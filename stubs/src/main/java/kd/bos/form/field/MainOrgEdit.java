// Stand-in for the host platform's main-organization field control.
package kd.bos.form.field;

public class MainOrgEdit extends BasedataEdit {

    public MainOrgEdit(String key) {
        super(key);
    }
}

// Stand-in for the host platform's form control: a control with its key.
package kd.bos.form.control;


public class Control {

    private String key;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    private boolean enable = true;

    public Control() {
    }

    public Control(String key) {
        this.key = key;
    }

    public void setEnable(String rowKey, boolean enable, int rowIndex) {
        this.enable = enable;
    }

    public boolean isEnable() {
        return enable;
    }
}

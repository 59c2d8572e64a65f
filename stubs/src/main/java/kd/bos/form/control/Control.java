// Stand-in for the host platform's form control: a key and an enabled flag.
package kd.bos.form.control;

public class Control {

    private String key;
    private boolean enable = true;

    public Control() {
    }

    public Control(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public void setEnable(String rowKey, boolean enable, int rowIndex) {
        this.enable = enable;
    }

    public boolean isEnable() {
        return enable;
    }
}

// Stand-in for the host platform's entry column layout: one grid column with its field kind and display settings.
package kd.bos.metadata.form.control;

public class EntryFieldAp {

    private String key;
    private String name;
    private String fieldType;
    private String lock;
    private boolean hidden;
    private boolean fixed;
    private int scale;
    private int maxLength;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public void setLock(String lock) {
        this.lock = lock;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public boolean isFixed() {
        return fixed;
    }

    public void setFixed(boolean fixed) {
        this.fixed = fixed;
    }

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }
}

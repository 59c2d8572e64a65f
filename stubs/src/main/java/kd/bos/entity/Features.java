// Stand-in for the host platform's field features (copy, export and the like) of dynamic fields.
package kd.bos.entity;

public class Features {

    private boolean copy;
    private boolean export;

    public boolean isCopyable() {
        return copy;
    }

    public void setCopyable(boolean copy) {
        this.copy = copy;
    }

    public boolean isExportable() {
        return export;
    }

    public void setExportable(boolean export) {
        this.export = export;
    }
}

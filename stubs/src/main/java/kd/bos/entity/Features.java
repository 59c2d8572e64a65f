// Stand-in for the host platform's field features (copy, export and the like) of dynamic fields.
package kd.bos.entity;

public class Features {

    private boolean copy;
    private boolean export;

    public void setCopyable(boolean copy) {
        this.copy = copy;
    }

    public void setExportable(boolean export) {
        this.export = export;
    }
}

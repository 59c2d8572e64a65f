// Stand-in for the salary base library's dynamic text column description.
package kd.swc.hsbp.common.dynamic.grid;

public class TextFieldParamContainer extends EntryParamContainer {

    private int maxLength;
    private boolean fixed;

    @Override
    public String getFieldType() {
        return "text";
    }

    public int getMaxLength() {
        return maxLength;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    public boolean isFixed() {
        return fixed;
    }

    public void setFixed(boolean fixed) {
        this.fixed = fixed;
    }
}

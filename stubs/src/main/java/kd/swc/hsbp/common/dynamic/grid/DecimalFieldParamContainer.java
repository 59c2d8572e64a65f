// Stand-in for the salary base library's dynamic decimal column description.
package kd.swc.hsbp.common.dynamic.grid;

public class DecimalFieldParamContainer extends EntryParamContainer {

    private boolean zeroShow;
    private boolean enableNull;
    private int scale;
    private int precision;

    @Override
    public String getFieldType() {
        return "decimal";
    }

    public void setZeroShow(boolean zeroShow) {
        this.zeroShow = zeroShow;
    }

    public void setEnableNull(boolean enableNull) {
        this.enableNull = enableNull;
    }

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    public void setPrecision(int precision) {
        this.precision = precision;
    }
}

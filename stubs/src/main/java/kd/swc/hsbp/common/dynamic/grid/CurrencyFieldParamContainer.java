// Stand-in for the salary base library's dynamic currency column description: a base-data reference column.
package kd.swc.hsbp.common.dynamic.grid;

public class CurrencyFieldParamContainer extends EntryParamContainer {

    private String baseEntityId;
    private String displayProp;

    @Override
    public String getFieldType() {
        return "currency";
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    public void setDisplayProp(String displayProp) {
        this.displayProp = displayProp;
    }
}

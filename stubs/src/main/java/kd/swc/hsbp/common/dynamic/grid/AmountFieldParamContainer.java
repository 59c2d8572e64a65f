// Stand-in for the salary base library's dynamic amount column description: a decimal column tied to a currency column.
package kd.swc.hsbp.common.dynamic.grid;

public class AmountFieldParamContainer extends DecimalFieldParamContainer {

    private String controlPropName;
    private String currencyFieldId;

    @Override
    public String getFieldType() {
        return "amount";
    }

    public void setControlPropName(String controlPropName) {
        this.controlPropName = controlPropName;
    }

    public void setCurrencyFieldId(String currencyFieldId) {
        this.currencyFieldId = currencyFieldId;
    }
}

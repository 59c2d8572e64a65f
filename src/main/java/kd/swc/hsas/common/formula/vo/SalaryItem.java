/*
 * The salary item whose value a formula computes: its name, its unique code (also the name of the
 * result variable in the execute code) and its data type.
 */
package kd.swc.hsas.common.formula.vo;

import kd.swc.hsbp.common.enums.DataTypeEnum;

public class SalaryItem {

    private String name;

    private String uniquecode;

    private DataTypeEnum type;

    public SalaryItem(String name, String uniquecode, DataTypeEnum type) {
        this.name = name;
        this.uniquecode = uniquecode;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public String getUniquecode() {
        return uniquecode;
    }

    public DataTypeEnum getType() {
        return type;
    }
}

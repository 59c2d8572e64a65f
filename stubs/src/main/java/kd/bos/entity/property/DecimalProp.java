// Stand-in for the host platform's Decimal property type.
package kd.bos.entity.property;



public class DecimalProp extends FieldProp {

    public DecimalProp() {
    }

    public DecimalProp(String name) {
        super(name, java.math.BigDecimal.class);
    }
}

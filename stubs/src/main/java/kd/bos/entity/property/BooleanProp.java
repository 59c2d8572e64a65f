// Stand-in for the host platform's Boolean property type.
package kd.bos.entity.property;



public class BooleanProp extends FieldProp {

    public BooleanProp() {
    }
}

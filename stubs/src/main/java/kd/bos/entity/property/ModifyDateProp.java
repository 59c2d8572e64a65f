// Stand-in for the host platform's ModifyDateProp: a field filled by the platform (creator, modifier and their times).
package kd.bos.entity.property;

public class ModifyDateProp extends FieldProp {

    public ModifyDateProp() {
    }
}

// Stand-in for the host platform's CreateDateProp: a field filled by the platform (creator, modifier and their times).
package kd.bos.entity.property;

public class CreateDateProp extends FieldProp {

    public CreateDateProp() {
    }
}

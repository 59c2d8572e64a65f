// Stand-in for the host platform's DateTime property type.
package kd.bos.entity.property;



public class DateTimeProp extends FieldProp {

    public DateTimeProp() {
    }

    public DateTimeProp(String name) {
        super(name, java.util.Date.class);
    }
}

// Stand-in for the host platform's Text property type.
package kd.bos.entity.property;



public class TextProp extends FieldProp {

    public TextProp() {
    }

    public TextProp(String name) {
        super(name, String.class);
    }
}

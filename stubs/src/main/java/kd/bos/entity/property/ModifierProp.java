// Stand-in for the host platform's ModifierProp: a field filled by the platform (creator, modifier and their times).
package kd.bos.entity.property;

public class ModifierProp extends FieldProp {

    public ModifierProp() {
    }
}

// Stand-in for the host platform's CreaterProp: a field filled by the platform (creator, modifier and their times).
package kd.bos.entity.property;

public class CreaterProp extends FieldProp {

    public CreaterProp() {
    }
}

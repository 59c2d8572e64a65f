// Stand-in for the host platform's VarcharProp: a typed field of an entity, as read from entity metadata.
package kd.bos.entity.property;

public class VarcharProp extends FieldProp {
}

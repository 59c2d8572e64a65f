// Stand-in for the host platform's PictureProp: a typed field of an entity, as read from entity metadata.
package kd.bos.entity.property;

public class PictureProp extends FieldProp {
}

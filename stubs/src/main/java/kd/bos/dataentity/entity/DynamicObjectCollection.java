// Stand-in for the host platform's entry collection: rows of one type that live inside a parent.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * addNew makes a row of the collection's type, gives it the collection's parent, and appends it.
 */
public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private static final long serialVersionUID = 1L;

    private DynamicObjectType dynamicObjectType;
    private transient Object parent;

    public DynamicObjectCollection() {
        this(new DynamicObjectType("entry"), null);
    }

    public DynamicObjectCollection(DynamicObjectType dynamicObjectType, Object parent) {
        this.dynamicObjectType = dynamicObjectType;
        this.parent = parent;
    }

    public DynamicObjectType getDynamicObjectType() {
        return dynamicObjectType;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(dynamicObjectType);
        row.setParent(parent);
        add(row);
        return row;
    }
}

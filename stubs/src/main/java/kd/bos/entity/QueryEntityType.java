// Stand-in for the host platform's query entity type: the type of an entity read through a query entity.
package kd.bos.entity;

public class QueryEntityType extends MainEntityType {

    public QueryEntityType(String name) {
        super(name);
    }
}

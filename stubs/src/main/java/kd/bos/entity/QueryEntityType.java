// Stand-in for the host platform's query-entity type: the type of a query entity (a read-only view over other entities).
package kd.bos.entity;

public class QueryEntityType extends MainEntityType {

    public QueryEntityType(String name) {
        super(name);
    }
}

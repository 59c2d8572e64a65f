// Stand-in for the host platform's query entity type: a read model named like an entity; its rows are read from the store under that name.
package kd.bos.entity;

public class QueryEntityType extends MainEntityType {

    public QueryEntityType() {
    }

    public QueryEntityType(String name) {
        super(name);
    }
}

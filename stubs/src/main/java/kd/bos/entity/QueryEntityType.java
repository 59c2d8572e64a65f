// Stand-in for the host platform's query entity type: a main entity type used for joined list queries.
package kd.bos.entity;


public class QueryEntityType extends MainEntityType {

    public QueryEntityType(String name) {
        super(name);
    }
}

// Stand-in for the host platform's design-time entity metadata: its key only.
package kd.bos.metadata.entity;

public class EntityMetadata {

    private String key;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}

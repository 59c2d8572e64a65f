// Stand-in for the host platform's form configuration: the entity a form edits.
package kd.bos.form;

public class FormConfig {

    private String entityTypeId;

    public String getEntityTypeId() {
        return entityTypeId;
    }

    public void setEntityTypeId(String entityTypeId) {
        this.entityTypeId = entityTypeId;
    }
}

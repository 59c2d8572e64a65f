// Stand-in for the SDK's import entity: the entity imported, with field tips and required flags by "entity.field" key.
package kd.sdk.swc.hsas.common.entity;

import java.util.HashMap;
import java.util.Map;

public class ImportEntity {

    private String entityId;
    private Map<String, String> fieldTipMap = new HashMap<>();
    private Map<String, Boolean> fieldMustMap = new HashMap<>();

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public Map<String, String> getFieldTipMap() {
        return fieldTipMap;
    }

    public void setFieldTipMap(Map<String, String> fieldTipMap) {
        this.fieldTipMap = fieldTipMap;
    }

    public Map<String, Boolean> getFieldMustMap() {
        return fieldMustMap;
    }

    public void setFieldMustMap(Map<String, Boolean> fieldMustMap) {
        this.fieldMustMap = fieldMustMap;
    }
}

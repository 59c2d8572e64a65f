// Stand-in for the salary base library's dynamic grid column description: key, title, width, lock states and visibility.
package kd.swc.hsbp.common.dynamic.grid;

import kd.bos.entity.Features;
import kd.bos.metadata.entity.EntityMetadata;

public abstract class EntryParamContainer {

    private String key;
    private String name;
    private String width;
    private String lock;
    private String visible;
    private String textAlign;
    private EntityMetadata entityMetadata;
    private Features features;

    /** The kind of field this column holds: text, decimal, amount, currency or date. */
    public abstract String getFieldType();

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setWidth(String width) {
        this.width = width;
    }

    public String getLock() {
        return lock;
    }

    public void setLock(String lock) {
        this.lock = lock;
    }

    /** The states in which the column shows; null shows it always, "" hides it. */
    public String getVisible() {
        return visible;
    }

    public void setVisible(String visible) {
        this.visible = visible;
    }

    public void setTextAlign(String textAlign) {
        this.textAlign = textAlign;
    }

    public void setEntityMetadata(EntityMetadata entityMetadata) {
        this.entityMetadata = entityMetadata;
    }

    public void setFeatures(Features features) {
        this.features = features;
    }
}

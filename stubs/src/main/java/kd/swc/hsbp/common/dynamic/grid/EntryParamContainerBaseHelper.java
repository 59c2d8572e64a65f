// Stand-in for the salary base library's dynamic grid builder: turns column descriptions into grid layout and entry properties.
package kd.swc.hsbp.common.dynamic.grid;

import java.util.List;

import kd.bos.entity.EntryType;
import kd.bos.entity.Features;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.TextProp;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;

public class EntryParamContainerBaseHelper {

    private EntryParamContainerBaseHelper() {
    }

    public static EntryAp createEntryAp(String key) {
        EntryAp entryAp = new EntryAp();
        entryAp.setKey(key);
        return entryAp;
    }

    public static Features createInitFeature(boolean enable) {
        Features features = new Features();
        features.setCopyable(enable);
        features.setExportable(enable);
        return features;
    }

    /** Adds one column to the grid per description, in order, and returns the grid. */
    public static EntryAp createControlAp(EntryAp entryAp, List<EntryParamContainer> params) {
        for (EntryParamContainer param : params) {
            EntryFieldAp fieldAp = new EntryFieldAp();
            fieldAp.setKey(param.getKey());
            fieldAp.setName(param.getName());
            fieldAp.setFieldType(param.getFieldType());
            fieldAp.setLock(param.getLock());
            fieldAp.setHidden("".equals(param.getVisible()));
            if (param instanceof TextFieldParamContainer) {
                fieldAp.setFixed(((TextFieldParamContainer) param).isFixed());
                fieldAp.setMaxLength(((TextFieldParamContainer) param).getMaxLength());
            }
            if (param instanceof DecimalFieldParamContainer) {
                fieldAp.setScale(((DecimalFieldParamContainer) param).getScale());
            }
            entryAp.getItems().add(fieldAp);
        }
        return entryAp;
    }

    /** Registers one property per description on the entry type. */
    public static void registProp(List<EntryParamContainer> params, EntryType entryType) {
        for (EntryParamContainer param : params) {
            String key = param.getKey();
            if (param instanceof DecimalFieldParamContainer) {
                entryType.addProperty(new DecimalProp(key));
            } else if (param instanceof DateTimeParamContainer) {
                entryType.addProperty(new DateTimeProp(key));
            } else if (param instanceof CurrencyFieldParamContainer) {
                entryType.addProperty(new BasedataProp(key, ((CurrencyFieldParamContainer) param).getBaseEntityId()));
            } else {
                entryType.addProperty(new TextProp(key));
            }
        }
    }
}

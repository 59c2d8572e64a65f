// Stand-in for the base library's item data helper: the scale of a data precision read from the store.
package kd.swc.hsbp.business.item.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.store.EntityStore;

public class ItemDataUtils {

    private ItemDataUtils() {
    }

    /** The scale of the hsbs_dataprecision record, or 0 when there is none. */
    public static int getScal(Long dataPrecisionId) {
        DynamicObject precision = EntityStore.peek("hsbs_dataprecision", dataPrecisionId);
        return precision == null ? 0 : precision.getInt("scale");
    }
}

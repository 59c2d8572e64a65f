// Stand-in for the salary base library's item data utilities: precision and rounding records ("hsbs_dataprecision".scale, "hsbs_dataround".roundingmode) read from the in-memory store.
package kd.swc.hsbp.business.item.utils;

import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.store.EntityStore;

public class ItemDataUtils {

    /** The number of decimals of a data precision record; 0 when there is none. */
    public static int getScal(long precisionId) {
        DynamicObject precision = EntityStore.peek("hsbs_dataprecision", precisionId);
        return precision == null ? 0 : precision.getInt("scale");
    }

    /** The rounding mode named by a rounding record (a RoundingMode name); HALF_UP when unset. */
    public static RoundingMode getRoundingMode(long dataRoundId) {
        DynamicObject round = EntityStore.peek("hsbs_dataround", dataRoundId);
        String mode = round == null ? null : round.getString("roundingmode");
        return mode == null || mode.isEmpty() ? RoundingMode.HALF_UP : RoundingMode.valueOf(mode);
    }
}

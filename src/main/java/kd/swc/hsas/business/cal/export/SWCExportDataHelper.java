package kd.swc.hsas.business.cal.export;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Helpers shared by the Excel exports.
 */
public class SWCExportDataHelper {

    /**
     * One column descriptor ({key, name}) per header entry, in the header map's order.
     */
    public static List<Map<String, String>> HeadMapToListMap(Map<String, String> headMap) {
        List<Map<String, String>> headList = new ArrayList<>(headMap.size());
        for (Map.Entry<String, String> entry : headMap.entrySet()) {
            Map<String, String> column = new HashMap<>(2);
            column.put("key", entry.getKey());
            column.put("name", entry.getValue());
            headList.add(column);
        }
        return headList;
    }
}

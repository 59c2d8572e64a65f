package kd.swc.hsas.business.cal.export;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 导出数据工具
 */
public class SWCExportDataHelper {

    /**
     * One map per header column, in the header map's order: {"key": field key, "name": title}.
     */
    public static List<Map<String, String>> HeadMapToListMap(Map<String, String> headers) {
        List<Map<String, String>> headList = new ArrayList<>(headers.size());
        for (Map.Entry<String, String> header : headers.entrySet()) {
            Map<String, String> column = new HashMap<>(4);
            column.put("key", header.getKey());
            column.put("name", header.getValue());
            headList.add(column);
        }
        return headList;
    }
}

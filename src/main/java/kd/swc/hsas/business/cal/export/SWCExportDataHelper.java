package kd.swc.hsas.business.cal.export;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.xssf.streaming.SXSSFWorkbook;

import kd.bos.cache.CacheFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 导出数据工具
 */
public class SWCExportDataHelper {

    private static final Log logger = LogFactory.getLog(SWCExportDataHelper.class);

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

    /**
     * 将工作簿存为临时文件（文件名加.xlsx），返回下载地址；失败返回空串
     */
    public static String storeFile(SXSSFWorkbook wb, String fileName) {
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            wb.write(out);
            return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName + ".xlsx",
                    new ByteArrayInputStream(out.toByteArray()), 5000);
        } catch (Exception e) {
            logger.error("storeFile error: ", e);
            return "";
        } finally {
            wb.dispose();
        }
    }
}

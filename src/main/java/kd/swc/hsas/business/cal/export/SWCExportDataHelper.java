package kd.swc.hsas.business.cal.export;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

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
     * Writes the workbook to the temporary file cache as fileName.xlsx and returns its download
     * url; "" when writing fails. The workbook's temporary files are disposed of either way.
     */
    public static String storeFile(SXSSFWorkbook wb, String fileName) {
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            wb.write(out);
            try (InputStream in = new ByteArrayInputStream(out.toByteArray())) {
                return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName + ".xlsx", in, 5000);
            }
        } catch (Exception exception) {
            logger.error("SWCExportDataHelper.storeFile error", exception);
            return "";
        } finally {
            wb.dispose();
        }
    }
}

package kd.swc.hsas.business.bankoffer.excel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.poi.xssf.streaming.SXSSFWorkbook;

import kd.bos.cache.CacheFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Excel文件工具
 */
public class ExcelHelper {

    private static final Log logger = LogFactory.getLog(ExcelHelper.class);

    /** Seconds a stored file stays downloadable. */
    private static final int FILE_TIMEOUT = 7200;

    /**
     * Writes the workbook and keeps it as a temporary download file under the given name; returns
     * its download url.
     */
    public static String storeFile(SXSSFWorkbook wb, String fileName) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        wb.write(out);
        String url = CacheFactory.getCommonCacheFactory().getTempFileCache()
                .saveAsUrl(fileName, new ByteArrayInputStream(out.toByteArray()), FILE_TIMEOUT);
        logger.info("excel file {} stored: {}", fileName, url);
        return url;
    }
}

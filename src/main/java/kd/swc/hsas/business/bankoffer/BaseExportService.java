/*
 * Writes the file of one bank-offer export batch. It loads the batch's pay details, turns each
 * into one row of column values (a custom column reads the field that its custom-field record's
 * number names from the pay detail's record in the column's query table; a detail whose required
 * column is empty goes to the batch's error ids instead), fills the {field} placeholders of the
 * file name and heads from the first exported detail ("totalnum" and "exportdate" from the
 * batch), lets the subclass write the file body, and stores the file through the temporary file
 * cache; its url goes into the export's app cache under "url_<batchId>". Exported details become
 * EXPORTED and are unlocked; failed ones go back to UNDEXPORT (the export thread unlocks them);
 * the progress counts both.
 */
package kd.swc.hsas.business.bankoffer;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.agencypay.AgencyPayHelper;
import kd.swc.hsas.business.agencypay.PayDetailLockHelper;
import kd.swc.hsas.business.bankoffer.vo.exportPackage.DataPackage;
import kd.swc.hsas.common.dto.BankOfferBatchExportDTO;
import kd.swc.hsas.common.dto.BankOfferExportFiledDTO;
import kd.swc.hsas.common.enums.BankOfferEnum;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 报盘导出
 */
public abstract class BaseExportService {

    private static final Log logger = LogFactory.getLog(BaseExportService.class);

    /**
     * Display fields tried in this order for a reference value; the first non-empty one is
     * written, so a bank card shows its card number before its number or name.
     */
    private static final String[] REF_DISPLAY_FIELDS = {"bankcardnum", "number", "name"};

    /**
     * Holds the batch, template, export fields and head fields of this export; the subclass reads
     * it when writing the file.
     */
    protected final DataPackage dataPackage;

    protected BaseExportService(DataPackage dataPackage) {
        this.dataPackage = dataPackage;
    }

    public void handleExport() throws Exception {
        BankOfferBatchExportDTO batch = dataPackage.getBatchExportDTO();
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_paydetail");
        // Only the batch's locked ids are read, ordered by id, so rows come out in id order.
        DynamicObject[] payDetails = helper.query(getSelectFields(),
                new QFilter[] {new QFilter("id", "in", batch.getLockDataIds())}, "id");
        List<List<String>> rows = new ArrayList<>(payDetails.length);
        List<DynamicObject> exported = new ArrayList<>(payDetails.length);
        List<Long> exportedIds = new ArrayList<>(payDetails.length);
        for (DynamicObject payDetail : payDetails) {
            List<String> row = buildRow(payDetail);
            // A null row means a required column was empty. The detail is added to the error ids
            // and set back to UNDEXPORT instead of being written.
            if (row == null) {
                batch.getErrorIds().add(payDetail.getLong("id"));
                payDetail.set("bankofferstatus", BankOfferEnum.UNDEXPORT.getCode());
                continue;
            }
            rows.add(row);
            exported.add(payDetail);
            exportedIds.add(payDetail.getLong("id"));
            payDetail.set("bankofferstatus", BankOfferEnum.EXPORTED.getCode());
        }
        // Head values come from the first exported detail. When nothing was exported, detail
        // fields are empty and only totalnum and exportdate have values.
        Map<String, String> headValues = getHeadValues(exported.isEmpty() ? null : exported.get(0), rows.size());
        String fileName = BankOfferHelper.extractMessage(dataPackage.getBankOfferTpl().getString("filename"), null,
                headValues);
        // If the file name is empty after replacement, the template name is used before the
        // extension is added.
        if (SWCStringUtils.isEmpty(fileName)) {
            fileName = dataPackage.getBankOfferTpl().getString("name");
        }
        fileName = fileName + getFileExtension();
        byte[] content = writeFile(headValues, rows);
        // The stored file stays downloadable for 7200 seconds.
        String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName,
                new ByteArrayInputStream(content), 7200);
        // The url goes into the record's app cache under url_<batchId>, the same cache that holds
        // the progress updated below.
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "SWC_BANKOFFER_%s", batch.getRecordId()));
        appCache.put("url_" + batch.getBatchId(), url);
        // Saves the new bankofferstatus of every loaded detail, both failed and exported.
        helper.update(payDetails);
        // Only exported ids are unlocked here.
        PayDetailLockHelper.unlockData(batch.getLockUuid(), batch.getOperate(), exportedIds);
        // Finish grows by every loaded detail, and fail by the size of the batch's whole error-id
        // list.
        BankOfferHelper.updateBankOfferProgressInfo(appCache, batch.getRecordId(), batch.getErrorIds().size(),
                payDetails.length);
        logger.info("BaseExportService handleExport batch {} exported {}, failed {}.", batch.getBatchId(),
                exportedIds.size(), batch.getErrorIds().size());
    }

    private String getSelectFields() {
        // A linked set keeps the select list free of duplicates in first-seen order. id and
        // bankofferstatus are always needed for the error ids and the status update.
        Set<String> fields = new LinkedHashSet<>();
        fields.add("id");
        fields.add("bankofferstatus");
        for (BankOfferExportFiledDTO field : dataPackage.getExportFields()) {
            // Only source "2" columns read a pay-detail field; fixed and custom columns need
            // nothing selected here.
            if ("2".equals(field.getFieldSource()) && SWCStringUtils.isNotEmpty(field.getFieldSelect())) {
                fields.add(field.getFieldSelect());
            }
        }
        for (String field : dataPackage.getHeadFields()) {
            // totalnum and exportdate are computed in getHeadValues, so they are left out of the
            // query.
            if (SWCStringUtils.isNotEmpty(field) && !"totalnum".equals(field) && !"exportdate".equals(field)) {
                fields.add(field);
            }
        }
        return String.join(",", fields);
    }

    /**
     * 一行的各列值；必填列为空时返回 null
     */
    protected List<String> buildRow(DynamicObject payDetail) {
        List<String> row = new ArrayList<>(dataPackage.getExportFields().size());
        for (BankOfferExportFiledDTO field : dataPackage.getExportFields()) {
            String value;
            // Source "1" takes the template's fixed value, "2" a pay-detail field and "4" a custom
            // field; any other source gives an empty value.
            if ("1".equals(field.getFieldSource())) {
                value = field.getFieldValue();
            } else if ("2".equals(field.getFieldSource())) {
                value = getDetailValue(payDetail, field.getFieldSelect(), field.getIsShowThousandth());
            } else if ("4".equals(field.getFieldSource())) {
                value = getCustomValue(payDetail, field);
            } else {
                value = "";
            }
            // The first empty required column stops the row and adds one to that column's error
            // count.
            if (SWCStringUtils.isEmpty(value) && !field.getIsNull()) {
                field.getErrorCount().incrementAndGet();
                return null;
            }
            row.add(fix(value == null ? "" : value, field));
        }
        return row;
    }

    private String fix(String value, BankOfferExportFiledDTO field) {
        // Pads up to the fixed length with the first character of fixContent, or a space; longer
        // values are not cut. For example, length 6, fill "0" and way "1" turn 123 into 000123,
        // and any other way gives 123000.
        int length = field.getFieldLength();
        if (length <= 0 || value.length() >= length) {
            return value;
        }
        String fill = SWCStringUtils.isEmpty(field.getFixContent()) ? " " : field.getFixContent().substring(0, 1);
        StringBuilder padding = new StringBuilder();
        while (padding.length() + value.length() < length) {
            padding.append(fill);
        }
        return "1".equals(field.getFixWay()) ? padding + value : value + padding;
    }

    /**
     * 自定义字段：在 fieldquerytable 中取该发放明细的记录，读自定义字段编码所指的字段
     */
    protected String getCustomValue(DynamicObject payDetail, BankOfferExportFiledDTO field) {
        // The custom-field record is found by the column's select value, and its number names the
        // field to read; the query-table record is found by the pay-detail id. A missing custom
        // field gives a null key and so an empty value.
        DynamicObject customField = new SWCDataServiceHelper("hsas_bankoffercustomfield").queryOne("number",
                field.getFieldSelect());
        String fieldKey = customField == null ? null : customField.getString("number");
        DynamicObject record = new SWCDataServiceHelper(field.getFieldQueryTable()).queryOne(fieldKey,
                payDetail.getLong("id"));
        return getDetailValue(record, fieldKey, field.getIsShowThousandth());
    }

    protected String getDetailValue(DynamicObject payDetail, String field, boolean showThousandth) {
        if (payDetail == null || field == null) {
            return "";
        }
        Object value = payDetail.get(field);
        // A reference value returns its first non-empty display field, or empty text.
        if (value instanceof DynamicObject) {
            for (String display : REF_DISPLAY_FIELDS) {
                String text = payDetail.getString(field + "." + display);
                if (SWCStringUtils.isNotEmpty(text)) {
                    return text;
                }
            }
            return "";
        }
        if (value instanceof BigDecimal) {
            String text = ((BigDecimal) value).toPlainString();
            // Amounts are written in plain notation, so 1E+3 becomes 1000, and are passed through
            // AgencyPayHelper when thousands separators are on.
            return showThousandth ? AgencyPayHelper.formateDecimal(text) : text;
        }
        if (value instanceof Date) {
            // Date values use yyyy-MM-dd, while the exportdate head uses yyyyMMdd.
            return new SimpleDateFormat("yyyy-MM-dd").format((Date) value);
        }
        return value == null ? "" : value.toString();
    }

    /**
     * 表头字段的值
     */
    protected Map<String, String> getHeadValues(DynamicObject firstPayDetail, int totalNum) {
        Map<String, String> headValues = new HashMap<>(16);
        for (String field : dataPackage.getHeadFields()) {
            // A null first detail gives empty text for every head field.
            headValues.put(field, getDetailValue(firstPayDetail, field, false));
        }
        headValues.put("totalnum", String.valueOf(totalNum));
        headValues.put("exportdate", new SimpleDateFormat("yyyyMMdd").format(new Date()));
        return headValues;
    }

    protected abstract String getFileExtension();

    protected abstract byte[] writeFile(Map<String, String> headValues, List<List<String>> rows) throws Exception;
}

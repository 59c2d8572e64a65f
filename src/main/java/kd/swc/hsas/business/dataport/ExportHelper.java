package kd.swc.hsas.business.dataport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.poi.ss.usermodel.DataValidation;
import org.apache.poi.ss.usermodel.DataValidationConstraint;
import org.apache.poi.ss.usermodel.DataValidationHelper;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.IBasedataField;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.web.actions.export.ExportSheetStyle;
import kd.sdk.swc.hsas.common.entity.ImportEntityRel;

/**
 * 引入模板导出工具
 * Writes an import template for the main entity of an import configuration into a streaming
 * workbook. Row 0 names the entity ("caption # entityId"), row 1 is left for per-column tips and
 * row 2 holds one header cell per field of the entity's metadata, "title#entityId.field" (base data
 * fields are imported by number, "entityId.field.number"), with a leading '*' on required fields.
 * Data rows start at row 3. Combo and boolean columns get a drop-down list whose options sit in
 * the hidden drop-down sheet.
 */
public class ExportHelper {

    private static final Log logger = LogFactory.getLog(ExportHelper.class);

    /** Row index of the field header row. */
    private static final int HEADER_ROW_INDEX = 2;

    /** Last row index that the drop-down lists cover. */
    private static final int LAST_DATA_ROW_INDEX = 10000;

    /** Seconds the written template stays downloadable. */
    private static final int FILE_TIMEOUT = 7200;

    public static void writeHeader(SXSSFWorkbook wb, SXSSFSheet sheet, ExportSheetStyle style,
            ImportEntityRel importEntityRel) {
        String entityId = importEntityRel.getMainEntity().getEntityId();
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityId);
        String caption = entityType.getDisplayName() == null ? null : entityType.getDisplayName().getLocaleValue();
        SXSSFRow titleRow = sheet.createRow(0);
        titleRow.createCell(0).setCellValue((caption == null ? entityId : caption) + " # " + entityId);
        // 提示行，由调用方按列填写
        sheet.createRow(1);
        SXSSFRow headerRow = sheet.createRow(HEADER_ROW_INDEX);
        List<DynamicProperty> fields = getFields(entityType);
        for (int i = 0; i < fields.size(); i++) {
            DynamicProperty field = fields.get(i);
            boolean isMust = field instanceof FieldProp && ((FieldProp) field).isMustInput();
            SXSSFCell cell = headerRow.createCell(i);
            cell.setCellValue((isMust ? "*" : "") + getTitle(field) + "#" + entityId + "." + getFieldKey(field));
            cell.setCellStyle(isMust ? style.getTitleMustInputStyle() : style.getTitleStyle());
        }
    }

    public static void writeEntityField(SXSSFWorkbook wb, SXSSFSheet sheet, SXSSFSheet dropDownSheet,
            ExportSheetStyle style, ImportEntityRel importEntityRel) {
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(importEntityRel.getMainEntity().getEntityId());
        List<DynamicProperty> fields = getFields(entityType);
        // Each list column of the drop-down sheet holds the options of one field, one per row.
        int dropDownColumn = 0;
        for (int i = 0; i < fields.size(); i++) {
            DynamicProperty field = fields.get(i);
            sheet.setColumnWidth(i, 20 * 256);
            List<String> options = getOptions(field);
            if (options.isEmpty()) {
                continue;
            }
            for (int j = 0; j < options.size(); j++) {
                SXSSFRow row = dropDownSheet.getRow(j);
                if (row == null) {
                    row = dropDownSheet.createRow(j);
                }
                row.createCell(dropDownColumn).setCellValue(options.get(j));
            }
            String columnName = columnName(dropDownColumn);
            String formula = "'" + dropDownSheet.getSheetName() + "'!$" + columnName + "$1:$" + columnName + "$"
                    + options.size();
            DataValidationHelper helper = sheet.getDataValidationHelper();
            DataValidationConstraint constraint = helper.createFormulaListConstraint(formula);
            DataValidation validation = helper.createValidation(constraint,
                    new CellRangeAddressList(HEADER_ROW_INDEX + 1, LAST_DATA_ROW_INDEX, i, i));
            validation.setShowErrorBox(true);
            sheet.addValidationData(validation);
            dropDownColumn++;
        }
    }

    /**
     * Writes the workbook out, releases its temporary files and stores it as a downloadable file;
     * returns the download url.
     */
    public static String writeFile(SXSSFWorkbook wb, String entityId) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            wb.write(out);
        } finally {
            wb.dispose();
            wb.close();
        }
        String fileName = entityId + "_" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + ".xlsx";
        String url = CacheFactory.getCommonCacheFactory().getTempFileCache()
                .saveAsUrl(fileName, new ByteArrayInputStream(out.toByteArray()), FILE_TIMEOUT);
        logger.info("import template of {} written: {}", entityId, url);
        return url;
    }

    /** The entity's fields in metadata order, without the id and entry properties. */
    private static List<DynamicProperty> getFields(MainEntityType entityType) {
        List<DynamicProperty> fields = new ArrayList<>(16);
        for (IDataEntityProperty property : entityType.getProperties()) {
            if (property instanceof FieldProp && !(property instanceof EntryProp) && !"id".equals(property.getName())) {
                fields.add((DynamicProperty) property);
            }
        }
        return fields;
    }

    private static String getTitle(DynamicProperty field) {
        if (field.getDisplayName() != null && field.getDisplayName().getLocaleValue() != null) {
            return field.getDisplayName().getLocaleValue();
        }
        return field.getName();
    }

    private static String getFieldKey(DynamicProperty field) {
        return field instanceof IBasedataField ? field.getName() + ".number" : field.getName();
    }

    private static List<String> getOptions(DynamicProperty field) {
        List<String> options = new ArrayList<>(8);
        if (field instanceof ComboProp) {
            for (ValueMapItem item : ((ComboProp) field).getComboItems()) {
                options.add(item.getName().getLocaleValue());
            }
        } else if (field instanceof BooleanProp) {
            options.add(ResManager.loadKDString("是", "ExportHelper_0", "swc-hsas-business"));
            options.add(ResManager.loadKDString("否", "ExportHelper_1", "swc-hsas-business"));
        }
        return options;
    }

    /** Column letters of a 0-based column index: 0 → A, 25 → Z, 26 → AA. */
    private static String columnName(int index) {
        StringBuilder name = new StringBuilder();
        for (int i = index + 1; i > 0; i = (i - 1) / 26) {
            name.insert(0, (char) ('A' + (i - 1) % 26));
        }
        return name.toString();
    }
}

/*
 * Turns salary item result rows, one row per proration segment, into StItemResultDTO objects
 * carrying the item value, the difference value and the calculated value (item minus difference).
 * When isCalResult is not "false", rows are grouped by salary item id and walked in the order of
 * the calculation rule's item entries. Within each group the lowest-index segment becomes the
 * parent DTO, the others become its children, and the parent's data source is adjusted from the
 * children's resultcover flags. When isCalResult is "false", every row becomes its own DTO with
 * data source "7". Precision maps, fallback dates and the currency come from the constructor,
 * while isCalResult must be set through its setter before createItemResultDTOList is called.
 */
package kd.swc.hsas.business.cal.itemresult;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsas.common.dto.calitem.BaseItemResultDTO;
import kd.swc.hsas.common.dto.calitem.StItemResultDTO;
import kd.swc.hsbp.business.formula.enums.SaveDataTypeEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 按计算规则的数据源，将薪资项目各段结果生成项目结果DTO
 */
public class SlItemResultFactory extends BaseItemResultFactory {
    /**
     * Result rows; several rows with the same salaryitem.id are segments of one item, told apart
     * by slprorationindex.
     */
    private DynamicObjectCollection salaryItemEntry;
    private DynamicObject calRule;
    /**
     * Maps a data precision id to the decimal scale used for NUM items.
     */
    private Map<Long, Integer> dataPrecisionMap;
    /**
     * Together with endDate, the fallback period for rows whose slstartdate or slenddate is null.
     */
    private Date startDate;
    private Date endDate;
    /**
     * Any value other than the string "false", including the default null, selects the rule-driven
     * grouping path.
     */
    private String isCalResult;
    /**
     * Keyed by salary item id; an item without an entry gets no proportion on its DTOs.
     */
    private Map<Long, Integer> proportionScaleMap;

    public SlItemResultFactory(Long calTableId, Boolean isProration, DynamicObject currency, DynamicObjectCollection salaryItemEntry,
                               DynamicObject calRule, Map<Long, Integer> dataPrecisionMap, Date startDate, Date endDate, Map<Long, Integer> proportionScaleMap) {
        super(calTableId, isProration, currency);
        this.salaryItemEntry = salaryItemEntry;
        this.calRule = calRule;
        this.dataPrecisionMap = dataPrecisionMap;
        this.startDate = startDate;
        this.endDate = endDate;
        this.proportionScaleMap = proportionScaleMap;
    }

    @Override
    public List<BaseItemResultDTO> createItemResultDTOList(Map<Long, String> dataTypeMap) {
        List<BaseItemResultDTO> dtoList = new ArrayList<>(10);
        // Null isCalResult also enters this branch, because only the exact text "false" skips it.
        if (!SWCStringUtils.equals(isCalResult, Boolean.FALSE.toString())) {
            Map<Long, String> salaryItemDataSourceMap = getSalaryItemDataSourceMap();
            // Groups rows per item while keeping each group in entry order until the sort below.
            Map<Long, List<DynamicObject>> salaryItemListMap = new HashMap<>(16);
            for (DynamicObject salaryItemResult : salaryItemEntry) {
                Long salaryItemId = salaryItemResult.getLong("salaryitem.id");
                List<DynamicObject> salaryItemList = salaryItemListMap.computeIfAbsent(salaryItemId,
                        key -> new ArrayList<>(10));
                salaryItemList.add(salaryItemResult);
            }
            // The rule map keeps rule order; rows whose item is absent from the rule are never
            // emitted here, and rule items without rows are skipped.
            for (Map.Entry<Long, String> entry : salaryItemDataSourceMap.entrySet()) {
                Long salaryItemId = entry.getKey();
                List<DynamicObject> salaryItemList = salaryItemListMap.get(salaryItemId);
                String dataSource = entry.getValue();
                if (CollectionUtils.isEmpty(salaryItemList)) {
                    continue;
                }
                DynamicObject temp = salaryItemList.get(0);
                // A lone row that is a real segment (index above 0) and marked resultcover is
                // treated as fully overridden, e.g. one row with index 1 and resultcover true
                // gives "4".
                if (salaryItemList.size() == 1 && temp.getInt("slprorationindex") > 0 && temp.getBoolean("resultcover")) {
                    dataSource = "4";
                }
                // Sorting makes the lowest index the parent, e.g. indexes 2, 0, 1 give parent 0
                // with children 1 and 2 in that order.
                salaryItemList.sort(Comparator.comparingInt(obj -> obj.getInt("slprorationindex")));
                StItemResultDTO itemResultDTO = createItemResultDTO(salaryItemList.get(0), salaryItemId, dataSource,
                        dataTypeMap);
                dtoList.add(itemResultDTO);
                boolean hasManualInput = false;
                boolean hasFormula = false;
                // Starts at 1, so the parent row's own resultcover flag never affects
                // hasManualInput or hasFormula.
                for (int index = 1; index < salaryItemList.size(); index++) {
                    String childDataSource;
                    if (salaryItemList.get(index).getBoolean("resultcover")) {
                        childDataSource = "4";
                        hasManualInput = true;
                    } else {
                        childDataSource = dataSource;
                        hasFormula = true;
                    }
                    itemResultDTO.addChildItemResult(
                            createItemResultDTO(salaryItemList.get(index), salaryItemId, childDataSource, dataTypeMap));
                }
                // 分段中既有结果覆盖又有计算值时数据源为9，只有结果覆盖时为4
                if (hasFormula && hasManualInput) {
                    itemResultDTO.setDataSource("9");
                } else if (hasManualInput) {
                    itemResultDTO.setDataSource("4");
                }
            }
        } else {
            // Here no grouping or rule lookup happens: duplicate item ids yield separate top-level
            // DTOs with no children.
            for (DynamicObject salaryItemResult : salaryItemEntry) {
                Long salaryItemId = salaryItemResult.getLong("salaryitem.id");
                StItemResultDTO itemResultDTO = createItemResultDTO(salaryItemResult, salaryItemId,
                        "7", dataTypeMap);
                dtoList.add(itemResultDTO);
            }
        }
        return dtoList;
    }

    /**
     * 创建薪酬核算项目结果DTO
     *
     * @param itemProration 薪酬核算项目算结果
     */
    private StItemResultDTO createItemResultDTO(DynamicObject itemProration, Long salaryItemId, String dataSource,
                                                Map<Long, String> dataTypeMap) {
        // The data type id is resolved through dataTypeMap to a show type, which picks the
        // SaveDataTypeEnum driving all value formatting below.
        Long dataType = itemProration.getLong("salaryitem.datatype.id");
        Date startDate = itemProration.getDate("slstartdate");
        Date endDate = itemProration.getDate("slenddate");
        // Segment rows may lack their own dates; the factory period fills them.
        if (startDate == null) {
            startDate = this.startDate;
        }
        if (endDate == null) {
            endDate = this.endDate;
        }
        String showType = dataTypeMap.get(dataType);
        SaveDataTypeEnum dataTypeEnum = SaveDataTypeEnum.getDataType(showType);
        String itemResult = getCalResultDataByDataType(dataTypeEnum, itemProration);
        String diffResult = getDiffResultDataByDataType(dataTypeEnum, itemProration);
        // Must follow the two calls above, since the calculated value is derived from their string
        // results rather than from the row.
        String calResult = getCalResultByDiffResult(dataTypeEnum, itemResult, diffResult, itemProration);
        StItemResultDTO itemResultDTO = new StItemResultDTO();
        setBaseItemResultData(itemResultDTO, salaryItemId, dataTypeEnum.getCodeByEnum(), itemResult, startDate, endDate,
                null);
        itemResultDTO.setDiffValue(diffResult);
        itemResultDTO.setCalValue(calResult);
        itemResultDTO.setDataSource(dataSource);
        itemResultDTO.setEntryId(itemProration.getLong("id"));
        itemResultDTO.setProrationIndex(itemProration.getInt("slprorationindex"));
        // Rows without an output currency use the factory currency; only AMOUNT items carry its
        // id, and every other type stores 0.
        DynamicObject outputCurrency = itemProration.getDynamicObject("outputcurrency");
        if (outputCurrency == null) {
            outputCurrency = this.getCurrency();
        }
        if (dataTypeEnum == SaveDataTypeEnum.AMOUNT) {
            itemResultDTO.setCurrencyId(outputCurrency.getLong("id"));
        } else {
            itemResultDTO.setCurrencyId(0L);
        }
        Integer scale = proportionScaleMap.get(itemProration.getLong("salaryitem.id"));
        // Rows with data source "4" get no proportion, even when the item has a scale.
        if (!SWCStringUtils.equals(dataSource, "4") && scale != null) {
            itemResultDTO
                    .setProportion(itemProration.getBigDecimal("proportion").setScale(scale, RoundingMode.HALF_UP).toPlainString());
        }
        return itemResultDTO;
    }

    /**
     * 计算核算结果：项目结果-差额
     */
    private String getCalResultByDiffResult(SaveDataTypeEnum dataTypeEnum, String itemResult, String diffResult,
                                            DynamicObject entry) {
        String value = "";
        switch (dataTypeEnum) {
            case NUM:
                Long id = entry.getLong("salaryitem.dataprecision.id");
                Integer scale = dataPrecisionMap.get(id);
                Long dataRoundId = entry.getLong("salaryitem.dataround.id");
                // Segment values reach here unrounded, so the subtraction happens before rounding
                // to the item's precision.
                if (SWCStringUtils.isNotEmpty(itemResult)) {
                    BigDecimal itemValue = new BigDecimal(itemResult);
                    if (SWCStringUtils.isNotEmpty(diffResult)) {
                        BigDecimal diffValue = new BigDecimal(diffResult);
                        value = itemValue.subtract(diffValue)
                                .setScale(scale, getRoundingMode(dataRoundId))
                                .toPlainString();
                    } else {
                        value = itemValue.setScale(scale, getRoundingMode(dataRoundId))
                                .toPlainString();
                    }
                }
                break;
            case AMOUNT:
                if (SWCStringUtils.isNotEmpty(itemResult)) {
                    DynamicObject outputCurrency = entry.getDynamicObject("outputcurrency");
                    if (outputCurrency == null) {
                        outputCurrency = this.getCurrency();
                    }
                    // Example with amtprecision 2: item "100.456" minus difference "0.111" gives
                    // 100.345, and HALF_UP makes it "100.35".
                    int itemScale = outputCurrency.getInt("amtprecision");
                    BigDecimal itemValue = new BigDecimal(itemResult);
                    if (SWCStringUtils.isNotEmpty(diffResult)) {
                        BigDecimal diffValue = new BigDecimal(diffResult);
                        value = itemValue.subtract(diffValue)
                                .setScale(itemScale, RoundingMode.HALF_UP).toPlainString();
                    } else {
                        value = itemValue.setScale(itemScale, RoundingMode.HALF_UP).toPlainString();
                    }
                }
                break;
            //日期，文本 均不计算差额
            case DATE:
            case TEXT:
            default:
                break;
        }
        return value;
    }

    /**
     * 获取计算规则中薪资项目对应的数据源
     */
    private Map<Long, String> getSalaryItemDataSourceMap() {
        // Without a rule the map is empty, so the grouping path produces no DTOs at all.
        if (calRule == null) {
            return new HashMap<>(0);
        }
        DynamicObjectCollection itemEntry = calRule.getDynamicObjectCollection("calruleitementry");
        Map<Long, String> map = new LinkedHashMap<>(16);
        // A repeated salary item keeps its first position but takes the last entry's data source.
        for (DynamicObject item : itemEntry) {
            map.put(item.getLong("salaryitem.id"), item.getString("datasource"));
        }
        return map;
    }

    /**
     * 校准结果=校准差额
     */
    private String getDiffResultDataByDataType(SaveDataTypeEnum dataTypeEnum, DynamicObject entry) {
        String value = "";
        switch (dataTypeEnum) {
            case NUM:
                Long id = entry.getLong("salaryitem.dataprecision.id");
                Integer scale = dataPrecisionMap.get(id);
                Long dataRoundId = entry.getLong("salaryitem.dataround.id");
                BigDecimal numValue = entry.getBigDecimal("diffvalue");
                // Segment rows (index above 0) keep full precision; only whole-period rows with
                // index 0 are rounded here.
                if (entry.getInt("slprorationindex") > 0) {
                    value = numValue.toPlainString();
                } else {
                    BigDecimal bigDecimal = numValue.setScale(scale, getRoundingMode(dataRoundId));
                    value = bigDecimal.toPlainString();
                }
                break;
            case AMOUNT:
                BigDecimal amountValue = entry.getBigDecimal("diffvalue");
                if (entry.getInt("slprorationindex") > 0) {
                    value = amountValue.toPlainString();
                } else {
                    DynamicObject outputCurrency = entry.getDynamicObject("outputcurrency");
                    if (outputCurrency == null) {
                        outputCurrency = this.getCurrency();
                    }
                    int itemScale = outputCurrency.getInt("amtprecision");
                    // Amounts always round HALF_UP at the currency's precision, unlike NUM items,
                    // which use the rounding mode configured on the item.
                    value = amountValue.setScale(itemScale, RoundingMode.HALF_UP).toPlainString();
                }
                break;

            case DATE:
            case TEXT:
            default:
                break;
        }
        return value;
    }

    /**
     * 计算核算结果=项目结果
     */
    private String getCalResultDataByDataType(SaveDataTypeEnum dataTypeEnum, DynamicObject entry) {
        String value = "";
        switch (dataTypeEnum) {
            case NUM:
                Long id = entry.getLong("salaryitem.dataprecision.id");
                Integer scale = dataPrecisionMap.get(id);
                Long dataRoundId = entry.getLong("salaryitem.dataround.id");
                BigDecimal numValue = entry.getBigDecimal("numvalue");
                if (entry.getInt("slprorationindex") > 0) {
                    value = numValue.toPlainString();
                } else {
                    BigDecimal bigDecimal = numValue.setScale(scale, getRoundingMode(dataRoundId));
                    value = bigDecimal.toPlainString();
                }
                break;
            case AMOUNT:
                BigDecimal amountValue = entry.getBigDecimal("calamountvalue");
                if (entry.getInt("slprorationindex") > 0) {
                    value = amountValue.toPlainString();
                } else {
                    DynamicObject outputCurrency = entry.getDynamicObject("outputcurrency");
                    if (outputCurrency == null) {
                        outputCurrency = this.getCurrency();
                    }
                    int itemScale = outputCurrency.getInt("amtprecision");
                    value = amountValue.setScale(itemScale, RoundingMode.HALF_UP).toPlainString();
                }
                break;
            case DATE:
                Date dateValue = entry.getDate("datevalue");
                // A missing date leaves the empty string instead of a formatted value.
                if (dateValue != null) {
                    value = SWCDateTimeUtils.format(dateValue, "yyyy-MM-dd");
                }
                break;
            case TEXT:
                value = entry.getString("textvalue");
                break;
            default:
                break;
        }
        return value;
    }

    public String getIsCalResult() {
        return isCalResult;
    }

    /**
     * Only takes effect on DTO lists built after this call.
     */
    public void setIsCalResult(String isCalResult) {
        this.isCalResult = isCalResult;
    }
}

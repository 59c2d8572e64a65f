package kd.swc.hsas.business.cal.itemresult;

import java.math.RoundingMode;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hsas.common.dto.calitem.BaseItemResultDTO;

/**
 * Base of the per-item-type factories that turn result rows of one result table into item result
 * DTOs.
 */
public abstract class BaseItemResultFactory {

    private Long calTableId;
    private Boolean isProration;
    private DynamicObject currency;

    public BaseItemResultFactory(Long calTableId, Boolean isProration, DynamicObject currency) {
        this.calTableId = calTableId;
        this.isProration = isProration;
        this.currency = currency;
    }

    /**
     * @param dataTypeMap data type id to its show type
     */
    public abstract List<BaseItemResultDTO> createItemResultDTOList(Map<Long, String> dataTypeMap);

    public DynamicObject getCurrency() {
        return currency;
    }

    /**
     * Fills the fields every item result has.
     */
    protected void setBaseItemResultData(BaseItemResultDTO dto, Long itemId, String dataType, String value,
                                         Date startDate, Date endDate, Object extendData) {
        dto.setCalTableId(calTableId);
        dto.setItemId(itemId);
        dto.setDataType(dataType);
        dto.setValue(value);
        dto.setStartDate(startDate);
        dto.setEndDate(endDate);
        dto.setExtendData(extendData);
    }

    /**
     * Rounding of an item's data-round setting: 1010 half up, 1020 down, 1030 up, else half up.
     */
    protected RoundingMode getRoundingMode(Long dataRoundId) {
        long id = dataRoundId == null ? 0L : dataRoundId;
        if (id == 1020L) {
            return RoundingMode.DOWN;
        } else if (id == 1030L) {
            return RoundingMode.UP;
        }
        return RoundingMode.HALF_UP;
    }
}

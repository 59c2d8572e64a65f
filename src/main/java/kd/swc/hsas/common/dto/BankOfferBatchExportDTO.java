/*
 * One export batch of the bank-offer export: the pay details it exports (locked under lockUuid
 * and operate) and those that failed during file generation (errorIds).
 */
package kd.swc.hsas.common.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 报盘导出批次
 */
public class BankOfferBatchExportDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String recordId;
    private final String batchId;
    private final List<Long> lockDataIds;
    private final String operate;
    private final String lockUuid;
    private final List<Long> errorIds = new ArrayList<>();

    public BankOfferBatchExportDTO(String recordId, String batchId, List<Long> lockDataIds, String operate,
            String lockUuid) {
        this.recordId = recordId;
        this.batchId = batchId;
        this.lockDataIds = lockDataIds;
        this.operate = operate;
        this.lockUuid = lockUuid;
    }

    public String getRecordId() {
        return recordId;
    }

    public String getBatchId() {
        return batchId;
    }

    public List<Long> getLockDataIds() {
        return lockDataIds;
    }

    public String getOperate() {
        return operate;
    }

    public String getLockUuid() {
        return lockUuid;
    }

    public List<Long> getErrorIds() {
        return errorIds;
    }
}

/*
 * One bank-offer template chosen for an export: the template and its version, the bank
 * category it is limited to, and whether details without an account are exported (noAcctExport)
 * or the template is one of several chosen (mul). Each instance has its own id.
 */
package kd.swc.hsas.common.dto;

import java.io.Serializable;
import java.util.UUID;

/**
 * 选择的报盘模板
 */
public class BankOfferSelectTplDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id = UUID.randomUUID().toString();
    private Long bankCgSettingId;
    private String bankCgSettingName;
    private String bankOfferDesc;
    private Long bankOfferTplId;
    private Long bankOfferTplVid;
    private String bankOfferTplName;
    private String bankOfferTplNumber;
    private Boolean mul;
    private Boolean noAcctExport;

    public BankOfferSelectTplDTO() {
    }

    public BankOfferSelectTplDTO(Long bankCgSettingId, String bankCgSettingName, String bankOfferDesc,
            Long bankOfferTplId, Long bankOfferTplVid, String bankOfferTplName, String bankOfferTplNumber, Boolean mul,
            Boolean noAcctExport) {
        this.bankCgSettingId = bankCgSettingId;
        this.bankCgSettingName = bankCgSettingName;
        this.bankOfferDesc = bankOfferDesc;
        this.bankOfferTplId = bankOfferTplId;
        this.bankOfferTplVid = bankOfferTplVid;
        this.bankOfferTplName = bankOfferTplName;
        this.bankOfferTplNumber = bankOfferTplNumber;
        this.mul = mul;
        this.noAcctExport = noAcctExport;
    }

    public String getId() {
        return id;
    }

    public Long getBankCgSettingId() {
        return bankCgSettingId == null ? 0L : bankCgSettingId;
    }

    public Long getBankOfferTplId() {
        return bankOfferTplId;
    }

    public String getBankOfferTplName() {
        return bankOfferTplName;
    }

    public Boolean getMul() {
        return Boolean.TRUE.equals(mul);
    }

    public Boolean getNoAcctExport() {
        return Boolean.TRUE.equals(noAcctExport);
    }
}

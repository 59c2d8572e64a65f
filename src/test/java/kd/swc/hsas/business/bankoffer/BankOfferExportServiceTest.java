/*
 * Tests the bank-offer export: pay details are saved in the in-memory entity store, each with a
 * row in t_hsas_paydetail_a whose fsvcdaemoninstid holds the lock, and an offer template is saved
 * beside them. Two tests call checkPayDetailByBankOfferTpl and read everything it produces from
 * the app cache named "SWC_BANKOFFER_" plus the record id: batch ids, file URL, errors and
 * progress. The file of the first test is written off the calling thread, so the test polls the
 * cache for the URL. The last test runs BankOfferExportThread directly with run(), so its results
 * are ready as soon as the call returns.
 */
package kd.swc.hsas.business.bankoffer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.math.BigDecimal;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.store.EntityStore;
import kd.swc.hsas.business.agencypay.PayDetailLockHelper;
import kd.swc.hsas.business.bankoffer.thread.BankOfferExportThread;
import kd.swc.hsas.common.dto.BankOfferBatchExportDTO;
import kd.swc.hsas.common.dto.BankOfferExportErrorDTO;
import kd.swc.hsas.common.dto.BankOfferExportFiledDTO;
import kd.swc.hsas.common.dto.BankOfferProgressInfo;
import kd.swc.hsas.common.dto.BankOfferSelectTplDTO;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;

class BankOfferExportServiceTest {

    /**
     * Bound to hsas_paydetail and shared by all tests to create, save and re-read pay details, so
     * status changes made by the export can be checked.
     */
    private final SWCDataServiceHelper details = new SWCDataServiceHelper("hsas_paydetail");

    @BeforeEach
    void setUp() {
        // The store is emptied before each test, so ids, details and templates from one test
        // cannot be picked up by another.
        EntityStore.clear();
        // The trace id takes the next store id, so each test runs under a distinct trace.
        RequestContext.get().setTraceId("trace-" + EntityStore.nextId());
    }

    /**
     * Builds an unsaved object of the given entity with a fixed primary key and one field, used as
     * referenced base data placed inside a detail.
     */
    private DynamicObject ref(String entity, long id, String field, Object value) {
        DynamicObject ref = new SWCDataServiceHelper(entity).generateEmptyDynamicObject();
        ref.setPkValue(id);
        ref.set(field, value);
        return ref;
    }

    /**
     * Saves a pay detail for one card and returns its id; the salary file number is "F" plus the
     * card and the remark is "R" plus the card, which is how the assertions trace each output line
     * back to its detail.
     */
    private long detail(String card, long bankId, String amount) {
        DynamicObject d = details.generateEmptyDynamicObject();
        d.set("salaryfile", ref("hsas_salaryfile", 7L, "number", "F" + card));
        d.set("perbankcard", ref("hrpi_perbankcard", EntityStore.nextId(), "bankcardnum", card));
        DynamicObject bank = ref("bd_finorginfo", bankId, "name", "ICBC");
        // A bank id of 0 gives the bank a category id of 0, and the first test expects a detail
        // built that way to be left out and reported as an error.
        bank.set("bank_cate", ref("bd_bankcgsetting", bankId == 0L ? 0L : 3L, "name", "cate"));
        d.set("agentpaybank", bank);
        d.set("payamount", new BigDecimal(amount));
        d.set("bankofferstatus", "0");
        d.set("calpersonid", 900L);
        d.set("remark", "R" + card);
        long id = (Long) details.saveOne(d);
        // The lock row starts with holder "0", the same value the tests expect to find again once
        // an export has released its locks.
        DB.execute("swc", "insert into t_hsas_paydetail_a (fid, fcalpersonid, fsvcdaemoninstid) values (?, 900, 0)", id);
        return id;
    }

    /**
     * Saves a template with three columns: card and amount read from detail fields (source "2"),
     * and the constant "SAL" (source "1"); the file name and text head carry {perbankcard} and
     * {totalnum} placeholders, and the one Excel head cell selects totalnum.
     */
    private DynamicObject template(String fileType) {
        DynamicObject tpl = new SWCDataServiceHelper("hsas_bankoffertpl").generateEmptyDynamicObject();
        tpl.set("name", "ICBC-TPL");
        tpl.set("filetype", fileType);
        tpl.set("filename", "pay_{perbankcard}");
        tpl.set("isshowhead", Boolean.TRUE);
        tpl.set("txthead", "total {totalnum}");
        tpl.set("separator", "|");
        DynamicObjectCollection columns = tpl.getDynamicObjectCollection("detailent");
        Object[][] specs = {{"账号", "2", "perbankcard", null, false}, {"金额", "2", "payamount", null, false},
            {"备注", "1", "", "SAL", true}};
        for (Object[] spec : specs) {
            DynamicObject column = columns.addNew();
            column.set("fieldname", spec[0]);
            column.set("fieldsource", spec[1]);
            column.set("fieldselect", spec[2]);
            column.set("fieldvalue", spec[3]);
            column.set("isnull", spec[4]);
            column.set("isshowthousandth", Boolean.TRUE);
        }
        DynamicObject title = tpl.getDynamicObjectCollection("exceltitleent").addNew();
        DynamicObject head = title.getDynamicObjectCollection("headcontententity").addNew();
        head.set("headtype", "1");
        head.set("selectfield", "totalnum");
        new SWCDataServiceHelper("hsas_bankoffertpl").saveOne(tpl);
        return tpl;
    }

    /**
     * Returns the current lock holder of a detail, or null when it has no lock row.
     */
    private String lockHolder(long id) {
        return DB.query("swc", "select fsvcdaemoninstid from t_hsas_paydetail_a where fid = ?", new Object[] {id},
                rs -> rs.next() ? rs.getString(1) : null);
    }

    private static String read(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return org.apache.commons.io.IOUtils.toString(in, StandardCharsets.UTF_8);
        }
    }

    @Test
    void exportsTextFileAndReportsLeftOutDetails() throws Exception {
        long d1 = detail("6222001", 11L, "1234.5");
        long d2 = detail("6222002", 11L, "10");
        long noBank = detail("6222003", 0L, "10");
        DynamicObject tpl = template("2");
        // Adds a fourth column of source "4" that points at a custom field numbered "remark" read
        // from hsas_paydetail, which is why each expected line ends with the detail's remark.
        DynamicObject custom = ref("hsas_bankoffercustomfield", EntityStore.nextId(), "number", "remark");
        new SWCDataServiceHelper("hsas_bankoffercustomfield").saveOne(custom);
        DynamicObject column = tpl.getDynamicObjectCollection("detailent").addNew();
        column.set("fieldsource", "4");
        column.set("fieldselect", custom.getString("id"));
        column.set("fieldquerytable", "hsas_paydetail");
        // The template is saved again so the added column is stored before the export reads it.
        new SWCDataServiceHelper("hsas_bankoffertpl").saveOne(tpl);
        String recordId = "rec" + EntityStore.nextId();
        List<BankOfferSelectTplDTO> selected = new ArrayList<>(Collections.singletonList(new BankOfferSelectTplDTO(0L,
                "", "", tpl.getLong("id"), 0L, "ICBC-TPL", "", false, false)));
        FormView view = new FormView("p1");

        new BankOfferExportService().checkPayDetailByBankOfferTpl(new ArrayList<>(Arrays.asList(d1, d2, noBank)),
                selected, recordId, view, new HashMap<>());

        ISWCAppCache cache = SWCAppCache.get("SWC_BANKOFFER_" + recordId);
        List<?> batchIds = cache.get("SWC_BANKOFFER_BATCH_IDS", List.class);
        // The two details with a usable bank share one batch; the detail without one is not
        // batched.
        assertEquals(1, batchIds.size());
        String url = null;
        // Waits at most 100 × 50 ms = 5 s for the export to put the file URL in the cache; if it
        // never appears, url stays null and the next assertion fails with an exception.
        for (int i = 0; i < 100 && url == null; i++) {
            Thread.sleep(50);
            url = cache.get("url_" + batchIds.get(0), String.class);
        }
        // The file name comes from the first exported detail's card, filled into
        // "pay_{perbankcard}".
        assertTrue(url.endsWith("pay_6222001.txt"));
        // The head shows 2 exported rows, fields are joined by "|", the amount 1234.5 is written
        // as 1,234.5 because thousandths display is on, and lines end with CRLF.
        assertEquals("total 2\r\n6222001|1,234.5|SAL|R6222001\r\n6222002|10|SAL|R6222002\r\n", read(url));
        // An exported detail moves to status "2", while the left-out detail keeps "0".
        assertEquals("2", details.queryOne(d1).getString("bankofferstatus"));
        assertEquals("0", details.queryOne(noBank).getString("bankofferstatus"));
        List<BankOfferExportErrorDTO> errors = JSON.parseArray(cache.get("bankOfferExportError", String.class),
                BankOfferExportErrorDTO.class);
        assertEquals(noBank, (long) errors.get(0).getPayDetailId());
        assertEquals("F6222003", errors.get(0).getSalaryFileNumber());
        BankOfferProgressInfo progress = cache.get("cache_bankreport_key", BankOfferProgressInfo.class);
        // Progress reads status 2, total 3, fail 1, finish 3, remain 0: all three details were
        // handled and one of them failed.
        assertEquals(Arrays.asList(2, 3, 1, 3, 0), Arrays.asList(progress.getStatus(), progress.getTotal(),
                progress.getFail(), progress.getFinish(), progress.getRemain()));
        // Each lock is back to "0" after the export, including those of the exported details.
        assertEquals(Arrays.asList("0", "0", "0"), Arrays.asList(lockHolder(d1), lockHolder(d2), lockHolder(noBank)));
    }

    @Test
    void lockedDetailsAreNotExported() {
        long d1 = detail("6222001", 11L, "5");
        // The detail is locked by another holder under the "onhold" operation before the export
        // starts.
        PayDetailLockHelper.lockData("other", "onhold", Collections.singletonList(d1));
        DynamicObject tpl = template("2");
        String recordId = "rec" + EntityStore.nextId();
        new BankOfferExportService().checkPayDetailByBankOfferTpl(new ArrayList<>(Collections.singletonList(d1)),
                new ArrayList<>(Collections.singletonList(new BankOfferSelectTplDTO(0L, "", "", tpl.getLong("id"), 0L,
                        "ICBC-TPL", "", false, false))), recordId, new FormView("p1"),
                new HashMap<>());
        ISWCAppCache cache = SWCAppCache.get("SWC_BANKOFFER_" + recordId);
        List<BankOfferExportErrorDTO> errors = JSON.parseArray(cache.get("bankOfferExportError", String.class),
                BankOfferExportErrorDTO.class);
        // The locked detail is reported with the on-hold message instead of being exported.
        assertEquals("发放明细正在停缓发，无法导出报盘。", errors.get(0).getErrorMsg());
        // Progress still reaches status 2 even though nothing was exported.
        assertEquals(2, cache.get("cache_bankreport_key", BankOfferProgressInfo.class).getStatus());
        assertEquals("0", details.queryOne(d1).getString("bankofferstatus"));
    }

    @Test
    void exportThreadWritesExcelAndFreesFailedDetails() throws Exception {
        long d1 = detail("6222001", 11L, "5");
        long noCard = detail("", 11L, "6");
        DynamicObject tpl = template("1");
        // Both details are locked under the same holder and operation that the batch carries, as
        // the thread expects to find them.
        PayDetailLockHelper.lockData("u-x", "donothing_bankoffer", Arrays.asList(d1, noCard));
        BankOfferBatchExportDTO batch = new BankOfferBatchExportDTO("rx", "b1", Arrays.asList(d1, noCard),
                "donothing_bankoffer", "u-x");
        List<BankOfferExportFiledDTO> fields = new ArrayList<>();
        for (DynamicObject column : tpl.getDynamicObjectCollection("detailent")) {
            fields.add(new BankOfferExportFiledDTO(column.getString("fieldname"), column.getString("fieldsource"),
                    column.getString("fieldvalue"), column.getString("fieldselect"), 0, "", "", false,
                    column.getBoolean("isnull"), new AtomicInteger()));
        }
        // The variable set names the two placeholders the template uses, perbankcard and totalnum.
        new BankOfferExportThread(new HashSet<>(Arrays.asList("perbankcard", "totalnum")), batch, tpl,
                RequestContext.get(), null, fields).run();

        // Only the detail with an empty card number ends up in the batch's error ids.
        assertEquals(Collections.singletonList(noCard), batch.getErrorIds());
        String url = SWCAppCache.get("SWC_BANKOFFER_rx").get("url_b1", String.class);
        try (XSSFWorkbook workbook = new XSSFWorkbook(new URL(url).openStream())) {
            Sheet sheet = workbook.getSheetAt(0);
            // Row 0 holds the head cell totalnum, here 1 because one detail was exported; row 1
            // holds the column titles; row 2 holds the single data row, so the last row index is
            // 2.
            assertEquals("1", sheet.getRow(0).getCell(0).getStringCellValue());
            assertEquals("账号", sheet.getRow(1).getCell(0).getStringCellValue());
            assertEquals("6222001", sheet.getRow(2).getCell(0).getStringCellValue());
            assertEquals(2, sheet.getLastRowNum());
        }
        // The locks of both details are freed, the failed one included.
        assertEquals(Arrays.asList("0", "0"), Arrays.asList(lockHolder(d1), lockHolder(noCard)));
        assertEquals("2", details.queryOne(d1).getString("bankofferstatus"));
    }
}

/*
 * Writes a bank-offer batch as a text file: the template's text head (placeholders filled) when
 * heads are shown, then one line per pay detail with the columns joined by the template's
 * separator (none when empty, for fixed-length files), in UTF-8.
 */
package kd.swc.hsas.business.bankoffer.strategy;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hsas.business.bankoffer.BankOfferHelper;
import kd.swc.hsas.business.bankoffer.BaseExportService;
import kd.swc.hsas.business.bankoffer.vo.exportPackage.DataPackage;

/**
 * 文本报盘
 */
public class TextExportService extends BaseExportService {

    public TextExportService(DataPackage dataPackage) {
        super(dataPackage);
    }

    @Override
    protected String getFileExtension() {
        return ".txt";
    }

    @Override
    protected byte[] writeFile(Map<String, String> headValues, List<List<String>> rows) {
        DynamicObject tpl = dataPackage.getBankOfferTpl();
        String separator = tpl.getString("separator");
        separator = separator == null ? "" : separator;
        StringBuilder text = new StringBuilder();
        if (tpl.getBoolean("isshowhead")) {
            text.append(BankOfferHelper.extractMessage(tpl.getString("txthead"), null, headValues)).append("\r\n");
        }
        for (List<String> row : rows) {
            text.append(String.join(separator, row)).append("\r\n");
        }
        return text.toString().getBytes(StandardCharsets.UTF_8);
    }
}

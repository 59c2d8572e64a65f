/*
 * Writes formula tokens back as text in a uniform layout: the tokens of a line joined by one
 * space, one line per source line (blank lines kept), words in upper case and full-width
 * parentheses and commas in ASCII.
 */
package kd.swc.hsas.business.formula.helper;

import java.util.List;

import kd.swc.hsas.common.formula.vo.OriginalNode;

public class FormulaFormatHelper {

    private FormulaFormatHelper() {
    }

    /** The formatted text; an empty or null list gives "". */
    public static String formatFormula(List<OriginalNode> nodes) {
        StringBuilder text = new StringBuilder();
        if (nodes == null || nodes.isEmpty()) {
            return text.toString();
        }
        int line = nodes.get(0).getLineIndex();
        boolean lineStart = true;
        for (OriginalNode node : nodes) {
            while (line < node.getLineIndex()) {
                text.append('\n');
                line++;
                lineStart = true;
            }
            if (!lineStart) {
                text.append(' ');
            }
            text.append(node.getFormatNodeText() == null ? node.getNodeText() : node.getFormatNodeText());
            lineStart = false;
        }
        return text.toString();
    }
}

/*
 * Splits formula text into tokens (OriginalNode) with their 0-based line and column. A token is
 * one of: an item or function reference, a two-letter prefix and a name in brackets such as
 * SL[Base pay] (a business item property BS[item].[property] is one token); a text in ASCII or
 * full-width double quotes; a number; a word (keyword, data type, AND, OR, LIKE...); an operator
 * (>=, <=, !=, <> or one character); or a comment from // to the end of the line. Words get their
 * upper-case form, and full-width parentheses and commas their ASCII form, as format text.
 */
package kd.swc.hsas.business.formula.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kd.swc.hsas.common.formula.enums.OperatorEnum;
import kd.swc.hsas.common.formula.vo.OriginalNode;

public class FormulaSplitHelper {

    private static final String COMMENT = "//";

    private static final String[] TWO_CHAR_OPERATORS = {">=", "<=", "!=", "<>"};

    /** Every token of the text, comments included; an empty or null text gives an empty list. */
    public List<OriginalNode> getOriginalNodesWithComment(String formulaText) {
        List<OriginalNode> nodes = new ArrayList<>(16);
        if (formulaText == null) {
            return nodes;
        }
        String[] lines = formulaText.replace("\r\n", "\n").replace('\r', '\n').split("\n", -1);
        for (int lineIndex = 0; lineIndex < lines.length; lineIndex++) {
            splitLine(lines[lineIndex], lineIndex, nodes);
        }
        return nodes;
    }

    private void splitLine(String line, int lineIndex, List<OriginalNode> nodes) {
        int length = line.length();
        int column = 0;
        while (column < length) {
            char ch = line.charAt(column);
            if (Character.isWhitespace(ch) || ch == '\u3000') {
                column++;
                continue;
            }
            int end;
            if (line.startsWith(COMMENT, column)) {
                end = length;
            } else if (ch == '"' || ch == '“') {
                end = line.indexOf(ch == '"' ? '"' : '”', column + 1);
                end = end < 0 ? length : end + 1;
            } else if (isReferenceStart(line, column)) {
                end = referenceEnd(line, column);
            } else if (Character.isDigit(ch)) {
                end = column + 1;
                while (end < length && (Character.isDigit(line.charAt(end)) || line.charAt(end) == '.')) {
                    end++;
                }
            } else if (Character.isLetter(ch) || ch == '_') {
                end = column + 1;
                while (end < length && (Character.isLetterOrDigit(line.charAt(end)) || line.charAt(end) == '_')) {
                    end++;
                }
            } else {
                end = column + operatorLength(line, column);
            }
            nodes.add(newNode(line.substring(column, end), lineIndex, column));
            column = end;
        }
    }

    /** Two upper-case letters and an opening bracket. */
    private boolean isReferenceStart(String line, int column) {
        return column + 2 < line.length() && isUpperLetter(line.charAt(column))
                && isUpperLetter(line.charAt(column + 1)) && line.charAt(column + 2) == '[';
    }

    private static boolean isUpperLetter(char ch) {
        return ch >= 'A' && ch <= 'Z';
    }

    /** End of XX[name], or of BS[item].[property]; a missing bracket runs to the end of the line. */
    private int referenceEnd(String line, int column) {
        int close = line.indexOf(']', column + 3);
        if (close < 0) {
            return line.length();
        }
        int end = close + 1;
        if (line.startsWith("BS", column) && line.startsWith(".[", end)) {
            int propClose = line.indexOf(']', end + 2);
            return propClose < 0 ? line.length() : propClose + 1;
        }
        return end;
    }

    private int operatorLength(String line, int column) {
        for (String operator : TWO_CHAR_OPERATORS) {
            if (line.startsWith(operator, column)) {
                return 2;
            }
        }
        return 1;
    }

    private OriginalNode newNode(String text, int lineIndex, int column) {
        OriginalNode node = new OriginalNode();
        node.setNodeText(text);
        node.setLineIndex(lineIndex);
        node.setStartColumnIndex(column);
        if (text.startsWith(COMMENT)) {
            node.setCommontNode(true);
        } else if (text.startsWith("BS[") && text.contains("].[")) {
            node.setBsPropItemNode(true);
        } else if (Character.isLetter(text.charAt(0)) && !text.contains("[")) {
            node.setFormatNodeText(text.toUpperCase(Locale.ROOT));
        } else if (OperatorEnum.LPARENTHESES_CN.getAlias().equals(text)) {
            node.setFormatNodeText(OperatorEnum.LPARENTHESES.getAlias());
        } else if (OperatorEnum.RPARENTHESES_CN.getAlias().equals(text)) {
            node.setFormatNodeText(OperatorEnum.RPARENTHESES.getAlias());
        } else if (OperatorEnum.COMMA_CN.getAlias().equals(text)) {
            node.setFormatNodeText(OperatorEnum.COMMA.getAlias());
        }
        return node;
    }
}

/*
 * One token of a formula as the editor text holds it, with its 0-based line and column. The
 * parser gives each token a unique key, the text the token stands for when the formula is
 * rewritten with unique codes instead of names (for example SL[code] for SL[name]).
 */
package kd.swc.hsas.common.formula.vo;

import kd.swc.hsas.common.formula.enums.ExpressionNodeTypeEnum;

public class OriginalNode {

    private String nodeText;

    /** Normalised text of the token (upper-case keyword, ASCII parenthesis), or null when it is the text itself. */
    private String formatNodeText;

    private int lineIndex;

    private int startColumnIndex;

    private boolean commontNode;

    /** The token is a business item property: BS[item].[property]. */
    private boolean bsPropItemNode;

    private String uniqueKey;

    private ExpressionNodeTypeEnum keyType;

    public OriginalNode() {
    }

    public String getNodeText() {
        return nodeText;
    }

    public void setNodeText(String nodeText) {
        this.nodeText = nodeText;
    }

    public String getFormatNodeText() {
        return formatNodeText;
    }

    public void setFormatNodeText(String formatNodeText) {
        this.formatNodeText = formatNodeText;
    }

    public int getLineIndex() {
        return lineIndex;
    }

    public void setLineIndex(int lineIndex) {
        this.lineIndex = lineIndex;
    }

    public int getStartColumnIndex() {
        return startColumnIndex;
    }

    public void setStartColumnIndex(int startColumnIndex) {
        this.startColumnIndex = startColumnIndex;
    }

    public boolean isCommontNode() {
        return commontNode;
    }

    public void setCommontNode(boolean commontNode) {
        this.commontNode = commontNode;
    }

    public boolean isBsPropItemNode() {
        return bsPropItemNode;
    }

    public void setBsPropItemNode(boolean bsPropItemNode) {
        this.bsPropItemNode = bsPropItemNode;
    }

    public String getUniqueKey() {
        return uniqueKey;
    }

    public void setUniqueKey(String uniqueKey) {
        this.uniqueKey = uniqueKey;
    }

    public ExpressionNodeTypeEnum getKeyType() {
        return keyType;
    }

    public void setKeyType(ExpressionNodeTypeEnum keyType) {
        this.keyType = keyType;
    }
}
